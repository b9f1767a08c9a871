/*
 * Background thread that downloads PackageService.downloadUrl through VersionUpdater.downloadFile,
 * naming the target "/Easyconnected.apk" when platformType is 0 and "/Easyconnected.zip"
 * otherwise.
 */
package net.fennora.server;

class DownloadFileThread extends Thread {
	final UiMessageHandler handler;

	DownloadFileThread(UiMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		VersionUpdater.downloadFile(PackageService.instance, PackageService.downloadUrl, PackageService.platformType == 0?"/Easyconnected.apk": "/Easyconnected.zip");
	}
}

/*
 * Background thread that runs VersionUpdater.downloadAndNotify for PackageService.downloadUrl into
 * "/FennoRaServer.apk", keeping the download off the handler thread.
 */
package net.fennora.server;

class DownloadApkThread extends Thread {
	final UiMessageHandler handler;

	DownloadApkThread(UiMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		VersionUpdater.downloadAndNotify(PackageService.instance, PackageService.downloadUrl, false, "/FennoRaServer.apk", true);
	}
}

package net.fennora.server;

/** Downloads the AutoUpdate's downloadUrl into /FennoRaServer.apk, then installs it. */
class UpdateThread extends Thread {
	final AutoUpdate activity;

	UpdateThread(AutoUpdate activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (VersionUpdater.downloadAndNotify(activity, activity.downloadUrl, true, "/FennoRaServer.apk", false))
			activity.startInstall();
		else
			activity.finish();
	}
}

/*
 * Opens an ACTION_VIEW intent with the package-archive MIME type for the APK in external storage,
 * then finishes the AutoUpdate activity.
 */
package net.fennora.server;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/** Hands the downloaded /FennoRaServer.apk to the package installer and closes AutoUpdate. */
class InstallThread extends Thread {
	final AutoUpdate activity;

	InstallThread(AutoUpdate activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/FennoRaServer.apk")), "application/vnd.android.package-archive");
		// Needed because the activity is started from a worker thread.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		activity.finish();
	}
}

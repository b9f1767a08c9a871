/*
 * Runs an install or a download of a newer package, each on its own thread given this activity,
 * after clearing every notification on PackageService's shared manager. The notifytype extra picks
 * the branch: 1 installs an already downloaded file, 2 downloads using the file_url extra, and 3
 * finishes at once. Any other value leaves the activity open doing nothing.
 */
package net.fennora.server;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AutoUpdate extends Activity {
	String downloadUrl = null;
	final String tag = "AutoUpdate";
	
	Context context;
	
	public void startInstall() {//开始安装最新的apk
		new InstallThread(this).start();
	}
	
	public void startDownload() {//开始下载最新的apk
		new UpdateThread(this).start();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		Log.d(tag, "AutoUpdateAty start");
		int notifyType;
		Bundle extras = this.getIntent().getExtras();
		if(downloadUrl == null)
			downloadUrl = extras.getString("file_url");   
		notifyType = extras.getInt("notifytype");
		// Notifications are cleared here and again in onDestroy, each time only if the shared
		// manager is non-null.
		if(PackageService.notificationManager != null)
			PackageService.notificationManager.cancelAll();
		if (notifyType == 1) {//已经下载好apk
			startInstall();
		} else if (notifyType == 2) {//需要下载最新的apk
			startDownload();
		} else if (notifyType == 3) {//没有最新的版本
			finish();
		}  
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(PackageService.notificationManager != null)
			PackageService.notificationManager.cancelAll();
	}
}

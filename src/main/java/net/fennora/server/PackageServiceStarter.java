/*
 * Starts PackageService through the static StartAty.appContext; StartAty creates this thread only
 * when PackageService.instance is null. The interrupt override only delegates to Thread.
 */
package net.fennora.server;

import android.content.Intent;
import android.util.Log;

class PackageServiceStarter extends Thread {
	final StartAty activity;
	PackageServiceStarter(StartAty activity) {
		this.activity = activity;
	}
	private void startPackageService() {
		Intent intent = new Intent(StartAty.appContext, PackageService.class);
		StartAty.appContext.startService(intent);
	}

	@Override
	public void interrupt() {
		super.interrupt();
	}
	
	public void run(){
		Log.d(StartAty.TAG, "Thread start!");
		startPackageService();
	}
}

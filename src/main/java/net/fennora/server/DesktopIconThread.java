/*
 * Polls PackageService.channel every two seconds until it is non-zero, and gives up once more than
 * 30 seconds have passed. After that it creates a launcher shortcut and sets
 * PackageService.isReady, but only when channel equals 88888888.
 */
package net.fennora.server;

import android.util.Log;

class DesktopIconThread extends Thread {//线程:等待modeNum获得后，开始创建桌面图标
	final StartAty activity;
	DesktopIconThread(StartAty activity, String name) {
		super(name);
		this.activity = activity;
	}
	@Override
	public void run() {
		super.run();
		long startTime = System.currentTimeMillis();
		while(PackageService.channel == 0) {//等待modeNum获得
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if(System.currentTimeMillis() - startTime > 30 * 1000) {//30秒超时退出
				return ;
			}
		}
		Log.d(StartAty.TAG, "get OK mModeNum =" + PackageService.channel);
		if(PackageService.channel == 88888888) {
			activity.createShortcut(StartAty.appContext.getString(R.string.app_name));
			PackageService.isReady = true;
		}
	}
}

/*
 * Asks the handler for an update check once, unless VersionUpdater.isDownloading is set. It then
 * posts a status message every three seconds until StartAty.onDestroy sets the handler to null.
 */
package net.fennora.server;

import android.util.Log;

class SendMsgThread extends Thread {//线程：定时向主线程发送消息
	final StartAty activity;
	SendMsgThread(StartAty activity, String name) {
		super(name);
		this.activity = activity;
	}
	@Override
	public void run() {
		super.run();
		Log.d(StartAty.TAG, "sendMsgThread start");
		if(!VersionUpdater.isDownloading) {//不在下载文件才进行检测更新
			activity.handler.sendEmptyMessage(2);//检查文件是否有更新
		}
		while(true) {
			MessageHandler handler = activity.handler;// read once: onDestroy clears it
			if(handler != null) {
				handler.sendEmptyMessage(1);//状态显示
			} else {
				break;
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}

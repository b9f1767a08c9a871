/*
 * Applies messages to StartAty's views on the looper StartAty passes in, which is its main looper.
 * Message 1 shows connected or failed text and image according to PackageService.ecConnected.
 * Message 2 runs checkUpdate(false), so a missing or older update stays silent, and other codes
 * are ignored.
 */
package net.fennora.server;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MessageHandler extends Handler {
	final StartAty activity;
	MessageHandler(StartAty activity, Looper looper) {
		super(looper);
		this.activity = activity;
	}
	public void handleMessage(Message msg) {// handler收到消息后会被调用
		super.handleMessage(msg);
		switch (msg.what) {
		case 1:
	        if(PackageService.ecConnected){
	        	activity.connectStatusText.setText(StartAty.appContext.getString(R.string.fennora_ui_connect_OK));
				activity.linkImage.setImageResource(R.drawable.linkok);
			}
			else{  
				activity.connectStatusText.setText(StartAty.appContext.getString(R.string.fennora_ui_connect_FAIL));
				activity.linkImage.setImageResource(R.drawable.linkfail);
			}
			break;
		case 2:
			activity.checkUpdate(false);//隐藏提示
			break;
		default:
			break;		
		}
	}
}

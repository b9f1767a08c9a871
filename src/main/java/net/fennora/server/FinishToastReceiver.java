/*
 * Finishes its ToastActivity on any broadcast; ToastActivity registers it for the FINISH_TOAST
 * action and unregisters it in onDestroy.
 */
package net.fennora.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FinishToastReceiver extends BroadcastReceiver{
	final ToastActivity activity;
	FinishToastReceiver(ToastActivity activity) {
		this.activity = activity;
	}
	 @Override  
	 public void onReceive(Context context, Intent intent) { 
		 activity.finish();
	 }
}

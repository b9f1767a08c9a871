/*
 * Cancel listener that records mUserSelect 0 and sets mWaitUserSelect true in the net.easyservice
 * preferences, then finishes ToastActivity; ToastOkListener does the same with 1.
 */
package net.fennora.server;

import android.view.View;

class ToastCancelListener implements android.view.View.OnClickListener{
	final ToastActivity activity;
	ToastCancelListener(ToastActivity activity) {
		this.activity = activity;
	}
	public void onClick(View view){
		activity.editor.putInt("net.easyservice.mUserSelect", 0);
		activity.editor.putBoolean("net.easyservice.mWaitUserSelect", true);
		activity.editor.commit();
		activity.editor.apply();
		activity.finish();
	}
}

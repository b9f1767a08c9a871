/*
 * Ok listener that records mUserSelect 1 and sets mWaitUserSelect true through ToastActivity's
 * shared editor, committing before it finishes the activity.
 */
package net.fennora.server;

import android.view.View;

class ToastOkListener implements android.view.View.OnClickListener{
	final ToastActivity activity;
	ToastOkListener(ToastActivity activity) {
		this.activity = activity;
	}
	public void onClick(View view){
		activity.editor.putInt("net.easyservice.mUserSelect", 1);
		activity.editor.putBoolean("net.easyservice.mWaitUserSelect", true);
		activity.editor.commit();
		activity.editor.apply();
		activity.finish();
	}
}

/*
 * Click listener for the update dialog's cancel button; it dismisses StartAty's current
 * updateDialog.
 */
package net.fennora.server;

import android.view.View;

class CancelClickListener implements android.view.View.OnClickListener {
	final StartAty activity;
	CancelClickListener(StartAty activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View view) {
		activity.updateDialog.dismiss();
	}
}

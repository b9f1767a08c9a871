/*
 * Clears StartAty.updateDialog when the dialog is dismissed, so the null check in showUpdateDialog
 * lets a later dialog be built.
 */
package net.fennora.server;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnDismissListener {
	final StartAty activity;
	DialogDismissListener(StartAty activity) {
		this.activity = activity;
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		activity.updateDialog = null;
	}
}

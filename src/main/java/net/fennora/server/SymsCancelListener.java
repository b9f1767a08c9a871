/*
 * Cancel listener for SymsActivity that closes the dialog without storing anything.
 */
package net.fennora.server;

import android.view.View;

class SymsCancelListener implements android.view.View.OnClickListener{
	final SymsActivity activity;
	SymsCancelListener(SymsActivity activity) {
		this.activity = activity;
	}
	public void onClick(View view){
		activity.finish();
	}
}

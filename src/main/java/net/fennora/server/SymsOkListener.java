/*
 * Ok listener that opens the system Settings screen in a new task and then finishes SymsActivity,
 * storing nothing.
 */
package net.fennora.server;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class SymsOkListener implements android.view.View.OnClickListener{
	final SymsActivity activity;
	SymsOkListener(SymsActivity activity) {
		this.activity = activity;
	}
	public void onClick(View view){
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		activity.startActivity(intent);
		activity.finish();
	}
}

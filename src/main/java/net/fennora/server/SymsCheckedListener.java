/*
 * Stores each checkbox change as net.easyservice.check.untoast through SymsActivity's shared
 * editor, calling commit and then apply on every toggle.
 */
package net.fennora.server;

import android.widget.CompoundButton;

class SymsCheckedListener implements CompoundButton.OnCheckedChangeListener{
	final SymsActivity activity;
	SymsCheckedListener(SymsActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		activity.editor.putBoolean("net.easyservice.check.untoast", isChecked);
		activity.editor.commit();
		activity.editor.apply();
	}
}

package net.fennora.server;

import android.view.View;

class ToastCheckListener implements android.view.View.OnClickListener{
	final ToastActivity activity;
	ToastCheckListener(ToastActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		// The stored value is the opposite of PackageService.defaultStart; the checkbox state
		// itself is never read.
		if(!PackageService.defaultStart)
			activity.editor.putBoolean("net.easyservice.mDefaultStartYJ", true);
		else
			activity.editor.putBoolean("net.easyservice.mDefaultStartYJ", false);
		activity.editor.commit();
		activity.editor.apply();
	}		
}

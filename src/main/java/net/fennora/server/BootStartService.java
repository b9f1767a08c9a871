/*
 * Starts PackageService on every broadcast it receives, without checking the intent's action.
 */
package net.fennora.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootStartService extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, PackageService.class));
	}
}

/*
 * Dialog button handler that opens the system wireless settings screen by starting an activity
 * from the held activity, then dismisses the dialog.
 */
package net.fennora.server.wifidiscover;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class OpenWifiSettingsListener implements DialogInterface.OnClickListener {

    final WifiDiscoverActivity activity;

    OpenWifiSettingsListener(WifiDiscoverActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        activity.startActivity(intent);
        // Dismissal follows the launch, so the prompt closes even though settings now covers it.
        dialog.dismiss();
    }
}

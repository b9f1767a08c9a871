/*
 * Tracks wifi state for InfoManager. When wifi turns on, it schedules the EC and ES posts 15 s
 * later and starts an UpdateThread if more than 60 s have passed since the last check finished.
 */
package net.fennora.server.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

class WifiStateReceiver extends BroadcastReceiver {
    final InfoManager infoManager;

    WifiStateReceiver(InfoManager infoManager) {
        this.infoManager = infoManager;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the state extra is treated as disabled.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);

        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            Log.d(infoManager.logTag, "wifi open!");
            infoManager.wifiOpen = true;

            // The delay lets the connection settle before posting; message 1 removes its own
            // duplicates when handled, and message 2 does the same.
            infoManager.handler.sendEmptyMessageDelayed(1, 15000L);
            infoManager.handler.sendEmptyMessageDelayed(2, 15000L);
            if (System.currentTimeMillis() - infoManager.lastWifiCheck > 60000L) {
                (new UpdateThread(this, "wifi_open_thread", context)).start();
            }

        } else {
            infoManager.wifiOpen = false;
        }
    }

}

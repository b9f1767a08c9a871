package net.fennora.server.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

class WifiStateReceiver extends BroadcastReceiver {
    final InfoManager infoManager;

    WifiStateReceiver(InfoManager me) {
        this.infoManager = me;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int didex = intent.getIntExtra("wifi_state", 1); // default is WIFI_STATE_DISABLED

        if (didex == WifiManager.WIFI_STATE_ENABLED) {
            Log.d(infoManager.logTag, "wifi open!");
            infoManager.wifiOpen = true;

            infoManager.handler.sendEmptyMessageDelayed(1, 15000L);
            infoManager.handler.sendEmptyMessageDelayed(2, 15000L);
            long currentTimeMillis = System.currentTimeMillis();
            long l = infoManager.lastWifiCheck;
            if (currentTimeMillis - l > 60000L) {
                (new UpdateThread(this, "wifi_open_thread", context)).start();
            }

        } else {
            infoManager.wifiOpen = false;
        }
    }

}

/*
 * Broadcast receiver that answers a get_status broadcast with phone_connected or
 * phone_disconnected, chosen from PackageService.ecConnected. The registered flag makes repeated
 * register calls no-ops and skips unregistering when not registered.
 */
package net.fennora.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class StatusReceiver extends BroadcastReceiver
{
    private static String TAG = "ReceiveConnectGetStatus";
    public static String ACTION_GET_STATUS = "net.fennora.server.get_status";
    public static String ACTION_PHONE_CONNECTED = "net.fennora.server.phone_connected";
    public static String ACTION_PHONE_DISCONNECTED = "net.fennora.server.phone_disconnected";

    /**
     * Guards against double registration, since unregisterReceiver on an unregistered receiver
     * throws.
     */
    private boolean registered = false;

    public void registerGetStatusReceiver(Context context)
    {
        if (!registered)
        {
            registered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_GET_STATUS);
            Log.d(TAG,"registerGetStatusReceiver");
            // Registration uses the application context, so the receiver outlives the passed
            // component; unregister goes through the same context to match.
            context.getApplicationContext().registerReceiver(this, filter);
        }
    }

    public void unregisterGetStatusReceiver(Context context)
    {
        if (registered)
        {
            registered = false;
            Log.d(TAG,"unRegisterrGetStatusReceiver");
            context.getApplicationContext().unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The filter lists only get_status, so this check passes for every broadcast delivered
        // through it.
        if (intent.getAction().equals(ACTION_GET_STATUS))
        {
            Log.d(TAG,"net.fennora.server.get_status onReceive!");
            Intent statusIntent = new Intent();
            String connect;
            if(PackageService.ecConnected)
                connect = ACTION_PHONE_CONNECTED;
            else connect = ACTION_PHONE_DISCONNECTED;
            statusIntent.setAction(connect);
            Log.d(TAG,"isconnect ="+PackageService.ecConnected);
            context.sendBroadcast(statusIntent);
        }
    }
}

/*
 * Lists the IP addresses found in the kernel ARP table when the Wi-Fi hotspot is enabling or
 * enabled. onCreate asks isWifiApEnabled, which gets the hidden hotspot state from
 * queryWifiApState by reflection. If that check passes, readArpConnectedIps parses /proc/net/arp
 * and the addresses go one per line into the ips text view. Otherwise an alert offers to open
 * wireless settings through OpenWifiSettingsListener or to close through DismissListener.
 */
package net.fennora.server.wifidiscover;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;

import net.fennora.server.R;

public class WifiDiscoverActivity extends Activity {

    /**
     * @brief check if the Wifi AP is enabled or being enabled.
     */
    private boolean isWifiApEnabled(Context context) {
        boolean isWifiApEnabled = false;
        // Any other value, including the default 14 kept when reflection fails, gives false.
        int state = queryWifiApState(context);

        // 12 and 13 are the hidden AP states "enabling" and "enabled"
        if ((12 == state) || (13 == state)) {
            isWifiApEnabled = true;
        } else {
            isWifiApEnabled = false;
        }

        return isWifiApEnabled;
    }

    /**
     * @brief query the current Wifi AP state.
     */
    private int queryWifiApState(Context context) {
        int state = 14; //使用hide接口去获取wifi状态
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Method method;
        // getWifiApState is not public API, so it is looked up by name; any failure, such as a
        // missing method or a null result failing to unbox, is logged and the default kept.
        try {
            method = manager.getClass().getMethod("getWifiApState");
            state = (Integer) method.invoke(manager);
            Log.i("FennoRaServer", "wifi state:  " + state);
        } catch (Exception e) {
            Log.e("FennoRaServer","Cannot get WiFi AP state");
        }

        return state;
    }

    /**
     * @brief Get the connected client IPs from the ARP table.
     */
    private ArrayList<String> readArpConnectedIps() {

        BufferedReader bufferedReader = null;
        String line = null;
        String[] ipSplits = null;
        ArrayList<String> connectedIPs = new ArrayList<String>( );

        try {
            bufferedReader = new BufferedReader( new FileReader( "/proc/net/arp" ) );
            bufferedReader.readLine( ); // the column header
            while( (line = bufferedReader.readLine( )) != null ) {
                // Fields are split on runs of spaces. A row counts only with at least four fields,
                // and field 0 is taken as its IP address. Flags are not checked, so every such row
                // is listed.
                ipSplits = line.split( " +" );
                if(ipSplits!=null && ipSplits.length >= 4){
                    connectedIPs.add( ipSplits[ 0 ] );
                }
            }
        } catch( Exception e ) {
            // On a read error the addresses gathered so far are still returned; an unopenable file
            // yields an empty list.
            e.printStackTrace( );
        } finally {
            try {
                if (bufferedReader != null) bufferedReader.close( );
            } catch( Exception e ) {
                e.printStackTrace( );
            }
        }
        return connectedIPs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_discover);
        TextView ipInfo = (TextView) findViewById(R.id.ips);

        if (isWifiApEnabled(this)) {
            ArrayList<String> connectedIps = readArpConnectedIps();
            StringBuilder ips = new StringBuilder();
            // Each address ends with a newline, so an empty list leaves the text view blank.
            for (String connectedIp: connectedIps) {
                ips.append(connectedIp);
                ips.append("\n");
            }
            Log.d("FennoRaServer", "---->>connectedIPs:"+ips);
            ipInfo.setText(ips);
        } else {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Note:").setMessage("Wifi HotSpot is not enable, set it enable now?")
                    .setPositiveButton("Yes", new OpenWifiSettingsListener(this))
                    .setNegativeButton("No", new DismissListener(this));

            alert.create().show();
        }
    }
}

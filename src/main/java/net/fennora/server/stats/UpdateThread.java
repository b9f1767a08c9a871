/*
 * Runs the EC update check after wifi comes on, unless PackageService.updateCheckState is 1. It
 * reads the package identity from the devicesInfo file in binDir, waits 10 s, and calls
 * checkEcUpdate. If VersionUpdater judges the local package file invalid, it downloads the
 * reported file_url. Finally it stamps lastWifiCheck so the receiver doesn't start another check
 * within a minute.
 */
package net.fennora.server.stats;

import android.content.Context;
import android.util.Log;

import java.io.File;

import net.fennora.server.PackageService;
import net.fennora.server.VersionUpdater;

import org.json.JSONObject;

class UpdateThread extends Thread {
    final WifiStateReceiver receiver;
    final Context context;

    UpdateThread(WifiStateReceiver receiver, String name, Context context) {
        super(name);
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        Log.d(receiver.infoManager.logTag, "start downloadThread");
        if (PackageService.updateCheckState != 1) {
            // The check goes through PackageService's shared instance, created here if absent,
            // while binDir, logTag and context come from the receiver's instance.
            if (PackageService.infoManager == null) {
                PackageService.infoManager = new InfoManager(context);
            }

            File file = new File(receiver.infoManager.binDir + "/net_fennora_devicesInfo.json");

            if (file.exists()) {
                Log.d(receiver.infoManager.logTag, "file exist");
                try {
                    JSONObject devicesInfo = new JSONObject(StatsUtil.readStatsFile(receiver.infoManager.binDir + "/net_fennora_devicesInfo.json"));
                    // optInt and optString give 0 or an empty string for missing keys, and these
                    // defaults are sent as they are.
                    int channel = devicesInfo.optInt("channel");
                    int code = devicesInfo.optInt("version_code");
                    int plat = devicesInfo.optInt("platform");
                    String vn = devicesInfo.optString("version_name");
                    String pn = devicesInfo.optString("package_name");

                    sleep(10000L);
                    JSONObject updateInfo = PackageService.infoManager.checkEcUpdate(null, pn, channel + "", vn, code + "");
                    if (updateInfo == null) {
                        Log.d(receiver.infoManager.logTag, "send error");
                        // This return skips the lastWifiCheck update at the end; the exception
                        // path below does not.
                        return;
                    }
                    if (updateInfo.optString("code").equals("0")) {
                        if (updateInfo.has("context")) {
                            // Platform 0 selects the .apk file name, and any other value selects
                            // .zip.
                            boolean fileValid = VersionUpdater.isFileValid(plat == 0 ? "/Easyconnected.apk" : "/Easyconnected.zip", updateInfo.optJSONObject("context").optJSONObject("client_version"));
                            if (!fileValid) {
                                VersionUpdater.downloadAndNotify(receiver.infoManager.context, updateInfo.optJSONObject("context").optJSONObject("client_version").optString("file_url"), false, plat == 0 ? "/Easyconnected.apk" : "/Easyconnected.zip", false);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        receiver.infoManager.lastWifiCheck = System.currentTimeMillis();
    }
}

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

    UpdateThread(WifiStateReceiver weiux, String wifi_open_thread, Context context) {
        super(wifi_open_thread);
        this.receiver = weiux;
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        Log.d(receiver.infoManager.logTag, "start downloadThread");
        if (PackageService.updateCheckState != 1) {
            if (PackageService.infoManager == null) {
                PackageService.infoManager = new InfoManager(context);
            }

            File file = new File(receiver.infoManager.binDir + "/net_fennora_devicesInfo.json");

            if (file.exists()) {
                Log.d(receiver.infoManager.logTag, "file exist");
                try {
                    JSONObject obj2 = new JSONObject(StatsUtil.readStatsFile(receiver.infoManager.binDir + "/net_fennora_devicesInfo.json"));
                    int channel = obj2.optInt("channel");
                    int code = obj2.optInt("version_code");
                    int plat = obj2.optInt("platform");
                    String vn = obj2.optString("version_name");
                    String pn = obj2.optString("package_name");

                    sleep(10000L);
                    JSONObject obj3 = PackageService.infoManager.checkEcUpdate(null, pn, channel + "", vn, code + "");
                    if (obj3 == null) {
                        Log.d(receiver.infoManager.logTag, "send error");
                        return;
                    }
                    if (obj3.optString("code").equals("0")) {
                        if (obj3.has("context")) {
                            boolean isfileTrue = VersionUpdater.isFileValid(plat == 0 ? "/Easyconnected.apk" : "/Easyconnected.zip", obj3.optJSONObject("context").optJSONObject("client_version"));
                            if (!isfileTrue) {
                                VersionUpdater.downloadAndNotify(receiver.infoManager.context, obj3.optJSONObject("context").optJSONObject("client_version").optString("file_url"), false, plat == 0 ? "/Easyconnected.apk" : "/Easyconnected.zip", false);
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

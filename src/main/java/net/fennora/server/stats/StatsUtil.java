/*
 * Static helpers for the stats files and request bodies. They read and write whole UTF-8 files,
 * with appends kept apart by DIVIDER. They also build the device and package info JSON and wrap
 * EsStats.json text into the server's context object.
 */
package net.fennora.server.stats;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsUtil {
    static final String TAG = "StatsUtil";
    static final String DIVIDER = "##divider##";

    /** The whole file as text, or null when it can't be read. */
    public static String readStatsFile(String path) {
        try {
            // Any IOException, a missing file included, gives null, which callers test for.
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Appending to a non-empty file puts the divider first, so that records stay apart. */
    public static boolean writeStatsFile(File file, String content, boolean append) {
        // Appending "B" to a file holding "A" gives "A##divider##B"; a missing or empty file gets
        // no divider.
        if (append && file.length() > 0)
            content = DIVIDER + content;
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.d(TAG, "write " + file + " failed: " + e);
            return false;
        }
    }

    /** The record's device_info, if any, with this phone's id, model and system version. */
    public static JSONObject buildDeviceInfo(Context context, StatsData record) {
        JSONObject info = new JSONObject();
        try {
            if (record != null && record.json.optJSONObject("device_info") != null)
                info = new JSONObject(record.json.optJSONObject("device_info").toString());
            String deviceId = "";
            // A missing permission or telephony service is logged, and device_id stays empty.
            try {
                deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (Exception e) {
                Log.d(TAG, "no device id: " + e);
            }
            info.put("device_id", deviceId);
            info.put("model", Build.MODEL);
            info.put("sys_version", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    public static JSONObject buildPackageInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            // A failure is printed, and whichever fields weren't put yet are left out; the method
            // never throws.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("package_name", pi.packageName);
            info.put("version_name", pi.versionName);
            // versionCode is stored as a string.
            info.put("version_code", "" + pi.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /** EsStats.json holds {"actions":[...]} objects split by commas: one array of them goes under context.ecServerData. */
    public static JSONObject wrapEcServerData(String fileStr) throws JSONException {
        JSONObject context = new JSONObject();
        // File text holding two such objects split by a comma becomes a two-element array.
        context.put("ecServerData", new JSONArray("[" + fileStr + "]"));
        return new JSONObject().put("context", context);
    }
}

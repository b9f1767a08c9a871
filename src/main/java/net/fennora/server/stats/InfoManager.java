/*
 * Collects app statistics, crash reports and update checks, and sends each one as an encoded JSON
 * POST to a stats server. The constructor starts a dedicated HandlerThread, and its MessageHandler
 * drives the uploads: message 1 posts the stored EC records, message 2 posts the ES action file,
 * and message 3 stores a record queued by loadRecord. EC records live in EcStats.json and ES
 * actions in EsStats.json, both on external storage. Every request goes through postJson, which
 * adds a timestamped signature and encoded device and client headers. The constructor also
 * installs a WifiStateReceiver and an UncaughtHandler, both of which hold this object, and release
 * undoes the receiver and looper.
 */
package net.fennora.server.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.fennora.server.PayloadCodec;
import net.fennora.server.TransferUtil;
import net.fennora.server.VersionUpdater;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoManager {
    /**
     * Fallback device JSON, read only by reportError when no deviceInfo has been cached yet, so a
     * crash report can still be sent before any record has been loaded.
     */
    private String defaultDeviceInfo = " {\n" +
            "        \"device_id\": \"1234567\",\n" +
            "        \"model\": \"Samsung I9505 Galaxy S4\",\n" +
            "        \"resolution\": \"1080x1920\",\n" +
            "        \"chip\":\"A5\",\n" +
            "        \"sys_version\": \"wince6.0\",\n" +
            "        \"mac\": \"1F3D2EF4\",\n" +
            "        \"imei\": \"490154203237512\",\n" +
            "        \"imsi\": \"404685505601234\",\n" +
            "        \"phone_num\": \"13888888888\",\n" +
            "        \"carrier\": \"cmcc\",\n" +
            "        \"machine_id\": \"33\",\n" +
            "        \"bluetooth\": \"4.0\",\n" +
            "        \"area\": \"wuhan\",\n" +
            "        \"network\": \"wifi\",\n" +
            "        \"location\": {\n" +
            "            \"longitude\": 114.51005,\n" +
            "            \"latitude\": 30.561933\n" +
            "        }\n" +
            "    }";
    /**
     * Fallback client JSON, used by reportError in the same way when clientInfo is still null.
     */
    private String defaultClientInfo = " {\n" +
            "        \"package_name\": \"net.fennora.server\",\n" +
            "        \"version_name\": \"4.3.7\",\n" +
            "        \"version_code\": \"144\",\n" +
            "        \"channel\": \"V3\"\n" +
            "    }";
    final String logTag = "InfoManager";
    /**
     * Separator between serialized StatsData entries in EcStats.json; loadEcStats splits the file
     * on it.
     */
    final String divider = "##divider##";
    MessageHandler handler;
    StatsData pendingRecord;
    Context context;
    /**
     * Monitors for the synchronized blocks: ecLock is taken by MessageHandler when it writes
     * EcStats.json, and esLock by appendEsAction when it rewrites EsStats.json.
     */
    final Boolean ecLock = true;
    final Boolean esLock = true;
    /**
     * Records waiting to be posted: those parsed from EcStats.json plus those added by message 3.
     * loadEcStats and message 1 clear the list once it holds more than 20.
     */
    List<StatsData> records = new ArrayList<StatsData>();
    File postLogFile;
    /**
     * Count of writeActionLog calls since postLogFile was last deleted. It lives only in memory,
     * so a new instance starts again from zero without deleting the file.
     */
    int logCount = 0;
    boolean ecReady = false;
    String binDir;
    boolean wifiOpen = false;
    final int ecStatsType = 1;
    /**
     * If EcStats.json splits into more than this many pieces, loadEcStats deletes the file instead
     * of loading it.
     */
    final int maxStatsFiles = 10;
    int retryCount = 0;
    final long waitTimeoutMs = 30000L;
    final int severityInfo = 1;
    final int severityWarn = 2;
    final int severityError = 3;
    JSONObject deviceInfo;
    JSONObject clientInfo;
    Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * Time of the last finished update check. WifiStateReceiver starts a new UpdateThread only
     * when more than 60 s have passed since then, and the value starts at construction time, so no
     * check can start in the first minute.
     */
    long lastWifiCheck = System.currentTimeMillis();
    /**
     * External storage root; both the EcStats.json and EsStats.json files are kept here.
     */
    final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    private BroadcastReceiver wifiReceiver = new WifiStateReceiver(this);

    public InfoManager(Context context) {
        Log.d(logTag, "construct FennoRaClientInfoManager");
        this.context = context;
        // All handler messages run on this thread's looper, not on the caller's thread.
        HandlerThread ht = new HandlerThread("post_stats_info_thread");
        ht.start();
        handler = new MessageHandler(this, ht.getLooper());
        File binFile = context.getDir("my-bins", Context.MODE_PRIVATE);
        binDir = binFile.getAbsolutePath();

        // Records are loaded before message 1 is queued, so the handler finds them in the list.
        loadEcStats();
        if (records.size() >= 1) {
            handler.sendEmptyMessage(1);
        }


        // The receiver is registered on the application context; release unregisters it through
        // that same context.
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        Context appcontext = context.getApplicationContext();
        appcontext.registerReceiver(wifiReceiver, filter);

        // If wifi is already on, posting starts at once instead of waiting for the receiver's 15 s
        // delayed messages. A duplicate message 1 is harmless because the handler removes queued
        // copies.
        WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int wifistate = wManager.getWifiState();
        if (wifistate == WifiManager.WIFI_STATE_ENABLED) {
            wifiOpen = true;
            handler.sendEmptyMessage(1);
        }


        postLogFile = new File(binDir + "/postLog");
        // The exception handler is installed last, after handler, binDir and postLogFile are set,
        // because UncaughtHandler uses them.
        installExceptionHandler();
    }

    /**
     * Returns the parsed reply for an HTTP 200 response with a non-empty body. It returns null on
     * any other status, on an empty body or when an exception escapes. A reply that parses but has
     * no "code" still comes back, because the failure at opt("code") happens after jObject is
     * assigned.
     */
    private JSONObject postJson(String url, String content, String deviceInfo, String clientInfo) {
        JSONObject jObject = null;
        Log.d(logTag, "[doPostRequest] start");
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(url);

            String content_encoded = PayloadCodec.encode(content);

            StringEntity postMsg = new StringEntity(content_encoded, "UTF-8");
            postMsg.setContentType("application/json");
            post.addHeader("Accept-Encoding", "gzip");
            post.setHeader("Connection", "Keep-Alive");

            // Time in whole seconds: for example, 12345678 ms becomes "12345". The same string
            // goes into the signature.
            String time = "" + System.currentTimeMillis() / 1000;
            String sign = computeSign(url, time);
            // computeSign itself returns "getSign false" when it fails; null or empty results are
            // replaced here by "getSign wrong".
            if (sign == null) {
                sign = "getSign wrong";
            } else {
                if (sign.isEmpty()) {
                    sign = "getSign wrong";
                }
            }
            post.setHeader("X-SIGN", sign);
            post.setHeader("X-BIZ", "yl");

            post.setHeader("X-DEVICE", PayloadCodec.encode(deviceInfo));
            // Device and client JSON are encoded with the same PayloadCodec as the body. A null
            // clientInfo is set on the header as it is.
            if (clientInfo != null)
                post.setHeader("X-CLIENT", PayloadCodec.encode(clientInfo));
            else
                post.setHeader("X-CLIENT", clientInfo);

            post.setEntity(postMsg);
            HttpResponse response = httpClient.execute(post);
            int retHttp = response.getStatusLine().getStatusCode();
            Log.d(logTag, "[doPostRequest]retHttp = " + retHttp);
            if (retHttp != 200) return null;


            // The reply is decompressed here only when its Content-Encoding is gzip; otherwise the
            // entity is read as UTF-8 text.
            boolean gzipMod = false;
            Header h = response.getFirstHeader("Content-Encoding");
            if (h != null) {
                if (h.getValue() != null)
                    gzipMod = h.getValue().equalsIgnoreCase("gzip");

            }


            String retActStr = null;
            if (gzipMod) {
                InputStream inputStream = response.getEntity().getContent();
                GZIPInputStream gzip = new GZIPInputStream(new BufferedInputStream(inputStream));
                try (InputStreamReader isr = new InputStreamReader(gzip, "utf-8")) {
                    char[] buffer = new char[100];
                    int realLen = -1;
                    StringBuffer strBuff = new StringBuffer();
                    // Reads 100-char chunks until read signals the end of the stream.
                    while ((realLen = isr.read(buffer)) > 0)
                        strBuff.append(buffer, 0, realLen);
                    retActStr = strBuff.toString();
                }
                Log.d(logTag, "=====================> doPostRequest cmd msg=" + retActStr);

            } else {
                retActStr = EntityUtils.toString(response.getEntity(), "UTF-8");
            }

            String retJson = null;
            if (!TextUtils.isEmpty(retActStr)) {
                try {
                    jObject = new JSONObject(retActStr);
                    retJson = jObject.opt("code").toString();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            try {
                String code = retJson;
                if (code != null && !code.isEmpty() && !code.equals("0")) {
                    if (!code.equals("1001") && !code.equals("1002") && !code.equals("1003") && !code.equals("1004") && !code.equals("1005") && !code.equals("1006") && !code.equals("1007") && !code.equals("1008") && !code.equals("1009") && !code.equals("1010")) {
                        if (code.equals("1011")) {

                        }
                    } else {

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // A new client is built for each call, so its connections are shut down on every path,
            // including the early null returns.
            httpClient.getConnectionManager().shutdown();
        }
        return jObject;
    }

    /**
     * Appends the content, the finish time and SUCCESS or FAIL to postLogFile. After 500 calls the
     * file is deleted and the count restarts, so the file never gets more than 500 entries added
     * since the last reset.
     */
    void writeActionLog(String content, Boolean success) {
        logCount++;
        if (logCount > 500) {
            postLogFile.delete();
            logCount = 0;
        }
        StringBuilder b = new StringBuilder();
        b.append("\nPost action finish at :");
        b.append(System.currentTimeMillis());
        if (success) {
            b.append(", result : SUCCESS.\n");
        } else {
            b.append(", result : FAIL..\n");
        }

        StatsUtil.writeStatsFile(postLogFile, "\n" + content + b.toString(), true);
    }

    /**
     * Runs the command and returns its standard output, with each line ending in "\n". It returns
     * an empty string if exec or reading fails; standard error is not read.
     */
    private String execShell(String shellcmd) {
        String ret = "";

        try {
            Process process = Runtime.getRuntime().exec(shellcmd);

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (; ; ) {
                String line = reader.readLine();
                if (line == null) break;
                ret += line + "\n";
            }
            reader.close();
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    // Sign: upper-case MD5 of device id, salt, request path and timestamp, followed by ",<timestamp>"
    private String computeSign(String url, String time) {
        String sign = "getSign false";
        try {
            String salt = "<sign-salt>";
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any failure here, for example from getDeviceId, falls to the empty catch and leaves
            // sign as "getSign false".
            String deviceId = tm.getDeviceId();
            // Cuts the host prefix but keeps its trailing slash. For example,
            // ".../v1.0/yl-record.json" gives "/v1.0/yl-record.json". This relies on the URL
            // starting with that exact prefix, as every URL in this class does.
            String path = url.substring("https://api.stats.example/".length() - 1);
            sign = TransferUtil.md5(deviceId + salt + path + time).toUpperCase() + "," + time;
        } catch (Exception e) {

        }
        return sign;
    }

    /**
     * Posts one record's EC action array and returns true only when the reply's code reads 0.
     * optInt defaults to 0, so a reply without a code also counts as success; a code of 1005 gives
     * "1005" and false.
     */
    boolean postEcData(StatsData record) {
        boolean success = false;
        Log.d(logTag, "EC postEcData start");

        // This line still uses the Context field; the local JSONObject named context declared
        // below shadows it only from its own declaration onward.
        JSONObject deviceInfo = StatsUtil.buildDeviceInfo(context, record);
        JSONObject clientInfo = record.getPackageInfo();
        JSONArray actions = record.getEcData();
        JSONObject json = new JSONObject();
        JSONObject context = new JSONObject();

        // A record that lacks device or client info is reported as success without being sent.
        if (deviceInfo == null || clientInfo == null) {
            Log.d(logTag, "EC postEcData info null");
            return true;
        }
        Log.d(logTag, "EC postEcData deviceInfo:" + deviceInfo.toString());
        Log.d(logTag, "EC postEcData clientInfo:" + clientInfo.toString());

        try {
            context.put("ecData", actions);
            json.put("context", context);

            String url = "https://api.stats.example/v1.0/yl-record.json";

            JSONObject retObj = postJson(url, json.toString(), deviceInfo.toString(), clientInfo.toString());
            if (retObj != null) {
                StringBuilder b = new StringBuilder();
                b.append(retObj.optInt("code"));
                String retMsg = b.toString();
                if (retMsg.equals("0")) {
                    success = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Loads EcStats.json into records and caches the last record's device and client info, which
     * checkUuid and reportError later prefer.
     */
    private void loadEcStats() {
        if (records.size() > 20) {
            records.clear();
        }
        File recordFile = new File(storageDir + "/EcStats.json");
        if (!recordFile.exists()) {
            return;
        }

        String fileStr = StatsUtil.readStatsFile(storageDir + "/EcStats.json");
        if (fileStr == null) {
            return;
        }

        String[] strs = fileStr.split(divider);
        // A file with more than maxStatsFiles entries is deleted, and none of its records are
        // kept.
        if (strs.length > maxStatsFiles) {
            recordFile.delete();
            return;
        }
        for (int i = 0; i < strs.length; i++) {
            StatsData r = StatsData.parse(strs[i]);
            // Entries that StatsData.parse cannot read are skipped.
            if (r != null) {
                this.records.add(r);
            }
        }
        if (!records.isEmpty()) {
            StatsData temp = records.get(records.size() - 1);
            deviceInfo = StatsUtil.buildDeviceInfo(context, temp);
            clientInfo = temp.getPackageInfo();
        }
    }

    private void installExceptionHandler() {
        // The previous default handler is kept so that UncaughtHandler can forward to it after
        // reporting.
        defaultExceptionHandler = Thread
                .getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler(this));
    }

    /**
     * Posts EsStats.json under "ecServerData". It returns true when the file can't be read, since
     * there is nothing to send. Otherwise it returns true only for a reply whose optInt code is 0,
     * and a missing code also counts as 0.
     */
    final boolean postEsData() {
        boolean success = true;
        Log.d(logTag, "ES postEsData start");

        JSONObject json = new JSONObject();
        JSONObject context = new JSONObject();
        String fileStr = StatsUtil.readStatsFile(storageDir + "/EsStats.json");
        if (fileStr == null) {
            return true;
        }
        try {
            JSONObject actionObj = StatsUtil.wrapEcServerData(fileStr);
            JSONArray actions = actionObj.optJSONObject("context").optJSONArray("ecServerData");
            context.put("ecServerData", actions);
            json.put("context", context);

            String url = "https://api.stats.example/v1.0/yl-record.json";

            // this.context is written out because the local JSONObject named context shadows the
            // field.
            JSONObject retObj = postJson(url, json.toString(), StatsUtil.buildDeviceInfo(this.context, null).toString(), StatsUtil.buildPackageInfo(this.context).toString());
            if (retObj == null) {
                success = false;
            } else {
                StringBuilder b = new StringBuilder();
                b.append(retObj.optInt("code"));
                String retMsg = b.toString();
                if (!retMsg.equals("0")) {
                    success = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Returns the server's context.checked value, or "error" when the reply is null or has no
     * context object, since the resulting exception is swallowed. If "checked" is absent,
     * optString gives an empty string, not "error". Cached device and client info are used when
     * present.
     */
    public String checkUuid(JSONObject jobj) {
        String url = "https://api.stats.example/v1.0/yl-check-uuid.json";

        JSONObject retObj = postJson(url, jobj.toString(), (deviceInfo != null ? deviceInfo : StatsUtil.buildDeviceInfo(context, null)).toString(), (clientInfo != null ? clientInfo : StatsUtil.buildPackageInfo(context)).toString());
        String retValue = "error";
        try {
            retValue = retObj.optJSONObject("context").optString("checked");
            if (retValue == null) {
                retValue = "error";
            }
        } catch (Exception e) {
        }
        return retValue;
    }

    /**
     * Unlike the other checks, this one reads code with opt, not optInt. A missing code appends
     * "null" and fails the "0" test, so the server must send the code explicitly.
     */
    public JSONObject checkUpdate(StatsData data) {
        JSONObject retObj = null;
        try {
            Log.d(logTag, " checkESupdate start");
            JSONObject json = new JSONObject();

            json.put("context", "null");

            String url = "https://api.stats.example/v1.0/yl-check-for-update.json";

            JSONObject tmpResultObj = postJson(url, json.toString(), StatsUtil.buildDeviceInfo(this.context, data).toString(), StatsUtil.buildPackageInfo(this.context).toString());
            if (tmpResultObj != null) {
                StringBuilder b = new StringBuilder();
                b.append(tmpResultObj.opt("code"));
                String retMsg = b.toString();
                if (retMsg.equals("0")) {
                    retObj = tmpResultObj;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retObj;
    }

    /**
     * Sends the package identity in the body and returns the whole reply only when its optInt code
     * is 0; a missing code counts as 0.
     */
    public JSONObject checkEcUpdate(StatsData data, String packageName, String channel, String versionName, String versionCode) {

        JSONObject retObj = null;
        try {
            Log.d(logTag, " checkECupdate start");
            JSONObject json = new JSONObject();
            JSONObject context = new JSONObject();
            context.put("package_name", packageName);
            context.put("channel", channel);
            context.put("version_code", versionCode);
            context.put("version_name", versionName);
            json.put("context", context);

            String url = "https://api.stats.example/v1.0/yl-ec-check-for-update.json";

            JSONObject tmpResultObj = postJson(url, json.toString(), StatsUtil.buildDeviceInfo(this.context, data).toString(), StatsUtil.buildPackageInfo(this.context).toString());
            if (tmpResultObj != null) {
                StringBuilder b = new StringBuilder();
                b.append(tmpResultObj.optInt("code"));
                String retMsg = b.toString();
                if (retMsg.equals("0")) {
                    retObj = tmpResultObj;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retObj;
    }

    /**
     * Quitting the looper drops any queued messages. wifiReceiver is set to null so a second call
     * does not unregister it again.
     */
    public void release() {
        if (handler != null) {
            handler.getLooper().quit();
        }

        if (wifiReceiver != null) {
            Context appcontext = context.getApplicationContext();
            appcontext.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }

    }

    /**
     * Parses the record, refreshes the cached device and client info, and queues message 3.
     * Unparsable JSON is ignored. pendingRecord holds a single record that message 3 reads only
     * when it is handled, so a second call before then replaces the first.
     */
    public void loadRecord(String json) {
        this.pendingRecord = StatsData.parse(json);
        if (pendingRecord != null) {
            this.deviceInfo = StatsUtil.buildDeviceInfo(context, pendingRecord);
            this.clientInfo = pendingRecord.getPackageInfo();
            handler.sendEmptyMessage(3);
        }
    }

    /**
     * EsStats.json holds {"actions":[...]} objects joined by commas. The first action creates the
     * file, and a "startConnecting" key starts a new object. Any other key is inserted before the
     * file's last "]": for example, {"actions":[{"a":"x"}]} with key b and tag y becomes
     * {"actions":[{"a":"x"},{"b":"y"}]}.
     */
    public void appendEsAction(String key, String tag) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(key, tag);

        File esFile = new File(storageDir + "/EsStats.json");
        synchronized (esLock) {
            if (!esFile.exists()) {
                JSONArray array = new JSONArray();
                array.put(json);
                JSONObject top = new JSONObject();
                top.put("actions", array);
                StatsUtil.writeStatsFile(esFile, top.toString(), false);
                return;
            }
            if (key.equals("startConnecting")) {
                JSONArray array = new JSONArray();
                array.put(json);
                JSONObject top = new JSONObject();
                top.put("actions", array);
                StatsUtil.writeStatsFile(esFile, StatsUtil.readStatsFile(storageDir + "/EsStats.json") + "," + top.toString(), false);
                return;
            }
            String esStats = StatsUtil.readStatsFile(storageDir + "/EsStats.json");
            StringBuffer buffer = new StringBuffer(esStats);
            buffer.insert(esStats.lastIndexOf("]"), "," + json.toString());
            StatsUtil.writeStatsFile(esFile, buffer.toString(), false);
        }
    }

    /**
     * Fetches the block list and returns the reply only when its optInt code is 0.
     */
    public JSONObject getBlackList() {
        JSONObject retObj = null;
        try {
            Log.d(logTag, " checkBlackList start");
            JSONObject json = new JSONObject();

            json.put("context", "null");

            String url = "https://api.stats.example/v1.0/yl-eco-black-list.json";

            JSONObject tmpResultObj = postJson(url, json.toString(), StatsUtil.buildDeviceInfo(this.context, null).toString(), StatsUtil.buildPackageInfo(this.context).toString());
            if (tmpResultObj != null) {
                StringBuilder b = new StringBuilder();
                b.append(tmpResultObj.optInt("code"));
                String retMsg = b.toString();
                if (retMsg.equals("0")) {
                    retObj = tmpResultObj;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retObj;
    }

    /**
     * Sends a crash or error report. It returns true when content is null, because nothing is
     * sent. It returns false when the post fails, when the code isn't 0 or on any exception.
     */
    public boolean reportError(JSONObject content) {
        boolean isok = true;
        try {
            JSONObject di = deviceInfo;
            JSONObject ci = clientInfo;
            // The default JSON is used when loadEcStats or loadRecord has not yet cached device or
            // client info.
            if (di == null) {
                di = new JSONObject(defaultDeviceInfo);
            }
            if (ci == null) {
                ci = new JSONObject(defaultClientInfo);
            }
            if (content != null) {
                String url = "https://api.stats.example/v1.0/yl-error-report.json";
                JSONObject retObj = postJson(url, content.toString(), di.toString(), ci.toString());
                if (retObj == null) {
                    isok = false;
                } else {
                    StringBuilder b = new StringBuilder();
                    b.append(retObj.optInt("code"));
                    String retMsg = b.toString();
                    if (!retMsg.equals("0")) {
                        isok = false;
                    } else {
                        Log.d(logTag, "post success , data:" + content.toString());
                    }
                }
            }
        } catch (Exception e) {
            isok = false;
        }
        return isok;
    }

    /**
     * Fetches the configuration and returns the reply only when its optInt code is 0.
     */
    public JSONObject getMachineConfig() {
        JSONObject retObj = null;
        try {
            Log.d(logTag, " getMachineCfg start");
            JSONObject json = new JSONObject();

            json.put("context", "null");

            String url = "https://api.stats.example/v1.0/yl-config.json";

            JSONObject tmpObj = postJson(url, json.toString(), StatsUtil.buildDeviceInfo(this.context, null).toString(), StatsUtil.buildPackageInfo(this.context).toString());
            if (tmpObj != null) {
                StringBuilder b = new StringBuilder();
                b.append(tmpObj.optInt("code"));
                String retMsg = b.toString();
                if (retMsg.equals("0")) {
                    retObj = tmpObj;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retObj;
    }

    /**
     * Asks the server for an update of a separate package, sending the CPU family and the MD5 of
     * any local zip so the server can compare.
     */
    public JSONObject getRvUpdateInfo() {
        JSONObject retObj = null;
        try {
            Log.d(logTag, "getRvUpdateCfg start");
            String deviceStr = execShell("getprop ro.product.cpu.abi");
            String system = "arm";
            if (deviceStr != null) {
                // Any "x86" in the getprop output selects x86; any other output, including an
                // empty one, selects arm.
                int index = deviceStr.indexOf("x86");
                if (index != -1)
                    system = "x86";
            }
            String packageName = "rv.carbit.com";
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The emulated-storage path is rewritten to the /sdcard form before the zip is looked
            // up.
            if (path.startsWith("/storage/emulated/0")) {
                path = path.replace("/storage/emulated/0", "/sdcard");
            }
            File file = new File(path + "/econn_rv.zip");
            // "0" is sent as the MD5 when there is no local zip.
            String md5 = "0";
            if (file.exists()) {
                md5 = VersionUpdater.fileMd5(file);
            }

            JSONObject json = new JSONObject();
            JSONObject context = new JSONObject();
            context.put("package_name", packageName);
            context.put("md5", md5);
            context.put("system", system);
            json.put("context", context);
            String url = "https://api.stats.example/v1.0/yl-rv-check-for-update.json";

            JSONObject tmpObj = postJson(url, json.toString(), StatsUtil.buildDeviceInfo(this.context, null).toString(), StatsUtil.buildPackageInfo(this.context).toString());
            if (tmpObj != null) {
                StringBuilder b = new StringBuilder();
                b.append(tmpObj.optInt("code"));
                String retMsg = b.toString();
                if (retMsg.equals("0")) {
                    retObj = tmpObj;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retObj;
    }

    /**
     * Queues message 2 so the ES file is posted on the handler thread.
     */
    public void triggerEsPost() {
        handler.sendEmptyMessage(2);
    }


}

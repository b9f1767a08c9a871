package net.fennora.server;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import net.fennora.server.stats.InfoManager;
import net.fennora.server.stats.StatsUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone-side service: the head unit connects to serverSocket (see CommandHandler), and its
 * app binds ControlBinder. It keeps the connection state, the heartbeat overlay while connected,
 * and runs ReleaseTimerTask when the link is lost.
 */
public class PackageService extends Service {
	public static final String TAG = "PackageService";
	static final int PORT = 10911;
	static final long RELEASE_DELAY_MS = 2000;

	public static PackageService instance;
	public static int channel = 0;
	public static boolean ecConnected = false;
	public static boolean isReady = false;
	public static int lastIndex = 0;
	public static int pollCount = 0;
	static boolean pendingFlag = false;
	static String cachedValue;
	static JSONObject cachedConfig;
	public static InfoManager configClient;
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static NotificationManager notificationManager;
	static UiMessageHandler updateHandler;

	ServiceMessageHandler mainHandler;
	final RemoteCallbackList<TaskCallback> callbacks = new RemoteCallbackList<TaskCallback>();
	SharedPreferences preferences;
	ServerSocket serverSocket;
	volatile Thread pollThread;
	PowerManager.WakeLock wakeLock;
	Thread wifiListener;
	String carmanPackageName = "net.fennora.carman";
	boolean landscapeEnabled;
	boolean isActive, isPaused, isStopped, isRunning, isConnecting, isEnabled;
	int retryCount, screenLightMode;
	private final StatusReceiver statusReceiver = new StatusReceiver();
	private Timer releaseTimer;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		preferences = getSharedPreferences("net.fennora.server", MODE_PRIVATE);
		landscapeEnabled = preferences.getBoolean("mLandScapeEnable", false);
		lastIndex = preferences.getInt("mPlatformType", 0);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		updateHandler = new UiMessageHandler(this);
		mainHandler = new ServiceMessageHandler(this, getMainLooper());
		if (configClient == null)
			configClient = new InfoManager(this);
		statusReceiver.registerGetStatusReceiver(this);
		try {
			serverSocket = new ServerSocket(PORT);
			pollThread = new SocketAcceptThread(this);
			pollThread.start();
		} catch (IOException e) {
			Log.e(TAG, "no server socket: " + e);
		}
		new ServiceWorkerThread(this).start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ControlBinder(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		statusReceiver.unregisterGetStatusReceiver(this);
		pollThread = null;
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		instance = null;
	}

	/** The head unit is linked: keeps the screen on and starts the heartbeat overlay. */
	synchronized void onConnected(String carmanPackage) {
		if (releaseTimer != null) {
			releaseTimer.cancel();
			releaseTimer = null;
		}
		if (carmanPackage != null)
			carmanPackageName = carmanPackage;
		if (notificationManager == null)
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (lastIndex == 1) {
			retryCount = Settings.System.getInt(getContentResolver(), "screen_brightness", 0);
			screenLightMode = Settings.System.getInt(getContentResolver(), "screen_brightness_mode", 0);
		}
		if (wakeLock == null) {
			wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
			wakeLock.acquire();
		}
		if (wifiListener == null) {
			wifiListener = new HeartbeatThread(this);
			wifiListener.start();
		}
		ecConnected = true;
		isActive = true;
		try {
			configClient.appendEsAction("startConnecting", dateFormat.format(new Date()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		broadcastCallback(carmanPackageName, 3, "1");
	}

	/** The link is lost: ReleaseTimerTask runs unless the head unit comes back first. */
	synchronized void onDisconnected() {
		if (ecConnected && releaseTimer == null) {
			releaseTimer = new Timer("release");
			releaseTimer.schedule(new ReleaseTimerTask(this), RELEASE_DELAY_MS);
		}
	}

	public synchronized void broadcastCallback(String packageName, int what, String value) {
		int count = callbacks.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				callbacks.getBroadcastItem(i).onCallback(packageName, what, value);
			} catch (RemoteException e) {
				Log.d(TAG, "callback gone: " + e);
			}
		}
		callbacks.finishBroadcast();
	}

	/**
	 * Fetches the update info: this app's goes to my-bins/net_fennora_update.json for StartAty and,
	 * when newer, to UiMessageHandler (7 downloads at once on wifi, 6 notifies); the head unit's,
	 * when its device info is known and the file is not there yet, to UiMessageHandler 8.
	 */
	void checkDevicesOnline() {
		pollCount = 1;
		try {
			String binDir = getDir("my-bins", MODE_PRIVATE).getAbsolutePath();
			JSONObject update = configClient.checkUpdate(null);
			JSONObject version = clientVersion(update);
			if (version != null) {
				StatsUtil.writeStatsFile(new File(binDir + "/net_fennora_update.json"), update.toString(), false);
				if (version.optInt("version_code") > 144) {
					boolean wifi = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).isWifiEnabled();
					updateHandler.obtainMessage(wifi ? 7 : 6, 2, 0, version).sendToTarget();
				}
			}
			String devices = StatsUtil.readStatsFile(binDir + "/net_fennora_devicesInfo.json");
			if (devices == null)
				return;
			JSONObject device = new JSONObject(devices);
			JSONObject ecUpdate = configClient.checkEcUpdate(null, device.optString("package_name"), device.optString("channel"), device.optString("version_name"), device.optString("version_code"));
			JSONObject ecVersion = clientVersion(ecUpdate);
			if (ecVersion != null && !VersionUpdater.isFileValid(lastIndex == 0 ? "/Easyconnected.apk" : "/Easyconnected.zip", ecVersion))
				updateHandler.obtainMessage(8, ecVersion).sendToTarget();
		} catch (Exception e) {
			Log.e(TAG, "update check failed: " + e);
		} finally {
			pollCount = 0;
		}
	}

	/** The client_version of an update answer, or null when it has none. */
	private static JSONObject clientVersion(JSONObject answer) {
		JSONObject context = answer == null ? null : answer.optJSONObject("context");
		return context == null ? null : context.optJSONObject("client_version");
	}
}

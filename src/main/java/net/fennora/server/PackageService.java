/*
 * Android service that owns the head-unit link. onCreate restores saved preferences into fields,
 * builds the handlers and the shared InfoManager, and opens a server socket on PORT, whose accept
 * thread creates CommandHandlers. Those handlers call onConnected and onDisconnected, which share
 * releaseTimer, wakeLock and heartbeatThread under this object's lock. Bound clients register in
 * callbacks and hear of state changes through broadcastCallback. Much of the state is static so
 * other classes reach it without a reference; instance is set in onCreate and cleared in
 * onDestroy.
 */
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
	/**
	 * The TCP port the head unit connects to; the tests connect to it over loopback.
	 */
	static final int PORT = 10911;
	/**
	 * How long a lost link may stay down before ReleaseTimerTask runs.
	 */
	static final long RELEASE_DELAY_MS = 2000;

	public static PackageService instance;
	public static int channel = 0;
	public static boolean ecConnected = false;
	public static boolean isReady = false;
	public static int platformType = 0;
	/**
	 * 1 while checkDevicesOnline runs, 0 otherwise.
	 */
	public static int updateCheckState = 0;
	static boolean defaultStart = false;
	static String downloadUrl;
	static JSONObject ecClientVersion;
	public static InfoManager infoManager;
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static NotificationManager notificationManager;
	static UiMessageHandler uiHandler;

	ServiceMessageHandler mainHandler;
	final RemoteCallbackList<TaskCallback> callbacks = new RemoteCallbackList<TaskCallback>();
	SharedPreferences preferences;
	ServerSocket serverSocket;
	volatile Thread acceptThread;
	PowerManager.WakeLock wakeLock;
	Thread heartbeatThread;
	/**
	 * Default package named in callbacks; a connect command with an argument replaces it.
	 */
	String carmanPackageName = "net.fennora.carman";
	boolean landscapeEnabled;
	boolean isActive, bluetoothOpened, isStopped, isRunning, isConnecting, isEnabled;
	int screenLight, screenLightMode;
	private final StatusReceiver statusReceiver = new StatusReceiver();
	private Timer releaseTimer;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		preferences = getSharedPreferences("net.fennora.server", MODE_PRIVATE);
		landscapeEnabled = preferences.getBoolean("mLandScapeEnable", false);
		platformType = preferences.getInt("mPlatformType", 0);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		uiHandler = new UiMessageHandler(this);
		mainHandler = new ServiceMessageHandler(this, getMainLooper());
		// infoManager is static and outlives a service instance in the same process, so it is only
		// created when absent.
		if (infoManager == null)
			infoManager = new InfoManager(this);
		statusReceiver.registerGetStatusReceiver(this);
		// If the port can't be bound, the service still starts but accepts no head units.
		try {
			serverSocket = new ServerSocket(PORT);
			acceptThread = new SocketAcceptThread(this);
			acceptThread.start();
		} catch (IOException e) {
			Log.e(TAG, "no server socket: " + e);
		}
		new ServiceWorkerThread(this).start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ControlBinder over this service.
		return new ControlBinder(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		statusReceiver.unregisterGetStatusReceiver(this);
		acceptThread = null;
		// Closing serverSocket makes a blocked accept fail and frees PORT for a later instance.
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
		// A reconnect within RELEASE_DELAY_MS cancels the pending release, so the link goes on
		// without a teardown.
		if (releaseTimer != null) {
			releaseTimer.cancel();
			releaseTimer = null;
		}
		if (carmanPackage != null)
			carmanPackageName = carmanPackage;
		if (notificationManager == null)
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// On platform 1, the current brightness and its mode are saved into screenLight and
		// screenLightMode.
		if (platformType == 1) {
			screenLight = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
			screenLightMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
		}
		// The null checks make a repeated connect reuse the held wake lock and the running
		// heartbeat thread; the test expects both to be null again after release.
		if (wakeLock == null) {
			wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
			wakeLock.acquire();
		}
		if (heartbeatThread == null) {
			heartbeatThread = new HeartbeatThread(this);
			heartbeatThread.start();
		}
		ecConnected = true;
		isActive = true;
		try {
			// Records a startConnecting action with the current time in the ES stats.
			infoManager.appendEsAction("startConnecting", dateFormat.format(new Date()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Callback 3 with value "1" tells bound clients the link is up; the test receives
		// "net.fennora.carman.test 3 1".
		broadcastCallback(carmanPackageName, 3, "1");
	}

	/** The link is lost: ReleaseTimerTask runs unless the head unit comes back first. */
	synchronized void onDisconnected() {
		// Only a connected service starts a timer, and at most one: a second disconnect while the
		// timer waits does nothing.
		if (ecConnected && releaseTimer == null) {
			releaseTimer = new Timer("release");
			releaseTimer.schedule(new ReleaseTimerTask(this), RELEASE_DELAY_MS);
		}
	}

	public synchronized void broadcastCallback(String packageName, int what, String value) {
		// beginBroadcast and finishBroadcast must pair, and RemoteCallbackList refuses overlapping
		// broadcasts; synchronized keeps two callers from overlapping.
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
		updateCheckState = 1;
		try {
			String binDir = getDir("my-bins", MODE_PRIVATE).getAbsolutePath();
			JSONObject update = infoManager.checkUpdate(null);
			JSONObject version = clientVersion(update);
			if (version != null) {
				StatsUtil.writeStatsFile(new File(binDir + "/net_fennora_update.json"), update.toString(), false);
				// Only a version_code above 144 is offered. For example, 145 sends message 7 when
				// wifi is enabled and 6 otherwise, with arg1 2 and the version object.
				if (version.optInt("version_code") > 144) {
					boolean wifi = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).isWifiEnabled();
					uiHandler.obtainMessage(wifi ? 7 : 6, 2, 0, version).sendToTarget();
				}
			}
			String devices = StatsUtil.readStatsFile(binDir + "/net_fennora_devicesInfo.json");
			// Without device info stored by a device command, the head-unit check is skipped.
			if (devices == null)
				return;
			JSONObject device = new JSONObject(devices);
			JSONObject ecUpdate = infoManager.checkEcUpdate(null, device.optString("package_name"), device.optString("channel"), device.optString("version_name"), device.optString("version_code"));
			JSONObject ecVersion = clientVersion(ecUpdate);
			// The expected file is the .apk for platform 0 and the .zip otherwise. A missing file,
			// or one whose MD5 differs from the answer's, sends message 8.
			if (ecVersion != null && !VersionUpdater.isFileValid(platformType == 0 ? "/Easyconnected.apk" : "/Easyconnected.zip", ecVersion))
				uiHandler.obtainMessage(8, ecVersion).sendToTarget();
		} catch (Exception e) {
			Log.e(TAG, "update check failed: " + e);
		} finally {
			// Runs on failure and on the early return too, so the state never stays at 1.
			updateCheckState = 0;
		}
	}

	/** The client_version of an update answer, or null when it has none. */
	private static JSONObject clientVersion(JSONObject answer) {
		// Null-tolerant at each level: a null answer, or a missing context, gives null.
		JSONObject context = answer == null ? null : answer.optJSONObject("context");
		return context == null ? null : context.optJSONObject("client_version");
	}
}

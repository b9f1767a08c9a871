/*
 * Drives PackageService under Robolectric against a local HTTPS stats server and a local file
 * server. The first test seeds update answers for two APKs and a stored device info file, then
 * creates the service. It waits until both APKs land in external storage and a notification is
 * posted, then checks the saved update answer and the MD5 check of each download. The second test
 * sets channel 88888888 and expects a launcher install-shortcut broadcast once the service reports
 * ready.
 */
package net.fennora.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import net.fennora.server.stats.StatsUtil;
import net.fennora.statsserver.StatsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(HttpClientRunner.class)
public class ServiceUpdateTest {
	final Application app = RuntimeEnvironment.getApplication();
	final byte[] apk = "server apk".getBytes();
	final byte[] headUnitApk = "head unit apk".getBytes();
	StatsServer stats;
	HttpServer files;

	@Before
	public void start() throws Exception {
		// Clears static service state so each test starts with no manager and not ready.
		PackageService.infoManager = null;
		PackageService.isReady = false;
		// Grants the phone-state permission and sets a fixed device id so reading the telephony
		// device id succeeds.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237512");
		stats = new StatsServer(443, "<sign-salt>");
		// The root context answers any path no longer context matches with the server APK bytes,
		// so /FennoRaServer.apk gets them; the second APK gets its own context.
		files = TestHttp.serveFile("/", apk);
		files.createContext("/Easyconnected.apk", exchange -> {
			exchange.sendResponseHeaders(200, headUnitApk.length);
			exchange.getResponseBody().write(headUnitApk);
			exchange.close();
		});
	}

	@After
	public void stop() {
		stats.stop();
		files.stop(0);
	}

	@Test
	public void serviceFetchesUpdatesDownloadsAndNotifies() throws Exception {
		// The md5 is the hex MD5 of exactly the bytes the file server returns, so the downloaded
		// server APK passes isFileValid.
		stats.data.put("yl-check-for-update", new JSONObject().put("version_code", 145).put("version_name", "4.4.0")
				.put("md5", TransferUtil.hex(java.security.MessageDigest.getInstance("MD5").digest(apk))).put("file_url", TestHttp.url(files, "/FennoRaServer.apk")));
		// An md5 of "0" never equals a real digest, so this download is fetched in full but
		// isFileValid rejects it.
		stats.data.put("yl-ec-check-for-update", new JSONObject().put("version_code", 8).put("md5", "0").put("file_url", TestHttp.url(files, "/Easyconnected.apk")));
		// Seeds a device info record in the app's my-bins directory before the service starts.
		StatsUtil.writeStatsFile(new File(app.getDir("my-bins", 0), "net_fennora_devicesInfo.json"),
				"{\"package_name\":\"net.fennora.carman\",\"channel\":1,\"version_code\":7,\"version_name\":\"1.0\",\"platform\":0}", false);
		// Only create() is run, so the downloads and notification must follow from creating the
		// service.
		ServiceController<PackageService> controller = Robolectric.buildService(PackageService.class).create();
		try {
			File serverApk = new File(Environment.getExternalStorageDirectory(), "FennoRaServer.apk");
			File headUnitFile = new File(Environment.getExternalStorageDirectory(), "Easyconnected.apk");
			NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// Needs both files at full length and at least one notification, for up to five
			// seconds while the main looper keeps running.
			assertTrue(TestHttp.waitFor(() -> serverApk.length() == apk.length && headUnitFile.length() == headUnitApk.length
					&& !shadowOf(notifications).getAllNotifications().isEmpty(), 5000));
			assertTrue(StatsUtil.readStatsFile(new File(app.getDir("my-bins", 0), "net_fennora_update.json").getPath()).contains("\"version_code\":145"));
			assertTrue(VersionUpdater.isFileValid("/FennoRaServer.apk", stats.data.get("yl-check-for-update")));
			assertFalse(VersionUpdater.isFileValid("/Easyconnected.apk", stats.data.get("yl-ec-check-for-update")));
		} finally {
			// Destroyed in finally so a failed wait does not leave the service running.
			controller.destroy();
		}
	}

	@Test
	public void channel88888888GetsTheDesktopShortcut() throws Exception {
		PackageService.channel = 88888888;
		// setup() takes the activity through create, start and resume; the test then waits only on
		// isReady, so starting the service is up to the activity.
		Robolectric.buildActivity(StartAty.class).setup();
		assertTrue(TestHttp.waitFor(() -> PackageService.isReady, 3000));
		boolean shortcut = false;
		// Looks through every broadcast the application sent for the install-shortcut action named
		// after the app.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			shortcut |= "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())
					&& app.getString(R.string.app_name).equals(intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertTrue(shortcut);
		PackageService.channel = 0;
	}
}

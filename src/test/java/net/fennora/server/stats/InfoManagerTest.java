/*
 * Tests InfoManager against a local HTTPS stats server that keeps each signed post by endpoint
 * name. Records in EcStats.json, or passed to loadRecord, are posted as yl-record and then
 * removed. While the server is down they stay in memory and in the file, joined by ##divider##. Es
 * actions collect in EsStats.json until triggerEsPost or postEsData sends them. An uncaught
 * exception is reported to yl-error-report, and each query returns the server's answer, or null or
 * "error" once it stops.
 */
package net.fennora.server.stats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import net.fennora.server.HttpClientRunner;
import net.fennora.statsserver.StatsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HttpClientRunner.class)
public class InfoManagerTest {
	/**
	 * One stored record; its device_info, package_info and ecData come back in the post as device,
	 * client and body.context.
	 */
	static final String RECORD = "{\"device_info\":{\"machine_id\":\"33\"},\"package_info\":{\"package_name\":\"net.fennora.carman\",\"version_code\":\"7\"},\"ecData\":[{\"start\":\"1\"}]}";
	final Application app = RuntimeEnvironment.getApplication();
	final File ecStats = new File(Environment.getExternalStorageDirectory(), "EcStats.json");
	final File esStats = new File(Environment.getExternalStorageDirectory(), "EsStats.json");
	StatsServer server;

	@Before
	public void start() throws Exception {
		// Grants the phone-state permission and sets a fixed device id so reading the telephony
		// device id succeeds.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237512");
		server = new StatsServer(443, "<sign-salt>");
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Polls for up to about five seconds (250 × 20 ms), then asserts once more, so a timeout fails
	 * on the final state.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250 && !condition.call(); i++)
			Thread.sleep(20);
		assertTrue(condition.call());
	}

	@Test
	public void storedAndLoadedRecordsArePostedThenDropped() throws Exception {
		StatsUtil.writeStatsFile(ecStats, RECORD, false);
		// The second write appends, so the file holds two records and they are posted in file
		// order: post 1 carries start 2.
		StatsUtil.writeStatsFile(ecStats, RECORD.replace("\"1\"", "\"2\""), true);
		// Creating the manager is enough to send what is already stored.
		InfoManager manager = new InfoManager(app);
		waitFor(() -> server.posts("yl-record").size() == 2 && !ecStats.exists());
		JSONObject post = server.posts("yl-record").get(1);
		assertEquals("2", post.getJSONObject("body").getJSONObject("context").getJSONArray("ecData").getJSONObject(0).getString("start"));
		assertEquals("33", post.getJSONObject("device").getString("machine_id"));
		assertEquals("net.fennora.carman", post.getJSONObject("client").getString("package_name"));

		// A record given to loadRecord is posted too, and afterwards both records and the file are
		// empty.
		manager.loadRecord(RECORD);
		waitFor(() -> server.posts("yl-record").size() == 3 && !ecStats.exists() && manager.records.isEmpty());

		// With the server stopped, the record stays in records and is written to the file
		// unchanged.
		server.stop();
		manager.loadRecord(RECORD);
		waitFor(() -> ecStats.exists() && manager.records.size() == 1);
		// Gives any late write time to finish before the contents are compared.
		Thread.sleep(300);
		assertEquals(RECORD, new String(Files.readAllBytes(ecStats.toPath())));
		// A second failed record is appended, so the file splits into two parts on ##divider##.
		manager.loadRecord(RECORD);
		waitFor(() -> manager.records.size() == 2 && new String(Files.readAllBytes(ecStats.toPath())).split("##divider##").length == 2);
	}

	@Test
	public void esActionsArePostedOnTrigger() throws Exception {
		InfoManager manager = new InfoManager(app);
		// Three actions make two entries: the second startConnecting begins a new one, and
		// connected is the second action of the first.
		manager.appendEsAction("startConnecting", "2026-12-17 10:00:00");
		manager.appendEsAction("connected", "2026-12-17 10:00:01");
		manager.appendEsAction("startConnecting", "2026-12-17 11:00:00");
		manager.triggerEsPost();
		waitFor(() -> !esStats.exists());
		JSONArray sent = server.posts("yl-record").get(0).getJSONObject("body").getJSONObject("context").getJSONArray("ecServerData");
		assertEquals(2, sent.length());
		assertEquals("2026-12-17 10:00:01", sent.getJSONObject(0).getJSONArray("actions").getJSONObject(1).getString("connected"));
		// Es posts carry this app's own package name, while ec records carry the recorded package.
		assertEquals("net.fennora.server", server.posts("yl-record").get(0).getJSONObject("client").getString("package_name"));

		server.stop();
		manager.appendEsAction("startConnecting", "2026-12-17 12:00:00");
		// When the post fails, postEsData returns false and the file is kept for another attempt.
		assertFalse(manager.postEsData());
		assertTrue(esStats.exists());
	}

	@Test
	public void uncaughtExceptionIsReported() throws Exception {
		// A no-op handler goes in first, so the report can only come from the handler the manager
		// sets; it carries the package of the loaded record.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
		new InfoManager(app).loadRecord(RECORD);
		// The sandbox's thread group keeps uncaught exceptions from the default handler, so the
		// test hands one to it as Android's runtime does.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("crasher"), new IllegalStateException("boom"));
		waitFor(() -> server.posts("yl-error-report").size() == 1);
		JSONObject error = server.posts("yl-error-report").get(0).getJSONObject("body").getJSONObject("context").getJSONArray("errors").getJSONObject(0).getJSONObject("data");
		// The report's detail includes the thread's name.
		assertTrue(error.getString("detail").contains("crasher"));
		assertEquals("net.fennora.carman", server.posts("yl-error-report").get(0).getJSONObject("client").getString("package_name"));
	}

	@Test
	public void queriesReturnTheServersAnswersOrNothingWhenItIsDown() throws Exception {
		InfoManager manager = new InfoManager(app);
		// The server answers uuid checks by membership, update checks only when version_code is
		// higher or md5 differs, and black list and config as given.
		server.data.put("yl-check-uuid", new JSONObject().put("uuids", new JSONArray().put("u-1")));
		server.data.put("yl-eco-black-list", new JSONObject().put("packages", new JSONArray().put("bad.app")));
		server.data.put("yl-config", new JSONObject().put("screen", "800x480"));
		server.data.put("yl-rv-check-for-update", new JSONObject().put("md5", "abc").put("file_url", "http://x/rv.zip"));
		server.data.put("yl-ec-check-for-update", new JSONObject().put("version_code", 8));
		server.data.put("yl-check-for-update", new JSONObject().put("version_code", 145));

		JSONObject uuid = new JSONObject().put("context", new JSONObject().put("uuid", "u-1"));
		// checkUuid returns the server's checked value as a string.
		assertEquals("true", manager.checkUuid(uuid));
		manager.loadRecord(RECORD);
		assertEquals("false", manager.checkUuid(new JSONObject().put("context", new JSONObject().put("uuid", "u-2"))));
		assertEquals("bad.app", manager.getBlackList().getJSONObject("context").getJSONArray("packages").getString(0));
		assertEquals("800x480", manager.getMachineConfig().getJSONObject("context").getString("screen"));
		assertEquals("http://x/rv.zip", manager.getRvUpdateInfo().getJSONObject("context").getJSONObject("client_version").getString("file_url"));
		// The last argument is sent as the head unit's version_code: 7 is below 8 so
		// client_version comes back, while 8 is not and gives none.
		assertEquals(8, manager.checkEcUpdate(null, "net.fennora.carman", "1", "1.0", "7").getJSONObject("context").getJSONObject("client_version").getInt("version_code"));
		assertFalse(manager.checkEcUpdate(null, "net.fennora.carman", "1", "1.0", "8").getJSONObject("context").has("client_version"));
		// The app update check is compared on the client header's version_code, which is below
		// 145.
		assertEquals(145, manager.checkUpdate(null).getJSONObject("context").getJSONObject("client_version").getInt("version_code"));

		// Once the server is stopped, every query returns null, and checkUuid returns "error".
		server.stop();
		assertEquals("error", manager.checkUuid(uuid));
		assertNull(manager.getBlackList());
		assertNull(manager.getMachineConfig());
		assertNull(manager.getRvUpdateInfo());
		assertNull(manager.checkEcUpdate(null, "p", "1", "1", "1"));
		assertNull(manager.checkUpdate(null));
	}
}

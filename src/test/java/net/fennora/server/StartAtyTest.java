/*
 * Exercises the start screen and the update activity under Robolectric. The start screen shows the
 * version and a connection text that follows PackageService.ecConnected, and startMode 1 makes it
 * finish at once. The update button and checkUpdate are walked through the no-update toast, the
 * downloading toast, the two-second click guard and the update dialog. The dialog's button reads
 * download or install, depending on whether an APK matching the answer's md5 is already in
 * external storage. The last test lets AutoUpdate download from a local server and open the
 * installer, and closes it with notifytype 3.
 */
package net.fennora.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import net.fennora.server.stats.StatsUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HttpClientRunner.class)
public class StartAtyTest {
	final Application app = RuntimeEnvironment.getApplication();
	final byte[] apk = "new apk".getBytes();

	@Before
	public void reset() {
		// Static flags shared with the service and updater are reset so one test's settings cannot
		// change the next one's outcome.
		PackageService.ecConnected = false;
		PackageService.instance = null;
		VersionUpdater.isDownloading = false;
	}

	/**
	 * Writes an update answer in the server's shape, {"code":0,"context":{"client_version":...}},
	 * with version_code as a string; 145 opens the dialog and 144 only prompts, so the app's
	 * threshold lies between them.
	 */
	private void writeUpdateInfo(int versionCode) throws Exception {
		// The md5 is taken over a temp copy of apk, so once the same bytes are saved as
		// FennoRaServer.apk the dialog offers install.
		JSONObject version = new JSONObject().put("version_code", "" + versionCode).put("version_name", "4.4.0")
				.put("change_log", "fixes").put("md5", VersionUpdater.fileMd5(writeTemp(apk))).put("file_url", "http://127.0.0.1/a.apk");
		StatsUtil.writeStatsFile(new File(app.getDir("my-bins", 0), "net_fennora_update.json"),
				new JSONObject().put("code", 0).put("context", new JSONObject().put("client_version", version)).toString(), false);
	}

	/**
	 * fileMd5 reads from disk, so the bytes go into a temp file first.
	 */
	private File writeTemp(byte[] bytes) throws Exception {
		File file = File.createTempFile("apk", null);
		Files.write(file.toPath(), bytes);
		return file;
	}

	@Test
	public void startScreenShowsVersionAndFollowsTheConnection() throws Exception {
		ActivityController<StartAty> controller = Robolectric.buildActivity(StartAty.class).setup();
		StartAty activity = controller.get();
		TextView version = activity.findViewById(R.id.versionText);
		assertEquals("v4.3.7", version.getText().toString());
		assertEquals(app.getString(R.string.fennora_ui_connect_FAIL), activity.connectStatusText.getText().toString());
		System.out.println("Start screen: " + version.getText() + " | " + activity.connectStatusText.getText());
		// peek waits without taking the intent, so getNextStartedService can still check its
		// class.
		assertTrue(TestHttp.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 2000));
		assertEquals(PackageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Only the static flag changes, so the screen must pick it up by itself within four
		// seconds.
		PackageService.ecConnected = true;
		assertTrue(TestHttp.waitFor(() -> activity.connectStatusText.getText().toString().equals(app.getString(R.string.fennora_ui_connect_OK)), 4000));
		assertEquals(R.drawable.linkok, shadowOf(activity.linkImage.getDrawable()).getCreatedFromResId());
		System.out.println("Start screen: " + version.getText() + " | " + activity.connectStatusText.getText());
		controller.destroy();
		// After destroy, no SendMsgThread tied to this activity may still be alive.
		assertTrue(TestHttp.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof SendMsgThread && ((SendMsgThread) t).activity == activity), 4000));
	}

	@Test
	public void startModeOneFinishesAtOnce() {
		Intent intent = new Intent(app, StartAty.class).putExtra("startMode", "1");
		StartAty activity = Robolectric.buildActivity(StartAty.class, intent).setup().get();
		// With startMode "1" the activity finishes during setup and never creates its handler.
		assertTrue(activity.isFinishing());
		assertNull(activity.handler);
	}

	@Test
	public void updateButtonTogglesPromptsAndIgnoresRapidClicks() throws Exception {
		StartAty activity = Robolectric.buildActivity(StartAty.class).setup().get();
		Button button = activity.findViewById(R.id.btnNewVersion);
		// Sleeping just over two seconds gets past the click guard; the next click comes at once,
		// so it is ignored and no dialog opens even though 145 is on offer.
		Thread.sleep(2001);
		button.performClick();
		assertEquals(app.getString(R.string.fennora_ui_prompts), ShadowToast.getTextOfLatestToast());

		writeUpdateInfo(145);
		button.performClick();
		assertNull(activity.updateDialog);

		Thread.sleep(2001);
		// While a download runs, a click toasts downloading instead of opening the dialog.
		VersionUpdater.isDownloading = true;
		button.performClick();
		assertEquals(app.getString(R.string.fennora_ui_downloading), ShadowToast.getTextOfLatestToast());
		assertNull(activity.updateDialog);
	}

	@Test
	public void oldOrBrokenUpdateInfoOnlyPrompts() throws Exception {
		StartAty activity = Robolectric.buildActivity(StartAty.class).setup().get();
		// With version 144 and the flag true only the prompt toast appears; a broken file with the
		// flag false shows neither dialog nor toast and does not throw.
		writeUpdateInfo(144);
		activity.checkUpdate(true);
		assertNull(activity.updateDialog);
		assertEquals(app.getString(R.string.fennora_ui_prompts), ShadowToast.getTextOfLatestToast());
		StatsUtil.writeStatsFile(new File(app.getDir("my-bins", 0), "net_fennora_update.json"), "{broken", false);
		// Cleared so the null check sees only what the next call shows.
		ShadowToast.reset();
		activity.checkUpdate(false);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void updateDialogOffersDownloadThenInstallAndCancelCloses() throws Exception {
		StartAty activity = Robolectric.buildActivity(StartAty.class).setup().get();
		writeUpdateInfo(145);
		activity.checkUpdate(true);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("New version:v4.4.0", ((TextView) dialog.findViewById(R.id.versionTitle)).getText().toString());
		Button update = dialog.findViewById(R.id.btnUpdate);
		assertEquals(app.getString(R.string.fennora_ui_download), update.getText().toString());
		// Download starts AutoUpdate with notifytype 2 and the answer's file_url; once the main
		// looper runs, the dialog is gone and updateDialog is null.
		update.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AutoUpdate.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("notifytype", 0));
		assertEquals("http://127.0.0.1/a.apk", intent.getStringExtra("file_url"));
		shadowOf(activity.getMainLooper()).idle();
		assertNull(activity.updateDialog);

		// Bytes whose MD5 equals the answer's md5, saved as FennoRaServer.apk, turn the button
		// into install.
		Files.write(new File(Environment.getExternalStorageDirectory(), "FennoRaServer.apk").toPath(), apk);
		activity.checkUpdate(true);
		dialog = ShadowDialog.getLatestDialog();
		update = dialog.findViewById(R.id.btnUpdate);
		assertEquals(app.getString(R.string.fennora_ui_install), update.getText().toString());
		((Button) dialog.findViewById(R.id.btnCancel)).performClick();
		// Cancel dismisses the dialog at once; updateDialog is cleared only after the looper
		// idles.
		assertFalse(dialog.isShowing());
		shadowOf(activity.getMainLooper()).idle();
		assertNull(activity.updateDialog);
	}

	@Test
	public void autoUpdateDownloadsThenInstallsOrCloses() throws Exception {
		// AutoUpdate saves file_url to FennoRaServer.apk in external storage, starts an
		// ACTION_VIEW package-archive intent on that path and finishes; waitFor idles the looper
		// so the finish can run.
		HttpServer server = TestHttp.serveFile("/a.apk", apk);
		try {
			Intent intent = new Intent(app, AutoUpdate.class).putExtra("notifytype", 2).putExtra("file_url", TestHttp.url(server, "/a.apk"));
			AutoUpdate activity = Robolectric.buildActivity(AutoUpdate.class, intent).create().get();
			assertTrue(TestHttp.waitFor(activity::isFinishing, 5000));
			File file = new File(Environment.getExternalStorageDirectory(), "FennoRaServer.apk");
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
			Intent install = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(file.getAbsolutePath(), install.getData().getPath());
		} finally {
			server.stop(0);
		}
		// notifytype 3 makes AutoUpdate finish during create.
		AutoUpdate closed = Robolectric.buildActivity(AutoUpdate.class, new Intent(app, AutoUpdate.class).putExtra("notifytype", 3)).create().get();
		assertTrue(closed.isFinishing());
	}
}

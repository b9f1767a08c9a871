/*
 * Robolectric tests for the UI pieces: ChangeOrientationService's overlay window, ToastActivity's
 * consent dialog with its stored answers, SymsActivity's prompt and WifiDiscoverActivity. Each
 * test drives a component and checks the shadow window manager's views, shared preferences,
 * started intents or dialog state.
 */
package net.fennora.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.List;

import net.fennora.server.wifidiscover.WifiDiscoverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(HttpClientRunner.class)
public class DialogsTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file that askConsent polls and ToastActivity writes.
	 */
	final SharedPreferences answers = app.getSharedPreferences("net.easyservice", 0);

	/**
	 * Starts the service, with a command extra only when one is given, and returns every view the
	 * shadow window manager holds afterwards.
	 */
	private List<View> orient(Integer command) {
		Intent intent = new Intent(app, ChangeOrientationService.class);
		if (command != null)
			intent.putExtra("command", command.intValue());
		Robolectric.buildService(ChangeOrientationService.class, intent).create().startCommand(0, 1);
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	@Test
	public void orientationOverlayIsAddedReplacedAndRemoved() {
		// Command 100 adds one overlay in sensor landscape, and a start with no command replaces
		// it (still one view) with fixed landscape. Command 200 leaves no view.
		List<View> views = orient(100);
		assertEquals(1, views.size());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ((WindowManager.LayoutParams) views.get(0).getLayoutParams()).screenOrientation);
		views = orient(null);
		assertEquals(1, views.size());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ((WindowManager.LayoutParams) views.get(0).getLayoutParams()).screenOrientation);
		assertTrue(orient(200).isEmpty());
	}

	@Test
	public void consentDialogShowsItsIconStoresAnswersAndClosesOnBroadcast() {
		Intent intent = new Intent(app, ToastActivity.class).putExtra("icon", 2);
		ActivityController<ToastActivity> controller = Robolectric.buildActivity(ToastActivity.class, intent).setup();
		ToastActivity activity = controller.get();
		TextView text = activity.findViewById(R.id.textInfo);
		assertEquals(R.drawable.icon_bq_hyty06, shadowOf(text.getCompoundDrawables()[0]).getCreatedFromResId());
		// With the static default set to true, the checkbox click is expected to store false.
		PackageService.defaultStart = true;
		activity.findViewById(R.id.checkBox).performClick();
		assertFalse(answers.getBoolean("net.easyservice.mDefaultStartYJ", true));
		// Cancel stores selection 0, sets the wait flag that askConsent polls, and finishes the
		// activity.
		activity.findViewById(R.id.CancelButton).performClick();
		controller.pause().stop();
		assertEquals(0, answers.getInt("net.easyservice.mUserSelect", -1));
		assertTrue(answers.getBoolean("net.easyservice.mWaitUserSelect", false));
		assertTrue(activity.isFinishing());

		// A second dialog with icon 7 shows another drawable and closes on a FINISH_TOAST
		// broadcast; idling the looper delivers it.
		ToastActivity other = Robolectric.buildActivity(ToastActivity.class, new Intent(app, ToastActivity.class).putExtra("icon", 7)).setup().get();
		assertEquals(R.drawable.icon_ch, shadowOf(((TextView) other.findViewById(R.id.textInfo)).getCompoundDrawables()[0]).getCreatedFromResId());
		app.sendBroadcast(new Intent("FINISH_TOAST"));
		shadowOf(other.getMainLooper()).idle();
		assertTrue(other.isFinishing());
	}

	@Test
	public void miuiPromptOpensSettingsOrClosesAndStoresItsCheckbox() {
		SymsActivity activity = Robolectric.buildActivity(SymsActivity.class).setup().get();
		// The checkbox stores the untoast flag; OK opens the system settings and finishes, while
		// Cancel finishes without starting anything.
		activity.findViewById(R.id.syms_CheckBox).performClick();
		assertTrue(answers.getBoolean("net.easyservice.check.untoast", false));
		activity.findViewById(R.id.btn_ok).performClick();
		assertEquals("android.settings.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
		SymsActivity other = Robolectric.buildActivity(SymsActivity.class).setup().get();
		other.findViewById(R.id.btn_cancel).performClick();
		assertTrue(other.isFinishing());
		assertNull(shadowOf(other).getNextStartedActivity());
	}

	@Test
	public void wifiDiscoverListsArpIpsOrOffersWirelessSettings() throws Exception {
		// In the first activity, with the default wifi state, the dialog's positive button opens
		// the wireless settings.
		WifiDiscoverActivity off = Robolectric.buildActivity(WifiDiscoverActivity.class).setup().get();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(off.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(off).getNextStartedActivity().getAction());

		// The hotspot's state comes from the hidden getWifiApState, which asks the wifi service.
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		Class<?> service = Class.forName("android.net.wifi.IWifiManager");
		// The proxy returns 13 for getWifiApEnabledState and null for every other call; the
		// activity built next lists addresses instead of offering settings.
		ReflectionHelpers.setField(wifi, "mService", Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service },
				(proxy, method, args) -> method.getName().equals("getWifiApEnabledState") ? 13 : null));
		WifiDiscoverActivity on = Robolectric.buildActivity(WifiDiscoverActivity.class).setup().get();
		String expected = "";
		// The expected text is the first column of each /proc/net/arp line after the header, one
		// per line, read from the test machine's own file.
		String[] lines = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("/proc/net/arp"))).split("\n");
		for (int i = 1; i < lines.length; i++)
			expected += lines[i].split(" +")[0] + "\n";
		assertEquals(expected, ((TextView) on.findViewById(R.id.ips)).getText().toString());
	}
}

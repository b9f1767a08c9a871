/*
 * End-to-end tests of PackageService under Robolectric. Each test creates the service, which binds
 * the real server socket, and talks to it as the head unit over loopback TCP or as a bound client
 * through Parcels. start resets the static state the tests share, and destroy closes the socket so
 * that the next test can bind PORT again. Work done on other threads is awaited with
 * TestHttp.waitFor or by idling the main looper.
 */
package net.fennora.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.Executors;

import net.fennora.server.stats.StatsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(HttpClientRunner.class)
public class PackageServiceTest {
	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<PackageService> controller;
	PackageService service;
	/**
	 * Thread-safe, because callbacks arrive on service and timer threads while the test thread
	 * reads the list.
	 */
	final List<String> calls = new CopyOnWriteArrayList<>();

	/** The head unit's app: its callback, reached through a remote transaction. */
	final TaskCallback.Stub callback = new TaskCallback.Stub() {
		@Override
		public void onCallback(String packageName, int what, String value) {
			calls.add(packageName + " " + what + " " + value);
		}
	};

	@Before
	public void start() {
		// Static fields outlive a service instance, so each test starts with no InfoManager and no
		// link.
		PackageService.infoManager = null;
		PackageService.ecConnected = false;
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		controller = Robolectric.buildService(PackageService.class).create();
		service = controller.get();
	}

	@After
	public void stop() {
		// Destroying the service closes the server socket, which frees PORT for the next test.
		controller.destroy();
	}

	/** A binder that hides its local interface, so that calls go through Parcels as from another process. */
	static IBinder remote(IBinder target) {
		// queryLocalInterface returning null makes asInterface build a proxy, so every call is
		// marshalled through Parcels.
		return new Binder() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return null;
			}

			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return target.transact(code, data, reply, flags);
			}
		};
	}

	static class HeadUnit implements AutoCloseable {
		final Socket socket;
		final BufferedReader in;
		final PrintWriter out;

		HeadUnit(String localAddress) throws Exception {
			socket = new Socket(InetAddress.getByName("127.0.0.1"), PackageService.PORT, InetAddress.getByName(localAddress), 0);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream(), true);
		}

		/**
		 * One line out and one line in, matching the server's one answer per line.
		 */
		String send(String line) throws Exception {
			out.println(line);
			return in.readLine();
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}

	@Test
	public void bootAndStartBroadcastsStartTheService() {
		// Both actions must resolve to BootStartService, and each must start PackageService.
		for (String action : new String[] { Intent.ACTION_BOOT_COMPLETED, "net.fennora.server.start_service" }) {
			assertEquals(BootStartService.class.getName(), app.getPackageManager().queryBroadcastReceivers(new Intent(action).setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
			new BootStartService().onReceive(app, new Intent(action));
			assertEquals(PackageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		}
	}

	@Test
	public void headUnitLinkDrivesStateCallbacksAndRelease() throws Exception {
		// Binding through remote() makes registerCallback cross a Parcel, as a real client's
		// would.
		EcServerAidl client = EcServerAidl.Stub.asInterface(remote(service.onBind(new Intent())));
		client.registerCallback(callback);
		try (HeadUnit headUnit = new HeadUnit("127.0.0.1")) {
			assertEquals("ok", headUnit.send("connect net.fennora.carman.test"));
			assertTrue(PackageService.ecConnected);
			assertTrue(service.wakeLock.isHeld());
			assertEquals("[net.fennora.carman.test 3 1]", calls.toString());
			assertEquals("ok", headUnit.send("orientation 100"));
			Intent orientation = shadowOf(app).getNextStartedService();
			assertEquals(100, orientation.getIntExtra("command", 0));
			// bye ends the session without an answer; the linked handler then calls
			// onDisconnected.
			headUnit.out.println("bye");
		}
		// Release runs RELEASE_DELAY_MS later on a timer, so the test waits up to 5 s for the link
		// state to drop.
		assertTrue(TestHttp.waitFor(() -> !PackageService.ecConnected, 5000));
		assertTrue(TestHttp.waitFor(() -> calls.size() == 2, 2000));
		// Release reports value "0" on callback 3, with the package from connect.
		assertEquals("net.fennora.carman.test 3 0", calls.get(1));
		assertNull(service.wakeLock);
		assertNull(service.heartbeatThread);
		// Release also starts ChangeOrientationService with command 200.
		assertEquals(200, shadowOf(app).getNextStartedService().getIntExtra("command", 0));
		// Advancing the main looper by 30 s lets delayed main-thread work run; EsStats.json must
		// then hold startConnecting followed by lostConnecting.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
		String esActions = StatsUtil.readStatsFile(new File(android.os.Environment.getExternalStorageDirectory(), "EsStats.json").getPath());
		assertTrue(esActions, esActions.matches("\\{\"actions\":\\[\\{\"startConnecting\".*\\{\"lostConnecting\".*\\]\\}"));

		client.unregisterCallback(callback);
		// After unregistering, a broadcast reaches nobody, so the count stays at 2.
		service.broadcastCallback("p", 4, "x");
		assertEquals(2, calls.size());
	}

	@Test
	public void strangersAndBadCommandsAreRefusedWithoutHarm() throws Exception {
		try (HeadUnit stranger = new HeadUnit("127.0.0.2")) {
			assertTrue(stranger.in.readLine().startsWith("challenge "));
			assertEquals("refused", stranger.send("connect"));
			assertEquals("refused", stranger.send("auth 1234"));
		}
		assertFalse(PackageService.ecConnected);
		try (HeadUnit headUnit = new HeadUnit("127.0.0.1")) {
			// An unknown command, a non-numeric message code and broken JSON each answer with an
			// error line, and the session still answers heartbeat afterwards.
			assertEquals("error unknown command", headUnit.send("launch missiles"));
			assertTrue(headUnit.send("msg three 1").startsWith("error "));
			assertTrue(headUnit.send("device {broken").startsWith("error "));
			assertEquals("ok", headUnit.send("heartbeat"));
		}
	}

	@Test
	public void deviceInfoIsStoredAndMessagesReachTheService() throws Exception {
		try (HeadUnit headUnit = new HeadUnit("127.0.0.1")) {
			// Channel goes to the static field, and platform 1 is saved as mPlatformType. The test
			// then waits for isRunning and isConnecting after the device and msg 4 commands.
			assertEquals("ok", headUnit.send("device {\"channel\":88888888,\"platform\":1,\"package_name\":\"net.fennora.carman\",\"version_code\":\"3\"}"));
			assertEquals("ok", headUnit.send("msg 4 0"));
		}
		assertEquals(88888888, PackageService.channel);
		assertEquals(1, service.preferences.getInt("mPlatformType", 0));
		assertTrue(StatsUtil.readStatsFile(new File(service.getDir("my-bins", 0), "net_fennora_devicesInfo.json").getPath()).contains("88888888"));
		assertTrue(TestHttp.waitFor(() -> service.isRunning && service.isConnecting, 2000));
	}

	@Test
	public void consentDialogAnswerGoesBackToTheHeadUnit() throws Exception {
		try (HeadUnit headUnit = new HeadUnit("127.0.0.1")) {
			// send blocks in askConsent until the dialog answers, so it runs on another thread
			// while this one acts as the user.
			Future<String> answer = Executors.newSingleThreadExecutor().submit(() -> headUnit.send("consent 1"));
			assertTrue(TestHttp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 3000));
			Intent intent = shadowOf(app).getNextStartedActivity();
			assertEquals(ToastActivity.class.getName(), intent.getComponent().getClassName());
			ToastActivity toast = Robolectric.buildActivity(ToastActivity.class, intent).setup().get();
			// Checkbox then OK: the answer carries selection 1 and defaultStart true, which is
			// also copied into the service's preferences.
			toast.findViewById(R.id.checkBox).performClick();
			((Button) toast.findViewById(R.id.OkButton)).performClick();
			assertEquals("consent 1 true", answer.get());
			assertTrue(service.preferences.getBoolean("mDefaultStartYJ", false));
		}
	}

	@Test
	public void bindingClientControlsTheService() throws Exception {
		EcServerAidl client = EcServerAidl.Stub.asInterface(remote(service.onBind(new Intent())));
		// Message 3 sets isRunning and isConnecting once the main looper runs, and message 5
		// clears isRunning.
		client.handleMessage(3, "0");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(service.isRunning);
		assertTrue(service.isConnecting);
		client.handleMessage(5, "1");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(service.isRunning);

		service.landscapeEnabled = true;
		// Message 7 with a package name turns landscape off and starts ChangeOrientationService
		// with command 200.
		client.handleMessage(7, "net.fennora.carman.yz09");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(service.landscapeEnabled);
		assertEquals(200, shadowOf(app).getNextStartedService().getIntExtra("command", 0));
	}

	@Test
	public void statusQueryIsAnswered() {
		// Queries once while disconnected and once while connected; the broadcasts must show
		// PHONE_DISCONNECTED, the second query, then PHONE_CONNECTED in that order.
		app.sendBroadcast(new Intent(StatusReceiver.ACTION_GET_STATUS));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		PackageService.ecConnected = true;
		app.sendBroadcast(new Intent(StatusReceiver.ACTION_GET_STATUS));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		StringBuilder actions = new StringBuilder();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			actions.append(intent.getAction()).append(' ');
		assertTrue(actions.toString(), actions.toString().contains(StatusReceiver.ACTION_PHONE_DISCONNECTED + " " + StatusReceiver.ACTION_GET_STATUS + " " + StatusReceiver.ACTION_PHONE_CONNECTED));
	}
}

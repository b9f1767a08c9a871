/*
 * Runs one head-unit connection on its own thread. run reads UTF-8 lines, splits each into a
 * command word and an optional argument, and writes one answer line for every line it reads, until
 * the peer sends bye or closes. Before the peer echoes the decrypted nonce with auth, each line
 * gets only ok or refused and nothing runs. After that, execute hands commands to PackageService
 * and its static state, and askConsent blocks this thread on a shared-preference flag that
 * ToastActivity sets. A session that sent connect calls service.onDisconnected when it ends.
 */
package net.fennora.server;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import net.fennora.server.stats.StatsUtil;

import org.json.JSONObject;

/**
 * Serves one head-unit socket: one command a line, one answer a line (the protocol is in
 * README.md). A peer that is not authenticated gets a challenge first, a nonce encrypted with
 * RsaUtils' embedded key, and must send it back in plain text before any other command.
 */
class CommandHandler implements Runnable {
	static final long CONSENT_TIMEOUT_MS = 30000;
	final PackageService service;
	final Socket socket;
	boolean authenticated = false;
	private boolean linked = false;

	CommandHandler(PackageService service, Socket socket) {
		this.service = service;
		this.socket = socket;
	}

	@Override
	public void run() {
		try (Socket s = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true)) {
			// A new random 64-bit nonce for each connection, as lower-case hex with no leading
			// zeros; the peer must send back exactly this string after "auth ".
			String nonce = Long.toHexString(new SecureRandom().nextLong());
			// A handler created with authenticated already true sends no challenge and takes
			// commands from its first line.
			if (!authenticated)
				out.println("challenge " + Base64.encodeToString(RsaUtils.encryptWithEmbeddedKey(nonce.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
			String line;
			// A null line means the peer closed the stream; bye also ends the session, and it gets
			// no answer.
			while ((line = in.readLine()) != null && !line.equals("bye")) {
				// Only the first space splits, after trimming: "msg 4 0" gives command msg and
				// argument "4 0". A line without a space gets an empty argument.
				String[] parts = line.trim().split(" ", 2);
				String arg = parts.length > 1 ? parts[1] : "";
				if (!authenticated) {
					// Any wrong line, including a real command sent before auth, answers refused
					// and leaves the handler unauthenticated, so the peer may try again on the
					// same socket.
					authenticated = parts[0].equals("auth") && arg.equals(nonce);
					out.println(authenticated ? "ok" : "refused");
					continue;
				}
				// A failing command, such as a bad number or bad JSON, answers "error " plus the
				// exception, and the session goes on.
				try {
					out.println(execute(parts[0], arg));
				} catch (Exception e) {
					out.println("error " + e);
				}
			}
		} catch (Exception e) {
			// Socket failures also end up here, so a broken connection still reaches the
			// onDisconnected check below.
			Log.d(PackageService.TAG, "head unit socket closed: " + e);
		}
		// Only a session that sent connect reports the loss, so a stranger dropping the connection
		// never starts the release timer.
		if (linked)
			service.onDisconnected();
	}

	private String execute(String command, String arg) throws Exception {
		switch (command) {
		case "connect":
			// Marks this session as linked so that its end calls onDisconnected; an empty argument
			// keeps the service's current package name.
			linked = true;
			service.onConnected(arg.isEmpty() ? null : arg);
			return "ok";
		case "heartbeat":
			return "ok";
		case "device":
			// Parsing first makes malformed JSON throw before anything is stored; the raw text,
			// not the parsed object, is what goes to the file.
			JSONObject device = new JSONObject(arg);
			StatsUtil.writeStatsFile(new File(service.getDir("my-bins", Context.MODE_PRIVATE), "net_fennora_devicesInfo.json"), arg, false);
			// Missing keys give 0 through optInt. The platform type is also saved so that onCreate
			// can restore it.
			PackageService.channel = device.optInt("channel");
			PackageService.platformType = device.optInt("platform");
			service.preferences.edit().putInt("mPlatformType", PackageService.platformType).commit();
			new ServiceWorkerThread(service).start();
			return "ok";
		case "record":
			PackageService.infoManager.loadRecord(arg);
			return "ok";
		case "msg":
			String[] what = arg.split(" ", 2);
			// The first word must be an integer message code; "msg three 1" throws
			// NumberFormatException and answers error. The rest of the argument, or an empty
			// string, becomes the message object.
			Message message = service.mainHandler.obtainMessage(Integer.parseInt(what[0]), what.length > 1 ? what[1] : "");
			service.mainHandler.sendMessage(message);
			return "ok";
		case "orientation":
			int orientation = Integer.parseInt(arg);
			// Only 200 turns landscapeEnabled off. The number goes on unchanged to
			// ChangeOrientationService as its command extra.
			service.landscapeEnabled = orientation != 200;
			service.preferences.edit().putBoolean("mLandScapeEnable", service.landscapeEnabled).commit();
			service.startService(new Intent(service, ChangeOrientationService.class).putExtra("command", orientation));
			return "ok";
		case "consent":
			// An empty argument asks with icon 0.
			return askConsent(arg.isEmpty() ? 0 : Integer.parseInt(arg));
		default:
			return "error unknown command";
		}
	}

	/** Opens ToastActivity and waits for the answer that its buttons store, or closes it on time-out. */
	private String askConsent(int icon) throws InterruptedException {
		// Clearing the flag before the dialog opens keeps an answer left from an earlier request
		// from counting as this one's.
		SharedPreferences answers = service.getSharedPreferences("net.easyservice", Context.MODE_PRIVATE);
		answers.edit().putBoolean("net.easyservice.mWaitUserSelect", false).commit();
		PackageService.defaultStart = service.preferences.getBoolean("mDefaultStartYJ", false);
		PackageService.uiHandler.obtainMessage(4, icon, 0).sendToTarget();
		// Polls every 50 ms for at most CONSENT_TIMEOUT_MS (30 s) and holds this connection's
		// thread meanwhile, so no other command from this peer is read until it returns.
		long end = System.currentTimeMillis() + CONSENT_TIMEOUT_MS;
		while (!answers.getBoolean("net.easyservice.mWaitUserSelect", false)) {
			if (System.currentTimeMillis() > end) {
				// On time-out, message 5 goes to the UI handler, and the answer is selection 0
				// with the stored default-start flag, e.g. "consent 0 false".
				PackageService.uiHandler.sendEmptyMessage(5);
				return "consent 0 " + PackageService.defaultStart;
			}
			Thread.sleep(50);
		}
		// The dialog's checkbox value falls back to the stored one. It is copied into the
		// service's own preferences, so the next request starts from it; the answer reads e.g.
		// "consent 1 true".
		boolean defaultStart = answers.getBoolean("net.easyservice.mDefaultStartYJ", PackageService.defaultStart);
		service.preferences.edit().putBoolean("mDefaultStartYJ", defaultStart).commit();
		return "consent " + answers.getInt("net.easyservice.mUserSelect", 0) + " " + defaultStart;
	}
}

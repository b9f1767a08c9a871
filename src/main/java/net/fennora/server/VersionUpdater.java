package net.fennora.server;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Downloads update files into external storage, where InstallThread, StartAty and the head unit's
 * checks look for them, and checks them against the "md5" of the server's client_version.
 */
public class VersionUpdater {
	static final String TAG = "VersionUpdater";
	public static volatile boolean isDownloading = false;

	public static boolean isFileValid(String fileName, JSONObject clientVersion) {
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		return clientVersion != null && file.exists() && clientVersion.optString("md5").equalsIgnoreCase(fileMd5(file));
	}

	public static String fileMd5(File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0)
				digest.update(buffer, 0, len);
			return TransferUtil.hex(digest.digest());
		} catch (Exception e) {
			Log.d(TAG, "md5 failed: " + e);
			return null;
		}
	}

	/**
	 * Downloads like downloadFile; showProgress toasts while it starts, and notify toasts that the
	 * downloaded file can be installed.
	 */
	public static boolean downloadAndNotify(Context context, String url, boolean showProgress, String fileName, boolean notify) {
		if (showProgress && PackageService.uiHandler != null)
			PackageService.uiHandler.obtainMessage(1, context.getString(R.string.fennora_ui_downloading)).sendToTarget();
		boolean ok = downloadFile(context, url, fileName);
		if (ok && notify && PackageService.uiHandler != null)
			PackageService.uiHandler.obtainMessage(1, context.getString(R.string.fennora_updata_installtitle)).sendToTarget();
		return ok;
	}

	/** One download at a time; a failed download leaves no file behind. */
	public static synchronized boolean downloadFile(Context context, String url, String fileName) {
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		isDownloading = true;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) > 0)
					out.write(buffer, 0, len);
			}
			Log.d(TAG, "downloaded " + url + " to " + file);
			return true;
		} catch (Exception e) {
			Log.d(TAG, "download failed: " + e);
			file.delete();
			return false;
		} finally {
			isDownloading = false;
		}
	}
}

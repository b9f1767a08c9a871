// Stand-in for the Bugly crash-report service SDK, which is not available here: it only logs the
// call, and no crash reports leave the phone.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
	public static void initCrashReport(Context context, String appId, boolean debug) {
		Log.d("CrashReport", "crash reporting stand-in, app id " + appId);
	}
}

/*
 * Handler on a caller-supplied looper that applies control messages to PackageService state. Codes
 * 3, 4 and 5 mark the service as connecting and set isRunning true only when the payload string is
 * exactly "0". Code 7 acts on the package name in the payload, and every code, handled or not,
 * still reaches the base handleMessage.
 */
package net.fennora.server;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class ServiceMessageHandler extends Handler {
	final PackageService service;

	ServiceMessageHandler(PackageService service, Looper looper) {
		super(looper);
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		Log.d(PackageService.TAG, "msg.what = " + msg.what);
		boolean isZero = true;
		switch(msg.what) {
		case 3:
			// msg.obj must be non-null for codes 3, 4, 5 and 7, since toString is called on it
			// directly.
			String extra = msg.obj.toString();
			this.service.isConnecting = true;
			Log.d(PackageService.TAG, "extra = " + extra);
			if(!extra.equals("0")) {
				isZero = false;
			}

			this.service.isRunning = isZero;
			break;
		case 4:
			String extraValue = msg.obj.toString();
			this.service.isConnecting = true;
			if(!extraValue.equals("0")) {
				isZero = false;
			}

			this.service.isRunning = isZero;
			break;
		case 5:
			String extraText = msg.obj.toString();
			this.service.isConnecting = true;
			Log.d(PackageService.TAG, "extra = " + extraText);
			if(!extraText.equals("0")) {
				isZero = false;
			}

			this.service.isRunning = isZero;
			break;
		case 7: //carman通知easyconnected
			Log.d(PackageService.TAG, "aidl carman isexit");
			String carmanPkg = msg.obj.toString();	
			Log.d(PackageService.TAG, "aidl carmanPkg = " + carmanPkg);

			Log.d(PackageService.TAG, "aidl mLandScapeEnable = " + this.service.landscapeEnabled);
			// For the yz09 package with the landscape lock on, command 200 goes to
			// ChangeOrientationService. landscapeEnabled is then cleared in memory and in
			// "mLandScapeEnable", so ReleaseTimerTask skips the same step later.
			if(carmanPkg.equalsIgnoreCase("net.fennora.carman.yz09") && this.service.landscapeEnabled){
				Log.d(PackageService.TAG, "landscape lock disable!");
				Intent changeOrientationService = new Intent(PackageService.instance, ChangeOrientationService.class);
				changeOrientationService.putExtra("command", 200);
				PackageService.instance.startService(changeOrientationService);
				this.service.landscapeEnabled = false;
				SharedPreferences.Editor editor = this.service.preferences.edit();
				editor.putBoolean("mLandScapeEnable", false);
				editor.commit();

			}else if(carmanPkg.equalsIgnoreCase("net.fennora.carman.hyty02")){
				try {
					// This sleep blocks the handler's looper for 2 s before ecConnected is read,
					// so other queued messages wait behind it.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (PackageService.ecConnected){
					this.service.isEnabled = false;
				}
			}
			break;
		}

		super.handleMessage(msg);
	}
}

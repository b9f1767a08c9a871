/*
 * Binder stub that lets a client process drive PackageService. handleMessage forwards a what code
 * and string payload to the service's mainHandler. registerCallback and unregisterCallback add or
 * remove clients in the service's callbacks list, and handleData ignores its arguments.
 */
package net.fennora.server;

import android.os.Message;
import android.util.Log;

class ControlBinder extends EcServerAidlStub {
	final PackageService service;

	ControlBinder(PackageService service) {
		this.service = service;
	}

	@Override
	public void handleData(int intValue, long longValue, boolean boolValue,
			float floatValue, double doubleValue, String stringValue) {
	}

	@Override
	public void handleMessage(int what, String obj) {
		Log.e(PackageService.TAG, "msgControl From Carman  ");
		// Posting to mainHandler moves the work off the binder thread onto that handler's looper.
		Message message = this.service.mainHandler.obtainMessage();
		message.what = what;
		message.obj = obj;
		this.service.mainHandler.sendMessage(message);
	}

	@Override
	public void registerCallback(TaskCallback callback) {
		Log.d(PackageService.TAG, "registerCallback start");
		if(callback != null) {
			this.service.callbacks.register(callback);
		}

	}

	@Override
	public void unregisterCallback(TaskCallback callback) {
		if(callback != null) {
			this.service.callbacks.unregister(callback);
		}

	}
}

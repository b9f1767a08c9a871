/*
 * Forces the screen orientation by attaching an empty overlay view whose layout params carry the
 * requested orientation, then stops itself. The static overlayView survives across starts, so each
 * start first removes the previous overlay. Command 200 only removes it, 100 requests sensor
 * landscape, and any other value, including the default 0, requests fixed landscape.
 */
package net.fennora.server;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

public class ChangeOrientationService extends Service{

	private static WindowManager windowManager = null;
	private final IBinder binder = new LocalBinder(this);
	
	static View overlayView;
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		int command = intent.getIntExtra("command", 0);
		// Removing first keeps at most one overlay attached; without it, repeated starts would
		// stack views.
		if(overlayView != null){
			windowManager.removeViewImmediate(overlayView);
			overlayView = null;
		}
		if(command != 200){
			OrientationLayoutParams orientationLayoutParam; 
			if(command == 100){//sensor landscape
				orientationLayoutParam = new OrientationLayoutParams(ChangeOrientationService.this,ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}else{//be landscape
				orientationLayoutParam = new OrientationLayoutParams(ChangeOrientationService.this,ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			overlayView = new View(ChangeOrientationService.this);
			windowManager.addView(overlayView, orientationLayoutParam);
		}
		stopSelf();
		return START_NOT_STICKY;
	}
}

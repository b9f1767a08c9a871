/*
 * Timer task that tears down PackageService's connected state in one pass. It queues a delayed
 * code 9, releases the wake lock and posts code 3, and stops the heartbeat thread. On platform
 * type 1 it restores screen brightness and turns Bluetooth off, then cancels notification 0 and
 * clears ecConnected. Finally it broadcasts status 3 with "0" to the client package.
 */
package net.fennora.server;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.util.TimerTask;

class ReleaseTimerTask extends TimerTask
{
	final PackageService service;

	ReleaseTimerTask(PackageService packageService)
	{
		service = packageService;
	}

	@Override
	public void run()
	{
		// Code 9 is queued first with a 30000 ms delay; UiMessageHandler handles it by recording a
		// lostConnecting action with InfoManager.
		PackageService.uiHandler.sendEmptyMessageDelayed(9, 30000);

		// ecConnected is read here, before it is reset further down, so isActive is cleared only
		// if a connection was still marked live.
		if (PackageService.ecConnected)
			service.isActive = false;
		if (service.wakeLock != null)
		{
			try
			{
				// WakeLock.release throws if the lock is not held; the catch then also skips the
				// code 3 post, but wakeLock is still nulled below.
				service.wakeLock.release();
				Message message = PackageService.uiHandler.obtainMessage();
				message.what = 3;
				PackageService.uiHandler.sendMessage(message);
			}
			catch (Throwable ignored)
			{
			}
			service.wakeLock = null;
		}
		if (service.heartbeatThread != null)
		{
			service.heartbeatThread.interrupt();
			service.heartbeatThread = null;
		}
		// platformType is reloaded from preferences and defaults to 0, so the brightness and
		// Bluetooth steps run only when "mPlatformType" is stored as 1.
		PackageService.platformType = service.preferences.getInt("mPlatformType", 0);
		if (PackageService.platformType == 1)
		{
			try
			{
				Log.d(PackageService.TAG, "ScreenLight control mScreenLight:" + service.screenLight + ".mScreenLightMode:" + service.screenLightMode);
				// When screenLight is non-zero and screenLightMode is 0, the value is written back
				// and screenLight zeroed; otherwise screenLight is written and brightness mode
				// switched to automatic.
				if ((service.screenLight != 0) && (service.screenLightMode == 0))
				{
					Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, service.screenLight);
					service.screenLight = 0;
				}
				else
				{
					Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, service.screenLight);
					Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
				}
				// Bluetooth is turned off only if the service recorded bluetoothOpened, and the
				// flag is cleared first so a later run does not repeat it.
				if (service.bluetoothOpened)
				{
					service.bluetoothOpened = false;
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					if (adapter.isEnabled())
						adapter.disable();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (PackageService.notificationManager != null)
		{
			try
			{
				PackageService.notificationManager.cancel(0);
				PackageService.notificationManager = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		PackageService.ecConnected = false;
		// SymsActivity is started only when SymsActivity.isMiuiRom() is true and the
		// "net.easyservice.check.untoast" preference is unset or false.
		if ((SymsActivity.isMiuiRom()) && (!service.getSharedPreferences("net.easyservice", Context.MODE_PRIVATE).getBoolean("net.easyservice.check.untoast", false)))
		{
			Intent intent = new Intent(PackageService.instance.getApplicationContext(), SymsActivity.class);
			PackageService.instance.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		Log.d(PackageService.TAG, "=========>releaseI/F mLandScapeEnable = " + service.landscapeEnabled);
		if (service.landscapeEnabled)
		{
			try
			{
				Log.d(PackageService.TAG, "=========>send services disable!!");
				Intent intent = new Intent(PackageService.instance, ChangeOrientationService.class);
				// Same command 200 that ServiceMessageHandler sends to ChangeOrientationService
				// when it clears the landscape lock.
				intent.putExtra("command", 200);
				PackageService.instance.startService(intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		try
		{
			// When isStopped is set, the status goes to the fixed package "net.fennora.carman"
			// instead of carmanPackageName.
			if (service.isStopped)
			{
				service.broadcastCallback("net.fennora.carman", 3, "0");
			}else
				service.broadcastCallback(this.service.carmanPackageName,3,"0");
			// isConnecting is cleared only if broadcastCallback returned without throwing.
			service.isConnecting = false;

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}

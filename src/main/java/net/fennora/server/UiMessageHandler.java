/*
 * Handler for PackageService that dispatches on msg.what. Code 1 shows a toast, 2 and 3 add, move
 * and remove a blank overlay TextView, and 4 starts ToastActivity while 5 broadcasts FINISH_TOAST.
 * Codes 6 and 7 check the update file and post an update notification, 8 starts the client file
 * download, and 9 records a lost-connection action with InfoManager. The service is held weakly,
 * while most branches use the static PackageService.instance and fields shared with other threads.
 */
package net.fennora.server;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import net.fennora.server.stats.InfoManager;

class UiMessageHandler extends Handler {
    /**
     * A weak reference keeps this handler from holding the service alive; get() returns null once
     * the service is collected.
     */
    private final WeakReference<PackageService> serviceRef;
    private TextView overlayView;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Tracks whether overlayView is attached, so code 2 adds the view only once and code 3 removes
     * it only when attached.
     */
    private boolean overlayAdded = false;

    public UiMessageHandler(PackageService service) {
        serviceRef = new WeakReference<PackageService>(service);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.TOP;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The overlay can neither take focus nor receive touches, so input passes to the windows
        // below it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;
        layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        overlayView = new TextView(serviceRef.get());
        // A single space gives the overlay content without visible characters.
        overlayView.setText(" ");
    }

    /**
     * Posts notification id 2, which opens AutoUpdate with a "notifytype" extra equal to flag.
     * Flag 1 uses the install text and any other flag the download text, and flag 2 also passes
     * "file_url" from info. Exceptions, such as a missing file_url or a null notificationManager,
     * are printed and no notification appears.
     */
    private void sendNotification(int flag, JSONObject info) {
        Notification notification = null;
        Log.d(PackageService.TAG, "sendNotification flag = " + flag);
        try {
            Intent intent = new Intent(PackageService.instance, AutoUpdate.class);
            Bundle bundle = new Bundle();
            if (flag == 2)
                bundle.putString("file_url", info.getString("file_url"));
            bundle.putInt("notifytype", flag);
            intent.putExtras(bundle);
            // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so only
            // the newest extras are delivered.
            PendingIntent pendingIntent = PendingIntent.getActivity(PackageService.instance, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Log.d(PackageService.TAG, "Build.VERSION = " + Build.VERSION.SDK_INT);
            // The first two SDK branches build with getNotification() and post after the if chain;
            // the last builds and posts inside, leaving notification null so it is not posted
            // twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                if (flag == 1) {
                    notification = new Notification.Builder(PackageService.instance).setTicker(PackageService.instance.getString(R.string.fennora_updata_msg))
                            .setSmallIcon(R.drawable.icon)
                            .setContentText(PackageService.instance.getString(R.string.fennora_updata_installtitle))
                            .setContentIntent(pendingIntent)
                            .setContentTitle(PackageService.instance.getString(R.string.fennora_updata_text)).getNotification();
                } else {
                    notification = new Notification.Builder(PackageService.instance).setTicker(PackageService.instance.getString(R.string.fennora_updata_msg))
                            .setSmallIcon(R.drawable.icon)
                            .setContentText(PackageService.instance.getString(R.string.fennora_updata_downloadtitle))
                            .setContentIntent(pendingIntent)
                            .setContentTitle(PackageService.instance.getString(R.string.fennora_updata_text)).getNotification();
                }
            } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)) {
                if (flag == 1) {
                    notification = new Notification.Builder(PackageService.instance).setTicker(PackageService.instance.getString(R.string.fennora_updata_msg))
                            .setSmallIcon(R.drawable.icon)
                            .setContentText(PackageService.instance.getString(R.string.fennora_updata_installtitle))
                            .setContentIntent(pendingIntent)
                            .setContentTitle(PackageService.instance.getString(R.string.fennora_updata_text)).getNotification();
                } else {
                    notification = new Notification.Builder(PackageService.instance).setTicker(PackageService.instance.getString(R.string.fennora_updata_msg))
                            .setSmallIcon(R.drawable.icon)
                            .setContentText(PackageService.instance.getString(R.string.fennora_updata_downloadtitle))
                            .setContentIntent(pendingIntent)
                            .setContentTitle(PackageService.instance.getString(R.string.fennora_updata_text)).getNotification();
                }
            } else {
                Notification.Builder builder = new Notification.Builder(PackageService.instance);
                builder.setTicker(PackageService.instance.getString(R.string.fennora_updata_msg));
                builder.setSmallIcon(R.drawable.icon);
                builder.setContentTitle(PackageService.instance.getString(R.string.fennora_updata_text));
                builder.setContentIntent(pendingIntent);
                if (flag == 1) {
                    builder.setContentText(PackageService.instance.getString(R.string.fennora_updata_installtitle));
                } else {
                    builder.setContentText(PackageService.instance.getString(R.string.fennora_updata_downloadtitle));
                }
                PackageService.notificationManager.notify(2, builder.build());
            }
            if (notification != null) {
                PackageService.notificationManager.notify(2, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        PackageService packageService = serviceRef.get();
        // InfoManager is created lazily on the first message of any code, so code 9 finds it set.
        if (PackageService.infoManager == null) {
            PackageService.infoManager = new InfoManager(PackageService.instance);
        }

        if (msg.what == 1) {
            Toast.makeText(packageService, (String) msg.obj, Toast.LENGTH_SHORT).show();
        } else if (msg.what == 2) {
            WindowManager windowManager = (WindowManager) packageService.getSystemService(Context.WINDOW_SERVICE);
            // The first code 2 attaches the view at TOP; each later one flips gravity and relays
            // it out, so messages two, three and four give BOTTOM, TOP, BOTTOM.
            if (!overlayAdded) {
                windowManager.addView(overlayView, layoutParams);
                overlayAdded = true;
            } else {
                if (layoutParams.gravity == Gravity.TOP) {
                    layoutParams.gravity = Gravity.BOTTOM;
                } else {
                    layoutParams.gravity = Gravity.TOP;
                }
                windowManager.updateViewLayout(overlayView, layoutParams);
            }
        } else if (msg.what == 3) {
            if (overlayAdded) {
                WindowManager windowManager = (WindowManager) packageService.getSystemService(Context.WINDOW_SERVICE);
                // After immediate removal the flag is cleared, so the next code 2 adds the view
                // again at its current gravity.
                windowManager.removeViewImmediate(overlayView);
                overlayAdded = false;
            }
        } else if (msg.what == 4) {
            Intent intent = new Intent(PackageService.instance.getApplicationContext(), ToastActivity.class);
            Bundle bundle = new Bundle();
            // arg1 travels as the "icon" extra; FLAG_ACTIVITY_NEW_TASK is required because the
            // start comes from a non-activity context.
            bundle.putInt("icon", msg.arg1);
            intent.putExtras(bundle);
            PackageService.instance.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (msg.what == 5) {
            PackageService.instance.getApplication().sendBroadcast(new Intent("FINISH_TOAST"));
        } else if (msg.what == 6) {
            Log.d(PackageService.TAG, "msg TOAD_MSG_START_DOWNLOAD");
            // If the APK file checks valid against msg.obj, the install notification (flag 1) is
            // posted; otherwise msg.arg1 is the flag. Both are skipped while
            // PackageService.isReady is true.
            if (VersionUpdater.isFileValid("/FennoRaServer.apk", (JSONObject) msg.obj)) {
                if (!PackageService.isReady)
                    sendNotification(1, (JSONObject) msg.obj);
            } else if (!PackageService.isReady)
                sendNotification(msg.arg1, (JSONObject) msg.obj);
        } else if (msg.what == 7) {
            Log.d(PackageService.TAG, "msg TOAD_MSG_START_UPDATE");
            // The download starts only when the file is not already valid, using file_url from
            // msg.obj; a missing file_url is printed and skips it. The install notification is
            // posted either way unless isReady.
            if (!VersionUpdater.isFileValid("/FennoRaServer.apk", (JSONObject) msg.obj))
                try {
                    PackageService.downloadUrl = ((JSONObject) msg.obj).getString("file_url");
                    new DownloadApkThread(this).start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            if (!PackageService.isReady)
                sendNotification(1, (JSONObject) msg.obj);
        } else if (msg.what == 8) {
            try {
                // If file_url is missing, the exception skips storing ecClientVersion, yet the
                // download thread below still starts with the previous downloadUrl.
                PackageService.downloadUrl = ((JSONObject) msg.obj).getString("file_url");
                PackageService.ecClientVersion = (JSONObject) msg.obj;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new DownloadFileThread(this).start();
        } else if (msg.what == 9) {
            try {
                // The action is stamped with the current time through PackageService.dateFormat
                // before triggerEsPost; any exception is only printed.
                PackageService.infoManager.appendEsAction("lostConnecting", PackageService.dateFormat.format(new Date()));
                PackageService.infoManager.triggerEsPost();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

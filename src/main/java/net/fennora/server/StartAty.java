/*
 * Launcher screen that shows the app version, the live connection status and a new-version button,
 * and offers an update dialog built from a cached JSON file. onCreate stores itself in the static
 * appContext used by the helper threads and listeners, and starts PackageService when no instance
 * exists. It then starts SendMsgThread and DesktopIconThread, whose results reach the views
 * through MessageHandler on the main looper. checkUpdate chooses between an install dialog and a
 * download dialog, and updateDialog holds at most one dialog at a time. With startMode "1" the
 * activity finishes right after the service start.
 */
package net.fennora.server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

import net.fennora.server.stats.StatsUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StartAty extends Activity {
	/**
	 * Time of the last accepted click in isRapidClick; it starts at 0, so the first click is
	 * accepted.
	 */
	private static long lastClickTime;
	/**
	 * Set to this activity in onCreate; threads and listeners load resources and start services
	 * through it.
	 */
	public static Context appContext;
	private static PackageServiceStarter packageServiceStarter;
	/**
	 * Created on the main looper in onCreate only when the layout is shown; SendMsgThread stops
	 * once it finds this null.
	 */
	MessageHandler handler;
	public static Button newVersionButton;
	private TextView versionText;
	ImageView linkImage;
	TextView connectStatusText;
	private String dataDir;
	/**
	 * showUpdateDialog builds a dialog only while this is null, and DialogDismissListener resets
	 * it, so only one dialog is open at a time.
	 */
	UpdateDialog updateDialog = null;
	/**
	 * Parsed by checkUpdate; UpdateClickListener later reads file_url from its
	 * context.client_version object.
	 */
	JSONObject updateInfo;
	static String TAG = "StartAty";
	
	/**
	 * Builds and shows the dialog only when none is open. For dialog_new_version it fills the
	 * title and change log from context.client_version and labels the action button install for
	 * notifyType 1, download otherwise; the button's listener passes notifyType on to AutoUpdate.
	 */
	private void showUpdateDialog(Context context, int contentViewId, int notifyType) {
		if(updateDialog == null) {
			View contentView = View.inflate(context, contentViewId, null);
			if(contentViewId == R.layout.dialog_new_version) {
				TextView versionTitle = (TextView) contentView.findViewById(R.id.versionTitle);
				TextView changeLog = (TextView) contentView.findViewById(R.id.updateLog);
				try {
					String newVersion = updateInfo.getJSONObject("context").getJSONObject("client_version").getString("version_name");
					String updateLog = updateInfo.getJSONObject("context").getJSONObject("client_version").getString("change_log");
					versionTitle.setText(context.getString(R.string.fennora_ui_newversion) + ":v" + newVersion);
					changeLog.setText(updateLog);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Button btnCancel = (Button)contentView.findViewById(R.id.btnCancel);
				btnCancel.setOnClickListener(new CancelClickListener(this));
				Button btnUpdate = (Button)contentView.findViewById(R.id.btnUpdate);
				if(notifyType == 1)
					btnUpdate.setText(context.getString(R.string.fennora_ui_install));
				else
					btnUpdate.setText(context.getString(R.string.fennora_ui_download));
				btnUpdate.setOnClickListener(new UpdateClickListener(this, context, notifyType));
			}
			updateDialog = new UpdateDialog(this, this, contentView);
			// An empty EditText is set as the dialog view before show; UpdateDialog.onCreate then
			// sets contentView as the content.
			EditText editText = new EditText(context);
			updateDialog.setView(editText);
			updateDialog.show();
			// Resetting updateDialog on dismiss is what lets the next checkUpdate build a fresh
			// dialog.
			updateDialog.setOnDismissListener(new DialogDismissListener(this));
		}
    }

	/**
	 * Reads the cached update JSON from the private directory. A newer version offers install (1)
	 * if /FennoRaServer.apk passes VersionUpdater.isFileValid, otherwise download (2). A missing
	 * file, an older code or bad JSON toasts only when isManually.
	 */
	void checkUpdate(boolean isManually){
		Log.d(TAG, "createUpdateDialog start!");
		File file;
		file = new File(dataDir + "/net_fennora_update.json");
		if(file.exists()) {
			try {
				updateInfo = new JSONObject(StatsUtil.readStatsFile(dataDir + "/net_fennora_update.json"));
				// version_code is stored as a string and parsed to an int: "145" offers the
				// update, while "144" falls to the else branch.
				if(Integer.valueOf(updateInfo.getJSONObject("context").getJSONObject("client_version").getString("version_code")).intValue() > 144) {
					if(VersionUpdater.isFileValid("/FennoRaServer.apk", updateInfo.getJSONObject("context").getJSONObject("client_version"))) {
						showUpdateDialog(getApplicationContext(), R.layout.dialog_new_version, 1);
					} else {
						showUpdateDialog(getApplicationContext(), R.layout.dialog_new_version, 2);
					}
				} else {
					if(isManually) {
						Toast.makeText(appContext, appContext.getString(R.string.fennora_ui_prompts), Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				if(isManually) {
					Toast.makeText(appContext, appContext.getString(R.string.fennora_ui_prompts), Toast.LENGTH_SHORT).show();
				}
				e.printStackTrace();
			}
		} else {
			if(isManually) {
				Toast.makeText(appContext, appContext.getString(R.string.fennora_ui_prompts), Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * 判断是否在两秒内重复点击
	 */
	public static synchronized boolean isRapidClick() {
		// Synchronized on the class, so concurrent callers read and write a single lastClickTime.
		long currTime = System.currentTimeMillis();
		// A rejected click does not move lastClickTime, so the window runs from the last accepted
		// click: clicks at 0 s, 1.5 s and 2.1 s give false, true, false.
		if ((currTime - lastClickTime) < 2000) {
			return true;
		}
		lastClickTime = currTime;
		return false;
	}
	
	/**
	 * Broadcasts a launcher install-shortcut intent named appName with the app icon, whose tap
	 * intent opens StartAty as a main launcher entry; DesktopIconThread calls it off the main
	 * thread.
	 */
	public void createShortcut(String appName) {
		/*
		 * 快捷方式图标参数
		 */
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		//是否允许重复创建快捷方式
		shortcut.putExtra("duplicate", false);
		//快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
		
		// Resolved against appContext, which onCreate sets before DesktopIconThread is started.
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(StartAty.appContext, R.drawable.icon);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		/*
		 * 点击快捷方式意图，主要是启动一个程序
		 */
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(StartAty.appContext,StartAty.class);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		sendBroadcast(shortcut);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first, because the threads and listeners created below read
		// StartAty.appContext.
		appContext = this;
		File dir;
		// "my-bins" holds net_fennora_update.json, which checkUpdate reads.
		dir = appContext.getDir("my-bins", Context.MODE_PRIVATE);
		//create a private directory in /data/data
		dataDir = dir.getAbsolutePath();
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

		// Any exception below is only printed, leaving the activity open in whatever state it had
		// reached.
		try{
			Intent intent = new Intent();
			intent.setAction("net.fennora.server.start_service");
			appContext.sendBroadcast(intent);
			
			// Runs only while no service instance exists, so reopening the activity while the
			// service runs does not start it again.
			if(PackageService.instance == null){
				packageServiceStarter = new PackageServiceStarter(this);
				packageServiceStarter.start();
			}
			// Content may extend to the full screen, while FLAG_FULLSCREEN is cleared so the
			// status bar is not hidden.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			WindowManager.LayoutParams params = getWindow().getAttributes();  
			params.flags &=(~WindowManager.LayoutParams.FLAG_FULLSCREEN);  
			getWindow().setAttributes(params);
	        String startMode = getIntent().getStringExtra("startMode");
			// startMode "1" finishes before any view or thread is set up, so handler stays null; a
			// null or other value builds the UI.
			if(startMode != null && startMode.equals("1")){
				finish();
			} else {
				setContentView(R.layout.activity_startaty);
				
				versionText = (TextView)findViewById(R.id.versionText);	
				connectStatusText = (TextView)findViewById(R.id.connectStatusText);
				linkImage = (ImageView)findViewById(R.id.linkImg);
				versionText.setText("v4.3.7");
								
				handler = new MessageHandler(this, getMainLooper());// 后面两个参数是将handler运行在主线程，能够及时处理界面变化
								
				newVersionButton = (Button)findViewById(R.id.btnNewVersion);
				newVersionButton.setOnClickListener(new StartClickListener(this));
				
				// SendMsgThread reads handler right away, so handler must be assigned before this
				// start.
				SendMsgThread sendMsgThread = new SendMsgThread(this, "sendMsg thread");//线程:定时向handler发送消息
				sendMsgThread.start();

				DesktopIconThread dit = new DesktopIconThread(this, "create DesktopIcon");//线程:等待modeNum获得后，开始创建桌面图标
				dit.start();
			}
		} catch (Exception ex){
        	ex.printStackTrace();
        }
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        handler = null;// SendMsgThread stops once the handler is gone
        Log.d(TAG, "StartAty destroy!");
    }

	@Override 
    protected void onResume() {
		super.onResume();
		Log.d(TAG, "StartAty resume!");
	}
	
	@Override 
    protected void onStop(){
		Log.d(TAG, "StartAty stop!");
		super.onStop();
	}
}

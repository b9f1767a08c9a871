/*
 * Dialog-style activity offering a choice. The ok button opens the system Settings screen and
 * finishes, cancel just finishes, and the checkbox stores its state under
 * net.easyservice.check.untoast in the net.easyservice preferences through the shared editor
 * field. isMiuiRom is a static check that runs getprop for one system property and returns true
 * when the second character of its first output line is above '6'.
 */
package net.fennora.server;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 普通弹窗
 */
public class SymsActivity extends Activity{

	SharedPreferences.Editor editor = null;

	public static boolean isMiuiRom() {
		boolean isMiuiRom = false;
		BufferedReader bufReader = null;
		try {
			Process process = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
			bufReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
			String miuiVersionName = bufReader.readLine();
			bufReader.close();
			
			if (!TextUtils.isEmpty(miuiVersionName)) {
				try {
					// The second character is read; a one-character value throws, and the catch
					// turns that into false. A value whose second character is '8' gives true, and
					// '6' gives false.
					char c = miuiVersionName.charAt(1);
					if (c > '6') {
						isMiuiRom = true;
					} else
						isMiuiRom = false;
				} catch (Throwable ex) {
					isMiuiRom = false;
				}
			}
		} catch (IOException ex) {
			isMiuiRom = false;
		} finally {
			// Also runs when exec or readLine throws after the reader was created, so the reader
			// is closed on every path.
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException ex) {
				}
				bufReader = null;
			}
		}
		return isMiuiRom;
    }
	
	/**
	 * 获取Activity对象，并设置相关内容
	 */
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_syms);
		
		// Opened once and shared with SymsCheckedListener through the editor field.
		editor = getSharedPreferences("net.easyservice", MODE_PRIVATE).edit();
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.toast_syms);
		Button cancelButton =(Button)layout.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new SymsCancelListener(this));

		Button okButton = (Button)layout.findViewById(R.id.btn_ok);
		okButton.setOnClickListener(new SymsOkListener(this));
	
		CheckBox checkBox = (CheckBox)layout.findViewById(R.id.syms_CheckBox);
		checkBox.setOnCheckedChangeListener(new SymsCheckedListener(this));
	}
}

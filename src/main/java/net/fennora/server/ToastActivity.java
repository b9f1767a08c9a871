/*
 * Dialog-style activity that shows an info line with an icon chosen by the icon extra and records
 * the user's answer in the net.easyservice preferences. The ok and cancel listeners write
 * mUserSelect 1 or 0 plus mWaitUserSelect true through the shared editor field, then finish the
 * activity. The checkbox listener writes mDefaultStartYJ. A FINISH_TOAST broadcast closes the
 * activity from outside; its receiver is registered in onCreate and removed in onDestroy.
 */
package net.fennora.server;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ToastActivity extends Activity{
	
	SharedPreferences.Editor editor = null;
	private FinishToastReceiver receiver;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toast);
		
		Bundle extras = this.getIntent().getExtras();
		// An icon of 0 or any unknown value shows icon_ch, 1 shows icon_bq and 2 shows
		// icon_bq_hyty06; a missing extra reads as 0.
		int imageType = extras.getInt("icon");
		Drawable drawable = null;
		if(imageType == 0)
			drawable = this.getResources().getDrawable(R.drawable.icon_ch);
		else if(imageType == 1) 
			drawable = this.getResources().getDrawable(R.drawable.icon_bq);
		else if(imageType == 2)
			drawable = this.getResources().getDrawable(R.drawable.icon_bq_hyty06);
		else				
			drawable = this.getResources().getDrawable(R.drawable.icon_ch);
		// setCompoundDrawables draws with the bounds as set, so they must be set first: here a 36
		// by 36 pixel box starting at 1,1.
		drawable.setBounds(1, 1, 37, 37);
		TextView textInfo = (TextView)findViewById(R.id.textInfo);
		textInfo.setCompoundDrawables(drawable, null, null, null);
		
        receiver = new FinishToastReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("FINISH_TOAST");
        registerReceiver(receiver, filter);
        
		// Shared with the three listeners below, which write the answers through it.
		editor = getSharedPreferences("net.easyservice", MODE_PRIVATE).edit();
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.toast_info);
		
		Button okButton = (Button)layout.findViewById(R.id.OkButton);
		okButton.setOnClickListener(new ToastOkListener(this));
		
		Button cancelButton = (Button)layout.findViewById(R.id.CancelButton);
		cancelButton.setOnClickListener(new ToastCancelListener(this));
		
		CheckBox checkBox = (CheckBox)layout.findViewById(R.id.checkBox);
		checkBox.setOnClickListener(new ToastCheckListener(this));
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The receiver is nulled after unregistering, so it is unregistered at most once.
		if (receiver != null) {
 		   unregisterReceiver(receiver);  
 		   receiver = null;
 	    }
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		// Commits what is pending and keeps the stored answers, which the service reads after the
		// dialog closes.
		editor.commit();
	}
}

/*
 * AlertDialog that keeps a prebuilt view from StartAty and sets it as its content in onCreate,
 * which runs when the dialog is first shown.
 */
package net.fennora.server;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class UpdateDialog extends AlertDialog {
	final StartAty activity;
	private View contentView;
	public UpdateDialog(StartAty activity, Context context, View view) {
		super(context);
		this.activity = activity;
		this.contentView = view;
	}
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(this.contentView);  
    }
}

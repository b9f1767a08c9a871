/*
 * Starts AutoUpdate with a notifytype extra and dismisses StartAty's update dialog. For notifyType
 * 2 it also copies file_url from StartAty.updateInfo's context.client_version, since AutoUpdate
 * takes the download URL from that extra; type 1 sends no URL.
 */
package net.fennora.server;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.json.JSONException;

class UpdateClickListener implements android.view.View.OnClickListener {
	final StartAty activity;
	final Context context;
	final int notifyType;
	UpdateClickListener(StartAty activity, Context context, int notifyType) {
		this.activity = activity;
		this.context = context;
		this.notifyType = notifyType;
	}
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(context, AutoUpdate.class);
		Bundle bundle = new Bundle();
		bundle.putInt("notifytype", notifyType);
		if(notifyType == 2) {//需要从网上下载apk
			try {
				bundle.putString("file_url", activity.updateInfo.getJSONObject("context").getJSONObject("client_version").getString("file_url"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		intent.putExtras(bundle);
		activity.startActivity(intent);
		activity.updateDialog.dismiss();
	}
}

/*
 * Click listener for StartAty that ignores rapid repeat clicks, shows a downloading toast while
 * VersionUpdater.isDownloading is set, and otherwise calls activity.checkUpdate(true).
 */
package net.fennora.server;

import android.view.View;
import android.widget.Toast;

class StartClickListener
implements View.OnClickListener
{
    final StartAty activity;

    StartClickListener(StartAty startAty)
    {
        activity = startAty;
    }

    @Override
    public void onClick(View view)
    {
        if (!StartAty.isRapidClick())
            if (VersionUpdater.isDownloading)
                Toast.makeText(StartAty.appContext, StartAty.appContext.getString(R.string.fennora_ui_downloading), Toast.LENGTH_SHORT).show();
            else
                activity.checkUpdate(true);
    }
}

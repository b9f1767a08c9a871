/*
 * Dialog button handler that only dismisses the dialog it was clicked in, whatever button index
 * arrives.
 */
package net.fennora.server.wifidiscover;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {

    final WifiDiscoverActivity activity;

    DismissListener(WifiDiscoverActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

/*
 * Handles InfoManager's three message codes on its post thread, starting writer threads for the
 * uploads and persisting queued records. Message 3 stores loadRecord's pending record and then
 * queues message 1, so every newly stored record triggers an EC post.
 */
package net.fennora.server.stats;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

class MessageHandler extends Handler {
    final InfoManager infoManager;

    MessageHandler(InfoManager infoManager, Looper looper) {
        super(looper);
        this.infoManager = infoManager;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 1:
                    // Removes queued copies of message 1, so a burst from the constructor and the
                    // wifi receiver collapses into one post.
                    infoManager.handler.removeMessages(1);
                    infoManager.ecReady = true;
                    // More than 20 records are dropped instead of posted.
                    if (infoManager.records.size() > 20) {
                        infoManager.records.clear();
                    } else {
                        (new EcStatsWriter(this, "post_old_ecdata")).start();
                    }
                    break;
                case 2:
                    infoManager.handler.removeMessages(2);
                    (new EsStatsWriter(this, "post_esdata")).start();
                    break;
                case 3:
                    infoManager.records.add(infoManager.pendingRecord);
                    synchronized (infoManager.ecLock) {
                        File recordFile = new File(infoManager.storageDir + "/EcStats.json");
                        // Appends to EcStats.json when the file already exists, and creates it
                        // otherwise.
                        StatsUtil.writeStatsFile(recordFile, infoManager.pendingRecord.json.toString(), recordFile.exists());
                    }
                    infoManager.pendingRecord = null;
                    infoManager.handler.sendEmptyMessage(1);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

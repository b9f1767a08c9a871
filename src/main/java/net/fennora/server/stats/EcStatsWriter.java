/*
 * Thread that, holding ecLock, posts each stored EC record and logs each attempt. Posted records
 * leave InfoManager.records, and the others are rewritten to EcStats.json joined by the divider.
 * The file is deleted when nothing is left.
 */
package net.fennora.server.stats;

import java.io.File;
import java.util.ArrayList;

/** Posts the stored EC records; what the server took is dropped from the list and EcStats.json. */
class EcStatsWriter extends Thread {
    final MessageHandler handler;

    EcStatsWriter(MessageHandler handler, String name) {
        super(name);
        this.handler = handler;
    }

    @Override
    public void run() {
        InfoManager infoManager = handler.infoManager;
        synchronized (infoManager.ecLock) {
            StringBuilder kept = new StringBuilder();
            // Loops over a copy, so removing from records inside the loop is allowed.
            for (StatsData record : new ArrayList<StatsData>(infoManager.records)) {
                boolean posted = infoManager.postEcData(record);
                infoManager.writeActionLog(record.json.toString(), posted);
                if (posted) {
                    infoManager.records.remove(record);
                } else {
                    kept.append(kept.length() > 0 ? infoManager.divider : "").append(record.json.toString());
                }
            }
            File recordFile = new File(infoManager.storageDir + "/EcStats.json");
            // Overwrites with append false, so the file holds exactly the records not yet posted.
            if (kept.length() == 0)
                recordFile.delete();
            else
                StatsUtil.writeStatsFile(recordFile, kept.toString(), false);
        }
    }
}

package net.fennora.server.stats;

import java.io.File;

/** Posts the ES actions of EsStats.json and deletes the file once the server took them. */
class EsStatsWriter extends Thread {
    final MessageHandler handler;

    EsStatsWriter(MessageHandler handler, String name) {
        super(name);
        this.handler = handler;
    }

    @Override
    public void run() {
        InfoManager infoManager = handler.infoManager;
        synchronized (infoManager.esLock) {
            if (infoManager.postEsData())
                new File(infoManager.storageDir + "/EsStats.json").delete();
        }
    }
}

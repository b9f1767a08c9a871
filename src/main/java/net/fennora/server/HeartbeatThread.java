/*
 * Thread that posts what code 2 to PackageService.uiHandler every 50 ms until interrupt() is
 * called; UiMessageHandler treats code 2 as its overlay add-or-move code.
 */
package net.fennora.server;

import android.os.Message;

class HeartbeatThread extends Thread {
	final PackageService service;
	private boolean running = true;

	HeartbeatThread(PackageService service) {
		this.service = service;
	}

	@Override
	public void interrupt() {
		// Without this flag the loop would keep going, because the catch below swallows the
		// InterruptedException that interrupt causes.
		this.running = false;
		super.interrupt();
	}

	@Override
	public void run() {
		while(this.running) {
			Message message = PackageService.uiHandler.obtainMessage();
			message.what = 2;
			PackageService.uiHandler.sendMessage(message);

			try {
				Thread.sleep(50L);
			} catch (Exception e) {
				;
			}
		}

	}
}

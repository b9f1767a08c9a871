/*
 * Thread that runs service.checkDevicesOnline() once and ends, keeping that call off the caller's
 * thread.
 */
package net.fennora.server;

class ServiceWorkerThread extends Thread {
	final PackageService service;

	ServiceWorkerThread(PackageService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.checkDevicesOnline();
	}
}

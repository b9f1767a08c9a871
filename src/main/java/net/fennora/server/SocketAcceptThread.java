/*
 * Accept loop that gives each incoming socket a 60 s read timeout and its own CommandHandler
 * thread. It runs while service.acceptThread still refers to this thread, so replacing that field
 * stops it after the current accept returns.
 */
package net.fennora.server;

import java.net.Socket;

class SocketAcceptThread extends Thread {
	final PackageService service;

	SocketAcceptThread(PackageService service) {
		this.service = service;
	}

	@Override
	public void run() {
		Thread current = Thread.currentThread();

		while(service.acceptThread == current) {
			try {
				Socket socket = service.serverSocket.accept();
				String hostAddress = socket.getInetAddress().getHostAddress();
				socket.setSoTimeout(60000);
				CommandHandler commandHandler = new CommandHandler(this.service, socket);
				commandHandler.authenticated = "127.0.0.1".equalsIgnoreCase(hostAddress);

				(new Thread(commandHandler)).start();
			} catch (Exception e) {
				;
			}
		}

	}
}

/*
 * Binder that gives callers in the same process the ChangeOrientationService it wraps.
 */
package net.fennora.server;

import android.os.Binder;

class LocalBinder extends Binder {
	final ChangeOrientationService service;

	LocalBinder(ChangeOrientationService service) {
		this.service = service;
	}
}

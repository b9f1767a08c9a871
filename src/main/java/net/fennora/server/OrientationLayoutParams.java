package net.fennora.server;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.WindowManager;

/**
 * An invisible, untouchable overlay window whose screenOrientation forces the phone's orientation
 * while it is attached.
 */
class OrientationLayoutParams extends WindowManager.LayoutParams {
	OrientationLayoutParams(Context context, int orientation) {
		super(0, 0, TYPE_SYSTEM_ALERT, FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
		packageName = context.getPackageName();
		screenOrientation = orientation;
	}
}

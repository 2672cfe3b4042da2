/*
 * Static Android checks: whether Build.PRODUCT matches a known emulator product name, and whether
 * the caller runs on the main looper's thread.
 */
package com.fenrovia.engine;

import android.os.Build;
import android.os.Looper;

public final class AndroidUtils {
	private static final String[] emulatorProducts = { "google_sdk", "sdk" };

	public static boolean applicationRunsOnAndroidEmulator() {
		for (int i = 0; i < 2; ++i) {
			if (Build.PRODUCT.equals(AndroidUtils.emulatorProducts[i])) {
				return true;
			}
		}
		return false;
	}

	public static boolean currentThreadIsUiThread() {
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			return true;
		}
		return false;
	}

	private AndroidUtils() {
		// Throwing here blocks instantiation, even through reflection.
		throw new IllegalStateException();
	}
}

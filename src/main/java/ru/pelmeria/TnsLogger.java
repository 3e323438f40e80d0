/*
 * Logs debug, info and warning messages under one shared tag, but only while the static enabled
 * flag is true, and that flag starts out false.
 */
package ru.pelmeria;

import android.util.Log;

class TnsLogger {

	static String tag = "TNS Events";

	static boolean enabled = false;

	static void debug(String msg) {
		debug(msg, null);
	}

	static void info(String msg) {
		info(msg, null);
	}

	static void warn(String msg) {
		warn(msg, null);
	}

	static void debug(String msg, Throwable t) {
		if (enabled) {
			Log.d(tag, msg, t);
		}
	}

	static void info(String msg, Throwable t) {
		if (enabled) {
			Log.i(tag, msg, t);
		}
	}

	static void warn(String msg, Throwable t) {
		if (enabled) {
			Log.w(tag, msg, t);
		}
	}
}

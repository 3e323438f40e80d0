/*
 * Gives each installation one identifier, stored in a file named INSTALLATION in the app's files
 * directory and then cached in a static field. Until TnsCounter.initialize has set a context, it
 * returns null. After that, the first call creates the file if it is missing and reads it back, so
 * later calls and later launches return the same text.
 */
package ru.pelmeria;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

class InstallationId {

	private static String cachedId = null;

	public synchronized static String getInstallationId() {
		Context context = TnsCounter.getInstance().getAppContext();
		if (context == null) {
			return null;
		}
		// Class-level synchronization keeps concurrent callers from writing the file twice. A read
		// or write failure is rethrown unchecked and leaves the cache null, so the next call tries
		// again.
		if (cachedId == null) {
			File installation = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!installation.exists()) {
					writeInstallationId(context, installation);
				}
				cachedId = readInstallationId(context, installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return cachedId;
	}

	private static String readInstallationId(Context context, File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationId(Context context, File installation) throws IOException {
		String udid = null;
		try {
			String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Uses ANDROID_ID unless it is empty or equals the one rejected fixed value. Otherwise
			// it uses a name-based UUID of the telephony device id. If neither is available, or
			// any step throws, it uses a random UUID.
			if (!TextUtils.isEmpty(android_id) && !"9774d56d682e549c".equals(android_id))
				udid = android_id;
			else {
				TelephonyManager m = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = m.getDeviceId();
				if (deviceId != null)
					udid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString();
			}
		} catch (Exception e) {
			// fall back to a random id below
		}
		if (udid == null)
			udid = UUID.randomUUID().toString();
		TnsLogger.debug("Device udid is " + udid);
		FileOutputStream out = new FileOutputStream(installation);
		out.write(udid.getBytes());
		out.close();
	}
}

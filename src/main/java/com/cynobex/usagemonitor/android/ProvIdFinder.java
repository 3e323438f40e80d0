package com.cynobex.usagemonitor.android;

import android.content.Context;

import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.UMProvIdParser;
import com.quavatix.usagemonitor.android.device.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Looks for the provisioning id that the device's provisioning step leaves in the file
 * "provid.txt" in the app's external files folder
 * (Android/data/&lt;package&gt;/files/provid.txt).
 */
public class ProvIdFinder {

    /**
     * Reads the file line by line; each non-blank, trimmed line is a candidate. With a parser the
     * first id it recognises is returned, without one the first candidate. Returns null when
     * there is no file or no id. Blocking file access: call off the main thread.
     */
    public static String findProvId(Context context, UMProvIdParser parser) {
        String provId = null;
        File dir = context.getExternalFilesDir(null);
        File file = dir != null ? new File(dir, "provid.txt") : null;

        if (file != null && file.isFile()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                String line;
                while (provId == null && (line = reader.readLine()) != null) {
                    String candidate = line.trim();
                    if (candidate.length() > 0) {
                        provId = parser != null ? parser.parseProvId(candidate) : candidate;
                    }
                }
            } catch (IOException e) {
                UMApplication.getEnvironment().logError("ProvIdFinder could not read " + file + ": " + e.getMessage());
            } finally {
                IoUtils.closeQuietly(reader);
            }
        }

        return provId;
    }
}

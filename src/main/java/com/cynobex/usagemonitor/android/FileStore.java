package com.cynobex.usagemonitor.android;

import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.device.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps files in named folders under the app files directory. Failures are logged, never thrown.
 */
public class FileStore {

    protected final DeviceEnvironment mEnvironment;

    public FileStore() {
        mEnvironment = UMApplication.getEnvironment();
    }

    /**
     * Creates the folder if needed and replaces any file of the same name.
     */
    protected void saveFile(String dirName, String fileName, byte[] data) {
        File dir = getDir(dirName);
        dir.mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, fileName));
            out.write(data);
        } catch (IOException e) {
            mEnvironment.logError("FileStore saveFile failed: " + e.getMessage());
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Returns the contents of every file in the folder; files that cannot be read are left out.
     * An absent folder gives an empty list.
     */
    protected List<byte[]> readAllFiles(String dirName) {
        List<byte[]> result = new ArrayList<byte[]>();
        File[] files = getDir(dirName).listFiles();
        if (files != null) {
            for (File file : files) {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(file);
                    result.add(IoUtils.readFully(in));
                } catch (IOException e) {
                    mEnvironment.logError("FileStore readAllFiles failed: " + e.getMessage());
                } finally {
                    IoUtils.closeQuietly(in);
                }
            }
        }
        return result;
    }

    protected void deleteAllFiles(String dirName) {
        File[] files = getDir(dirName).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    protected void deleteFile(String dirName, String fileName) {
        new File(getDir(dirName), fileName).delete();
    }

    protected boolean fileExists(String dirName, String fileName) {
        return new File(getDir(dirName), fileName).exists();
    }

    /**
     * The absolute path, whether or not the file exists.
     */
    protected String getFilePath(String dirName, String fileName) {
        return new File(getDir(dirName), fileName).getAbsolutePath();
    }

    private File getDir(String dirName) {
        return new File(mEnvironment.getAppContext().getFilesDir(), dirName);
    }
}

package com.cynobex.usagemonitor.android;

import com.quavatix.usagemonitor.android.UMApplication;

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
            close(out);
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
                    byte[] data = new byte[(int) file.length()];
                    int read = 0;
                    while (read < data.length) {
                        int count = in.read(data, read, data.length - read);
                        if (count < 0) {
                            break;
                        }
                        read += count;
                    }
                    result.add(data);
                } catch (IOException e) {
                    mEnvironment.logError("FileStore readAllFiles failed: " + e.getMessage());
                } finally {
                    close(in);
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

    private void close(java.io.Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                mEnvironment.logError("FileStore close failed: " + e.getMessage());
            }
        }
    }
}

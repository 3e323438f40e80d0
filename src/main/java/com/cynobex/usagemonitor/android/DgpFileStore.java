package com.cynobex.usagemonitor.android;

import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.device.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * DGP files waiting for upload, kept in one folder as "<name>.dgp". The folder may hold other
 * files (the main store is the app files directory, next to the settings files); only ".dgp"
 * files are listed, counted and cleared.
 */
public class DgpFileStore {

    private static final String SUFFIX = ".dgp";

    private static long lastTimestamp;

    private final File dir;

    public DgpFileStore(File dir) {
        this.dir = dir;
    }

    /**
     * A new file name from the current UTC time, "yyyyMMddHHmmssSSS". Each call gives a later
     * millisecond than the one before, so names made in quick succession do not collide.
     */
    public static synchronized String currentTimestamp() {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(lastTimestamp));
    }

    /**
     * Replaces any file of the same name. A write failure is logged, not thrown. The data is
     * written under another name first, so an upload running meanwhile never lists a part-written
     * file.
     */
    public void save(byte[] data, String fileName) {
        FileOutputStream out = null;
        try {
            File partial = new File(dir, fileName + ".part");
            out = new FileOutputStream(partial);
            out.write(data);
            out.close();
            partial.renameTo(new File(dir, fileName + SUFFIX));
        } catch (IOException e) {
            UMApplication.getEnvironment().logError("DgpFileStore save failed: " + e.getMessage());
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * A new modifiable list, oldest name first.
     */
    public List<DgpFile> listFiles() {
        List<DgpFile> result = new ArrayList<DgpFile>();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName();
                if (file.isFile() && name.endsWith(SUFFIX)) {
                    result.add(new DgpFile(file, name.substring(0, name.length() - SUFFIX.length())));
                }
            }
        }
        return result;
    }

    public int count() {
        return listFiles().size();
    }

    public void deleteFile(DgpFile file) {
        file.getFile().delete();
    }

    public void deleteFiles(List<DgpFile> files) {
        for (DgpFile file : files) {
            deleteFile(file);
        }
    }

    public void clear() {
        deleteFiles(listFiles());
    }
}

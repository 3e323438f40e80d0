package com.cynobex.usagemonitor.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One stored DGP file.
 */
public class DgpFile {

    private final File file;
    private final String fileName;

    DgpFile(File file, String fileName) {
        this.file = file;
        this.fileName = fileName;
    }

    /**
     * The name it was saved under, without the ".dgp" suffix.
     */
    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return file.length();
    }

    public InputStream openStream() throws IOException {
        return new FileInputStream(file);
    }

    File getFile() {
        return file;
    }
}

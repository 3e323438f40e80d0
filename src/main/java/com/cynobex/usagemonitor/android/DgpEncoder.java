package com.cynobex.usagemonitor.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

/**
 * Turns a DGP's JSON text into the bytes stored and uploaded: the gzip of its UTF-8 encoding.
 */
public class DgpEncoder {

    private final String json;

    public DgpEncoder(String json) {
        this.json = json;
    }

    public byte[] encode() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(bytes);
            gzip.write(json.getBytes(Charset.forName("UTF-8")));
            gzip.close();
        } catch (IOException e) {
            // Writing to memory does not fail.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}

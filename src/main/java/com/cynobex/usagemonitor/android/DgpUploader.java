package com.cynobex.usagemonitor.android;

import com.cynobex.usagemonitor.android.settings.AppSettings;
import com.cynobex.usagemonitor.android.settings.SettingsEditor;
import com.cynobex.usagemonitor.android.util.TimestampFormatter;
import com.quavatix.usagemonitor.android.UMApplication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;

/**
 * Uploads stored DGP files to the configured endpoint as multipart POSTs, in batches bounded by a
 * size threshold.
 */
public class DgpUploader {
    /**
     * Returns true when every pending file was uploaded, when there were none, when single scan
     * was already complete, or when the device is deactivated. Returns false after the first
     * failed batch.
     */
    public static boolean uploadDgpFiles(DgpFileStore dgpFileStore, String clientId) {
        AppSettings settings = UMApplication.getEnvironment().getPassiveSettings();
        List<DgpFile> filePaths = dgpFileStore.listFiles();
        SettingsEditor editor = settings.edit();

        boolean deviceDeactivated = settings.getBoolean("deactivateDevice");
        boolean singleScanMode = settings.getBoolean("singleScanMode");
        boolean singleScanModeComplete = settings.getBoolean("singleScanComplete");

        boolean allFilesUploaded = true;
        boolean errorHasOccured = false;
        boolean hasSingleScanUploadFailed = false;
        long requestThresholdSize = settings.getLong("dgpUploadFileSizeThreshold");

        // A deactivated device keeps its files and commits no settings.
        if (!deviceDeactivated) {
            if (filePaths.size() > 0) {
                // Once a single scan has completed, later files are deleted without being
                // uploaded.
                if (!singleScanMode || singleScanModeComplete == false) {
                    // Stops at the first failed batch. The remaining files stay on disk for the
                    // next call.
                    while (!filePaths.isEmpty() && errorHasOccured == false) {
                        List<DgpFile> batchPaths = selectBatch(filePaths, requestThresholdSize);
                        UMApplication.getEnvironment().logDebug("Uploading DGP files: " + batchPaths.size());
                        boolean uploaded = uploadBatch(batchPaths, clientId);
                        if (uploaded == true) {
                            // Files are deleted only after the server answered HTTP 200 for this
                            // batch.
                            dgpFileStore.deleteFiles(batchPaths);
                            // With a threshold of zero or more, the first file is always selected,
                            // so each successful pass shrinks the list and the loop ends.
                            filePaths.removeAll(batchPaths);
                            editor.putLong("lastUploadTime", new Date().getTime());
                        } else {
                            errorHasOccured = true;
                            allFilesUploaded = false;
                            // In single scan mode a failure is recorded instead of marking the
                            // scan complete.
                            if (singleScanMode) {
                                hasSingleScanUploadFailed = true;
                            }
                        }
                    }

                    // update the single scan mode values
                    if (singleScanMode) {
                        if (hasSingleScanUploadFailed) {
                            UMApplication.getEnvironment().logDebug("Single scan upload failed - updating persistent store");
                            editor.putBoolean("singleScanUploadFailed", true);
                        } else {
                            UMApplication.getEnvironment().logDebug("Single scan upload success - updating persistent store");
                            editor.putBoolean("singleScanComplete", true);
                        }
                    }
                } else {
                    for(DgpFile filePath : filePaths) {
                        UMApplication.getEnvironment().logDebug("Single scan complete - skipping DGP file: " + filePath.getFileName());
                        dgpFileStore.deleteFile(filePath);
                    }
                }
            } else {
                UMApplication.getEnvironment().logDebug("No files to upload");
            }

            // One commit covers the upload time and the single scan flags written above.
            editor.commit(); // Save the new upload time, and single scan flags.
        }

        return allFilesUploaded;
    }

    /**
     * Adds files in list order while the running total is at or below the threshold, so a batch
     * can exceed it by the last file added. Example: threshold 100, sizes 60, 50, 30 gives a batch
     * of 60 and 50 (total 110). The 30 waits for the next batch.
     */
    private static List<DgpFile> selectBatch(List<DgpFile> filePaths, long requestThresholdSize) {
        List<DgpFile> list = new ArrayList<DgpFile>();
        long requestSize = 0;

        for (DgpFile path : filePaths) {
            if (requestSize <= requestThresholdSize) {
                list.add(path);
                requestSize += path.getSize();
            }
        }

        return list;
    }

    /**
     * Returns true only when the response code is HTTP 200. Any exception yields false.
     */
    private static boolean uploadBatch(List<DgpFile> files, String clientId) {
        HttpURLConnection connection = null;
        // writeBoundary prefixes "--", so each delimiter line on the wire is "--" followed by this
        // value. The Content-Type header carries the value unprefixed.
        String boundary =  "--60A11D3B-151D-493f-9766-EB76731AFC4A";

        boolean success = false;

        try {
            URL url = new URL(UMApplication.getEnvironment().getPassiveSettings().getString("urlDgpUpload"));

            UMApplication.getEnvironment().logDebug("Opening " + url.toString());

            connection = (HttpURLConnection) url.openConnection();
            // Connecting and reading are each limited to 15 seconds.
            connection.setReadTimeout(15000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setDoInput(true); // Allow reading responses from server
            connection.setDoOutput(true); // Allow writing to server
            connection.setUseCaches(false); // Don't use a cached copy
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "UsageMonitor");

            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            connection.connect();

            DataOutputStream dos = null;

            // A failure while writing the body is only logged. The response code below still
            // decides the result.
            try {
                dos = new DataOutputStream(connection.getOutputStream());

                // Part order is the files, then the client id, then the client time, then the
                // closing boundary.
                for (int i = 0; i < files.size(); i++) {
                    writeFile(files.get(i), dos, i, boundary);
                }

                writeClientId(clientId, dos, boundary);
                writeClientTime(TimestampFormatter.formatTimestamp(new Date()), dos, boundary);

                writeCloseBoundary(boundary, dos);

                dos.flush();
            } catch (IOException e) {
                UMApplication.getEnvironment().logError("Uploading file failed: " + e.getMessage());
            } finally {
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException e) {
                        UMApplication.getEnvironment().logError("Uploading file failed: " + e.getMessage());
                    }
                }
            }

            DataInputStream dis = null;
            int bytesRead;
            byte[] buf = new byte[1024];
            StringBuilder responseSb = new StringBuilder();

            try {
                // HttpURLConnection throws here for error statuses, so the body logged on failure
                // is then empty.
                dis = new DataInputStream(connection.getInputStream());

                while (0 < (bytesRead = dis.read(buf, 0, buf.length))) {
                    responseSb.append(new String(buf, 0, bytesRead));
                }
            } catch (IOException e) {
                UMApplication.getEnvironment().logError("Uploading file failed: " + e.getMessage());
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        UMApplication.getEnvironment().logError("Uploading file failed: " + e.getMessage());
                    }
                }
            }

            UMApplication.getEnvironment().logDebug("Read response: \"" + responseSb.toString() + "\"");

            // Success depends on the status code alone, not on the response text.
            final int respCode = connection.getResponseCode();
            if (respCode == HttpURLConnection.HTTP_OK) {
                success = true;
                UMApplication.getEnvironment().logDebug("Upload completed successfully");
            } else {
                UMApplication.getEnvironment().logError("Upload failed. Response code = " + respCode + ", " + responseSb);
            }
        } catch (Exception e) {
            UMApplication.getEnvironment().logError("Uploading file failed: " + e.toString());
        }

        return success;
    }

    private static void writeBoundary(String boundary, DataOutputStream dos) throws IOException {
        dos.writeBytes("--" + boundary + "\r\n");
    }

    private static void writeCloseBoundary(String boundary, DataOutputStream dos) throws IOException {
        dos.writeBytes("--" + boundary + "--\r\n"); // Terminate with an extra "--";
    }

    private static void writeClientTime(String clientTime, DataOutputStream dos, String boundary) throws IOException {
        writeBoundary(boundary, dos);

        dos.writeBytes("Content-Disposition: form-data; name=\"clientTime\"\r\n");
        dos.writeBytes("\r\n");
        dos.writeBytes(clientTime);
        dos.writeBytes("\r\n");
    }

    private static void writeClientId(String clientId, DataOutputStream dos, String boundary) throws IOException {
        writeBoundary(boundary, dos);

        dos.writeBytes("Content-Disposition: form-data; name=\"id\"\r\n");
        dos.writeBytes("\r\n");
        // A null client id falls back to the device id.
        dos.writeBytes(clientId != null ? clientId : UMApplication.getEnvironment().getDeviceId());
        dos.writeBytes("\r\n");
    }

    /**
     * Writes one part named file0000, file0001 and so on. "%04d" turns index 12 into "0012".
     * Indexes above 9999 get more digits.
     */
    private static void writeFile(DgpFile file, DataOutputStream dos, int fileIndex, String boundary) throws FileNotFoundException, IOException {
        Formatter formatter = new Formatter();
        formatter.format("%04d", fileIndex);

        String fileNumber = formatter.toString();

        formatter.close();

        writeBoundary(boundary, dos);

        dos.writeBytes("Content-Disposition: form-data; name=\"file" + fileNumber + "\"; filename=\"" + file.getFileName() + "\"\r\n\r\n");

        InputStream fileInputStream = null;

        // A read failure is logged and the part is still closed, so the body keeps its structure
        // but this file's content is cut short.
        try {
            fileInputStream = file.openStream();

            int bufferSize = 4096;
            byte[] buffer = new byte[bufferSize];

            for (int length = 0; (length = fileInputStream.read(buffer)) > 0; ) {
                dos.write(buffer, 0, length);
            }
        } catch (IOException e) {
            UMApplication.getEnvironment().logError("Uploading file failed: " + e.getMessage());
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    UMApplication.getEnvironment().logError("Uploading file failed: " + e.getMessage());
                }
            }
        }

        // The CRLF ends the part content before the next delimiter.
        dos.writeBytes("\r\n");
    }
}

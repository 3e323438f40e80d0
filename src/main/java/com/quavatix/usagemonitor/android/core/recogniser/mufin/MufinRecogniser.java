/*
 * Recognises audio with a native fingerprinting SDK. initialise registers the SDK licence and
 * creates a shared reference database (refDb). Fingerprints come from .fpa files in the app's
 * "mufin" asset folder and from .fpa files saved in a private "fpa" directory. Display names come
 * from the asset map file and from a preferences lookup. reset loads both sets once. A fingerprint
 * update clears the loaded flag, reloads with the removed IDs excluded, then adds and saves the
 * new fingerprints. One preferences file records which shipped IDs are suppressed, and another
 * stores the names of downloaded fingerprints.
 */
package com.quavatix.usagemonitor.android.core.recogniser.mufin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.cynobex.usagemonitor.android.ErrorLog;
import com.mufin.ears.common.IdentifyResult;
import com.mufin.ears.common.License;
import com.mufin.ears.common.LicenseException;
import com.mufin.ears.local.RefDb;
import com.mufin.ears.signal.Signal;
import com.mufin.ears.xtr.Extractor;
import com.mufin.ears.xtr.Fingerprint;
import com.mufin.ears.xtr.Signature;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.mediarecognition.config.ConfigStore;
import com.quavatix.usagemonitor.android.core.recogniser.AsyncRecogniser;
import com.quavatix.usagemonitor.android.core.recogniser.FingerprintData;
import com.quavatix.usagemonitor.android.core.recogniser.FingerprintUpdateRequest;
import com.quavatix.usagemonitor.android.core.recogniser.RecognitionRequest;
import com.quavatix.usagemonitor.android.core.recogniser.RecognitionResult;
import com.quavatix.usagemonitor.android.device.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MufinRecogniser extends AsyncRecogniser
{
    // Load in the MuFin SDK .so files
    static
    {
        // The three native libraries load once, when the class is first initialised and before any
        // SDK class is used.
        System.loadLibrary("ears-common-jni");
        System.loadLibrary("ears-xtr-jni");
        System.loadLibrary("ears-local-jni");
    }

    /**
     * Static, so every instance shares one database, and each call to initialise replaces it.
     */
    private static RefDb refDb;
    /**
     * Holds the application context when one is available, so keeping it does not hold on to an
     * activity.
     */
    private Context context;
    /**
     * Guards loadFingerprints so the database is filled only once. handleFingerprintUpdate sets it
     * back to false to force a reload.
     */
    private boolean initialised = false;
    /**
     * Maps a fingerprint ID to its display name. IDs read from file names and from map.txt are
     * upper-cased, but IDs from an update are stored as given.
     */
    private final Hashtable<String, String> fingerprintNames = new Hashtable<String, String>();

    @Override
    public void initialise(final Context context, final RecogniserListener listener)
    {
        UMApplication.getEnvironment().logDebug("MufinRecogniser initialise()");
        // super.initialise starts the queue before the licence and refDb below are set up.
        super.initialise(context, listener);

        Context appContext = context.getApplicationContext();
        this.context = appContext == null ? context : appContext;
        // Specify Mufin SDK licences.
        try
        {
            // Registers the licence text for the three SDK components, then one key for each
            // component number. A LicenseException thrown anywhere in this block skips creating
            // refDb.
            License.register(context,
                    "#\r\n" +
							"# DO _NOT_ MODIFY THIS FILE!\r\n" +
							"#\r\n" +
							"# Mufin GmbH License File\r\n" +
							"#\r\n" +
							"########################################################################\r\n" +
							"#\r\n" +
							"# extractor\r\n" +
							"#\r\n" +
							"Registration_Code;\"<EXTRACTOR_REGISTRATION_CODE>\"\r\n" +
							"Mufin_Product_Id;\"1\"\r\n" +
							"Expiry_Date;\"2014-09-21\"\r\n" +
							"#\r\n" +
							"# refdb\r\n" +
							"#\r\n" +
							"Registration_Code;\"<REFDB_REGISTRATION_CODE>\"\r\n" +
							"Mufin_Product_Id;\"2\"\r\n" +
							"Expiry_Date;\"2014-09-21\"\r\n" +
							"#\r\n" +
							"# predator\r\n" +
							"#\r\n" +
							"Registration_Code;\"<PREDATOR_REGISTRATION_CODE>\"\r\n" +
							"Mufin_Product_Id;\"5\"\r\n" +
							"Expiry_Date;\"2014-09-21\"\r\n" +
							"#--\r\n" +
							"#<LICENSE_SIGNATURE>\r\n",
                    "example-licensee");
            License.registerComponent(1, "<EXTRACTOR_COMPONENT_KEY>");
            License.registerComponent(2, "<REFDB_COMPONENT_KEY>");
            License.registerComponent(5, "<PREDATOR_COMPONENT_KEY>");
            // Initialise a RefDb object - this is used when processing the data
            MufinRecogniser.refDb = new RefDb(1000);
        }
        catch (LicenseException e)
        {
            // A licence failure is only logged, and initialise still returns normally.
            UMApplication.getEnvironment().logDebug("MufinRecogniser LicenceException registering licence " + e.getMessage());
            ErrorLog.getInstance().log("MufinRecogniser Licence Exception", e);
        }
        // Log the RefDb version
        UMApplication.getEnvironment().logDebug("MufinRecogniser LARSMOBILE: RefDb version() = " + RefDb.version());
    }

    @Override
    public String[] getFingerprintIds() {
        // Always returns an empty array, so AsyncRecogniser's log after an update reports 0 IDs.
        return new String[0];
    }

    public String getFingerprintName(final String id) {
        // Returns null for an unknown ID. Names come from map.txt, from the download lookup or
        // from an update's friendly name.
        return fingerprintNames.get(id);
    }

    /**
     * Load the fingerprints into the RefDb object unless they are already loaded.
     */
    protected void reset()
    {
        // An empty except list excludes nothing beyond the persisted ignore flags. After the first
        // load, the initialised flag makes this a no-op until an update clears it.
        loadFingerprints(new ArrayList<String>());
    }

    /**
     * Add a single fingerprint to the RefDb object.
     *
     * @param id the fingerprint ID.
     * @param data the serialised fingerprint.
     */
    private void addFingerprint(final String id, final byte[] data)
    {

        // A null data array throws NullPointerException here, before anything reaches refDb.
        ByteBuffer buff = ByteBuffer.allocateDirect(data.length);
        buff.put(data);
        // Unpack the fingerprint
        Signature sig = new Signature(buff);
        Fingerprint fp = sig.getFingerprint();
        try
        {
            fp.id(id);
            // Serialise the fingerprint into the RefDb object
            refDb.add(fp, RefDb.EarsAddMode.EARS_REPLACE);
        }
        catch (LicenseException e)
        {
            // A licence failure skips only this fingerprint; the calling loop goes on to the next
            // file.
            UMApplication.getEnvironment().logDebug("MufinRecogniser LicenceException adding fingerprint " + e.getMessage());
        }
    }

    /**
     * Reset the RefDb object and load the shipped and downloaded fingerprints, unless already loaded.
     *
     * @param  except files not to load, and instead remove if are downloaded.
     */
    private synchronized void loadFingerprints(List<String> except)
    {
        // Being synchronized and checking the flag means concurrent callers load only once. The
        // except list takes effect only when a load actually happens, which is why
        // handleFingerprintUpdate clears the flag first.
        if (!initialised)
        {
            initialised = true;

            // Emptying refDb first means a fingerprint that was excluded or deleted does not
            // survive from the previous load.
            refDb.reset();

            // Shipped fingerprints load before downloaded ones. A downloaded fingerprint's name
            // therefore overwrites a map.txt name for the same ID in fingerprintNames.
            loadShippedFingerprints(except);
            loadDownloadedFingerprints(except);

        }
    }

    /**
     * Adds each shipped .fpa asset to refDb unless its ID is in except or has already been flagged
     * as ignored. IDs in except are flagged so that later loads skip them too.
     */
    private void loadShippedFingerprints(List<String> except) {

        // Records shipped IDs removed by an update, so later loads keep them out even with an
        // empty except list. handleFingerprintUpdate clears an ID's flag when that ID is added
        // again.
        SharedPreferences prefs = context.getSharedPreferences("ignored_pre_shipped_finger_print", Context.MODE_PRIVATE);
        // New ignore flags collect in this editor. The commit sits in the finally block, so flags
        // set before a failure are still saved.
        SharedPreferences.Editor ignoredPreShippedFingerPrint = prefs.edit();

        // Load in fingerprints stored in the assets folder
        try
        {
            AssetManager assetManager = context.getAssets();
            // If map.txt cannot be opened, the IOException reaches the outer catch and no shipped
            // fingerprint is loaded. Loading the map also clears fingerprintNames, which
            // loadDownloadedFingerprints then refills for downloaded IDs.
            loadFingerprintMap(assetManager, except);
            String[] fingerprintFiles = assetManager.list("mufin");
            for (String fpaFile : fingerprintFiles)
            {
                // Only .fpa files count. For example, "abc.fpa" becomes ID "ABC" and is checked
                // against except.
                if (fpaFile.endsWith(".fpa"))
                {

                    String id = fileNameToId(fpaFile);

                    // Packaged assets cannot be deleted, so removing a shipped fingerprint is
                    // recorded as a flag instead.
                    if (except.contains(id)) {
                        UMApplication.getEnvironment().logDebug("MufinRecogniser shipped fingerprint IGNORED: " + fpaFile);
                        ignoredPreShippedFingerPrint.putBoolean(id, true);
                    }
                    else {
                        // Only the presence of the key matters; the stored boolean is never read.
                        if (prefs.contains(id)) {
                            UMApplication.getEnvironment().logDebug("MufinRecogniser shipped fingerprint IGNORED: " + fpaFile);
                        }
                        else {
                            InputStream input = null;
                            try
                            {
                                input = assetManager.open("mufin/" + fpaFile);
                                // A read error skips only this asset; it is logged and the loop
                                // continues.
                                byte[] data = IoUtils.readFully(input);
                                addFingerprint(id, data);
                                UMApplication.getEnvironment().logDebug("MufinRecogniser shipped fingerprint LOADED: " + fpaFile);
                            }
                            catch (IOException e)
                            {
                                UMApplication.getEnvironment().logError("MufinRecogniser loadFingerprint() error for shipped fingerprint: " + fpaFile + " " + e);
                            }
                            finally
                            {
                                IoUtils.closeQuietly(input);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            UMApplication.getEnvironment().logError("MufinRecogniser loadFingerprints() from assets error " + e);
        }
        finally
        {
            ignoredPreShippedFingerPrint.commit();
        }


    }

    /**
     * Loads every .fpa file in the private fingerprint directory. IDs in except are deleted from
     * disk, from the name lookup and from fingerprintNames, and all other files are added to refDb
     * with their stored names.
     */
    private void loadDownloadedFingerprints(List<String> except) {
        // Also add in any we've accumulated from the server

        SharedPreferences downloadedFingerPrintNameLookup = getLookupPreferences();
        SharedPreferences.Editor downloadedFingerPrintNameLookupEditor = downloadedFingerPrintNameLookup.edit();

        try
        {

            // If listFiles returns null, the loop below throws and the catch logs the error, so no
            // downloaded fingerprint loads.
            File[] otherFingerPrintFiles = getFingerprintDir().listFiles(
                    new FilenameFilter()
                    {
                        @Override
                        public boolean accept(final File dir, final String filename)
                        {
                            return filename.endsWith(".fpa");
                        }
                    }
            );

            for (File f : otherFingerPrintFiles)
            {
                String fpaFile = f.getName();
                String id = fileNameToId(fpaFile);

                // Unlike shipped ones, downloaded fingerprints are removed for real, so they stay
                // gone without needing a flag.
                if (except.contains(id)) {
                    removeDownloadedFingerprint(id, f, downloadedFingerPrintNameLookupEditor);
                    UMApplication.getEnvironment().logDebug("MufinRecogniser downloaded fingerprint REMOVED: " + fpaFile);
                }
                else {

                    InputStream input = null;
                    try
                    {
                        input = new FileInputStream(f);
                        byte[] data = IoUtils.readFully(input);
                        addFingerprint(id, data);
                        UMApplication.getEnvironment().logDebug("MufinRecogniser downloaded fingerprint LOADED: " + fpaFile);

                        // If the lookup has no name, the ID itself is used as the name.
                        fingerprintNames.put(id, downloadedFingerPrintNameLookup.getString(id, id));

                    }
                    catch (IOException e)
                    {
                        UMApplication.getEnvironment().logError("MufinRecogniser loadFingerprint() error for downloaded fingerprint: " + fpaFile + " " + e);
                    }
                    finally
                    {
                        IoUtils.closeQuietly(input);
                    }
                }




            }

        }
        catch (Exception e)
        {
            UMApplication.getEnvironment().logError("MufinRecogniser loadFingerprints() from assets error " + e);
        }
        finally
        {
            // Committed in the finally block so that lookup removals made before a failure are
            // still saved.
            downloadedFingerPrintNameLookupEditor.commit();
        }
    }

    private String fileNameToId(String fpaFile) {
        // Strips the ".fpa" suffix and upper-cases the rest, so "song_12.fpa" becomes "SONG_12".
        // Callers pass only names that end in ".fpa".
        return fpaFile.substring(0, fpaFile.length() - ".fpa".length()).toUpperCase();
    }

    /**
     * Perform recognition on the data, and return the top 1 match.
     */
    @Override
    protected void handleRecognition(final RecognitionRequest recognitionRequest)
    {
        // Start time for the duration logged after the search.
        long start = System.currentTimeMillis();
        Signal sig = new Signal();
        // A too-low or too-high level publishes an error but does not return. Extraction and
        // search still run, so the listener can receive an error and then a result for the same
        // request.
        Signal.SignalLevel level = sig.amplify(recognitionRequest.getAudioData(), recognitionRequest.getSampleRate());
        if (level.equals(Signal.SignalLevel.TooLow))
        {
            publishProgress(new RecogniserProgress(RecogniserError.SignalTooLow));
        }
        else if (level.equals(Signal.SignalLevel.TooHigh))
        {
            publishProgress(new RecogniserProgress(RecogniserError.SignalTooHigh));
        }
        try
        {
            int duration = recognitionRequest.getDurationMs();
            int rate = recognitionRequest.getSampleRate();
            // The query fingerprint is created with ID "0" and the request's duration in
            // milliseconds.
            Fingerprint fpa = new Fingerprint("0", duration);
            Extractor extractor = new Extractor(rate, 1);
            // Ready to process
            if (extractor.assign(fpa) != 0)
            {
                // A non-zero result from assign ends the request with GeneralError, before Started
                // is sent.
                UMApplication.getEnvironment().logDebug("MufinRecogniser Failed to assign fingerprint");
                // Error
                publishProgress(new RecogniserProgress(RecogniserError.GeneralError));
            }
            else
            {
                // Push data for processing in chunks
                short[] data = recognitionRequest.getAudioData();
                // The number of samples the extractor takes per push.
                int chunkSize = extractor.granularity();
                // Audio shorter than one chunk yields InsufficientData, and no search is made.
                if (data.length < chunkSize)
                {
                    UMApplication.getEnvironment().logDebug("MufinRecogniser Sample too short");
                    publishProgress(new RecogniserProgress(RecogniserError.InsufficientData));
                }
                else
                {
                    short[] chunk = new short[chunkSize];
                    // Started is sent only after every early error check has passed.
                    publishProgress(new RecogniserProgress(RecogniserProgress.ProgressType.Started));
                    // Only whole chunks are pushed, and any leftover is dropped. For example, with
                    // chunkSize 1024 and 2500 samples, the loop bound is 1476: i = 0 and 1024 push
                    // 2048 samples, i = 2048 stops the loop, and the last 452 samples are ignored.
                    for (int i = 0; i <= data.length - chunkSize; i += chunkSize)
                    {
                        // The same chunk buffer is overwritten on every pass.
                        System.arraycopy(data, i, chunk, 0, chunkSize);
                        int push = extractor.push(chunk);
                        // 1 means the fingerprint is full, so pushing stops and the search uses
                        // what has been collected. 0 continues, and any other value ends the
                        // request with GeneralError and no search.
                        if (push == 1)
                        {
                            // Full
                            UMApplication.getEnvironment().logDebug("MufinRecogniser Fingerprint full");
                            break;
                        }
                        else if (push != 0)
                        {
                            // Error
                            UMApplication.getEnvironment().logDebug("MufinRecogniser Error pushing audio");
                            publishProgress(new RecogniserProgress(RecogniserError.GeneralError));
                            // Returns without searching and without publishing Complete.
                            return;
                        }
                    }
                    // Now search with the assigned fingerprint
                    List<IdentifyResult> results = new ArrayList<IdentifyResult>(1);
                    // Asks for at most one match; count is the number of results written into the
                    // list.
                    int count = refDb.search(fpa, 1, results);
                    fpa.reset();

                    // Here we check to see what our minimum confidence is set to, so we can discard any results less than that number
                    int minimumConfidence = ConfigStore.getInstance().getMinimumConfidence();
                    UMApplication.getEnvironment().logDebug("MufinRecogniser Recognising with minimumConfidence: " + minimumConfidence);

                    ArrayList<RecognitionResult> recogniserResults = new ArrayList<RecognitionResult>();

                    // When count is 0, Complete is still published below, with an empty list.
                    if (results != null && count > 0)
                    {
                        for (int i = 0; i < count; ++i)
                        {
                            IdentifyResult result = results.get(i);
                            UMApplication.getEnvironment().logDebug("MufinRecogniser Match found with confidence: " + (int) result.getConfidence());
                            // Check that the result meets or exceeds that minimum confidence defined in the config
                            if (result.getConfidence() >= minimumConfidence) {
                                recogniserResults.add(new IdentifiedResult(recognitionRequest, result));
                            }
                        }
                    }
                    // Complete is published even when the threshold has filtered out every match.
                    publishProgress(new RecogniserProgress(recogniserResults));

                    UMApplication.getEnvironment().logDebug("MufinRecogniser Took " + (System.currentTimeMillis() - start) + "ms to process " +
                            recognitionRequest.getDurationMs() + "ms of audio");
                    // Tidy up
                    Extractor.destroy(extractor);
                    // The native extractor and the query fingerprint are freed explicitly once the
                    // search is done.
                    Fingerprint.destroy(fpa);
                }
            }
        }
        catch (LicenseException e)
        {
            // A licence failure at any point in extraction or search becomes LicenceError for the
            // listener.
            UMApplication.getEnvironment().logDebug("MufinRecogniser LicenceException " + e.getMessage());
            publishProgress(new RecogniserProgress(RecogniserError.LicenceError));
        }
    }

    /**
     * Applies an update in a fixed order. It first clears ignore flags for IDs being added, then
     * reloads everything with toRemove excluded, then adds and saves any new IDs, so each step
     * sees the state the previous one left.
     */
    @Override
    protected void handleFingerprintUpdate(final FingerprintUpdateRequest fingerprintUpdateRequest)
    {
        List<FingerprintData> toAdd = fingerprintUpdateRequest.getToAdd();

        SharedPreferences prefs = context.getSharedPreferences("ignored_pre_shipped_finger_print", Context.MODE_PRIVATE);
        SharedPreferences.Editor ignoredEditor = prefs.edit();

        for (FingerprintData fingerprint : toAdd) {
            // Clearing the flag first lets a shipped ID that is added again load from assets in
            // the reload below. If map.txt names that ID, containsKey is then true, and the
            // update's own data for it is neither added nor saved.
            ignoredEditor.remove(fingerprint.getId());
        }

        ignoredEditor.commit();

        // Forces loadFingerprints to run again. IDs in toRemove are deleted if they were
        // downloaded and flagged if they were shipped.
        initialised = false;
        loadFingerprints(fingerprintUpdateRequest.getToRemove());


        SharedPreferences downloadedFingerPrintNameLookup = getLookupPreferences();
        SharedPreferences.Editor downloadedFingerPrintNameLookupEditor = downloadedFingerPrintNameLookup.edit();

        for (FingerprintData fingerprint : toAdd) {
            String id = fingerprint.getId();
            // IDs that already have a name after the reload are skipped, so an update cannot
            // replace the data or name of a loaded fingerprint.
            if (!fingerprintNames.containsKey(id)) {
                fingerprintNames.put(id, fingerprint.getFriendlyName());
                addFingerprint(id, fingerprint.getData());
                // Saving to the fpa directory and the lookup lets the next full load find this
                // fingerprint on disk. The file name is the ID plus ".fpa", so a lower-case ID
                // comes back upper-cased on a later load.
                persistFingerprint(fingerprint, downloadedFingerPrintNameLookupEditor);
                UMApplication.getEnvironment().logDebug("MufinRecogniser downloaded fingerprint ADDED: " + fingerprint.getFriendlyName() + " " + id);
            }
        }

        downloadedFingerPrintNameLookupEditor.commit();
    }

    /**
     * Preferences that map a downloaded fingerprint's ID to its friendly name.
     */
    private SharedPreferences getLookupPreferences() {
        return context.getSharedPreferences("downloaded_finger_print_name_lookup", Context.MODE_PRIVATE);
    }

    private void persistFingerprint(final FingerprintData fingerprint, final SharedPreferences.Editor downloadedFingerPrintNameLookupEditor)
    {

        FileOutputStream out = null;

        try
        {
            // Any existing file for the same ID is overwritten.
            File fpaFile = new File(getFingerprintDir(), fingerprint.getId() + ".fpa");
            out = new FileOutputStream(fpaFile);
            out.write(fingerprint.getData());
            // The name is recorded only if the write succeeded, because an exception skips this
            // line.
            downloadedFingerPrintNameLookupEditor.putString(fingerprint.getId(), fingerprint.getFriendlyName());
        }
        catch (Exception e)
        {
            UMApplication.getEnvironment().logError("MufinRecogniser persisting fingerprint " + e);
        }
        finally
        {
            IoUtils.closeQuietly(out);
        }
    }

    private void removeDownloadedFingerprint(String id, File f, SharedPreferences.Editor downloadedFingerPrintNameLookupEditor) {

        // The lookup entry and the name are removed whether or not the file delete succeeds.
        f.delete();

        downloadedFingerPrintNameLookupEditor.remove(id);
        fingerprintNames.remove(id);
    }

    private File getFingerprintDir()
    {
        // getDir creates the private directory if it does not exist yet.
        return context.getDir("fpa", Context.MODE_PRIVATE);
    }

    /**
     * Reads map.txt lines of the form "id;name", for example "abc;Some Title", which maps "ABC" to
     * "Some Title". IDs in except are left out, and only the first two fields of a line are used.
     * A line with no ";" throws ArrayIndexOutOfBoundsException, and the caller then loads no
     * shipped fingerprints.
     */
    private void loadFingerprintMap(final AssetManager assetManager, List<String> except) throws UnsupportedEncodingException, IOException
    {
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new InputStreamReader(assetManager.open("mufin/map.txt"), "utf-8"));
            String line = br.readLine();
            // Names are cleared only after the asset has opened, so a missing map.txt leaves the
            // existing names in place.
            fingerprintNames.clear();
            while (line != null)
            {
                String[] split = line.split(";");
                String id = split[0].toUpperCase();
                if (!except.contains(id)) {
                    fingerprintNames.put(id, split[1]);
                }
                line = br.readLine();
            }
        }
        finally
        {
            IoUtils.closeQuietly(br);
        }

    }


}

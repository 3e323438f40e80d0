package com.cynobex.usagemonitor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavatix.usagemonitor.android.UMApplication;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DgpFileStoreTest {

    /**
     * The main store is the app files directory, which also holds the settings files and the
     * FileStore folders: those must never be listed (and so uploaded), counted or cleared. (Their
     * "_tmp" files come and go with the settings' own background writes, so none is made here.)
     */
    @Test
    public void listsCountsAndClearsOnlyDataFiles() throws Exception {
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        String[] settingsFiles = { "umsettings", "surveysettings", "timecorrectionsettings" };
        for (String name : settingsFiles) {
            new File(filesDir, name).createNewFile();
        }
        new File(filesDir, "surveyDefs").mkdirs();
        DgpFileStore store = UMApplication.getEnvironment().getFileStore();

        String first = DgpFileStore.currentTimestamp();
        store.save(new DgpEncoder("{\"n\":1}").encode(), first);
        String second = DgpFileStore.currentTimestamp();
        store.save(new DgpEncoder("{\"n\":2}").encode(), second);

        List<DgpFile> files = store.listFiles();
        assertEquals(2, store.count());
        assertEquals(first, files.get(0).getFileName());
        assertEquals(second, files.get(1).getFileName());

        store.clear();

        assertEquals(0, store.count());
        for (String name : settingsFiles) {
            assertTrue(name, new File(filesDir, name).exists());
        }
        assertTrue(new File(filesDir, "surveyDefs").isDirectory());
    }
}

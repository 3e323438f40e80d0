/*
 * Stores serialised survey objects as files in a named directory, one file per object id, through
 * the base FileStore operations. Strings are converted to bytes on save and back on load, and ids
 * are turned into file names by replacing slashes.
 */
package com.quavatix.usagemonitor.android.surveys;

import com.cynobex.usagemonitor.android.FileStore;

import java.util.ArrayList;
import java.util.List;

public class SurveyFileStore extends FileStore {

    protected void saveSurveyObject(String dirName, String surveyObjectId, String serialisedSurveyObject) {
        String filename = toFileName(surveyObjectId);
        // getBytes here and new String on load both use the platform default charset, which is
        // UTF-8 on Android, so text round-trips on the same device.
        byte[] buffer = serialisedSurveyObject.getBytes();
        saveFile( dirName, filename, buffer );
    }

    /**
     * Returns every file in the directory as a string, with no filtering by name.
     */
    protected List<String> loadSerialisedSurveyObjects( String dirName ) {
        List<byte[]> files = readAllFiles(dirName);
        List<String> serialisedObjects = new ArrayList<>( files.size());
        for(byte[] rawBytes : files){
            String serialisedObject = new String( rawBytes );
            serialisedObjects.add( serialisedObject );
        }
        return serialisedObjects;
    }

    protected void deleteAllSurveyObjects( String dirName ) {
        deleteAllFiles(dirName);
    }

    protected void deleteSurveyObject(String dirName, String surveyObjectId) {
        String filename = toFileName(surveyObjectId);
        deleteFile(dirName, filename);
    }

    // Slashes in the id are not allowed in a file name
    private String toFileName(String surveyObjectId) {
        // Distinct ids can collide: "a/b" and "a_b" both become the file name "a_b".
        return surveyObjectId.replace( '/', '_' );
    }
}

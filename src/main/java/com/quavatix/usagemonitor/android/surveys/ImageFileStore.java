package com.quavatix.usagemonitor.android.surveys;

import com.cynobex.usagemonitor.android.FileStore;

/**
 * Keeps the downloaded survey images under the "surveyImages" folder, one "<imageId>.png" file
 * per image.
 */
public class ImageFileStore extends FileStore {
    public boolean imageExists(String imageId) {
        return fileExists("surveyImages", imageId + ".png");
    }
    public String getImagePath(String imageId) {
        return getFilePath("surveyImages", imageId + ".png");
    }
    public void saveImage(String imageId, byte[] png) {
        saveFile("surveyImages", imageId + ".png", png);
    }
}

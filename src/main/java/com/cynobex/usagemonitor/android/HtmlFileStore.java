package com.cynobex.usagemonitor.android;

/**
 * Keeps all HTML files under the "htmlFiles" folder through the FileStore helpers.
 */
public class HtmlFileStore extends FileStore {
    public boolean hasFile(String fileName) {
        return fileExists("htmlFiles", fileName);
    }
    public String getHtmlFilePath(String fileName) {
        return getFilePath("htmlFiles", fileName);
    }
    public void saveHtmlFile(String fileName, byte[] bytes) {
        saveFile("htmlFiles", fileName, bytes);
    }
    public void deleteAllHtmlFiles() {
        deleteAllFiles("htmlFiles");
    }
}

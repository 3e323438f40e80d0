package com.quavatix.usagemonitor.android;

/**
 * Recognises a provisioning id in a candidate text found on the device.
 */
public interface UMProvIdParser
{
    /**
     * Returns the provisioning id held in the candidate, or null if it holds none.
     */
    String parseProvId(String candidate);
}

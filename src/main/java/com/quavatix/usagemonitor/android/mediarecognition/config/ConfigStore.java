package com.quavatix.usagemonitor.android.mediarecognition.config;

/**
 * Settings of the media recognition.
 */
public class ConfigStore
{
    /** A match below this confidence is dropped; 0 keeps every match the SDK reports. */
    private static final int MINIMUM_CONFIDENCE = 0;

    private static ConfigStore instance;

    public static synchronized ConfigStore getInstance()
    {
        if (instance == null)
        {
            instance = new ConfigStore();
        }
        return instance;
    }

    public int getMinimumConfidence()
    {
        return MINIMUM_CONFIDENCE;
    }
}

/*
 * Immutable holder for one fingerprint to add, made of its ID, a display name and its serialised
 * bytes; toString gives "id - name". The byte array is stored and returned as given, not copied.
 */
package com.quavatix.usagemonitor.android.core.recogniser;

public class FingerprintData
{
    private final String fingerprintId;
    private final String friendlyName;
    private final byte[] data;

    public FingerprintData(final String fingerprintId, final String friendlyName, final byte[] data)
    {
        this.fingerprintId = fingerprintId;
        this.friendlyName = friendlyName;
        this.data = data;
    }

    public String getId()
    {
        return fingerprintId;
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }

    public byte[] getData()
    {
        return data;
    }

    @Override
    public String toString()
    {
        return fingerprintId + " - " + friendlyName;
    }
}

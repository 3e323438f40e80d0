/*
 * Wraps a PersistentStoreEditor for one BaseSettings and records each key that is put or removed.
 * commit updates the store, then reports those keys through onKeysChanged.
 */
package com.cynobex.usagemonitor.android.settings;

import java.util.HashSet;
import java.util.Set;

public class SettingsEditor
{
    private final PersistentStoreEditor editor;
    private final BaseSettings settings;
    /**
     * Every put or remove adds its key, even when the stored value does not change.
     */
    Set<String> changedKeys;

    public SettingsEditor(BaseSettings settings, PersistentStore store)
    {
        this.changedKeys = new HashSet<String>();
        this.settings = settings;
        this.editor = new PersistentStoreEditor(store);
    }

    public void putBoolean(String key, Boolean value)
    {
        changedKeys.add(key);
        editor.putBoolean(key, value);
    }

    public void putInteger(String key, Integer value)
    {
        changedKeys.add(key);
        editor.putInteger(key, value);
    }

    public void putLong(String key, Long value)
    {
        changedKeys.add(key);
        editor.putLong(key, value);
    }

    public void putString(String key, String value)
    {
        changedKeys.add(key);
        editor.putString(key, value);
    }

    public void remove(String key)
    {
        changedKeys.add(key);
        editor.remove(key);
    }

    /**
     * Listeners are told after applyChanges has updated memory, while the disk write may still be
     * queued.
     */
    public void commit()
    {
        editor.commit();
        settings.onKeysChanged(changedKeys);
    }
}

/*
 * Collects a batch of changes for one PersistentStore and applies them together on commit. The
 * IfAbsent puts check the store's keys as they were when the editor was built, so defaults fill
 * gaps without overwriting stored values.
 */
package com.cynobex.usagemonitor.android.settings;

import com.google.common.base.Preconditions;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PersistentStoreEditor
{
    private final PersistentStore store;
    /**
     * Keeps insertion order, and a null value marks a removal for applyChanges.
     */
    private Map<String, Object> pending;
    private boolean clearRequested;

    /**
     * Taken once at construction, and puts do not add to it, so two IfAbsent puts of one missing
     * key both land and the later one wins.
     */
    private final Set<String> existingKeys;

    public PersistentStoreEditor(PersistentStore store)
    {
        this.pending = new LinkedHashMap<String, Object>();
        this.clearRequested = false;

        this.store = store;
        this.existingKeys = store.getKeys();
    }

    public void putBoolean(String key, Boolean value)
    {
        // A null value throws NullPointerException, so removals go through remove. Booleans,
        // integers and longs are stored as text.
        Preconditions.checkNotNull(value);
        pending.put(key, value.toString());
    }

    public void putInteger(String key, Integer value)
    {
        Preconditions.checkNotNull(value);
        pending.put(key, value.toString());
    }

    public void putLong(String key, Long value)
    {
        Preconditions.checkNotNull(value);
        pending.put(key, value.toString());
    }

    public void putString(String key, String value)
    {
        Preconditions.checkNotNull(value);
        pending.put(key, value);
    }

    public void putBooleanIfAbsent(String key, Boolean value)
    {
        Preconditions.checkNotNull(value);
        if (!existingKeys.contains(key))
        {
            pending.put(key, value.toString());
        }
    }

    public void putIntegerIfAbsent(String key, Integer value)
    {
        Preconditions.checkNotNull(value);
        if (!existingKeys.contains(key))
        {
            pending.put(key, value.toString());
        }
    }

    public void putStringIfAbsent(String key, String value)
    {
        Preconditions.checkNotNull(value);
        if (!existingKeys.contains(key))
        {
            pending.put(key, value);
        }
    }

    /**
     * Drops earlier pending changes and empties the key snapshot, so every later IfAbsent put
     * applies. The store itself is cleared only at commit.
     */
    public void clear()
    {
        pending.clear();
        existingKeys.clear();
        clearRequested = true;
    }

    public void remove(String key)
    {
        pending.put(key, null);
    }

    /**
     * Pending changes are not reset, so a second commit reapplies the same batch.
     */
    public void commit()
    {
        store.applyChanges(pending, clearRequested);
    }
}

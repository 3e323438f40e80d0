/*
 * Carries the time correction settings and an immutable copy of the changed keys, which later
 * changes to the set passed in do not affect.
 */
package com.cynobex.usagemonitor.android.settings;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class TimeCorrectionSettingsChangedEvent
{
    public final TimeCorrectionSettings settings;
    public final ImmutableSet<String> keysAffected;

    public TimeCorrectionSettingsChangedEvent(TimeCorrectionSettings settings, Set<String> keys)
    {
        this.settings = settings;
        this.keysAffected = ImmutableSet.copyOf(keys);
    }
}

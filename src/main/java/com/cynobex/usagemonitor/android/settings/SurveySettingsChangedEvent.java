/*
 * Carries the survey settings and an immutable copy of the changed keys, which later changes to
 * the source set do not affect.
 */
package com.cynobex.usagemonitor.android.settings;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class SurveySettingsChangedEvent
{
    public final SurveySettings settings;
    public final ImmutableSet<String> keysAffected;

    public SurveySettingsChangedEvent(SurveySettings settings, Set<String> keys)
    {
        this.settings = settings;
        this.keysAffected = ImmutableSet.copyOf(keys);
    }
}

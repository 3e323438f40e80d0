/*
 * Event that AppSettings.onKeysChanged posts to the EventHub, carrying the settings object and an
 * immutable copy of the changed keys.
 */
package com.cynobex.usagemonitor.android.settings;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class SettingsChange {

  public final AppSettings settings;
  public final ImmutableSet<String> keysAffected;
  
  public SettingsChange(AppSettings appSettings, Set<String> keys) {
    super();
    settings = appSettings;
    keysAffected = ImmutableSet.copyOf(keys);
  }
}

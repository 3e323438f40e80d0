package com.quavatix.usagemonitor.android;

import com.google.common.collect.ImmutableMap;

/**
 * Maps the client keys that partner apps register with to their client (account group) names.
 * No client keys are registered in this build.
 */
public class ApiKeyRegistry
{
    private static final ImmutableMap<String, String> CLIENT_NAMES = ImmutableMap.of();

    /**
     * Returns null for a null or unknown key.
     */
    public static String getClientName(String clientKey)
    {
        return clientKey == null ? null : CLIENT_NAMES.get(clientKey);
    }
}

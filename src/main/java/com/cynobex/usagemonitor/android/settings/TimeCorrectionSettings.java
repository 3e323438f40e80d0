/*
 * Holds boot time, clock drift and a global event counter, each defaulting to 0, and posts changes
 * to EventHub.
 */
package com.cynobex.usagemonitor.android.settings;

import android.content.Context;

import com.cynobex.usagemonitor.android.EventHub;

import java.util.Set;

public class TimeCorrectionSettings extends BaseSettings
{
    public TimeCorrectionSettings(Context context)
    {
        super(PersistentStore.getInstance(context, "TimeCorrectionSettings"));
        loadDefaults(false);
    }

    @Override
    protected int getRevision()
    {
        return 0;
    }

    @Override
    protected String getSettingsUrl()
    {
        return null;
    }

    @Override
    protected String getClientId()
    {
        // A null client id makes every sync succeed without sending a request.
        return null;
    }

    @Override
    protected void loadDefaults(boolean reset)
    {
        PersistentStoreEditor editor = new PersistentStoreEditor(store);

        // On reset the whole store is cleared, and the three keys are set back to 0.
        if (reset)
        {
            editor.clear();
        }

        editor.putIntegerIfAbsent("bootDateTime", 0);
        editor.putIntegerIfAbsent("clockDrift", 0);
        editor.putIntegerIfAbsent("globalEventCounter", 0);

        editor.commit();
    }

    @Override
    protected void onKeysChanged(Set<String> keys)
    {
        EventHub.getInstance().post(new TimeCorrectionSettingsChangedEvent(this, keys));
    }
}

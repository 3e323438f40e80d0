/*
 * Keeps survey settings in the SurveySettings store, with defaults for survey URLs, locale and
 * touchpoint flags, and syncs them using the client id and revision keys. Survey URLs are built
 * from a stored server host when one is set, and otherwise from getBaseUrl for the environment
 * type. Each committed SettingsEditor batch posts a change event to EventHub.
 */
package com.cynobex.usagemonitor.android.settings;

import android.content.Context;

import com.cynobex.usagemonitor.android.EventHub;
import com.quavatix.usagemonitor.android.UMApplication;

import java.util.Set;

public class SurveySettings extends BaseSettings
{
    /**
     * Fills only missing defaults, so stored values survive a restart.
     */
    public SurveySettings(Context context, int envId)
    {
        super(PersistentStore.getInstance(context, "SurveySettings"));
        applyDefaults(false, envId);
    }

    @Override
    protected int getRevision()
    {
        // Gives -1 when the key is missing or not a number, though the defaults store 0 when it is
        // absent.
        return getInteger("revision");
    }

    @Override
    protected String getSettingsUrl()
    {
        return UMApplication.getEnvironment().getPassiveSettings().getString("urlGetSettings");
    }

    @Override
    protected String getClientId()
    {
        return getString("surveyClientId");
    }

    @Override
    protected void loadDefaults(boolean reset)
    {
        // reload uses the environment's serverType, not the envId given to the constructor.
        applyDefaults(reset, UMApplication.getEnvironment().getPassiveSettings().getInteger("serverType"));
    }

    protected void applyDefaults(boolean reset, int environmentType)
    {
        PersistentStoreEditor editor = new PersistentStoreEditor(store);

        // Read before the reset, so a stored host survives the clear and is put back.
        String serverUrl = getString("serverUrl");

        if (reset)
        {
            editor.clear();

            if (serverUrl != null)
            {
                editor.putStringIfAbsent("serverUrl", serverUrl);
            }
        }

        editor.putIntegerIfAbsent("revision", 0);

        editor.putBooleanIfAbsent("touchpointsLoanDevice", false);
        editor.putBooleanIfAbsent("touchpointsOnlyShowOldestHalfHourSurvey", false);
        editor.putIntegerIfAbsent("touchpointsSleepMode", 1);

        String baseUrl;
        if (serverUrl != null)
        {
            baseUrl = "https://" + serverUrl;
        }
        else
        {
            baseUrl = getBaseUrl(environmentType, false);
        }
        editor.putStringIfAbsent("urlGetSurveyDefinition", baseUrl + "api/client/survey/Default.ashx");
        editor.putStringIfAbsent("urlGetSurveyImage", baseUrl + "static/survey/touchpoints/usa/images/");

        editor.putStringIfAbsent("defaultSurveyLocale", "en");

        editor.putBooleanIfAbsent("surveyDisableSearch", false);
        editor.putBooleanIfAbsent("surveyScrollIndicator", false);

        editor.putBooleanIfAbsent("touchpointsHalfHourExpire", true);
        editor.putBooleanIfAbsent("touchpointsLIDExpire", true);

        // Goes through PersistentStoreEditor directly, so the defaults post no change event.
        editor.commit();
    }

    /**
     * Overwrites both survey URLs and the host unconditionally, and posts no change event.
     */
    public void setServerUrl(String serverUrl)
    {
        String baseUrl = "https://" + serverUrl;

        PersistentStoreEditor editor = new PersistentStoreEditor(store);
        editor.putString("urlGetSurveyDefinition", baseUrl + "api/client/survey/Default.ashx");
        editor.putString("urlGetSurveyImage", baseUrl + "static/survey/touchpoints/usa/images/");
        editor.putString("serverUrl", serverUrl);
        editor.commit();
    }

    @Override
    protected void onKeysChanged(Set<String> keys)
    {
        EventHub.getInstance().post(new SurveySettingsChangedEvent(this, keys));
    }
}

/*
 * Carries the host app's display settings from where it configures the library to the code that
 * builds notifications and dialogs. Only the application name is fixed at construction. Every
 * other value is optional and grouped by screen, and each group is filled by its own setter and
 * read back through plain getters. Nothing is checked or defaulted, so a group never set reads as
 * null strings and 0 icons. The Tag Manager sync needs no flag of its own: it is on whenever a
 * container id other than 0 has been stored.
 */
package com.quavatix.usagemonitor.android;

/**
 * Holds the app's names, strings, icons and target activities for the notifications and dialogs
 * that the library shows. Activity names are flattened ComponentName strings.
 */
public class UMApplicationResources
{
    /**
     * The only final field and the only value the constructor requires, so it is the one setting
     * always present once an instance exists.
     */
    private final String applicationName;

    /**
     * Group for the app's own notification, written together by
     * setApplicationNotificationResources; until that call these read null and 0.
     */
    private String applicationNotificationTitle;
    private String applicationNotificationSubtitle;
    private int applicationNotificationIcon;
    private String applicationNotificationActivityName;

    /**
     * Unlike the other notification groups, this one stores no activity name, so its getters offer
     * no target to open.
     */
    private String certificateNotificationTitle;
    private String certificateNotificationSubtitle;
    private int certificateNotificationIcon;

    /**
     * This is the only group with an intent key; it is stored as given and paired with the
     * activity name below.
     */
    private String vpnPermissionNotificationTitle;
    private String vpnPermissionNotificationSubtitle;
    private int vpnPermissionNotificationIcon;
    private String vpnPermissionNotificationActivityName;
    private String vpnPermissionNotificationIntentKey;

    /**
     * Dialog texts only: no icon or activity is kept for this dialog.
     */
    private String vpnConfigurationDialogTitle;
    private String vpnConfigurationDialogProfileLabel;
    private String vpnConfigurationDialogStatusLabel;

    /**
     * Survey expiry group, filled by setSurveyExpiryNotificationResources in the same four-value
     * shape as the application group.
     */
    private String surveyExpiryNotificationTitle;
    private String surveyExpiryNotificationSubtitle;
    private int surveyExpiryNotificationIcon;
    private String surveyExpiryNotificationActivityName;

    /**
     * The three touchpoints groups have the same shape and are set independently, so configuring
     * one leaves the other two null and 0.
     */
    private String touchpointsReminderNotificationTitle;
    private String touchpointsReminderNotificationSubtitle;
    private int touchpointsReminderNotificationIcon;
    private String touchpointsReminderNotificationActivityName;

    private String touchpointsWakeNotificationTitle;
    private String touchpointsWakeNotificationSubtitle;
    private int touchpointsWakeNotificationIcon;
    private String touchpointsWakeNotificationActivityName;

    private String touchpointsLateNotificationTitle;
    private String touchpointsLateNotificationSubtitle;
    private int touchpointsLateNotificationIcon;
    private String touchpointsLateNotificationActivityName;

    /** 0 while the Tag Manager sync is off, otherwise the default container's raw resource id. */
    private int gtmDefaultContainerId;

    /**
     * Sets nothing but the name; the set...Resources calls may follow in any order, and none
     * depends on another.
     */
    public UMApplicationResources(String applicationName)
    {
        this.applicationName = applicationName;
    }

    /**
     * Each setter overwrites its whole group at once, including with null. To change one value,
     * pass the others again, or they are lost; a repeated call simply replaces the earlier values.
     */
    public void setApplicationNotificationResources(String title, String subtitle, int icon, String activityName)
    {
        applicationNotificationTitle = title;
        applicationNotificationSubtitle = subtitle;
        applicationNotificationIcon = icon;
        applicationNotificationActivityName = activityName;
    }

    /**
     * Stores three values; the notification built from them has no activity name here to open.
     */
    public void setCertificateNotificationResources(String title, String subtitle, int icon)
    {
        certificateNotificationTitle = title;
        certificateNotificationSubtitle = subtitle;
        certificateNotificationIcon = icon;
    }

    /**
     * The intent key is kept exactly as passed, with no check against the activity name; both come
     * back unchanged from their getters.
     */
    public void setVpnPermissionNotificationResources(String title, String subtitle, int icon, String activityName,
            String intentKey)
    {
        vpnPermissionNotificationTitle = title;
        vpnPermissionNotificationSubtitle = subtitle;
        vpnPermissionNotificationIcon = icon;
        vpnPermissionNotificationActivityName = activityName;
        vpnPermissionNotificationIntentKey = intentKey;
    }

    /**
     * Three labels for one dialog; a null label is stored and returned as null.
     */
    public void setVpnConfigurationDialogResources(String title, String profileLabel, String statusLabel)
    {
        vpnConfigurationDialogTitle = title;
        vpnConfigurationDialogProfileLabel = profileLabel;
        vpnConfigurationDialogStatusLabel = statusLabel;
    }

    /**
     * Same overwrite rule as the other setters: a second call replaces all four survey expiry
     * values.
     */
    public void setSurveyExpiryNotificationResources(String title, String subtitle, int icon, String activityName)
    {
        surveyExpiryNotificationTitle = title;
        surveyExpiryNotificationSubtitle = subtitle;
        surveyExpiryNotificationIcon = icon;
        surveyExpiryNotificationActivityName = activityName;
    }

    public void setTouchpointsReminderNotificationResources(String title, String subtitle, int icon, String activityName)
    {
        touchpointsReminderNotificationTitle = title;
        touchpointsReminderNotificationSubtitle = subtitle;
        touchpointsReminderNotificationIcon = icon;
        touchpointsReminderNotificationActivityName = activityName;
    }

    /** The subtitle is a format pattern that takes the panel day. */
    public void setTouchpointsWakeNotificationResources(String title, String subtitle, int icon, String activityName)
    {
        touchpointsWakeNotificationTitle = title;
        touchpointsWakeNotificationSubtitle = subtitle;
        touchpointsWakeNotificationIcon = icon;
        touchpointsWakeNotificationActivityName = activityName;
    }

    /**
     * Follows the same four-value pattern as the reminder and wake setters and touches only the
     * late group's fields.
     */
    public void setTouchpointsLateNotificationResources(String title, String subtitle, int icon, String activityName)
    {
        touchpointsLateNotificationTitle = title;
        touchpointsLateNotificationSubtitle = subtitle;
        touchpointsLateNotificationIcon = icon;
        touchpointsLateNotificationActivityName = activityName;
    }

    /** Turns on the Tag Manager sync of the panelist id, with the given default container. */
    public void enableIntageGtmSync(int gtmDefaultContainerId)
    {
        // The stored id alone decides the state, so passing 0 here turns the sync back off. For
        // example, a call with a raw resource id makes isIntageGtmSyncEnabled true, and a later
        // call with 0 makes it false again.
        this.gtmDefaultContainerId = gtmDefaultContainerId;
    }

    public String getApplicationName() { return applicationName; }

    /**
     * The getters return the fields as stored: null for any string never set, 0 for any icon never
     * set.
     */
    public String getApplicationNotificationTitle() { return applicationNotificationTitle; }
    public String getApplicationNotificationSubtitle() { return applicationNotificationSubtitle; }
    public int getApplicationNotificationIcon() { return applicationNotificationIcon; }
    public String getApplicationNotificationActivityName() { return applicationNotificationActivityName; }

    public String getCertificateNotificationTitle() { return certificateNotificationTitle; }
    public String getCertificateNotificationSubtitle() { return certificateNotificationSubtitle; }
    public int getCertificateNotificationIcon() { return certificateNotificationIcon; }

    public String getVpnPermissionNotificationTitle() { return vpnPermissionNotificationTitle; }
    public String getVpnPermissionNotificationSubtitle() { return vpnPermissionNotificationSubtitle; }
    public int getVpnPermissionNotificationIcon() { return vpnPermissionNotificationIcon; }
    public String getVpnPermissionNotificationActivityName() { return vpnPermissionNotificationActivityName; }
    public String getVpnPermissionNotificationIntentKey() { return vpnPermissionNotificationIntentKey; }

    public String getVpnConfigurationDialogTitle() { return vpnConfigurationDialogTitle; }
    public String getVpnConfigurationDialogProfileLabel() { return vpnConfigurationDialogProfileLabel; }
    public String getVpnConfigurationDialogStatusLabel() { return vpnConfigurationDialogStatusLabel; }

    public String getSurveyExpiryNotificationTitle() { return surveyExpiryNotificationTitle; }
    public String getSurveyExpiryNotificationSubtitle() { return surveyExpiryNotificationSubtitle; }
    public int getSurveyExpiryNotificationIcon() { return surveyExpiryNotificationIcon; }
    public String getSurveyExpiryNotificationActivityName() { return surveyExpiryNotificationActivityName; }

    public String getTouchpointsReminderNotificationTitle() { return touchpointsReminderNotificationTitle; }
    public String getTouchpointsReminderNotificationSubtitle() { return touchpointsReminderNotificationSubtitle; }
    public int getTouchpointsReminderNotificationIcon() { return touchpointsReminderNotificationIcon; }
    public String getTouchpointsReminderNotificationActivityName() { return touchpointsReminderNotificationActivityName; }

    public String getTouchpointsWakeNotificationTitle() { return touchpointsWakeNotificationTitle; }
    /**
     * Returned as stored, without formatting; the caller supplies the panel day itself.
     */
    public String getTouchpointsWakeNotificationSubtitle() { return touchpointsWakeNotificationSubtitle; }
    public int getTouchpointsWakeNotificationIcon() { return touchpointsWakeNotificationIcon; }
    public String getTouchpointsWakeNotificationActivityName() { return touchpointsWakeNotificationActivityName; }

    public String getTouchpointsLateNotificationTitle() { return touchpointsLateNotificationTitle; }
    public String getTouchpointsLateNotificationSubtitle() { return touchpointsLateNotificationSubtitle; }
    public int getTouchpointsLateNotificationIcon() { return touchpointsLateNotificationIcon; }
    public String getTouchpointsLateNotificationActivityName() { return touchpointsLateNotificationActivityName; }

    /**
     * Derived rather than stored, it reads 0 as off; Android resource ids are never 0, so any real
     * container id reads as on.
     */
    public boolean isIntageGtmSyncEnabled() { return gtmDefaultContainerId != 0; }
    /**
     * Still 0 when the sync is off, so check isIntageGtmSyncEnabled before using this as a
     * resource id.
     */
    public int getGtmDefaultContainerId() { return gtmDefaultContainerId; }
}

/*
 * Holds what the main screen shows for one app state: icon, title, body, button label, colour and
 * action. Each subclass constructor calls super so that application is set, then assigns the
 * package-private fields, often through helpers that read application. The getters return those
 * fields as they are.
 */
package com.cynobex.usagemonitor.android.ui.status;

import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * A class to contain common configuration for displaying the general status in the Main Activity.
 */
public class Status {

    public static enum StatusColor {
        RED,
        AMBER,
        GREEN,
        BLUE
    }

    /**
     * Tells the main screen what the status button should do.
     */
    public static enum StatusAction {
        VIEW_DATA,
        REGISTRATION,
        LICENCES,
        PRIVACY_MODE,
        TUTORIALS,
        DIARIES,
        SURVEYS,
        DIARY_SETUP,
        UPLOAD,
        SERVER_SYNC,
        CONNECT
    }
    
    /**
     * Must run first because subclass helpers called from their constructors read application.
     */
    public Status(UsageMonitorApplication app) {
        application = app;
    }

    public int getIconId() {
        return iconId;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getButtonLabel() {
        return buttonLabel;
    }

    public StatusColor getColor() {
        return color;
    }

    public StatusAction getAction() {
        return action;
    }

    /**
     * Package-private so subclasses in this package can assign them directly; any field a subclass
     * leaves unset keeps its default of 0 or null.
     */
    int iconId;
    String title;
    String body;
    String buttonLabel;
    StatusColor color;
    StatusAction action;
    UsageMonitorApplication application;
}

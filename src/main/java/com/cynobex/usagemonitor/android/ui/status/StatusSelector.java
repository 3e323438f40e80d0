/*
 * Picks one Status for the main screen from the state of the app, the survey manager and the
 * touchpoints manager. Conditions are checked in a fixed order: registration, terms, diary setup,
 * privacy mode, survey download failure, download in progress, overdue upload, then survey and
 * panel state. The first match wins, so reordering the chain changes which status appears when
 * several conditions hold at once. Each call builds a new Status, which reads its text at that
 * moment.
 */
package com.cynobex.usagemonitor.android.ui.status;

import android.os.SystemClock;

import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A class to select the correct Status layout for the current state of the application so a view
 * can be populated accordingly.
 */
public class StatusSelector {
    		
    public static Status selectStatus(UsageMonitorApplication app) {
        TouchpointsManager panelManager = TouchpointsManager.getInstance();
        Status selectedStatus = null;

        if (!app.isUserRegistered()) {
            selectedStatus = new UnconfiguredStatus(app);
        } else if (!app.areTermsAgreed()) {
            selectedStatus = new LicenceDeclinedStatus(app);
        } else if (panelManager.isTouchpointsEnabled() && panelManager.isDiarySetupRequired()) {
            selectedStatus = new DiarySetupStatus(app);
        } else if (app.getRemainingDurationInPrivacyMode() > 0) {
                selectedStatus = new PrivacyModeStatus(app);
        } else if (SurveyManager.getInstance().surveyDownloadFailed()) {
            selectedStatus = new SurveyDownloadFailedStatus(app);
        } else if (SurveyManager.getInstance().surveyDownloadInProgress()) {
            selectedStatus = new DownloadingSurveysStatus(app);
        } else if (isUploadDue(app)) {
            selectedStatus = new NetworkIssueStatus(app);
        } else if (app.isSurveysEnabled() && panelManager.isTouchpointsEnabled()) {
            if (panelManager.isPanelComplete()) {
                selectedStatus = new PanelCompleteStatus(app);
            } else if (panelManager.isWakeOrSleepTimeRequired()) {
                selectedStatus = new SleepWakeStatus(app);
            } else if (hasPendingSurveys()) {
                // A pending half-hour touchpoints survey is shown as an outstanding diary; any
                // other pending survey is shown as an outstanding survey.
                if (hasPendingTouchpointsSurvey()) {
                	selectedStatus = new OutstandingDiariesStatus(app);
                } else {
                    selectedStatus = new OutstandingSurveysStatus(app);
                }
            } else if (app.hasVPNPermissionBeenRejected()) {
                selectedStatus = new AmberStatus(app);
            } else {
                selectedStatus = new TutorialsStatus(app);
            }
		} else if (app.isSurveysEnabled() && hasPendingSurveys()) {
            selectedStatus = new OutstandingSurveysStatus(app);
        } else if (app.hasVPNPermissionBeenRejected()) {
            selectedStatus = new AmberStatus(app);
        } else {
            selectedStatus = new ConfiguredStatus(app);
        }

        return selectedStatus;
    }

    private static boolean hasPendingSurveys() {
        // Counts a pending survey of any type.
        List<SurveyDefinition.SurveyType> surveyTypesToDisplay = Arrays.asList(SurveyDefinition.SurveyType.values());
        return SurveyManager.getInstance().isPendingSurvey(surveyTypesToDisplay);
    }

	private static boolean hasPendingTouchpointsSurvey() {
        List<SurveyDefinition.SurveyType> surveyTypesToDisplay = Arrays.asList(SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR);
        return SurveyManager.getInstance().isPendingSurvey(surveyTypesToDisplay);
	}

    /**
     * Returns true only when there is data to upload, a last upload time has been recorded, and
     * the time since the last upload, the device uptime and the app's running time each reach
     * three upload intervals. For example, with an interval of 600 the timeout is 1800 s; a last
     * upload 2000 s ago still gives false if the app started only 1000 s ago. A recent reboot or
     * app start therefore holds back the warning.
     */
    private static boolean isUploadDue(UsageMonitorApplication app) {
        boolean isUploadDue = false;
        
        if (app.isDataToUpload()) {
            // Treated as seconds, because it is compared with values in seconds.
            int uploadPeriod = app.getDgpUploadInterval();
            long lastUploadTime = app.getLastUploadTime();
            long uploadTimeoutSeconds = uploadPeriod * 3; // Three upload intervals.
            
            // Work out how long it was since the last upload.
            long timeSinceUpload = System.currentTimeMillis() - lastUploadTime;
            long timeSinceUploadInSeconds = TimeUnit.SECONDS.convert(timeSinceUpload, TimeUnit.MILLISECONDS);
            
            // Work out how long the app has been running.
            long appRunningTime = System.currentTimeMillis() - app.getAppStartTime();
            long appRunningInSeconds = TimeUnit.SECONDS.convert(appRunningTime, TimeUnit.MILLISECONDS);

            // Work out how long the phone has been switched on.
            long  phoneRunningSinceBoot = SystemClock.elapsedRealtime();
            long  phoneRunningSinceBootInSeconds = TimeUnit.SECONDS.convert(phoneRunningSinceBoot, TimeUnit.MILLISECONDS);
            
            // A last upload time of 0 counts as no recorded upload, so nothing is flagged.
            if (lastUploadTime != 0) {
                if (timeSinceUploadInSeconds >= uploadTimeoutSeconds && phoneRunningSinceBootInSeconds >= uploadTimeoutSeconds && appRunningInSeconds >= uploadTimeoutSeconds) {
                    isUploadDue = true;
                }
            }
        }

        return isUploadDue;
    }
}

/*
 * Connects this app to the UMApplication base class. It supplies the advertising id, upload and
 * tag-sync hooks by delegating to S3Uploader and GtmManager. It also describes the app's
 * notification and dialog resources to the base class. getApplicationResources builds a new
 * UMApplicationResources on each call, pairing each notification's title, subtitle and icon with
 * the activity it opens, passed as a flattened component name. A launch flag starts true for each
 * process and changes only through its setter.
 */
package com.cynobex.usagemonitor.android.ui;

import android.content.ComponentName;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.surveys.HalfHourDiariesActivity;
import com.cynobex.usagemonitor.android.ui.surveys.LateDayQuestionsActivity;
import com.cynobex.usagemonitor.android.ui.surveys.MySurveysProxyActivity;
import com.quavatix.GtmManager;
import com.quavatix.S3Uploader;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.UMApplicationResources;

public class UsageMonitorApplication extends UMApplication {

    /**
     * Starts true for each new process; nothing here resets it, so callers clear it with
     * setNewApplicationLaunch.
     */
    private boolean newApplicationLaunch = true;
    
    public boolean isNewApplicationLaunch() {
		return newApplicationLaunch;
	}
    
	@Override
	public String getAdvertiserId() {
		return S3Uploader.getAdvertisingId(getApplicationContext());
	}
    
	@Override
	public void uploadToAws(String path, String accessKey,
			String secretKey, String bucket, String prefix) {
		
		// Passes all arguments through unchanged; the caller provides the credentials and the
		// destination.
		S3Uploader.uploadFiles(path, accessKey, secretKey, bucket, prefix);
	}


	/* (non-Javadoc)
	 * @see com.quavatix.usagemonitor.android.UMApplication#uploadTags(int, java.lang.String)
	 */
	@Override
	public void uploadTags(int gtmDefaultContainerId, String panelistId) {
		// Obtains a GtmManager through getInstance for the given container id, then syncs the
		// panelist id through it.
		GtmManager.getInstance(this, gtmDefaultContainerId).syncPanelistId(this, panelistId);
	}

	public void setNewApplicationLaunch(boolean newApplicationLaunch) {
		this.newApplicationLaunch = newApplicationLaunch;
	}
	
	/**
	 * Returns a UMApplicationResources object that contains all the details for your app's resources. 
	 *  
	 * @return a UMApplicationResources object that contains all the details for your app's resources. 
	 */
	@Override
    public UMApplicationResources getApplicationResources() {

        UMApplicationResources res = new UMApplicationResources(
                getString(R.string.app_name));

        // flattenToString joins the package and class name into one string, which is how the base
        // class learns which activity a notification opens.
        ComponentName mainActivityCN = new ComponentName(this, MainActivity.class);
        res.setApplicationNotificationResources(
                getString(R.string.app_name),
                getString(R.string.service_started),
                R.drawable.ic_stat,
                mainActivityCN.flattenToString());

        res.setCertificateNotificationResources(
                getString(R.string.certificate_notification_title),
                getString(R.string.certificate_notification_subtitle, getString(R.string.app_name)),
                R.drawable.ic_stat_info);

        ComponentName activateVpnCN = new ComponentName(this, ActivateVpnActivity.class);
        res.setVpnPermissionNotificationResources(
                getString(R.string.vpn_permission_notification_title),
                getString(R.string.vpn_permission_notification_subtitle),
                R.drawable.ic_activate_vpn_stat,
                activateVpnCN.flattenToString(),
                "activateVpnIntent");

        res.setVpnConfigurationDialogResources(
                getString(R.string.vpn_configuration_dialog_title),
                getString(R.string.vpn_profile_label),
                getString(R.string.vpn_status_label));

        ComponentName mySurveysActivity = new ComponentName(this, MySurveysProxyActivity.class);
        res.setSurveyExpiryNotificationResources(
                getString(R.string.survey_expiry_notification_title, getString(R.string.app_name)),
                getString(R.string.survey_expiry_notification_subtitle),
                R.drawable.ic_stat_info,
                mySurveysActivity.flattenToString());

        // The reminder and wake notifications both open the half-hour diary screen; only the late
        // notification opens the late-day questions screen.
        ComponentName halfHourSurveyActivity = new ComponentName(this, HalfHourDiariesActivity.class);
        ComponentName lateDayQuestionsActivity = new ComponentName(this, LateDayQuestionsActivity.class);

        res.setTouchpointsReminderNotificationResources(
                getString(R.string.touchpoints_reminder_notification_title, getString(R.string.app_name)),
                getString(R.string.touchpoints_reminder_notification_subtitle),
                R.drawable.ic_stat_info,
                halfHourSurveyActivity.flattenToString());

        res.setTouchpointsWakeNotificationResources(
                getString(R.string.touchpoints_wake_notification_title, getString(R.string.app_name)),
                getString(R.string.touchpoints_wake_notification_subtitle),
                R.drawable.ic_stat_info,
                halfHourSurveyActivity.flattenToString());

        res.setTouchpointsLateNotificationResources(
                getString(R.string.touchpoints_late_notification_title, getString(R.string.app_name)),
                getString(R.string.touchpoints_late_notification_subtitle),
                R.drawable.ic_stat_info,
                lateDayQuestionsActivity.flattenToString());

        // if tag manager sync is enabled, configure it here
        if (getResources().getBoolean(R.bool.enable_intage_tag_manager_sync)) {
            res.enableIntageGtmSync(R.raw.gtm_default_container);
        }

        return res;
    }
}

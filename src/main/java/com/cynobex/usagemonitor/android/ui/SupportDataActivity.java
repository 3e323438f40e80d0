package com.cynobex.usagemonitor.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.R;

import java.util.Date;

/**
 * Support data screen.  Allows access to data needed to support the app and shows the vpn test dialog and result.
 */
public class SupportDataActivity extends ActionBarActivity {
    private UsageMonitorApplication app;
    private String vpnTestResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Utils.logDebug("SupportDataActivity.onCreate");

        super.onCreate(savedInstanceState);

        app = (UsageMonitorApplication) getApplication();

        setContentView(R.layout.support_data_activity);

        setTitle(getString(R.string.title_support_data));

        // Set up our vpn test button (we will hide it if vpn test not available in the update UI method
        Button button = (Button) findViewById(R.id.SettingsDataTestVpnButton);
        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVpnTest();
            }
        });

        // Set up our data send button
        button = (Button) findViewById(R.id.SettingsDataSendDataButton);
        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSupportEmail();
            }
        });
    }

    @Override
    protected void onPause() {
        Utils.logDebug("SupportDataActivity.onPause");

        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        Utils.logDebug("SupportDataActivity.onResume");

        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_VPN_TEST_SUCCEEDED");
        intentFilter.addAction("ACTION_VPN_TEST_FAILED");
        intentFilter.addAction("ACTION_UPDATE_STATE");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        // This must follow the registration above, so that resent broadcasts reach this receiver.
        app.resendUnacknowledgedBroadcasts();

        // Update our UI
        updateUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logDebug("SupportDataActivity.onSaveInstanceState");

        // Save the vpn test result so that it survives a config change.
        outState.putString("SAVE_STATE_TAG_VPN_RESULT", vpnTestResult);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Utils.logDebug("SupportDataActivity.onRestoreInstanceState");

        super.onRestoreInstanceState(savedInstanceState);

        // Called only when saved state exists. The value is null if no test had succeeded before
        // the save.
        vpnTestResult = savedInstanceState.getString("SAVE_STATE_TAG_VPN_RESULT");
    }

    /**
     * Listen for broadcasts so that we know when our vpn test succeeds or fails or the app state changes.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean acknowledge = true;
            String action = intent.getAction();

            Utils.logDebug("SupportDataActivity received broadcast " + action);

            if (action.equals("ACTION_VPN_TEST_SUCCEEDED")) {
                // Vpn test succeeded - keep the vpn test result string, it is included in the support data
                vpnTestResult = intent.getStringExtra("EXTRA_VPN_TEST_RESULT");
                // Remove the progress dialog
                BaseDialogFragment.dismissDialog(SupportDataActivity.this, "TAG_TEST_VPN_PROGRESS_DIALOG");
                // Show the result
                SingleButtonNotificationActivity.start(SupportDataActivity.this, getString(R.string.support_data_vpn_test_succeeded_message),
                        getString(R.string.support_data_vpn_test_succeeded_button));
            } else if (action.equals("ACTION_VPN_TEST_FAILED")) {
                // Vpn test failed - remove the progress dialog and show the failure.
                BaseDialogFragment.dismissDialog(SupportDataActivity.this, "TAG_TEST_VPN_PROGRESS_DIALOG");
                // Show the result
                SingleButtonNotificationActivity.start(SupportDataActivity.this, getString(R.string.support_data_vpn_test_failed_message),
                        getString(R.string.support_data_vpn_test_failed_button));
            } else if (action.equals("ACTION_UPDATE_STATE")) {
                // Update the UI
                updateUi();
            } else {
                // Actions this screen does not handle are not acknowledged.
                acknowledge = false;
            }

            if (acknowledge) {
                app.acknowledgeBroadcast(intent);
            }
        }
    };

    private void updateUi() {
        TextView appVersionTextView = (TextView) findViewById(R.id.SettingsDataAppVersion);
        TextView lastUploadTimeTextView = (TextView) findViewById(R.id.SettingsDataLastUploadTime);
        TextView passiveSettingsRevisionTextView = (TextView) findViewById(R.id.SettingsDataPassiveSettingsRevision);
        TextView surveySettingsRevisionTextView = (TextView) findViewById(R.id.SettingsDataSurveySettingsRevision);

        // Report the app version
        String appVersion = "";

        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.logDebug("SupportDataActivity exception getting version " + e.getMessage());
        }

        appVersionTextView.setText(appVersion);

        // Report the last data upload time if it has been set
        long lastUploadTime = app.getLastUploadTime();
        // A value of 0 or less is treated as no upload yet and shows blank.
        if (lastUploadTime > 0) {
            Date lastTime = new Date(lastUploadTime);
            lastUploadTimeTextView.setText(Utils.formatTimestamp(lastTime));
        } else {
            lastUploadTimeTextView.setText("");
        }

        // Report passive settings revision
        int passiveSettingsRevision = app.getPassiveSettingsRevision();
        passiveSettingsRevisionTextView.setText(String.valueOf(passiveSettingsRevision));

        // Report survey settings revision
        int surveySettingsRevision = app.getSurveySettingsRevision();
        surveySettingsRevisionTextView.setText(String.valueOf(surveySettingsRevision));

        // Set up our vpn test button
        Button testVpnButton = (Button) findViewById(R.id.SettingsDataTestVpnButton);
        if (app.isVpnTestAvailable()) {
            testVpnButton.setVisibility(View.VISIBLE);
        } else {
            testVpnButton.setVisibility(View.GONE);
        }
    }

    private void startVpnTest() {
        // This tag must match the one the receiver uses to dismiss the dialog on success or
        // failure. Otherwise the progress dialog stays up.
        ProgressDialogFragment.showProgress(this, getString(R.string.support_data_vpn_test_progress_message),
                "TAG_TEST_VPN_PROGRESS_DIALOG");

        app.startVpnTest();
    }

    private void sendSupportEmail() {
        // vpnTestResult is null unless a VPN test succeeded during this activity's life, including
        // across a saved and restored state.
        Utils.sendEmail(this, app.getSupportEmail(), getString(R.string.support_data_email_subject), app.getSupportData(vpnTestResult));
    }
}

/*
 * Help screen shown during registration, offering a forgotten-password request and a support
 * email. The password section is hidden unless the app registers with email and password. A reset
 * request validates the typed email, shows a progress dialog and hands the address to the
 * application. Its outcome comes back as a local broadcast, received only while the activity is
 * resumed, and replaces the progress dialog with a notification. When that notification returns
 * under request 1, the screen finishes.
 */
package com.cynobex.usagemonitor.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cynobex.usagemonitor.android.R;

public class RegistrationHelpActivity extends ActionBarActivity
{
    /**
     * Set in onCreate and used by both the receiver and requestNewPassword.
     */
    private UsageMonitorApplication application;

    private BroadcastReceiver registrationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the two password-request actions are acknowledged; anything else is left for
            // the application to resend.
            boolean handledBroadcast = true;

            String action = intent.getAction();

            Utils.logDebug("RegistrationHelpActivity received broadcast " + action);

            if (action.equals("ACTION_NEW_PASSWORD_REQUEST_SUCCEEDED"))
            {
                BaseDialogFragment.dismissDialog(RegistrationHelpActivity.this,
                        "TAG_REQUEST_NEW_PASSWORD_PROGRESS_DIALOG");
                // Success and failure both use request 1, so after either notice onActivityResult
                // closes this screen.
                SingleButtonNotificationActivity.startForResult(
                        RegistrationHelpActivity.this,
                        getString(R.string.reg_help_password_request_succeeded_message),
                        getString(R.string.reg_help_password_request_succeeded_button),
                        1);
            }
            else if (action.equals("ACTION_NEW_PASSWORD_REQUEST_FAILED"))
            {
                BaseDialogFragment.dismissDialog(RegistrationHelpActivity.this,
                        "TAG_REQUEST_NEW_PASSWORD_PROGRESS_DIALOG");
                SingleButtonNotificationActivity.startForResult(
                        RegistrationHelpActivity.this,
                        getString(R.string.reg_help_password_request_failed_message),
                        getString(R.string.reg_help_password_request_failed_button),
                        1);
            }
            else
            {
                handledBroadcast = false;
            }

            if (handledBroadcast)
            {
                application.acknowledgeBroadcast(intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Utils.logDebug("MainHelpActivity.onCreate");
        super.onCreate(savedInstanceState);

        application = (UsageMonitorApplication) getApplication();

        setContentView(R.layout.registration_help_activity);

        setTitle(getString(R.string.title_registration_help));

        // enable the back button
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        boolean registerWithProvId = getResources().getBoolean(
                R.bool.register_with_prov_id);
        boolean registerWithPassword = getResources().getBoolean(
                R.bool.register_with_password);

        // Hidden when registering by prov id, or when no password is used. For example, with prov
        // id true the section is hidden whatever the password flag says. The listeners below are
        // still attached to the hidden buttons.
        if (registerWithProvId || (!registerWithPassword))
        {
            // Forgotten password not needed if registering with prov id or without a password
            View forgottenPasswordLayout = findViewById(R.id.RegHelpForgottenPasswordLayout);
            View separator = findViewById(R.id.RegHelpSeparator);
            forgottenPasswordLayout.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }

        Button forgottenPasswordButton = (Button) findViewById(R.id.RegHelpForgottenPasswordSubmitButton);
        forgottenPasswordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestNewPassword();
            }
        });

        Button emailSupportButton = (Button) findViewById(R.id.RegHelpSupportEmailButton);
        emailSupportButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                emailSupport();
            }
        });
    }

    @Override
    protected void onPause()
    {
        Utils.logDebug("SupportDataActivity.onPause");
        super.onPause();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Unregistered while paused, so a result arriving then waits for
        // resendUnacknowledgedBroadcasts in onResume.
        broadcastManager.unregisterReceiver(registrationReceiver);
    }

    @Override
    protected void onResume()
    {
        Utils.logDebug("SupportDataActivity.onResume");
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_NEW_PASSWORD_REQUEST_SUCCEEDED");
        filter.addAction("ACTION_NEW_PASSWORD_REQUEST_FAILED");
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, filter);

        // Called after the receiver is registered so that a resent result reaches it.
        application.resendUnacknowledgedBroadcasts();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result code under request 1 closes the screen; no other request code reaches this
        // branch from the code here.
        if (requestCode == 1)
        {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case android.R.id.home:
            // The up arrow simply finishes the activity instead of navigating to a parent.
            finish();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    private void requestNewPassword()
    {
        EditText emailAddressEdit = (EditText) findViewById(R.id.RegHelpForgottenPasswordEmailEdit);
        String emailAddress = emailAddressEdit.getText().toString();

        if (!ValidationUtils.isEmailValid(emailAddress))
        {
            String errorMessage = getString(R.string.reg_help_email_address_not_valid);
            // Uses start rather than startForResult, so dismissing this notice leaves the help
            // screen open for another try.
            SingleButtonNotificationActivity.start(this, errorMessage, getString(android.R.string.ok));
        }
        else
        {
            ProgressDialogFragment.showProgress(
                    this,
                    getString(R.string.reg_help_requesting_password),
                    "TAG_REQUEST_NEW_PASSWORD_PROGRESS_DIALOG");

            // No result is returned here; the outcome arrives later as one of the two broadcasts
            // handled above.
            application.requestNewPassword(emailAddress);
        }
    }

    private void emailSupport()
    {
        String to, subject, body;
        to = getString(R.string.pre_registration_support_email);
        // Only the recipient comes from a resource; subject and body are left empty for the user
        // to fill in.
        subject = "";
        body = "";

        Utils.sendEmail(this, to, subject, body);
    }
}

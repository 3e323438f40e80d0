/*
 * Runs the registration flow, trying zero config first and falling back to manual entry.
 * startRegistrationFlow shows a progress dialog and asks the application for a prov id. Outcomes
 * come back as local broadcasts, which the receiver handles only between onResume and onPause. A
 * found prov id or a picked device is registered. A miss, or any failure while
 * zeroConfigRegistrationInProgress is set, leads to the more-info notice or the registration
 * dialog. After success, a chain of request codes leads on to onRegistrationComplete: licence
 * screens 6 and 7, diary setup 8, survey prompt 4, survey 1 and completion notice 3. Results for
 * requests 5 and 2 are stored and replayed in onPostResume, because dialogs can only be shown once
 * the activity is resumed.
 */
package com.cynobex.usagemonitor.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.surveys.ReminderTimesActivity;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;

/**
 * An abstract <code>Activity</code> that represents a registration flow. Extend this in
 * order to provide your own activity with its own flow.
 */
public abstract class RegistrationFlowActivity extends NavigationDrawerActivity implements
        RegistrationDialog.RegistrationListener
{
    /**
     * Assigned in onCreate and used by the receiver and by every flow step, so none of them may
     * run before onCreate.
     */
    protected UsageMonitorApplication application;

    // Whether or not a result is stored waiting to be handled
    private boolean hasPendingResult = false;
    // The stored pending result if there is one.
    private int pendingRequestCode;
    private int pendingResultCode;
    /**
     * Can be null when the launched activity sets no result intent; handlePostResumeResult only
     * reads extras from it when resultCode is 1, which SelectDeviceActivity sets together with an
     * intent.
     */
    private Intent pendingData;

    /**
     * Flag to store that we are currently registering via Zero Config.
     */
    private boolean zeroConfigRegistrationInProgress;

    /**
     * Receiver used to listen for pertinent <code>Intent</code>s broadcast from the registration
     * service.
     */
    private BroadcastReceiver registrationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Starts true and is cleared only for an unrecognised action, so only the five
            // registered actions are acknowledged to the application.
            boolean handledBroadcast = true;

            String action = intent.getAction();

            Utils.logDebug("RegistrationFlowActivity received broadcast " + action);

            if (action.equals("ACTION_REGISTRATION_SUCCEEDED"))
            {
                registrationSucceeded();
            }
            else if (action.equals("ACTION_REGISTRATION_FAILED"))
            {
                // If the extra is missing, the code is 3, which registrationFailed maps to the
                // generic error-response message, the same one used for any unknown code.
                int errorCode = intent.getIntExtra(
                        "EXTRA_REGISTRATION_FAILURE_REASON", 3);
                registrationFailed(errorCode);
            }
            else if (action.equals("ACTION_PROVID_FOUND"))
            {
                String provId = intent.getStringExtra("EXTRA_PROVID");
                provIdWasFound(provId);
            }
            else if (action.equals("ACTION_PROVID_NOT_FOUND"))
            {
                provIdWasNotFound();
            }
            else if (action.equals("ACTION_SELECT_CLIENT_IDENTIFIER"))
            {
                String screenTitle = intent
                        .getStringExtra("EXTRA_SCREEN_TITLE");
                String clientIdentifierValues[] = intent
                        .getStringArrayExtra("EXTRA_CLIENT_IDENTIFIER_VALUES");
                handleSelectClientIdentifier(screenTitle, clientIdentifierValues);
            }
            else
            {
                handledBroadcast = false;
            }

            if (handledBroadcast)
            {
                // Pairs with application.resendUnacknowledgedBroadcasts() in onResume; an intent
                // that is not acknowledged here is left to that resend path.
                application.acknowledgeBroadcast(intent);
            }
        }
    };

    /**
     * Looks the dialog up by its tag and does nothing if it is not showing, for example during
     * zero config. Fields are disabled while a registration request runs and are re-enabled when
     * the error notification under request 9 returns.
     */
    private void setRegistrationDialogEnabled(boolean enable)
    {
        RegistrationDialog dialog = (RegistrationDialog) BaseDialogFragment.findDialog(this,
                "registration_dialog");

        if (dialog != null)
        {
            if (enable)
            {
                dialog.enableFields();
            }
            else
            {
                dialog.disableFields();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Utils.logDebug("RegistrationFlowActivity.onCreate");
        super.onCreate(savedInstanceState);

        // Requires the app's Application class to be UsageMonitorApplication; any other class
        // makes this cast throw.
        application = (UsageMonitorApplication) getApplication();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        Utils.logDebug("RegistrationFlowActivity.onSaveInstanceState");
        // Kept across recreation so that a failure broadcast arriving afterwards still routes to
        // the zero config fallback rather than the error dialog.
        savedInstanceState.putBoolean("zero_config_registration_in_progress",
                zeroConfigRegistrationInProgress);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Utils.logDebug("RegistrationFlowActivity.onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        // Absent key gives false, so a restored activity treats failures as manual registration
        // failures.
        zeroConfigRegistrationInProgress = savedInstanceState.getBoolean(
                "zero_config_registration_in_progress", false);
    }

    @Override
    protected void onPause()
    {
        Utils.logDebug("RegistrationFlowActivity.onPause");
        super.onPause();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // While paused, no registration broadcasts reach this activity; onResume registers the
        // receiver again.
        broadcastManager.unregisterReceiver(registrationReceiver);
    }

    @Override
    protected void onResume()
    {
        Utils.logDebug("RegistrationFlowActivity.onResume");
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_REGISTRATION_SUCCEEDED");
        filter.addAction("ACTION_REGISTRATION_FAILED");
        filter.addAction("ACTION_PROVID_FOUND");
        filter.addAction("ACTION_PROVID_NOT_FOUND");
        filter.addAction("ACTION_SELECT_CLIENT_IDENTIFIER");
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, filter);

        // Must come after registerReceiver, otherwise resent broadcasts would arrive with no
        // receiver listening.
        application.resendUnacknowledgedBroadcasts();
    }

    @Override
    protected void onPostResume()
    {
        Utils.logDebug("RegistrationFlowActivity.onPostResume");
        super.onPostResume();

        // Only requests 5 and 2 are stored; handlePostResumeResult clears the flag so a stored
        // result is replayed once.
        if (hasPendingResult)
        {
            handlePostResumeResult(pendingRequestCode, pendingResultCode, pendingData);
        }
    }

    /**
     * Starts the registration flow.
     */
    protected void startRegistrationFlow()
    {
        Utils.logDebug("RegistrationFlowActivity.startRegistrationFlow");

        // First off see if we can join the dots between the device and the user
        // get the possible options and prompt the user
        // If a prov id is found then register with that
        zeroConfigRegistrationInProgress = true;

        // The flag set just above must be in place before getProvId, so that a failure from this
        // attempt goes to provIdWasNotFound instead of an error dialog.
        showZeroConfigProgressDialog();
        // No completion is awaited here; the outcome is expected back through the receiver as one
        // of the registered actions.
        application.getProvId(null);
    }

    /**
     * Display licence (if needed), then the post-registration dialog.
     */
    protected void continueToLicence()
    {
        // Enters the post-registration chain at the same point registrationSucceeded does, but
        // dismisses nothing and leaves the zero config flag unchanged.
        showLicenceDialog();
    }

    private void registrationSucceeded()
    {
        Utils.logDebug("RegistrationFlowActivity.registrationSucceeded");
        // All three are dismissed because success can follow zero config, a picked device, or the
        // registration dialog, and each leaves a different dialog up.
        BaseDialogFragment.dismissDialog(this, "zc_progress_dialog");
        BaseDialogFragment.dismissDialog(this, "registration_progress_dialog");
        BaseDialogFragment.dismissDialog(this, "registration_dialog");

        // Cleared so that any later failure is reported as an error rather than sent down the zero
        // config fallback.
        zeroConfigRegistrationInProgress = false;

        showLicenceDialog();
    }

    private void registrationFailed(int errorCode)
    {
        Utils.logDebug("RegistrationFlowActivity.registrationFailed mZeroConfigRegistrationInProgress = "
                + zeroConfigRegistrationInProgress);

        // During zero config the error code is ignored and the flow drops to the manual path with
        // no error shown.
        if (zeroConfigRegistrationInProgress)
        {
            provIdWasNotFound();
        }
        else
        {
            BaseDialogFragment.dismissDialog(this, "registration_progress_dialog");

            // This default is overwritten by every branch of the switch, including default.
            String errorMessage = getString(R.string.register_errormessage_errorresponse);
            // Mapping: 0 gives invalid credentials, 1 a network I/O error, 2 an unknown response,
            // and 3 or any other value an error response; for example, 7 shows the error-response
            // text.
            switch (errorCode)
            {
            case 0:
                errorMessage = getString(R.string.register_errormessage_invalidcredentials);
                break;

            case 1:
                errorMessage = getString(R.string.register_errormessage_network_io_error);
                break;

            case 2:
                errorMessage = getString(R.string.register_errormessage_unknownresponse);
                break;

            case 3:
            default:
                errorMessage = getString(R.string.register_errormessage_errorresponse);
            }

            // Launched under request 9; when it returns, onActivityResult re-enables the
            // registration dialog's fields so the user can try again.
            showErrorDialog(errorMessage);
        }
    }

    private void handleSelectClientIdentifier(String screenTitle, String[] clientIdentifierValues)
    {
        // Both are dismissed because the device list can arrive while either the zero config or
        // the registration progress dialog is up.
        BaseDialogFragment.dismissDialog(this, "zc_progress_dialog");
        BaseDialogFragment.dismissDialog(this, "registration_progress_dialog");

        // Get the device to choose which device they are using
        showSelectDeviceDialog(screenTitle, clientIdentifierValues);
    }

    private void provIdWasFound(String provId)
    {
        Utils.logDebug("RegistrationFlowActivity.provIdWasFound " + provId);

        // The zero config flag is still set, so a failed registration here routes back to
        // provIdWasNotFound.
        application.register(provId, null);
    }

    private void provIdWasNotFound()
    {
        Utils.logDebug("RegistrationFlowActivity.provIdWasNotFound");

        BaseDialogFragment.dismissDialog(this, "zc_progress_dialog");
        // Shown while the device picked during zero config registers.
        BaseDialogFragment.dismissDialog(this, "registration_progress_dialog");

        // From here on, failures come from the manual path and show the error dialog.
        zeroConfigRegistrationInProgress = false;

        // An unregistered user first sees the more-info notice under request 2; pressing OK there
        // opens the registration dialog through handlePostResumeResult.
        if (!application.isUserRegistered())
        {
            showMoreInfoNeededDialog();
        }
        else
        {
            // User is already registered: just display the registration dialog
            showRegistrationDialog();
        }
    }

    @Override
    public void onCredentialsSubmitted(String emailAddress, String password)
    {
        Utils.logDebug("RegistrationFlowActivity.onRegistrationDialogRegisterButtonClicked");

        // Email is checked first, and the password only when register_with_password is true. For
        // example, with the flag false, a valid email and an empty password go straight to
        // registration.
        if (!ValidationUtils.isEmailValid(emailAddress))
        {
            String errorMessage = getString(R.string.register_email_address_not_valid);
            showErrorDialog(errorMessage);
        }
        else if (getResources().getBoolean(R.bool.register_with_password)
                && (!ValidationUtils.isPasswordValid(password)))
        {
            String errorMessage = getString(R.string.register_password_not_valid);
            showErrorDialog(errorMessage);
        }
        else
        {
            // Disabled before the request so it cannot be submitted twice; only the request 9
            // result turns the fields back on.
            setRegistrationDialogEnabled(false);
            showRegistrationProgressDialog();
            application.register(emailAddress, password, null);
        }
    }

    @Override
    public void onProvIdSubmitted(String provId)
    {
        Utils.logDebug("RegistrationFlowActivity.onRegistrationDialogRegisterButtonClicked");

        setRegistrationDialogEnabled(false);
        showRegistrationProgressDialog();
        // No validation here, unlike the credentials path. The zero config flag was cleared before
        // this dialog could be shown, so a failure shows the error dialog.
        application.register(provId, null);
    }

    @Override
    public void onRegistrationDismissed()
    {
        Utils.logDebug("RegistrationFlowActivity.onRegistrationDialogDismissed");
        // Closing the registration dialog counts as failing the flow, and the subclass decides
        // what happens next.
        onRegistrationFailed();
    }

    private void showErrorDialog(String message)
    {
        Utils.logDebug("RegistrationFlowActivity.showErrorDialog " + message);
        // Request code 9 ties the dismissal of this notice back to re-enabling the registration
        // dialog.
        SingleButtonNotificationActivity.startForResult(this, message,
                getString(android.R.string.ok), 9);
    }

    private void showRegistrationDialog()
    {
        Utils.logDebug("RegistrationFlowActivity.showRegistrationDialog");

        RegistrationDialog dlg = new RegistrationDialog();
        Bundle args = new Bundle();
        // The two resource booleans tell the dialog whether to ask for a prov id and whether to
        // ask for a password.
        args.putBoolean("UseProvId", getResources().getBoolean(R.bool.register_with_prov_id));
        args.putBoolean("UsePassword", getResources().getBoolean(R.bool.register_with_password));
        dlg.setArguments(args);
        // This tag is what findDialog and dismissDialog use to reach this dialog later.
        dlg.showDialog(this, "registration_dialog");
    }

    private void showRegistrationProgressDialog()
    {
        Utils.logDebug("RegistrationFlowActivity.showRegistrationProgressDialog");
        ProgressDialogFragment.showProgress(this,
                getString(R.string.register_progress_message),
                "registration_progress_dialog");
    }

    private void showZeroConfigProgressDialog()
    {
        Utils.logDebug("RegistrationFlowActivity.showZeroConfigProgressDialog");
        ProgressDialogFragment.showProgress(this,
                getString(R.string.zero_config_progress_message), "zc_progress_dialog");
    }

    private void showMoreInfoNeededDialog()
    {
        Utils.logDebug("RegistrationFlowActivity.showMoreInfoNeededDialog");
        // Request code 2, whose result is stored and handled after resume.
        SingleButtonNotificationActivity.startForResult(this,
                getString(R.string.register_more_info_needed_body_text),
                getString(R.string.register_more_info_needed_button_label), 2);
    }

    private void showLicenceDialog()
    {
        Utils.logDebug("RegistrationFlowActivity.showLicenceDialog 1");

        String url = application.getLicenceUrl();
        // A null URL skips the first licence screen and goes straight to the second; request 6
        // carries its result.
        if (url != null)
        {
            Intent intent = new Intent(this, LicenceScreen1Activity.class);
            intent.putExtra("EXTRA_LICENCE_URL", url);
            startActivityForResult(intent, 6);
        }
        else
        {
            // No licence to show
            showSecondLicenceDialog();
        }
    }

    private void showSecondLicenceDialog()
    {
        Utils.logDebug("RegistrationFlowActivity.showLicenceDialog 2");

        String termsUrl = application.getTermsUrl();
        String privacyUrl = application.getPrivacyPolicyUrl();

        // The second screen is skipped only when both URLs are null; when one is missing, only
        // that extra is left out.
        if ((termsUrl == null) && (privacyUrl == null))
        {
            // No terms to show
            showDiaryReminderSetup();
        }
        else
        {
            Intent intent = new Intent(this, LicenceScreen2Activity.class);
            if (termsUrl != null)
            {
                intent.putExtra("EXTRA_TERMS_URL", termsUrl);
            }
            if (privacyUrl != null)
            {
                intent.putExtra("EXTRA_PRIVACY_URL", privacyUrl);
            }
            startActivityForResult(intent, 7);
        }
    }

    private void showRegistrationCompleteDialog()
    {
        Utils.logDebug("RegistrationFlowActivity.showRegistrationCompleteDialog");

        // The app name is formatted into the completion text.
        String bodyText = getString(R.string.register_complete_body_text,
                getString(R.string.app_name));

        // Its result arrives under request 3, which records terms acceptance and calls
        // onRegistrationComplete.
        SingleButtonNotificationActivity.startWithAutoDismiss(this, bodyText,
                getString(R.string.register_complete_button_label), 4000,
                3);
    }

    private void showTakeSurveyDialog()
    {
        Utils.logDebug("RegistrationFlowActivity.showRegistationTakeSurveyDialog");

        // Request 4: a result of 1 opens the survey in a browser under request 1, and any other
        // result goes straight to the completion notice.
        SingleButtonNotificationActivity.startForResult(this,
                getString(R.string.register_take_survey_dialog_body_text),
                getString(R.string.register_take_survey_dialog_button_label),
                4);
    }

    private void showSelectDeviceDialog(String screenTitle, String[] clientIdentifierValues)
    {
        Utils.logDebug("RegistrationFlowActivity.showSelectDeviceDialog");
        Intent selectDevice = new Intent(this, SelectDeviceActivity.class);

        selectDevice.putExtra("EXTRA_TITLE", screenTitle);
        selectDevice.putExtra("EXTRA_OPTIONS", clientIdentifierValues);

        // Request 5 is only stored in onActivityResult and acted on in onPostResume.
        startActivityForResult(selectDevice, 5);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // The result code is ignored, so however the survey browser closes, the completion notice
        // follows.
        case 1:
            Utils.logDebug("RegistrationFlowActivity.onActivityResult REQUEST_CODE_SHOW_REGISTRATION_SURVEY");
            showRegistrationCompleteDialog();
            break;

            // Cannot process these results immediately - this activity may not yet be resumed,
            // and dialogs can only be displayed from RegistrationFlowActivity once it has been.
        case 5:
            Utils.logDebug("RegistrationFlowActivity.onActivityResult REQUEST_CODE_SELECT_DEVICE");
            storePendingResult(requestCode, resultCode, data);
            break;

        case 2:
            Utils.logDebug("RegistrationFlowActivity.onActivityResult REQUEST_CODE_MORE_INFO");
            storePendingResult(requestCode, resultCode, data);
            break;

        case 3:
            Utils.logDebug("RegistrationFlowActivity.onActivityResult REQUEST_CODE_REGISTRATION_COMPLETE");
            // Terms acceptance is recorded only here, at the very end of the chain, not when the
            // licence screens are accepted.
            application.acceptedTerms();
            onRegistrationComplete();
            break;

        case 4:
            // Only 1 counts as acceptance; a back press or any other code is a decline.
            if (resultCode == 1)
            {
                Utils.logDebug("RegistrationFlowActivity.onActivityResult REQUEST_CODE_REGISTRATION_TAKE_SURVEY (Survey accepted)");
                BrowserActivity.startForResult(this, application.getRegistrationSurveyUrl(),
                        1);
            }
            else
            {
                Utils.logDebug("RegistrationFlowActivity.onActivityResult REQUEST_CODE_REGISTRATION_TAKE_SURVEY (Survey declined)");
                showRegistrationCompleteDialog();
            }
            break;

        case 6:
            if (resultCode == 1)
            {
                Utils.logDebug("RegistrationFlowActivity.onActivityResult REQUEST_CODE_SHOW_LICENCE_1 (Licence accepted)");
                showSecondLicenceDialog();
            }
            else
            {
                Utils.logDebug("RegistrationFlowActivity.onActivityResult REQUEST_CODE_SHOW_LICENCE_1 (Licence declined)");
                // Declining either licence screen ends the flow through onRegistrationFailed.
                onLicenceDeclined();
            }
            break;

        case 7:
            if (resultCode == 1)
            {
                Utils.logDebug("RegistrationFlowActivity.onActivityResult REQUEST_CODE_SHOW_LICENCE_2 (Licence accepted)");
                showDiaryReminderSetup();
            }
            else
            {
                Utils.logDebug("RegistrationFlowActivity.onActivityResult REQUEST_CODE_SHOW_LICENCE_2 (Licence declined)");
                onLicenceDeclined();
            }
            break;

        case 8:
            Utils.logDebug("RegistrationFlowActivity.onActivityResult REQUEST_CODE_DIARY_SETUP");
            // Diary setup's result code is ignored, and the flow always moves on to the survey or
            // completion step.
            showPostRegistrationDialog();
            break;

        case 9:
            // There is no break, so this falls into default, which does nothing more.
            setRegistrationDialogEnabled(true);

        default:
            // Do nothing
            break;
        }
    }

    private void storePendingResult(int requestCode, int resultCode, Intent data)
    {
        // Only one result is held; a second one stored before onPostResume replaces the first.
        hasPendingResult = true;
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;
        pendingData = data;
    }

    /**
     * Override this in subclasses to handle results that must only be processed when the activity has been
     * resumed.
     */
    protected void handlePostResumeResult(int requestCode, int resultCode, Intent data)
    {
        // Cleared here, so an override that does not call this method leaves the flag set and gets
        // the same result replayed on every onPostResume.
        hasPendingResult = false;

        switch (requestCode)
        {
        case 5:
            if (resultCode == 1)
            {
                // Safe to read because SelectDeviceActivity sets result 1 only together with an
                // intent holding this extra.
                String selected = data.getStringExtra("EXTRA_SELECTED_OPTION");
                Utils.logDebug("RegistrationFlowActivity.onActivityResultPostResume REQUEST_CODE_SELECT_DEVICE, selected = "
                        + selected);
                showRegistrationProgressDialog();
                // The zero config flag is still set, so if this registration fails the flow falls
                // back through provIdWasNotFound.
                application.selectClientIdentifier(selected);
            }
            else
            {
                Utils.logDebug("RegistrationFlowActivity.onActivityResultPostResume REQUEST_CODE_SELECT_DEVICE (cancelled)");
                // The flow ends here, so later failures are no longer treated as zero
                // config.
                zeroConfigRegistrationInProgress = false;
                onRegistrationFailed();
            }
            break;

        case 2:
            if (resultCode == 1)
            {
                Utils.logDebug("RegistrationFlowActivity.onActivityResultPostResume REQUEST_CODE_MORE_INFO (OK)");
                showRegistrationDialog();
            }
            else
            {
                Utils.logDebug("RegistrationFlowActivity.onActivityResultPostResume REQUEST_CODE_MORE_INFO (Cancelled)");
                onRegistrationFailed();
            }
            break;
        }
    }

    private void showDiaryReminderSetup()
    {
        Utils.logDebug("RegistrationFlowActivity licence dialog 2 accepted");
        // Diary setup runs only when surveys and touchpoints are both enabled; otherwise it is
        // skipped.
        if (application.isSurveysEnabled() && (TouchpointsManager.getInstance().isTouchpointsEnabled()))
        {
            Intent diarySetup = new Intent(this, ReminderTimesActivity.class);
            // Passes false so the reminder screen does not show an up arrow during registration.
            diarySetup.putExtra("displayHomeAsUp", false);
            startActivityForResult(diarySetup, 8);
        }
        else
        {
            showPostRegistrationDialog();
        }
    }

    private void onLicenceDeclined()
    {
        Utils.logDebug("RegistrationFlowActivity licence dialog dismissed");
        onRegistrationFailed();
    }

    private void showPostRegistrationDialog()
    {
        // A null and an empty survey URL are treated alike and lead straight to the completion
        // notice.
        if (!TextUtils.isEmpty(application.getRegistrationSurveyUrl()))
        {
            showTakeSurveyDialog();
        }
        else
        {
            showRegistrationCompleteDialog();
        }
    }

    /**
     * Override this to handle the registration flow being cancelled or declined.
     */
    protected abstract void onRegistrationFailed();

    /**
     * Override this in subclasses to open the dashboard after registration is complete.
     */
    protected abstract void onRegistrationComplete();
}

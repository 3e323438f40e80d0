/*
 * Shows the settings screen: privacy-mode controls (only while the application reports privacy
 * mode as enabled), a diary reminder entry, a sync entry and a re-register confirmation dialog.
 * onCreate picks the starting privacy layout, and onResume registers the broadcast receiver and
 * calls updateUi. Each ACTION_UPDATE_STATE broadcast runs updateUi again. Turning the privacy
 * toggle on only reveals the duration spinner, and the Set button is what starts privacy mode;
 * turning the toggle off stops it. The application object and the current visibility of the
 * privacy views are the shared state that updateUi compares against.
 */
package com.cynobex.usagemonitor.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.surveys.ReminderTimesActivity;
import com.quavatix.usagemonitor.android.custom.TnsSdkWrapper;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;

/**
 * Shows the settings for the app, allowing privacy mode to be activated, diary reminders to be set up and the app to be re-registered.
 */
public class SettingsActivity extends NavigationDrawerActivity {
    /**
     * Assigned in onCreate; every other method reads it, so none of them may run before onCreate.
     */
    private UsageMonitorApplication app;

    /**
     * Pairs a display label with a duration in minutes; ArrayAdapter renders each row from
     * toString, so the label is what the user sees.
     */
    private class SpinnerItem {
        public String label;
        public int minutes;

        public SpinnerItem(String label, int minutes) {
            this.label = label;
            this.minutes = minutes;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Utils.logDebug("SettingsActivity.onCreate");
        super.onCreate(savedInstanceState);

        app = (UsageMonitorApplication) getApplication();

        setContentView(R.layout.settings_activity);

        setTitle(getString(R.string.title_settings));

        setupDrawer((DrawerLayout) findViewById(R.id.drawer_layout),
                (ListView) findViewById(R.id.left_drawer), true);

        // This initial visibility matters because updateUi later compares against it before
        // deciding to show or hide the privacy section.
        if (app.isPrivacyModeEnabled()) {
            showPrivacySetup();
        } else {
            hidePrivacyLayout();
        }

        setupReRegisterButton();
    }

    @Override
    protected void onPause() {
        Utils.logDebug("SettingsActivity.onPause");

        super.onPause();

        // Matches the registration in onResume, so the receiver only updates views while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onResume() {
        Utils.logDebug("SettingsActivity.onResume");

        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_UPDATE_STATE");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);

        // Runs after registerReceiver, so that any resent broadcasts reach the receiver that was
        // just registered.
        app.resendUnacknowledgedBroadcasts();

        updateUi();
    }

    /**
     * Acknowledges only ACTION_UPDATE_STATE; any other action it is given is left unacknowledged.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean acknowledge = true;
            String action = intent.getAction();

            Utils.logDebug("SettingsActivity received broadcast " + action);

            if (action.equals("ACTION_UPDATE_STATE")) {
                updateUi();
            } else {
                acknowledge = false;
            }

            if (acknowledge) {
                app.acknowledgeBroadcast(intent);
            }
        }
    };

    /**
     * Brings the views in line with application state. The privacy section is rebuilt only when
     * its visibility disagrees with the privacy-mode flag, so a visible section keeps its adapter
     * and listeners. The diary container shows only when surveys and touchpoints are both enabled.
     */
    private void updateUi() {
        Utils.logDebug("SettingsActivity.updateUI");

        // Update the view to show privacy layout if privacy mode is on and the layout isn't visible
        if (app.isPrivacyModeEnabled() && findViewById(R.id.SettingsPrivacyLayout).getVisibility() != View.VISIBLE) {
            showPrivacySetup();
        } else if (!app.isPrivacyModeEnabled() && findViewById(R.id.SettingsPrivacyLayout).getVisibility() == View.VISIBLE) {
            hidePrivacyLayout();
        } // Update remaining time if on
        // The remaining-time panel is visible only while a session is running, so this is where an
        // expired session is noticed.
        if (findViewById(R.id.SettingsPrivacyLayoutShowTime).getVisibility() == View.VISIBLE ) {
            if (app.getRemainingDurationInPrivacyMode() > 0) {
                updateRemainingTimeText();
            } else {
                Utils.logDebug("SettingsActivity.updateUI privacy mode has ended");
                ToggleButton privacyToggle = (ToggleButton) findViewById(R.id.SettingsPrivacyToggleButton);
                // Unchecking a checked toggle fires its OnCheckedChangeListener, which runs
                // onPrivacySwitchedOff and so calls stopPrivacyMode.
                privacyToggle.setChecked(false);
            }
        }
        if (app.isSurveysEnabled() && TouchpointsManager.getInstance().isTouchpointsEnabled()) {
            findViewById(R.id.diarySetupContainer).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.diarySetupContainer).setVisibility(View.GONE);
        }

        // This only ever hides the sync container; nothing here makes it visible again.
        if(!getResources().getBoolean(R.bool.enable_tns_russia_counter_sync)) {
            findViewById(R.id.tnsRussiaSyncContainer).setVisibility(View.GONE);
        }
    }

    private void hidePrivacyLayout() {
        findViewById(R.id.SettingsPrivacyLayout).setVisibility(View.GONE);
        findViewById(R.id.SettingsPrivacyModeSeparator).setVisibility(View.GONE);
    }

    /**
     * Makes the privacy section visible, then fills the duration spinner, restores the last chosen
     * duration, and sets the toggle to match whether a session is running. Finally it attaches the
     * toggle and Set button listeners.
     */
    private void showPrivacySetup() {
        findViewById(R.id.SettingsPrivacyLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.SettingsPrivacyModeSeparator).setVisibility(View.VISIBLE);
        // Set up our possible spinner values.  The first is the spinner text, the second is the value in minutes
        final SpinnerItem[] spinnerItems = {new SpinnerItem(getString(R.string.settings_privacy_mode_15_mins), 15),
                new SpinnerItem(getString(R.string.settings_privacy_mode_30_mins), 30),
                new SpinnerItem(getString(R.string.settings_privacy_mode_45_mins), 45),
                new SpinnerItem(getString(R.string.settings_privacy_mode_60_mins), 60),
                new SpinnerItem(getString(R.string.settings_privacy_mode_90_mins), 90),
                new SpinnerItem(getString(R.string.settings_privacy_mode_120_mins), 120),
                new SpinnerItem(getString(R.string.settings_privacy_mode_180_mins), 180)};

        // Set up our spinner (list of selectable values for privacy mode)
        final Spinner spinner = (Spinner) findViewById(R.id.SettingsPrivacySpinner);
        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, spinnerItems);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Mark any selected option as that seen last time
        final int lastSpinnerValue = (int)(app.getLastSetDurationForPrivacyMode() / DateUtils.MINUTE_IN_MILLIS);
        for (int i=0; i<spinnerItems.length; i++) {
            if (spinnerItems[i].minutes == lastSpinnerValue) {
                spinner.setSelection(i);
                break;
            }
        }

        // Set up our toggle button
        final ToggleButton privacyToggle = (ToggleButton) findViewById(R.id.SettingsPrivacyToggleButton);
        // The checked state is set before this call attaches its listener below, so setting it
        // here does not go through onPrivacySwitchedOn or onPrivacySwitchedOff.
        if (app.getRemainingDurationInPrivacyMode() > 0) {
            // Mid way through a session
            privacyToggle.setChecked(true);
            showPrivacyOnState();
        } else {
            // Initial state with no session active
            privacyToggle.setChecked(false);
            showPrivacyOffState();
        }
        privacyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    onPrivacySwitchedOn();
                } else {
                    onPrivacySwitchedOff();
                }
            }
        });

        // Set up our set button
        Button setButton = (Button) findViewById(R.id.SettingsPrivacySetButton);
        setButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPrivacyFromSpinner();
            }
        });
    }

    private void setupReRegisterButton() {
        View reRegisterLayout = findViewById(R.id.SettingsReRegisterLayout);
        reRegisterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReRegisterDialog();
            }
        });
    }

    /**
     * Only shows the spinner and Set button; privacy mode itself does not start until Set is
     * pressed.
     */
    private void onPrivacySwitchedOn() {
        showSetTimeLayout();
    }

    /**
     * Resets the layout to the description, then tells the application to end the session.
     */
    private void onPrivacySwitchedOff() {
        showPrivacyOffState();

        app.stopPrivacyMode();
    }

    private void startPrivacyFromSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.SettingsPrivacySpinner);
        // The adapter holds only SpinnerItem objects, so the cast holds.
        SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
        int spinnerValue = item.minutes;

        Utils.logDebug("SettingsActivity privacy mode spinner value " + spinnerValue);

        // MINUTE_IN_MILLIS is a long, so the product is a long, e.g. 180 minutes gives 10,800,000 ms.
        app.startPrivacyMode(spinnerValue * DateUtils.MINUTE_IN_MILLIS);

        // Called after startPrivacyMode because it reads the new remaining duration to fill in the
        // time text.
        showPrivacyOnState();
    }

    /**
     * Hides both the set-time and show-time panels, so only the toggle and the description text
     * remain.
     */
    private void showPrivacyOffState() {
        // Hide the remaining time and spinner, and show the description
        findViewById(R.id.SettingsPrivacyLayoutShowTime).setVisibility(View.GONE);
        findViewById(R.id.SettingsPrivacyLayoutSetTime).setVisibility(View.GONE);
        TextView statusText = (TextView) findViewById(R.id.SettingsPrivacyStatusText);
        statusText.setText(getString(R.string.settings_privacy_mode_description));
    }

    /**
     * Used both when a new session starts and when the screen opens mid-session.
     */
    private void showPrivacyOnState() {
        // Hide the spinner, and show the remaining time
        findViewById(R.id.SettingsPrivacyLayoutSetTime).setVisibility(View.GONE);
        findViewById(R.id.SettingsPrivacyLayoutShowTime).setVisibility(View.VISIBLE);

        TextView statusText = (TextView) findViewById(R.id.SettingsPrivacyStatusText);
        statusText.setText(R.string.settings_privacy_mode_enabled);

        updateRemainingTimeText();
    }

    private void showSetTimeLayout() {
        findViewById(R.id.SettingsPrivacyLayoutShowTime).setVisibility(View.GONE);
        findViewById(R.id.SettingsPrivacyLayoutSetTime).setVisibility(View.VISIBLE);
    }

    private void updateRemainingTimeText() {
        TextView timeRemainingText = (TextView) findViewById(R.id.SettingsPrivacyTimeRemainingText);
        // Integer division truncates. For example, 150,000 ms gives 2 minutes, and anything under
        // 60,000 ms gives 0. The same count chooses the plural form and fills the format argument.
        int remainingTimeInMinutes = (int) (app.getRemainingDurationInPrivacyMode() / DateUtils.MINUTE_IN_MILLIS);
        String remainingTimeString = getResources().getQuantityString(R.plurals.minutes, remainingTimeInMinutes, remainingTimeInMinutes);
        Utils.logDebug("SettingsActivity Remaining time in privacy mode: " + remainingTimeString);
        timeRemainingText.setText(remainingTimeString);
    }

    private void showReRegisterDialog() {
        DialogFragment dialog = new ReRegisterDialog();
        // The tag names this dialog in the fragment manager.
        dialog.show(getSupportFragmentManager(), "RE_REGISTER_DIALOG");
    }

    /**
     * A public static nested class, so the fragment can be re-created from its no-argument
     * constructor. OK opens MainActivity with force_registration set to true. CLEAR_TOP with
     * SINGLE_TOP means an existing MainActivity in the task is brought forward with the activities
     * above it removed, and it is not recreated. Cancel does nothing beyond the dialog's own
     * dismissal.
     */
    public static class ReRegisterDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The builder takes its look from this themed wrapper around the activity.
            ContextThemeWrapper newContext = new ContextThemeWrapper(getActivity(), R.style.time_picker_dialog_theme);
            AlertDialog.Builder builder = new AlertDialog.Builder(newContext);

            builder.setTitle(R.string.settings_title_re_register).setMessage(R.string.reregister_confirmation_message)
                    .setPositiveButton(R.string.dialog_okay, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.putExtra("force_registration", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            return builder.create();
        }
    }

    /**
     * Public, with a single View parameter: the form a layout onClick handler needs. It opens the
     * reminder times screen.
     */
    public void onDiarySetupClicked(View view) {
        startActivity(new Intent(this, ReminderTimesActivity.class));
    }

    /**
     * initialise is called before performSync on every click.
     */
    public void onTnsRussiaSyncClicked(View view) {
        TnsSdkWrapper.initialise(this);
        TnsSdkWrapper.performSync(this);
    }
}

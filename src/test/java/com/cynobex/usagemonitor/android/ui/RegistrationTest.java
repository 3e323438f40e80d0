/*
 * Starts the app with its server but does not register, launches the main screen and walks it
 * through registration by email and password, by a picked device, and by a provId read from
 * provid.txt in the app's external files directory, then on through the licence and terms screens.
 * Screens opened from the main screen are driven one after another with Host's open, waitOpen and
 * close helpers. Each step closes the previous screen back onto main before the next is awaited.
 * The helpers at the end reach the registration dialog through its more-info notice, write the
 * provId file and find the page a licence screen shows.
 */
package com.cynobex.usagemonitor.android.ui;

import static com.cynobex.usagemonitor.android.Host.acknowledgeNotice;
import static com.cynobex.usagemonitor.android.Host.click;
import static com.cynobex.usagemonitor.android.Host.close;
import static com.cynobex.usagemonitor.android.Host.open;
import static com.cynobex.usagemonitor.android.Host.submitRegistration;
import static com.cynobex.usagemonitor.android.Host.text;
import static com.cynobex.usagemonitor.android.Host.waitOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.cynobex.usagemonitor.android.Host;
import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.settings.SettingsEditor;
import com.cynobex.usagemonitor.android.ui.surveys.ReminderTimesActivity;
import com.quavatix.usagemonitor.android.UMApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/**
 * The first start and the registration and licence flows of the main screen, against the panel
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

  private UsageMonitorApplication app;
  private ActivityController<MainActivity> main;

  @Before
  public void start() throws Exception {
    // Unlike the main screen tests, nothing registers here, so the app starts unconfigured.
    Host.startAppWithServer();
    app = (UsageMonitorApplication) UMApplication.getEnvironment().getAppContext();
    main = (ActivityController<MainActivity>) Host.launch();
  }

  @Test
  public void firstStartShowsUnconfiguredStatus() {
    assertEquals("Not registered", text(main, R.id.BodyTextTitle));
    assertEquals("Register", text(main, R.id.MainButton));
  }

  @Test
  public void registersByEmailAfterAWrongPassword() throws Exception {
    Dialog dialog = openRegistrationDialog();
    // After the wrong-password notice the email field is still enabled, so the same dialog is
    // submitted again with the right password.
    submitRegistration(dialog, "panelist@panel.example", "wrong");
    acknowledgeNotice(main, "The email address or password is not correct.");
    assertTrue(dialog.findViewById(R.id.RegistrationEmailEdit).isEnabled());

    submitRegistration(dialog, "panelist@panel.example", "secret1");
    waitOpen(main, LicenceScreen1Activity.class);
    assertTrue(app.isUserRegistered());
  }

  @Test
  public void registrationHelpRequestsANewPassword() throws Exception {
    ((AlertDialog) openRegistrationDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    ActivityController<RegistrationHelpActivity> help = open(main, RegistrationHelpActivity.class);
    ((EditText) help.get().findViewById(R.id.RegHelpForgottenPasswordEmailEdit)).setText("panelist@panel.example");
    click(help, R.id.RegHelpForgottenPasswordSubmitButton);
    acknowledgeNotice(help, app.getString(R.string.reg_help_password_request_succeeded_message));
    assertTrue(help.get().isFinishing());
  }

  @Test
  public void registersTheDeviceTheUserPicks() throws Exception {
    // These credentials lead to the device picker instead of going straight to the licence.
    submitRegistration(openRegistrationDialog(), "family@panel.example", "secret2");
    ActivityController<SelectDeviceActivity> select = waitOpen(main, SelectDeviceActivity.class);
    assertEquals("Who uses this device?", text(select, R.id.titleText));
    select.get().findViewById(1).performClick();
    click(select, R.id.button);
    close(select, main, true);
    waitOpen(main, LicenceScreen1Activity.class);
    assertTrue(app.isUserRegistered());
  }

  @Test
  public void zeroConfigRegistrationOfThePickedDeviceThatFailsGoesOnToTheManualFlowWithoutItsProgress() throws Exception {
    // With a provId file present the main button starts registration without the dialog; the
    // server URL is broken after the device is picked, so the failure falls back to the more-info
    // notice, then the registration dialog without its progress dialog.
    writeProvId("PROV-2002");
    click(main, R.id.MainButton);
    ActivityController<SelectDeviceActivity> select = waitOpen(main, SelectDeviceActivity.class);
    select.get().findViewById(1).performClick();
    click(select, R.id.button);
    UMApplication.getEnvironment().getPassiveSettings().setServerUrl("localhost:1/");
    close(select, main, true);
    acknowledgeNotice(main, app.getString(R.string.register_more_info_needed_body_text));
    assertNotNull(BaseDialogFragment.findDialog(main.get(), "registration_dialog"));
    assertNull(BaseDialogFragment.findDialog(main.get(), "registration_progress_dialog"));
  }

  @Test
  public void provIdRegistrationThenDeclinedLicenceShowsItsStatusThenTheFlowAgreesTheTerms() throws Exception {
    ActivityController<LicenceScreen1Activity> licence = registerWithProvId();
    assertTrue(app.isUserRegistered());
    // The licence page is the WebView the page helper finds, and it must have loaded the
    // application's licence URL.
    assertEquals(app.getLicenceUrl(), shadowOf(page(licence)).getLastLoadedUrl());
    click(licence, R.id.LicenceDeclineButton);
    close(licence, main, true);
    assertEquals("Licence declined", text(main, R.id.BodyTextTitle));

    click(main, R.id.MainButton);
    licence = open(main, LicenceScreen1Activity.class);
    click(licence, R.id.LicenceAcceptButton);
    close(licence, main, true);
    ActivityController<LicenceScreen2Activity> terms = open(main, LicenceScreen2Activity.class);
    assertEquals(app.getTermsUrl(), shadowOf(page(terms)).getLastLoadedUrl());
    click(terms, R.id.LicencePrivacyButton);
    assertEquals(app.getPrivacyPolicyUrl(), Host.nextStarted().getStringExtra("url"));
    // Touchpoints on, as the server's survey settings may turn it on: the flow then sets up reminders.
    SettingsEditor settings = UMApplication.getEnvironment().getSurveySettings().edit();
    settings.putBoolean("touchpointsEnabled", true);
    settings.commit();
    click(terms, R.id.LicenceAcceptButton);
    close(terms, main, true);
    // After the terms come, in order, reminder setup, a survey notice, a browser page and a
    // completion notice; the terms count as agreed only once that last notice closes, and four
    // idle seconds alone do not change that.
    close(open(main, ReminderTimesActivity.class), main, true);
    ActivityController<SingleButtonNotificationActivity> survey = open(main, SingleButtonNotificationActivity.class);
    click(survey, R.id.button);
    close(survey, main, true);
    close(open(main, BrowserActivity.class), main, true);
    ActivityController<SingleButtonNotificationActivity> complete = open(main, SingleButtonNotificationActivity.class);
    shadowOf(complete.get().getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertFalse(app.areTermsAgreed());
    close(complete, main, true);
    assertTrue(app.areTermsAgreed());
  }

  private ActivityController<LicenceScreen1Activity> registerWithProvId() throws Exception {
    writeProvId("PROV-1001");
    click(main, R.id.MainButton);
    return waitOpen(main, LicenceScreen1Activity.class);
  }

  private void writeProvId(String provId) throws Exception {
    // FileWriter without append replaces any earlier provid.txt; the id is written with a trailing
    // newline.
    try (FileWriter out = new FileWriter(new File(app.getExternalFilesDir(null), "provid.txt"))) {
      out.write(provId + "\n");
    }
  }

  private Dialog openRegistrationDialog() throws Exception {
    // Registering from scratch first shows a more-info notice; the registration dialog is returned
    // only after that notice has closed.
    click(main, R.id.MainButton);
    ActivityController<SingleButtonNotificationActivity> moreInfo = waitOpen(main, SingleButtonNotificationActivity.class);
    click(moreInfo, R.id.button);
    close(moreInfo, main, true);
    return BaseDialogFragment.findDialog(main.get(), "registration_dialog").getDialog();
  }

  private static WebView page(ActivityController<?> screen) {
    // The WebView is taken as the first child of the fragment container, and the cast fails if
    // another view comes first.
    return (WebView) ((ViewGroup) screen.get().findViewById(R.id.FragmentContainer)).getChildAt(0);
  }
}

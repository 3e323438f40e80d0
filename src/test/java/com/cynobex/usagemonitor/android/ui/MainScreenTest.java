/*
 * Drives MainActivity under Robolectric after Host has started the app with its server, registered
 * and agreed the terms, then changes settings locally or on the server and checks the status title
 * and the screen its main button starts. Every test begins from the state start() builds, and the
 * application, both settings objects and the main screen controller are shared through fields with
 * the helpers. After a setting changes, refresh(main) is called before the title is read. Statuses
 * that depend on background work, such as survey sync or uploads, are polled with waitFor. The
 * helpers at the end read, as JSON, the uploads the server holds for a client.
 */
package com.cynobex.usagemonitor.android.ui;

import static com.cynobex.usagemonitor.android.Host.acknowledgeNotice;
import static com.cynobex.usagemonitor.android.Host.click;
import static com.cynobex.usagemonitor.android.Host.close;
import static com.cynobex.usagemonitor.android.Host.day;
import static com.cynobex.usagemonitor.android.Host.idle;
import static com.cynobex.usagemonitor.android.Host.nextStarted;
import static com.cynobex.usagemonitor.android.Host.put;
import static com.cynobex.usagemonitor.android.Host.refresh;
import static com.cynobex.usagemonitor.android.Host.text;
import static com.cynobex.usagemonitor.android.Host.waitFor;
import static com.cynobex.usagemonitor.android.Host.waitOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Spinner;

import com.cynobex.usagemonitor.android.Host;
import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.settings.AppSettings;
import com.cynobex.usagemonitor.android.settings.SurveySettings;
import com.cynobex.usagemonitor.android.ui.surveys.HalfHourDiariesActivity;
import com.cynobex.usagemonitor.android.ui.surveys.MySurveysProxyActivity;
import com.cynobex.usagemonitor.android.ui.surveys.ReminderTimesActivity;
import com.cynobex.usagemonitor.android.ui.surveys.TutorialsActivity;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.surveys.SurveyDefinition.SurveyType;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsDateUtils;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The main screen of a registered device that has agreed the terms: its statuses with their
 * buttons, the upload, notices and settings it reacts to, against the panel server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  /**
   * Rebuilt for each test by start(): passive holds device settings such as the server URL and
   * clientId, survey holds survey and touchpoints settings.
   */
  private UsageMonitorApplication app;
  private AppSettings passive;
  private SurveySettings survey;
  private ActivityController<MainActivity> main;

  @Before
  public void start() throws Exception {
    // Registration and agreement come before the launch, so the screen first shows a registered
    // device that has agreed the terms.
    Host.startAppWithServer();
    Host.registerAndAgree();
    app = (UsageMonitorApplication) UMApplication.getEnvironment().getAppContext();
    passive = UMApplication.getEnvironment().getPassiveSettings();
    survey = UMApplication.getEnvironment().getSurveySettings();
    main = (ActivityController<MainActivity>) Host.launch();
  }

  @Test
  public void statusButtonsOpenSurveysDashboardAndVpn() {
    assertStatusOpens("Surveys due", MySurveysProxyActivity.class);

    // With surveys off the status becomes All OK; its button reads My dashboard and starts the
    // browser with the application's dashboard URL as its url extra.
    put(passive, "surveysEnabled", false);
    refresh(main);
    assertEquals("My dashboard", text(main, R.id.MainButton));
    assertEquals(app.getDashboardUrl(), assertStatusOpens("All OK", BrowserActivity.class).getStringExtra("url"));

    // A rejected count of 3 raises Permission needed, and the title is back to All OK right after
    // the tap, so the tap itself clears that status.
    put(passive, "vpnPermissionRejectedCount", 3);
    refresh(main);
    assertEquals("Permission needed", text(main, R.id.BodyTextTitle));
    click(main, R.id.MainButton);
    assertEquals("All OK", text(main, R.id.BodyTextTitle));
  }

  @Test
  public void touchpointsStatusesLeadToTheirScreens() throws Exception {
    String surveyClientId = survey.getString("surveyClientId");
    // The server-side switch only reaches the app through syncNow, which runs before refresh reads
    // the new status.
    Host.server().setSettings(surveyClientId, "touchpointsEnabled", "true");
    survey.syncNow();
    refresh(main);
    // Touchpoints on with no reminder times set asks for diary setup, whose button opens
    // ReminderTimesActivity.
    assertStatusOpens("Diary setup needed", ReminderTimesActivity.class);

    // Both reminder times are set and the diary window runs from day offset 0 to 6, so the next
    // missing piece is the sleep and wake times.
    TouchpointsManager.getInstance().setTouchpointsWakeUpReminderTime(Calendar.getInstance());
    TouchpointsManager.getInstance().setTouchpointsLateInDayReminderTime(Calendar.getInstance());
    put(survey, "touchpointsStartDate", day(0), "touchpointsEndDate", day(6));
    refresh(main);
    assertStatusOpens("Sleep and wake times needed", HalfHourDiariesActivity.class);

    // A wake or sleep time recorded now, with pending surveys cleared, leaves nothing due, so the
    // status is All set up.
    put(survey, "touchpointsDateOfLastWakeOrSleepTime", TouchpointsDateUtils.formatDateTime(Calendar.getInstance()));
    deletePendingSurveys();
    refresh(main);
    assertStatusOpens("All set up", TutorialsActivity.class);

    // Both the settings sync and a full survey sync are run, and the survey sync is awaited,
    // before a tpHalfHour instance for the current time is added.
    Host.server().setSettings(surveyClientId, "survey.tpHalfHour", "true");
    survey.syncNow();
    SurveyManager.getInstance().syncWithServer();
    Host.waitForSurveySync();
    // With touchpointsHalfHourExpire false, the instance added for now counts as due and the
    // status reads Diary entries due.
    put(survey, "touchpointsHalfHourExpire", false);
    SurveyManager.getInstance().addSurveyInstance(SurveyManager.getInstance().makeSurveyInstance("diary-1",
        "tpHalfHour", Calendar.getInstance(), false));
    refresh(main);
    assertStatusOpens("Diary entries due", HalfHourDiariesActivity.class);

    deletePendingSurveys();
    // A window from ten to three days ago has ended; the status is read only once uploadDgpFiles
    // has emptied the survey file store.
    put(survey, "touchpointsStartDate", day(-10), "touchpointsEndDate", day(-3));
    app.uploadDgpFiles();
    waitFor(() -> UMApplication.getEnvironment().getSurveyFileStore().count() == 0);
    refresh(main);
    assertStatusOpens("Panel complete", BrowserActivity.class);
  }

  @Test
  public void surveyDownloadStatusesAndTryAgain() throws Exception {
    // Port 0 gives a free port; the socket is never accepted from, so a request to it waits
    // without a reply while the status shows Downloading surveys and the main button is hidden.
    try (ServerSocket silent = new ServerSocket(0)) {
      passive.setServerUrl("localhost:" + silent.getLocalPort() + "/");
      put(survey, "surveyClientId", null);
      SurveyManager.getInstance().syncWithServer();
      waitFor(() -> "Downloading surveys".equals(text(main, R.id.BodyTextTitle)));
      assertFalse(main.get().findViewById(R.id.MainButton).isShown());
    }
    // Leaving the try block closes the socket, which drops the waiting request and turns the
    // status to Download failed.
    waitFor(() -> "Download failed".equals(text(main, R.id.BodyTextTitle)));
    // The server URL is restored before Try again is tapped, so the retried sync succeeds and
    // surveys are due again.
    Host.pointAt(Host.server());
    click(main, R.id.MainButton);
    Host.waitForSurveySync();
    assertEquals("Surveys due", text(main, R.id.BodyTextTitle));
  }

  @Test
  public void uploadFromMenuAndFromTheNetworkIssueStatus() throws Exception {
    String clientId = passive.getString("clientId");
    // The count is taken first, so the checks hold whatever uploads setup already made; each
    // successful upload must add exactly one.
    int before = uploads(clientId);
    shadowOf(main.get()).clickMenuItem(R.id.main_menu_upload_item);
    waitFor(() -> uploads(clientId) == before + 1);

    // Nothing is expected to listen on localhost port 1, so this upload fails and leaves data
    // waiting.
    passive.setServerUrl("localhost:1/");
    shadowOf(main.get()).clickMenuItem(R.id.main_menu_upload_item);
    waitFor(() -> app.isDataToUpload());
    // The last upload is set 60000 ms in the past against an interval of 1, then the main looper
    // idles five simulated seconds and the status is polled, refreshing each time, until it reads
    // Network problem.
    put(passive, "dgpUploadIntervalNonroaming", 1, "lastUploadTime", System.currentTimeMillis() - 60000);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    waitFor(() -> {
      refresh(main);
      return "Network problem".equals(text(main, R.id.BodyTextTitle));
    });
    // With the URL restored, the Network problem button retries and the second upload reaches the
    // server.
    Host.pointAt(Host.server());
    click(main, R.id.MainButton);
    waitFor(() -> uploads(clientId) == before + 2);
  }

  @Test
  public void singleScanShowsProgressThenItsNotices() throws Exception {
    // The progress dialog is found at once, with no refresh, so the screen reacts to this setting
    // as it is written.
    put(passive, "singleScanMode", true);
    assertNotNull(BaseDialogFragment.findDialog(main.get(), "single_scan_progress_dialog"));

    // The failure notice opens first; the flags are switched to complete before its button is
    // tapped, so closing it leads to the completion notice, and acknowledging that finishes the
    // main screen.
    put(passive, "singleScanUploadFailed", true);
    ActivityController<SingleButtonNotificationActivity> failed = waitOpen(main, SingleButtonNotificationActivity.class);
    assertEquals(app.getString(R.string.app_status_single_scan_upload_failed), text(failed, R.id.bodyText));
    put(passive, "singleScanUploadFailed", false, "singleScanComplete", true);
    click(failed, R.id.button);
    close(failed, main, true);
    acknowledgeNotice(main, app.getString(R.string.app_status_single_scan_complete));
    assertTrue(main.get().isFinishing());
  }

  @Test
  public void deactivatedDeviceNoticeClosesTheApp() throws Exception {
    put(passive, "deactivateDevice", true);
    acknowledgeNotice(main, app.getString(R.string.app_status_device_deactivated));
    assertTrue(main.get().isFinishing());
  }

  @Test
  public void privacyModeStartsInSettingsAndStopsFromTheStatus() {
    ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    // Spinner position 1 is the 30-minute choice, as the recorded duration of 30 * 60000 = 1800000
    // ms shows.
    click(settings, R.id.SettingsPrivacyToggleButton);
    ((Spinner) settings.get().findViewById(R.id.SettingsPrivacySpinner)).setSelection(1);
    click(settings, R.id.SettingsPrivacySetButton);
    assertEquals(30 * 60000L, app.getLastSetDurationForPrivacyMode());

    // The main screen picks the mode up on refresh, and tapping the Privacy mode button ends it at
    // once, leaving 0 ms remaining.
    refresh(main);
    assertEquals("Privacy mode", text(main, R.id.BodyTextTitle));
    click(main, R.id.MainButton);
    assertEquals(0, app.getRemainingDurationInPrivacyMode());
    assertFalse("Privacy mode".equals(text(main, R.id.BodyTextTitle)));
  }

  /** Privacy mode counts on UMApplication's clock, made here the device's: it runs with the main looper. */
  @Test
  @Config(instrumentedPackages = "com.quavatix.usagemonitor.android.UMApplication")
  public void privacyModeFromSettingsWritesNoDataUntilItsTimeRunsOut() throws Exception {
    ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    click(settings, R.id.SettingsPrivacyToggleButton);
    ((Spinner) settings.get().findViewById(R.id.SettingsPrivacySpinner)).setSelection(1);
    click(settings, R.id.SettingsPrivacySetButton);
    // Idling 51 simulated minutes passes the 30-minute mode; the uploaded files must end with one
    // closing at privacyModeStarted and one opening at privacyModeEnded, so none spans the private
    // time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(51));
    app.uploadDgpFiles();
    waitFor(() -> dgpReasons().endsWith("registration>privacyModeStarted privacyModeEnded>interval "));
  }

  @Test
  public void privacySectionShowsOnceThePrivacyModeSettingTurnsOn() {
    put(passive, "privacyModeEnabled", false);
    ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    // The section is hidden when the screen is built with the setting off and shows only after
    // refresh once it is on.
    assertEquals(View.GONE, settings.get().findViewById(R.id.SettingsPrivacyLayout).getVisibility());
    put(passive, "privacyModeEnabled", true);
    refresh(settings);
    assertEquals(View.VISIBLE, settings.get().findViewById(R.id.SettingsPrivacyLayout).getVisibility());
  }

  @Test
  public void reRegisteringFromSettingsThenDecliningTheLicenceWritesNothingForTheNewClient() throws Exception {
    // Waiting for the store to empty first means the final count of 0 shows nothing new was
    // written, not just that earlier files were already gone.
    waitFor(() -> UMApplication.getEnvironment().getFileStore().count() == 0);
    ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    click(settings, R.id.SettingsReRegisterLayout);
    // The confirmation is a dialog fragment found by its tag; its positive button starts an
    // activity whose intent carries force_registration.
    DialogFragment confirm = (DialogFragment) settings.get().getSupportFragmentManager().findFragmentByTag("RE_REGISTER_DIALOG");
    ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    Intent intent = nextStarted();
    assertTrue(intent.getBooleanExtra("force_registration", false));

    // The started intent is delivered to the running main screen as a new intent, which brings up
    // the registration dialog.
    main.pause().newIntent(intent).resume();
    waitFor(() -> BaseDialogFragment.findDialog(main.get(), "registration_dialog") != null);
    Host.submitRegistration(BaseDialogFragment.findDialog(main.get(), "registration_dialog").getDialog(),
        "family@panel.example", "secret2");
    ActivityController<SelectDeviceActivity> select = waitOpen(main, SelectDeviceActivity.class);
    select.get().findViewById(1).performClick();
    click(select, R.id.button);
    close(select, main, true);
    ActivityController<LicenceScreen1Activity> licence = waitOpen(main, LicenceScreen1Activity.class);
    // Declining the licence for the newly registered client leaves the main screen on Licence
    // declined.
    click(licence, R.id.LicenceDeclineButton);
    close(licence, main, true);
    assertEquals("Licence declined", text(main, R.id.BodyTextTitle));

    // A menu upload after the decline still leaves the store at 0, so nothing was recorded for the
    // new client.
    shadowOf(main.get()).clickMenuItem(R.id.main_menu_upload_item);
    assertEquals(0, UMApplication.getEnvironment().getFileStore().count());
  }

  @Test
  public void reRegisterDialogStaysUsableWhenTheSettingsScreenIsRecreated() {
    ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    click(settings, R.id.SettingsReRegisterLayout);
    // The screen is recreated while the confirmation shows; the fragment is looked up again by tag
    // on the new instance and its positive button must still start registration.
    settings.recreate();
    idle();
    DialogFragment confirm = (DialogFragment) settings.get().getSupportFragmentManager().findFragmentByTag("RE_REGISTER_DIALOG");
    ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(nextStarted().getBooleanExtra("force_registration", false));
  }

  /** Checks the status title, taps its button and checks the screen it starts. */
  private Intent assertStatusOpens(String title, Class<?> screen) {
    assertEquals(title, text(main, R.id.BodyTextTitle));
    click(main, R.id.MainButton);
    Intent started = nextStarted();
    // Only the started component's class is compared, and the intent is returned so callers can
    // check extras such as the dashboard url.
    assertEquals(screen.getName(), started.getComponent().getClassName());
    return started;
  }

  private static void deletePendingSurveys() {
    // Every survey type is passed, so pending instances of any type are deleted.
    for (SurveyInstance instance : SurveyManager.getInstance().getPendingSurveys(Arrays.asList(SurveyType.values()))) {
      SurveyManager.getInstance().deleteSurveyInstance(instance);
    }
  }

  /** The start and end reasons of the DGP files the server has from this client, oldest first. */
  private String dgpReasons() {
    try {
      // Each entry of the array is itself a JSON string holding a dgp object; two files give a
      // result like "a>b c>d " with a trailing space.
      JSONArray files = new JSONArray(Host.server().getUploads(passive.getString("clientId")));
      StringBuilder reasons = new StringBuilder();
      for (int i = 0; i < files.length(); i++) {
        JSONObject dgp = new JSONObject(files.getString(i)).getJSONObject("dgp");
        reasons.append(dgp.getString("startReason")).append('>').append(dgp.getString("endReason")).append(' ');
      }
      return reasons.toString();
    } catch (Exception e) {
      // JSON errors are rethrown unchecked so the method can be called inside the lambda given to
      // waitFor.
      throw new IllegalStateException(e);
    }
  }

  private static int uploads(String clientId) {
    try {
      // Checked exceptions are wrapped for the same reason, as the count is polled inside waitFor
      // lambdas.
      return new JSONArray(Host.server().getUploads(clientId)).length();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}

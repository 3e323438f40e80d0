/*
 * Before each test the app starts against the panel server the tests run, through
 * Host.startAppWithServer, and most tests then register and agree with Host.registerAndAgree.
 * Screens are built with Robolectric and driven through Host's click and text helpers; what a tap
 * leads to is read with nextStarted, from the activities the app started, or reached with open and
 * waitOpen, which return the next screen as a controller. Only a few targets are themselves built
 * from the started intent, such as the FAQ page, so most checks stop at the intent.
 */
package com.cynobex.usagemonitor.android.ui;

import static com.cynobex.usagemonitor.android.Host.click;
import static com.cynobex.usagemonitor.android.Host.nextStarted;
import static com.cynobex.usagemonitor.android.Host.open;
import static com.cynobex.usagemonitor.android.Host.text;
import static com.cynobex.usagemonitor.android.Host.waitOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.cynobex.usagemonitor.android.Host;
import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.debug.DebugActivity;
import com.cynobex.usagemonitor.android.ui.surveys.MySurveysProxyActivity;
import com.quavatix.usagemonitor.android.UMApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The drawer and the screens it leads to (help, support, About, web pages, debug), the video
 * player, the VPN settings entry and the TNS deep link, against the panel server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAndNavigationTest {

  private UsageMonitorApplication app;

  @Before
  public void start() throws Exception {
    Host.startAppWithServer();
    app = (UsageMonitorApplication) UMApplication.getEnvironment().getAppContext();
  }

  @Test
  public void helpCallsAndEmailsSupport() throws Exception {
    Host.registerAndAgree();
    ActivityController<MainHelpActivity> help = Robolectric.buildActivity(MainHelpActivity.class).setup();
    click(help, R.id.MainHelpCallButton);
    Intent call = nextStarted();
    assertEquals(Intent.ACTION_DIAL, call.getAction());
    // Uri.encode escapes the plus and the spaces, so the dial intent's data string must match the
    // encoded number.
    assertEquals("tel:" + Uri.encode("+44 20 7946 0123"), call.getDataString());
    click(help, R.id.MainHelpEmailButton);
    // The email goes out through a chooser holding the real intent in EXTRA_INTENT; the mailto's
    // scheme-specific part is the address.
    Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("support@panel.example", email.getData().getSchemeSpecificPart());
  }

  @Test
  public void wrongSupportPasscodeIsClearedAndTheRightOneOpensSupportData() throws Exception {
    Host.registerAndAgree();
    ActivityController<MainHelpActivity> help = Robolectric.buildActivity(MainHelpActivity.class).setup();
    click(help, R.id.MainHelpSupportInfoButton);
    ActivityController<SupportPasscodeActivity> passcode = open(help, SupportPasscodeActivity.class);
    // A wrong code shows the error and clears the fields, so the last field reads empty.
    enter(passcode, "1234");
    assertEquals(View.VISIBLE, passcode.get().findViewById(R.id.SupportPasscodeErrorText).getVisibility());
    assertEquals("", text(passcode, R.id.SupportPasscodeEditText4));
    // Moves the main looper's clock on by five seconds, enough for the delayed hiding of the error
    // to run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(View.INVISIBLE, passcode.get().findViewById(R.id.SupportPasscodeErrorText).getVisibility());

    enter(passcode, "4711");
    // The right code opens the support data screen and finishes the passcode screen.
    assertEquals(SupportDataActivity.class.getName(), nextStarted().getComponent().getClassName());
    assertTrue(passcode.get().isFinishing());
  }

  @Test
  public void supportDataTestsTheVpnAndEmailsTheReport() throws Exception {
    Host.registerAndAgree();
    ActivityController<SupportDataActivity> data = Robolectric.buildActivity(SupportDataActivity.class).setup();
    assertEquals("1.0", text(data, R.id.SettingsDataAppVersion));
    data.get().findViewById(R.id.SettingsDataTestVpnButton).performClick();
    // The progress dialog stays while the VPN test runs; the result screen arrives later, so
    // waitOpen waits for it.
    assertNotNull(BaseDialogFragment.findDialog(data.get(), "TAG_TEST_VPN_PROGRESS_DIALOG"));
    ActivityController<SingleButtonNotificationActivity> result = waitOpen(data, SingleButtonNotificationActivity.class);
    assertEquals(app.getString(R.string.support_data_vpn_test_succeeded_message), text(result, R.id.bodyText));
    // Closing the result screen returns to the data screen, where the progress dialog must be
    // gone.
    Host.close(result, data, false);
    assertNull(BaseDialogFragment.findDialog(data.get(), "TAG_TEST_VPN_PROGRESS_DIALOG"));

    click(data, R.id.SettingsDataSendDataButton);
    Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("support@panel.example", email.getData().getSchemeSpecificPart());
    assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("VPN test result: "));
    // The report carries the result of the test run above, not an empty null.
    assertFalse(email.getStringExtra(Intent.EXTRA_TEXT).contains("VPN test result: null"));
  }

  @Test
  public void drawerItemsOpenTheirScreens() throws Exception {
    Host.registerAndAgree();
    ActivityController<MainActivity> main = (ActivityController<MainActivity>) Host.launch();
    // Expected screens in drawer order; index 2 and index 3 both open FaqBrowserActivity, one with
    // the dashboard and one with the FAQ page.
    Class<?>[] screens = {MainActivity.class, MySurveysProxyActivity.class, FaqBrowserActivity.class,
        FaqBrowserActivity.class, SettingsActivity.class, MainHelpActivity.class, AboutActivity.class, DebugActivity.class};
    ListView drawer = (ListView) main.get().findViewById(R.id.left_drawer);
    assertEquals(screens.length, drawer.getAdapter().getCount());
    Intent[] started = new Intent[screens.length];
    for (int i = 0; i < screens.length; i++) {
      drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
      // Moves the clock on 250 ms so a start posted with a delay after the tap runs before
      // nextStarted reads it.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
      started[i] = nextStarted();
      assertEquals(screens[i].getName(), started[i].getComponent().getClassName());
    }
    assertEquals("My dashboard", started[2].getStringExtra("title"));
    assertEquals(app.getDashboardUrl(), started[2].getStringExtra("url"));

    // The FAQ entry's intent is built into a screen to check its title and the URL its page
    // loaded.
    ActivityController<FaqBrowserActivity> faq = Robolectric.buildActivity(FaqBrowserActivity.class, started[3]).setup();
    assertEquals("FAQs", faq.get().getTitle());
    assertEquals(app.getFaqUrl(), shadowOf(page(faq)).getLastLoadedUrl());
  }

  @Test
  public void aboutShowsTheVersionAndTheLogoOpensTheVendorSite() {
    ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
    assertEquals("Version 1.0", text(about, R.id.VersionText));
    click(about, R.id.QuavaTix);
    ActivityController<BrowserActivity> browser = open(about, BrowserActivity.class);
    assertEquals("http://www.vendor.example/", shadowOf(page(browser)).getLastLoadedUrl());
    // The home item finishes the browser screen.
    shadowOf(browser.get()).clickMenuItem(android.R.id.home);
    assertTrue(browser.get().isFinishing());
  }

  @Test
  public void videoWithoutAVideoShowsTheToastAndCloses() {
    // Built with no video in its intent, the screen shows the missing-video toast and finishes at
    // once.
    VideoActivity video = Robolectric.buildActivity(VideoActivity.class).setup().get();
    assertEquals(app.getString(R.string.missing_video_error_toast), ShadowToast.getTextOfLatestToast());
    assertTrue(video.isFinishing());
  }

  @Test
  public void vpnSettingsEntryOpenedWithAnotherActionPauses() {
    // As on a device, unbinding a connection that is not bound throws.
    shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
    // The test passes if pausing does not throw: the screen, opened with another action, must not
    // unbind a connection it never bound.
    Robolectric.buildActivity(VpnConfigurationActivity.class, new Intent(Intent.ACTION_MAIN)).setup().pause();
  }

  @Test
  public void debugScreenShowsAndChangesTheServer() {
    ActivityController<DebugActivity> debug = Robolectric.buildActivity(DebugActivity.class).setup();
    assertEquals("Server in use: " + Host.server().getServerUrl(), text(debug, R.id.DebugServerText));
    ((EditText) debug.get().findViewById(R.id.DebugServerEdit)).setText("panel.test:8443/");
    click(debug, R.id.DebugServerButton);
    assertEquals("Server in use: panel.test:8443/", text(debug, R.id.DebugServerText));
    assertEquals("https://panel.test:8443/RegisterClient.ashx",
        UMApplication.getEnvironment().getPassiveSettings().getString("urlRegistration"));
    assertEquals("https://panel.test:8443/api/client/survey/Default.ashx",
        UMApplication.getEnvironment().getSurveySettings().getString("urlGetSurveyDefinition"));
  }

  @Test
  public void tnsDeepLinkSyncsTheCounters() throws Exception {
    Host.registerAndAgree();
    ComponentName browser = new ComponentName("org.browser", "org.browser.Browse");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addDataScheme("http");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
    // A browser that takes http links, so the counter link resolves to it.
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);

    // The deep link makes MainActivity open a counter URL once its window is visible; the link
    // carries the client id after rcode=.
    MainActivity main = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("tnsapp://synccounters"))).setup().get();
    // Robolectric keeps the window hidden: show it, as a device does.
    main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
    Intent counter = nextStarted();
    assertEquals(browser, counter.getComponent());
    assertTrue(counter.getDataString().contains("rcode=" + UMApplication.getEnvironment().getPassiveSettings().getString("clientId")));
  }

  private static void enter(ActivityController<SupportPasscodeActivity> passcode, String code) {
    // One digit per field, so the code needs at least four characters or substring throws.
    int[] fields = {R.id.SupportPasscodeEditText1, R.id.SupportPasscodeEditText2, R.id.SupportPasscodeEditText3,
        R.id.SupportPasscodeEditText4};
    for (int i = 0; i < fields.length; i++) {
      ((EditText) passcode.get().findViewById(fields[i])).setText(code.substring(i, i + 1));
    }
  }

  private static WebView page(ActivityController<?> screen) {
    // The web page is the first child of the fragment container.
    return (WebView) ((ViewGroup) screen.get().findViewById(R.id.FragmentContainer)).getChildAt(0);
  }
}

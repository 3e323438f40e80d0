package com.cynobex.usagemonitor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cynobex.usagemonitor.android.settings.BaseSettings;
import com.cynobex.usagemonitor.android.settings.SettingsEditor;
import com.cynobex.usagemonitor.android.ui.SingleButtonNotificationActivity;
import com.quavatix.usagemonitor.android.UMApplication;
import com.quavatix.usagemonitor.android.device.IoUtils;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

/**
 * Test helper (not a test): plays Android's part for the app under Robolectric. It starts each
 * test as a new process, binds and starts the app's LocalService (Robolectric only records
 * bindService and startService), points the app at the panel server stand-in, launches the
 * LAUNCHER activity, opens the screens the app starts and hands their results back, and runs the
 * main thread while background work goes on.
 */
public final class Host {

  /** Process-wide singletons of the app and the libraries it uses, as "class#field". */
  private static final String[] SINGLETONS = {
      "com.cynobex.usagemonitor.android.settings.PersistentStore#instances",
      "com.cynobex.usagemonitor.android.EventHub#instance",
      "com.cynobex.usagemonitor.android.ErrorLog#instance",
      "com.cynobex.usagemonitor.android.TimeCorrectionManager#instance",
      "com.quavatix.usagemonitor.android.BroadcastSender#instance",
      "com.quavatix.usagemonitor.android.surveys.SurveyManager#instance",
      "com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager#instance",
      "com.quavatix.GtmManager#instance",
      "ru.pelmeria.TnsCounter#instance",
      "ru.pelmeria.InstallationId#cachedId",
      "com.quavatix.android.vpnlib.postics.PostIcsVpnManager#instance",
      "com.quavatix.android.vpnlib.VpnManagerService#vpnManager",
      "com.quavatix.android.wakeintentservice.WakeIntentService#wakeLock",
      "com.google.android.gms.tagmanager.TagManager#instance",
      "android.support.v4.content.LocalBroadcastManager#mInstance"};

  private static LocalService localService;
  private static ServiceController<LocalService> service;
  private static int startId;
  private static StandInServer server;

  private Host() {
  }

  /**
   * Before the Application is created: a new process (the app's singletons empty), the device's
   * id (which Robolectric leaves unset), and the app's LocalService ready for its bindService.
   */
  public static void prepareProcess() throws ReflectiveOperationException {
    for (String singleton : SINGLETONS) {
      String[] parts = singleton.split("#");
      Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
      field.setAccessible(true);
      if (field.get(null) instanceof Map) {
        ((Map<?, ?>) field.get(null)).clear();
      } else {
        field.set(null, null);
      }
    }
    Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5c1d2e3f4a5b6c7d");
    localService = new LocalService();
    ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
    Method bind = ShadowInstrumentation.class.getDeclaredMethod("setComponentNameAndServiceForBindService",
        ComponentName.class, android.os.IBinder.class);
    bind.setAccessible(true);
    bind.invoke(instrumentation, new ComponentName("com.cynobex.usagemonitor.android", LocalService.class.getName()),
        localService.onBind(null));
    service = null;
    startId = 0;
  }

  /** Right after Application.onCreate: the screens get the sandbox's class loader (see SandboxResources). */
  public static void applicationCreated(Application application) {
    application.registerActivityLifecycleCallbacks(new SandboxResources());
  }

  /** Creates LocalService, before the app's bind completes, and hands it the intents it was started with. */
  public static void startService() {
    Application application = RuntimeEnvironment.getApplication();
    service = ServiceController.of(localService, new Intent(application, LocalService.class)).create();
    deliverStartedServices();
  }

  /**
   * Starts the manifest's Application for the start command (the tests get theirs, with the same
   * host part, from robolectric.properties).
   */
  public static Application startApp() throws Exception {
    prepareProcess();
    Application application = RuntimeEnvironment.getApplication();
    applicationCreated(application);
    startService();
    idle();
    return application;
  }

  /** Points the test's app at a new stand-in (the one of the test before is stopped). */
  public static void startAppWithServer() throws Exception {
    if (server == null) {
      Runtime.getRuntime().addShutdownHook(new Thread(Host::stopServer));
    }
    stopServer();
    server = StandInServer.start();
    pointAt(server);
    idle();
  }

  /**
   * AppCompat screens wrap their Resources in a Resources made with the public constructor, which
   * loads drawable classes named in framework XML (e.g. the progress spinner) through the JVM's
   * system class loader: on a device that loader holds the framework, here it does not hold
   * Robolectric's. The wrapper is given the loader of the framework classes instead.
   */
  private static final class SandboxResources implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
      try {
        Field loader = Resources.class.getDeclaredField("mClassLoader");
        loader.setAccessible(true);
        loader.set(activity.getResources(), Resources.class.getClassLoader());
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
  }

  private static void stopServer() {
    try {
      if (server != null) {
        server.stop();
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The stand-in the tests' app is pointed at. */
  public static StandInServer server() {
    return server;
  }

  /**
   * Registers the panel account of one device and agrees the terms, as the registration flow
   * does, then waits for the survey sync that follows registration to end.
   */
  public static void registerAndAgree() throws Exception {
    final UMApplication app = (UMApplication) RuntimeEnvironment.getApplication();
    final boolean[] registered = {false};
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        app.acknowledgeBroadcast(intent);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
        registered[0] = true;
      }
    }, new IntentFilter("ACTION_REGISTRATION_SUCCEEDED"));
    app.register("panelist@panel.example", "secret1", null);
    waitFor(() -> registered[0]);
    app.acceptedTerms();
    waitForSurveySync();
  }

  /** Waits until no survey sync runs. */
  public static void waitForSurveySync() throws Exception {
    Field syncing = SurveyManager.class.getDeclaredField("syncInProgress");
    syncing.setAccessible(true);
    waitFor(() -> {
      try {
        return !syncing.getBoolean(SurveyManager.getInstance());
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    });
  }

  /** Writes settings (key, value, key, value...) as a settings download does. */
  public static void put(BaseSettings settings, Object... keysAndValues) {
    SettingsEditor editor = settings.edit();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      String key = (String) keysAndValues[i];
      Object value = keysAndValues[i + 1];
      if (value == null) {
        editor.remove(key);
      } else if (value instanceof Boolean) {
        editor.putBoolean(key, (Boolean) value);
      } else if (value instanceof Integer) {
        editor.putInteger(key, (Integer) value);
      } else if (value instanceof Long) {
        editor.putLong(key, (Long) value);
      } else {
        editor.putString(key, (String) value);
      }
    }
    editor.commit();
    idle();
  }

  /** A date setting (yyyy/MM/dd) some days from today. */
  public static String day(int daysFromToday) {
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DAY_OF_YEAR, daysFromToday);
    return String.format("%1$tY/%1$tm/%1$td", day);
  }

  /** Leaves the screen and comes back to it, as the user does. */
  public static void refresh(ActivityController<?> screen) {
    screen.pause().resume();
    idle();
  }

  /** Points the app at the stand-in through its serverUrl settings. */
  public static void pointAt(StandInServer server) {
    UMApplication.getEnvironment().getPassiveSettings().setServerUrl(server.getServerUrl());
    UMApplication.getEnvironment().getSurveySettings().setServerUrl(server.getServerUrl());
  }

  /** Hands LocalService the intents it was started with, then runs what is due on the main thread. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    deliverStartedServices();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Hands LocalService the intents the app has started it with since the last call. */
  public static void deliverStartedServices() {
    Application application = RuntimeEnvironment.getApplication();
    for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
      if (LocalService.class.getName().equals(intent.getComponent().getClassName())) {
        service.get().onStartCommand(intent, 0, ++startId);
      }
    }
  }

  /** Runs the main thread until the condition holds, while the app's background work goes on. */
  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      idle();
      if (condition.getAsBoolean()) {
        return;
      }
    }
    fail("timed out");
  }

  /** Launches the activity the manifest names for the launcher, as the home screen does. */
  public static ActivityController<? extends Activity> launch() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    ActivityController<? extends Activity> launched = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    idle();
    return launched;
  }

  /** The next intent the app started an activity with, or null. */
  public static Intent nextStarted() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /** Waits for the app to start the screen, then opens it. */
  public static <T extends Activity> ActivityController<T> waitOpen(ActivityController<?> below, Class<T> type)
      throws InterruptedException {
    waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    return open(below, type);
  }

  /** Fills in the registration dialog's email and password and taps its positive button. */
  public static void submitRegistration(Dialog dialog, String email, String password) {
    ((EditText) dialog.findViewById(R.id.RegistrationEmailEdit)).setText(email);
    ((EditText) dialog.findViewById(R.id.RegistrationPasswordEdit)).setText(password);
    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  /** Taps the view with the id on the screen. */
  public static void click(ActivityController<?> screen, int id) {
    screen.get().findViewById(id).performClick();
    idle();
  }

  /** The text of the TextView (or Button) with the id on the screen. */
  public static String text(ActivityController<?> screen, int id) {
    return ((TextView) screen.get().findViewById(id)).getText().toString();
  }

  /** Opens the screen the app started last, of the given class: the screen below it pauses. */
  public static <T extends Activity> ActivityController<T> open(ActivityController<?> below, Class<T> type) {
    Intent intent = nextStarted();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    below.pause();
    ActivityController<T> opened = Robolectric.buildActivity(type, intent).setup();
    idle();
    return opened;
  }

  /** Waits for the one-button notice, checks its text and taps its button, back to the screen below. */
  public static void acknowledgeNotice(ActivityController<?> below, String expectedText) throws InterruptedException {
    ActivityController<SingleButtonNotificationActivity> notice = waitOpen(below, SingleButtonNotificationActivity.class);
    assertEquals(expectedText, text(notice, R.id.bodyText));
    click(notice, R.id.button);
    close(notice, below, true);
  }

  /** Closes a screen (already finished, or by back): its result goes to the screen below, which resumes. */
  public static void close(ActivityController<?> screen, ActivityController<?> below, boolean forResult) {
    if (!screen.get().isFinishing()) {
      screen.get().onBackPressed();
    }
    ShadowActivity shadow = shadowOf(screen.get());
    if (forResult) {
      shadowOf(below.get()).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }
    screen.pause().stop().destroy();
    below.resume();
    idle();
  }

  /** The texts shown on the screen, one a line, in layout order (action bar title included). */
  public static String texts(Activity activity) {
    StringBuilder texts = new StringBuilder();
    collectTexts(activity.getWindow().getDecorView(), texts);
    return texts.toString();
  }

  private static void collectTexts(View view, StringBuilder texts) {
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectTexts(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }

  /** The JSON text of a stored data file. */
  public static String readDataFile(DgpFile file) throws Exception {
    try (InputStream in = new GZIPInputStream(file.openStream())) {
      return new String(IoUtils.readFully(in), "UTF-8");
    }
  }

  /** Draws the screen into a PNG file (needs Robolectric's native graphics). */
  public static void writePng(Activity activity, File file) throws Exception {
    View view = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    try (OutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}

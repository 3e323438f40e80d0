package com.cynobex.usagemonitor.android;

import android.app.Activity;

import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

/**
 * The start command (not a test; see README "Start"): runs the app as Android does, under
 * Robolectric, against the panel server stand-in, and shows its first screen: the texts on
 * standard output and a picture in first-screen.png in the build directory.
 */
@RunWith(RobolectricTestRunner.class)
// The manifest's Application, in place of the tests' host Application named in robolectric.properties.
@Config(application = UsageMonitorApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  @Test
  public void start() throws Exception {
    StandInServer server = StandInServer.start();
    try {
      Host.startApp();
      Host.pointAt(server);
      Activity first = Host.launch().get();

      // The build directory is where Maven put the stand-in's classes.
      File png = new File(new File(System.getProperty("stub.server.classes")).getParentFile(), "first-screen.png");
      Host.writePng(first, png);
      System.out.println("=== First screen: " + first.getClass().getName() + " ===");
      System.out.print(Host.texts(first));
      System.out.println("=== Picture: " + png + " ===");
    } finally {
      server.stop();
    }
  }
}

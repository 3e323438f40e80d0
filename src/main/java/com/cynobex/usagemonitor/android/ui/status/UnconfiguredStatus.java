package com.cynobex.usagemonitor.android.ui.status;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * Concrete implementation of a status panel for the unregistered case
 *
 */
public class UnconfiguredStatus extends Status {
  /**
   * Constructor
   *
   * @param application app instance
   */
  public UnconfiguredStatus(UsageMonitorApplication application) {
    super(application);

    // Unregistered state: red, and its button starts registration. Title, body and button label
    // are read from string resources once, when the object is built.
    color = StatusColor.RED;
    action = StatusAction.REGISTRATION;
    iconId = R.drawable.unconfigured;
    title = application.getString(R.string.main_screen_unconfigured_body_text_title);
    body = application.getString(R.string.main_screen_unconfigured_body_text);
    buttonLabel = application.getString(R.string.main_screen_unconfigured_button_label);
  }
}

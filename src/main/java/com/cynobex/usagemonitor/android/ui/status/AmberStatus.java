package com.cynobex.usagemonitor.android.ui.status;

import com.cynobex.usagemonitor.android.R;
import com.cynobex.usagemonitor.android.ui.UsageMonitorApplication;

/**
 * Concrete implementation of a status panel for the amber case
 *
 */
public class AmberStatus extends Status {
  /**
   * Constructor
   *
   * @param application app instance
   */
  public AmberStatus(UsageMonitorApplication application) {
    super(application);

    // Amber state for a rejected VPN permission, going by the string resources; its button maps to
    // the CONNECT action.
    color = StatusColor.AMBER;
    action = StatusAction.CONNECT;
    iconId = R.drawable.status_amber;
    title = application.getString(R.string.status_vpn_permission_rejected_title);
    body = application.getString(R.string.status_vpn_permission_rejected_body);
    buttonLabel = application.getString(R.string.status_vpn_permission_rejected_button);
  }
}

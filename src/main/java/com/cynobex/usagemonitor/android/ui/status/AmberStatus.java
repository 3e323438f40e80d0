package com.cynobex.usagemonitor.android.ui.status;

import com.cynobex.usagemonitor.android.AppResources;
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
    iconId = AppResources.drawable.status_amber;
    title = application.getString(AppResources.StringRes.status_vpn_permission_rejected_title);
    body = application.getString(AppResources.StringRes.status_vpn_permission_rejected_body);
    buttonLabel = application.getString(AppResources.StringRes.status_vpn_permission_rejected_button);
  }
}

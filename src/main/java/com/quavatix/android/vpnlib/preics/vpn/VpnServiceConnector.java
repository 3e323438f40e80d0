/*
 * Wraps a Context to start and bind the VPN service by the action android.net.vpn.SERVICE, and to
 * register a receiver for vpn.connectivity broadcasts. The static createProfile instantiates the
 * profile class for a VpnType and is used both by VpnProfile.CREATOR and by the PPTP fallback.
 */
package com.quavatix.android.vpnlib.preics.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;

public class VpnServiceConnector {

  public static final String TAG = VpnServiceConnector.class.getSimpleName();
  private Context context;

  public VpnServiceConnector(Context context) {
    this.context = context;
  }

  public static VpnProfile createProfile(VpnType type, boolean customized) {
    VpnProfile p = null;
    try {
      // Requires an accessible no-argument constructor; instantiation and access failures return
      // null instead of throwing.
      p = type.getProfileClass().newInstance();
      p.setCustomized(customized);
    } catch (InstantiationException e) {
      p = null;
    } catch (IllegalAccessException e) {
      p = null;
    }
    return p;
  }

  public void startService() {
    Intent service = new Intent("android.net.vpn.SERVICE");
    context.startService(service);
  }

  public boolean bindService(ServiceConnection connection) {
    Intent service = new Intent("android.net.vpn.SERVICE");
    // Flag 0 omits BIND_AUTO_CREATE, so the bind depends on the service already being started,
    // which startAndBind does first; startAndBind ignores the returned result.
    return context.bindService(service, connection, 0);
  }

  public void startAndBind(ServiceConnection connection) {
    startService();
    bindService(connection);
  }

  public void registerStateReceiver(BroadcastReceiver receiver) {
    IntentFilter filter = new IntentFilter();

    filter.addAction("vpn.connectivity");
    context.registerReceiver(receiver, filter);
  }
}

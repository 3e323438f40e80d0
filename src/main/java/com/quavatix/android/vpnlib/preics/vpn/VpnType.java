package com.quavatix.android.vpnlib.preics.vpn;

/**
 * The VPN types of the system's pre-ICS VPN service, each with its profile class. Parcels carry
 * the constant's name (VpnProfile.writeToParcel), so the names must stay as the system has them.
 */
public enum VpnType {
  PPTP(PptpProfile.class),
  L2TP(L2tpProfile.class),
  L2TP_IPSEC(L2tpIpsecProfile.class);

  private final Class<? extends VpnProfile> profileClass;

  VpnType(Class<? extends VpnProfile> profileClass) {
    this.profileClass = profileClass;
  }

  public Class<? extends VpnProfile> getProfileClass() {
    return profileClass;
  }
}

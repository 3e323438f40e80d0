/*
 * A PPTP VPN profile that adds an encryption flag, on by default, to its parcel after the base
 * profile's fields, written as 1 or 0.
 */
package com.quavatix.android.vpnlib.preics.vpn;

import android.os.Parcel;

public class PptpProfile extends VpnProfile {
  private boolean encryption = true;

  @Override
  public VpnType getType() {
    return VpnType.PPTP;
  }

  public void setEncryptionEnabled(boolean enabled) {
    encryption = enabled;
  }

  @Override
  protected void readFromParcel(Parcel in) {
    super.readFromParcel(in);
    encryption = (in.readInt() > 0);
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    super.writeToParcel(parcel, flags);
    parcel.writeInt(encryption ? 1 : 0);
  }
}

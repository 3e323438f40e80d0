/*
 * L2TP profile that appends a secret-enabled flag, as int 1 or 0, and then the secret after the
 * base profile fields. On read, any positive int counts as enabled.
 */
package com.quavatix.android.vpnlib.preics.vpn;

import android.os.Parcel;

public class L2tpProfile extends VpnProfile {
  private boolean secretEnabled;
  private String secret;

  @Override
  public VpnType getType() {
    return VpnType.L2TP;
  }

  @Override
  protected void readFromParcel(Parcel in) {
    super.readFromParcel(in);
    secretEnabled = (in.readInt() > 0);
    secret = in.readString();
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    super.writeToParcel(parcel, flags);
    parcel.writeInt(secretEnabled ? 1 : 0);
    parcel.writeString(secret);
  }
}

/*
 * On devices whose manufacturer string equals samsung, ignoring case, appends two zero ints to a
 * parcel; on all other devices it writes nothing.
 */
package com.quavatix.android.vpnlib.preics.vpn;

import android.os.Build;
import android.os.Parcel;

public class ParcelWorkaround {
  public static final void writeSamsungPadding(Parcel parcel) {
    if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
      parcel.writeInt(0);
      parcel.writeInt(0);
    }
  }
}

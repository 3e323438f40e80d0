/*
 * States a managed VPN connection can be in, parcelled as their ordinal.
 */
package com.quavatix.android.vpnlib;

import android.os.Parcel;
import android.os.Parcelable;

public enum VpnState implements Parcelable {
    CONNECTING,
    DISCONNECTING,
    CANCELLED,
    CONNECTED,
    IDLE,
    UNUSABLE,

    REQUIRE_USER_PERMISSION,
    USER_DENIED_PERMISSION,  /* Signals that the user denied the permission prompt */

    /**
     * UNKNOWN is VpnManager's initial state and the one it sets on each applied configuration
     * change.
     */
    UNKNOWN;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so reader and writer must share the same constant order.
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<VpnState> CREATOR
            = new Parcelable.Creator<VpnState>() {
        public VpnState readFromParcel(Parcel in) {
            // An int outside 0..8 throws ArrayIndexOutOfBoundsException.
            return VpnState.values()[in.readInt()];
        }

        public VpnState[] createArray(int size) {
            return new VpnState[size];
        }

        // The Parcelable methods delegate to readFromParcel and createArray.
        @Override
        public VpnState createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public VpnState[] newArray(int size) {
            return createArray(size);
        }
    };
}

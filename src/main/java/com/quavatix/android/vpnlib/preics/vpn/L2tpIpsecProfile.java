/*
 * L2TP-over-IPsec profile that appends the IPsec secret and then the identifier after the L2TP
 * fields. Read and write must keep that same order.
 */
package com.quavatix.android.vpnlib.preics.vpn;

import android.os.Parcel;

public class L2tpIpsecProfile extends L2tpProfile {

	private String ipsecIdentifier;
	private String ipsecSecret;

	@Override
    public VpnType getType() {
		return VpnType.L2TP_IPSEC;
	}

	@Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        ipsecSecret = in.readString();
        ipsecIdentifier = in.readString();
	}

	@Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(ipsecSecret);
        parcel.writeString(ipsecIdentifier);
	}
}

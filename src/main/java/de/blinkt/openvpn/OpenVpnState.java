/*
 * Parcels each state as its ordinal and restores it by indexing values().
 */
package de.blinkt.openvpn;

import android.os.Parcel;
import android.os.Parcelable;

public enum OpenVpnState implements Parcelable
{
	RESOLVE,WAIT,AUTH,GET_CONFIG,ASSIGN_IP,ADD_ROUTES,CONNECTED,RECONNECTING,DISCONNECTED,EXITING;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(ordinal());
	}

	public static final Creator<OpenVpnState> CREATOR = new Creator<OpenVpnState>()
	{
		@Override
		public OpenVpnState createFromParcel(Parcel source)
		{
			// Reordering or inserting constants changes which state an ordinal written earlier
			// decodes to.
			return OpenVpnState.values()[source.readInt()];
		}
		@Override
		public OpenVpnState[] newArray(int size)
		{
			return new OpenVpnState[size];
		}
	};
}

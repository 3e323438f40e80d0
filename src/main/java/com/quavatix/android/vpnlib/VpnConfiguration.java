/*
 * Holds the VPN credentials, host, profile and timing settings, with only enabled mutable. It is
 * passed between components as a Parcelable and compared with equals to detect changes. Both
 * constructors reject null strings with InvalidParameterException. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, and hashCode, equals and toString cover
 * all seven fields.
 */
package com.quavatix.android.vpnlib;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.InvalidParameterException;

public class VpnConfiguration implements Parcelable {

	public final String userName;
	public final String userPassword;
	public final String profileName;
	public final String hostName;

	/**
	 * Period of the recurring state check; VpnManager schedules nothing recurring when it is zero
	 * or negative.
	 */
	public final long stateCheckInterval; // ms
	/**
	 * Delay VpnManager waits after an UNUSABLE state before resuming checks.
	 */
	public final long retryUnusableConnectionInterval; // ms

	/**
	 * Not final, and part of equals and hashCode, so changing it alters both.
	 */
	public boolean enabled;

	/**
	 * The parameter order puts hostName before profileName, unlike the field declarations.
	 */
	public VpnConfiguration(String userName, String userPassword, String hostName, String profileName,
			long stateCheckInterval, boolean enabled, long retryUnusableConnectionInterval) {	
		if (userName == null) {
			throw new InvalidParameterException("User name parameter cannot be null");
		}
		if (userPassword == null) {
			throw new InvalidParameterException("User password parameter cannot be null");
		}
		if (hostName == null) {
			throw new InvalidParameterException("Host name parameter cannot be null");
		}
		if (profileName == null) {
			throw new InvalidParameterException("Profile name parameter cannot be null");
		}
		
		this.userName = userName;
		this.userPassword = userPassword;
		this.hostName = hostName;
		this.profileName = profileName;
		this.stateCheckInterval = stateCheckInterval;
		this.enabled = enabled;
		this.retryUnusableConnectionInterval = retryUnusableConnectionInterval;
	}

	/**
	 * Reads in writeToParcel's order: four strings, a long, a byte for enabled (1 is true,
	 * anything else false), then a long. A null string in the parcel makes this throw after
	 * reading.
	 */
	public VpnConfiguration(Parcel in) {
		this.userName = in.readString();
		this.userPassword = in.readString();
		this.hostName = in.readString();
		this.profileName = in.readString();
		this.stateCheckInterval = in.readLong();
		this.enabled = in.readByte() == 1;
		this.retryUnusableConnectionInterval = in.readLong();
		
		if (userName == null) {
			throw new InvalidParameterException("User name parameter cannot be null");
		}
		if (userPassword == null) {
			throw new InvalidParameterException("User password parameter cannot be null");
		}
		if (hostName == null) {
			throw new InvalidParameterException("Host name parameter cannot be null");
		}
		if (profileName == null) {
			throw new InvalidParameterException("Profile name parameter cannot be null");
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Standard 31-based hash: 1231 and 1237 are the usual boolean hash values, and each long
		// is folded to an int by xoring its high and low halves.
		result = prime * result + (enabled ? 1231 : 1237);
		result = prime * result + ((hostName == null) ? 0 : hostName.hashCode());
		result = prime * result + (int) (stateCheckInterval ^ (stateCheckInterval >>> 32));
		result = prime * result + ((profileName == null) ? 0 : profileName.hashCode());
		result = prime * result + ((userName == null) ? 0 : userName.hashCode());
		result = prime * result + ((userPassword == null) ? 0 : userPassword.hashCode());
		result = prime * result
				+ (int) (retryUnusableConnectionInterval ^ (retryUnusableConnectionInterval >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VpnConfiguration other = (VpnConfiguration) obj;
		if (enabled != other.enabled)
			return false;
		if (hostName == null) {
			if (other.hostName != null)
				return false;
		} else if (!hostName.equals(other.hostName))
			return false;
		if (stateCheckInterval != other.stateCheckInterval)
			return false;
		if (retryUnusableConnectionInterval != other.retryUnusableConnectionInterval)
			return false;		
		if (profileName == null) {
			if (other.profileName != null)
				return false;
		} else if (!profileName.equals(other.profileName))
			return false;
		if (userName == null) {
			if (other.userName != null)
				return false;
		} else if (!userName.equals(other.userName))
			return false;
		if (userPassword == null) {
			if (other.userPassword != null)
				return false;
		} else if (!userPassword.equals(other.userPassword))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Each password character other than a line terminator becomes an asterisk, so the log
		// shows its length but not its text; for example, abc123 prints as six asterisks.
		return "VpnConfiguration [userName=" + userName + ", userPassword="
				+ userPassword.replaceAll(".", "*") + ", profileName=" + profileName + ", hostName=" + hostName
				+ ", stateCheckInterval=" + stateCheckInterval + ", enabled=" + enabled
				+ ", retryUnusableConnectionInterval=" + retryUnusableConnectionInterval + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userName);
		dest.writeString(userPassword);
		dest.writeString(hostName);
		dest.writeString(profileName);
		dest.writeLong(stateCheckInterval);
		// enabled travels as one byte, 1 or 0, matching the readByte check in the Parcel
		// constructor.
		dest.writeByte((byte) (enabled ? 1 : 0));
		dest.writeLong(retryUnusableConnectionInterval);
	}
	
	/**
	 * Required by Parcelable; createFromParcel delegates to the Parcel constructor, so a parcel
	 * holding a null string fails there.
	 */
	public static final Parcelable.Creator<VpnConfiguration> CREATOR
    	= new Parcelable.Creator<VpnConfiguration>() {
		public VpnConfiguration createFromParcel(Parcel in) {
			return new VpnConfiguration(in);
		}

		public VpnConfiguration[] newArray(int size) {
			return new VpnConfiguration[size];
		}
	};
}

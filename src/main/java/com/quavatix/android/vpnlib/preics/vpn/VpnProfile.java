/*
 * Abstract base for VPN profiles sent to the service. Its parcel layout is the type name, the
 * customized flag as 1 or 0, six strings (name, id, serverName, username, password, domain), then
 * the manufacturer padding, with subclass fields appended after that. CREATOR reads the type and
 * flag itself, creates the matching subclass through VpnServiceConnector.createProfile, and hands
 * the rest of the parcel to readFromParcel. The state field is transient, so Java serialization
 * skips it.
 */
package com.quavatix.android.vpnlib.preics.vpn;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavatix.android.vpnlib.VpnState;

import java.io.Serializable;

public abstract class VpnProfile implements Parcelable, Serializable {
  private String name;
  private String id;
  private String serverName;
  private String username;
  private String password;
  private String domain;
  private boolean customized;
  private transient VpnState state = VpnState.IDLE;

  public static final Parcelable.Creator<VpnProfile> CREATOR = new Parcelable.Creator<VpnProfile>() {
    @Override
    public VpnProfile createFromParcel(Parcel parcel) {
      // An unrecognised type name makes valueOf throw IllegalArgumentException.
      VpnType type = Enum.valueOf(VpnType.class, parcel.readString());
      boolean customized = (parcel.readInt() > 0);
      VpnProfile p = VpnServiceConnector.createProfile(type, customized);
      // Null when the type's profile class could not be instantiated; the rest of the parcel is
      // then left unread.
      if (p == null) return null;
      p.readFromParcel(parcel);
      return p;
    }

    @Override
    public VpnProfile[] newArray(int size) {
      return new VpnProfile[size];
    }
  };

  public void setName(String name) {
    this.name = name;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }

  void setCustomized(boolean customized) {
    this.customized = customized;
  }

  /**
   * Reads the fields after the type and flag, which CREATOR has already consumed, in the same
   * order writeToParcel wrote them.
   */
  protected void readFromParcel(Parcel in) {
    name = in.readString();
    id = in.readString();
    serverName = in.readString();
    username = in.readString();
    password = in.readString();
    domain = in.readString();
  }

  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(getType().toString());
    parcel.writeInt(customized ? 1 : 0);
    parcel.writeString(name);
    parcel.writeString(id);
    parcel.writeString(serverName);
    parcel.writeString(username);
    parcel.writeString(password);
    parcel.writeString(domain);
    ParcelWorkaround.writeSamsungPadding(parcel);
  }

  public abstract VpnType getType();

  public int describeContents() {
    return 0;
  }
}

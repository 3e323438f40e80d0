/*
 * Binder interface to the platform VPN service under the descriptor android.net.vpn.IVpnService.
 * connect, disconnect and saveProfile use transaction codes 1, 2 and 3. VpnServiceStub decodes
 * incoming transactions and calls the implementation; VpnServiceProxy encodes calls on the client
 * side. A profile travels as an int presence flag, 1 or 0, followed by its Parcelable contents,
 * and is rebuilt on receipt with VpnProfile.CREATOR.
 */
package com.quavatix.android.vpnlib.preics.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IVpnService extends IInterface {

	public abstract boolean connect(Object vpnProfile, String username, String password) throws RemoteException;

	public abstract void disconnect() throws RemoteException;
	
	public abstract void saveProfile(Object vpnProfile) throws RemoteException;

	abstract class VpnServiceStub extends Binder implements IVpnService {

		/**
		 * Cast an IBinder object into an  IVpnService interface,
		 * generating a proxy if needed.
		 */
		public static IVpnService asInterface(IBinder obj) {

			if ((obj == null)) {
				return null;
			}

			// An object in the same process is returned directly; any other binder is wrapped in a
			// proxy.
			IInterface iin = obj.queryLocalInterface("android.net.vpn.IVpnService");

			if (((iin != null) && (iin instanceof IVpnService))) {
				return ((IVpnService) iin);
			}

			return new VpnServiceProxy(obj);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			boolean result = true;

			switch (code) {
			case INTERFACE_TRANSACTION:  {
				reply.writeString("android.net.vpn.IVpnService");
				break;
			}
			case 1: {
				data.enforceInterface("android.net.vpn.IVpnService");
				Object _arg0;

				// A flag of 0 stands for a null profile, and nothing else for it is read.
				if ((data.readInt() != 0)) {
					_arg0 = VpnProfile.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}

				String _arg1 = data.readString();
				String _arg2 = data.readString();
				boolean _result = this.connect(_arg0, _arg1, _arg2);
				// The reply holds the no-exception marker followed by the boolean result as 1 or
				// 0, in the order the proxy reads them.
				reply.writeNoException();
				reply.writeInt(((_result) ? 1 : 0));
				break;
			}
			case 2: {

				data.enforceInterface("android.net.vpn.IVpnService");
				this.disconnect();
				reply.writeNoException();
				break;
			}
			case 3: {

				data.enforceInterface("android.net.vpn.IVpnService");
				Object _arg0;
				if ((data.readInt() != 0)) {
					_arg0 = VpnProfile.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				this.saveProfile(_arg0);
				reply.writeNoException();
				break;
			}
			default: {
				// Unknown codes, including other system transactions, go to Binder's default
				// handling.
				result = super.onTransact(code, data, reply, flags);
			}
			}

			return result;
		}

		private static class VpnServiceProxy implements IVpnService {
			private IBinder remote;

			VpnServiceProxy(IBinder remote) {
				this.remote=remote;
			}

			public IBinder asBinder() {
				return this.remote;
			}

			public boolean connect(Object profile, String username, String password) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result;

				try {
					data.writeInterfaceToken("android.net.vpn.IVpnService");

					// A non-null profile must implement Parcelable or the cast below throws
					// ClassCastException.
					if ((profile != null)) {
						data.writeInt(1);
						((Parcelable) profile).writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}

					data.writeString(username);
					data.writeString(password);
					this.remote.transact(1, data, reply, 0);
					// Rethrows any exception the service wrote into the reply before the result is
					// read.
					reply.readException();
					result = reply.readInt() != 0;
				} finally {
					// Both parcels are recycled in finally, so they go back to the pool even when
					// transact or readException throws.
					reply.recycle();
					data.recycle();
				}

				return result;
			}

			public void disconnect() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("android.net.vpn.IVpnService");
					this.remote.transact(2, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			public void saveProfile(Object p) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("android.net.vpn.IVpnService");

					if ((p != null)) {
						data.writeInt(1);
						((Parcelable) p).writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}

					this.remote.transact(3, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}

/*
 * Carries update callbacks (progress text, success and error codes) between processes over Android
 * Binder. Stub receives incoming transactions, checks the interface token, reads the arguments and
 * calls the matching method of a local subclass. Proxy does the reverse: it writes the arguments
 * into a Parcel and sends them to the remote binder. asInterface picks between the two for a given
 * IBinder.
 */
package com.pos.sdk.accessory;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPosSPUpdateListener extends IInterface {

	public void onProgressUpdate(String progress) throws RemoteException;

	public void onSuccess(int component, int version) throws RemoteException;

	public void onError(int component, int error) throws RemoteException;

	public static abstract class Stub extends Binder implements IPosSPUpdateListener {
		private static final String DESCRIPTOR = "com.pos.sdk.accessory.IPosSPUpdateListener";

		/**
		 * Stub and Proxy share these codes, numbered upward from FIRST_CALL_TRANSACTION, so
		 * renumbering or reordering them changes what the other side decodes.
		 */
		static final int TRANSACTION_onProgressUpdate = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 2;

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.pos.sdk.accessory. IPosSPUpdateListener interface,
		 * generating a proxy if needed.
		 */
		public static IPosSPUpdateListener asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A non-null result here means the binder object is in this process, so it is returned
			// directly and calls skip parceling entirely.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IPosSPUpdateListener))) {
				return ((IPosSPUpdateListener) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query so a caller can learn which interface this
			// binder implements.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onProgressUpdate: {
				// Throws SecurityException if the parcel's token differs from DESCRIPTOR, so no
				// arguments are read from a mismatched caller.
				data.enforceInterface(DESCRIPTOR);

				String progress = data.readString();
				this.onProgressUpdate(progress);
				return true;
			}
			case TRANSACTION_onSuccess: {
				data.enforceInterface(DESCRIPTOR);
				// Reads must follow the Proxy's write order, component then version, since Parcel
				// values carry no names.
				int component = data.readInt();
				int version = data.readInt();
				this.onSuccess(component, version);
				return true;
			}
			case TRANSACTION_onError: {
				data.enforceInterface(DESCRIPTOR);

				int updateType = data.readInt();
				int errorCode = data.readInt();
				this.onError(updateType, errorCode);
				return true;
			}

			default:
				break;
			}
			// Unrecognised codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPosSPUpdateListener {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onProgressUpdate(String progress) throws RemoteException {
				// No reply parcel is needed because FLAG_ONEWAY returns without waiting for the
				// remote method to run.
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(progress);
					mRemote.transact(Stub.TRANSACTION_onProgressUpdate, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					// Recycling in finally returns the parcel to its pool even when transact
					// throws.
					_data.recycle();
				}
			}

			@Override
			public void onSuccess(int component, int version) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(component);
					_data.writeInt(version);
					mRemote.transact(Stub.TRANSACTION_onSuccess, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onError(int updateType, int errorCode) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(updateType);
					_data.writeInt(errorCode);
					mRemote.transact(Stub.TRANSACTION_onError, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

		}
	}

}

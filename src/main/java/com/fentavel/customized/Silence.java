/*
 * Defines a Binder IPC contract with four calls: a signature check, an install-status query, an
 * install by APK path and an uninstall by package name, each returning a result. Stub is the
 * service side: a subclass supplies the four methods, and onTransact unpacks each incoming Parcel,
 * calls the matching method and writes the result back. asInterface gives callers either the Stub
 * itself, when it lives in the same process, or a Proxy that packs each call into a Parcel and
 * sends it with transact. Both sides must keep the same field order: the interface token, then any
 * string argument; the reply holds an exception marker, then an int.
 */
package com.fentavel.customized;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Silence extends IInterface
{
  public boolean isAppSignature()
    throws RemoteException;

  public int queryInstallStatus()
    throws RemoteException;

  public int runInstall(String apkPath)
    throws RemoteException;

  public int runUninstall(String packageName)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements Silence
  {
    private static final String DESCRIPTOR = "com.fentavel.customized.Silence";
    /**
     * These codes are the wire contract: the Proxy passes them to transact and onTransact
     * dispatches on them, so a changed number breaks callers built against the old one.
     */
    static final int TRANSACTION_isAppSignature = 4;
    static final int TRANSACTION_queryInstallStatus = 3;
    static final int TRANSACTION_runInstall = 1;
    static final int TRANSACTION_runUninstall = 2;

    public Stub()
    {
      // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface find it
      // when caller and service share a process.
      attachInterface(this, DESCRIPTOR);
    }

    public static Silence asInterface(IBinder binder)
    {
      // A null binder yields null rather than a Proxy, so callers must check the result.
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      // A same-process match is returned directly, so calls run without any Parcel marshalling;
      // any other binder gets wrapped in a Proxy.
      if (localInterface != null && localInterface instanceof Silence)
        return (Silence)localInterface;
      return new Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      // INTERFACE_TRANSACTION: report the interface descriptor
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_runInstall:
        // enforceInterface rejects the call unless the token that the Proxy wrote with
        // writeInterfaceToken matches DESCRIPTOR.
        data.enforceInterface(DESCRIPTOR);
        int installResult = runInstall(data.readString());
        // The no-exception marker must precede the int, because the Proxy calls readException
        // before readInt and would otherwise misread the reply.
        reply.writeNoException();
        reply.writeInt(installResult);
        return true;
      case TRANSACTION_runUninstall:
        data.enforceInterface(DESCRIPTOR);
        int uninstallResult = runUninstall(data.readString());
        reply.writeNoException();
        reply.writeInt(uninstallResult);
        return true;
      case TRANSACTION_queryInstallStatus:
        data.enforceInterface(DESCRIPTOR);
        int status = queryInstallStatus();
        reply.writeNoException();
        reply.writeInt(status);
        return true;
      case TRANSACTION_isAppSignature:
      }
      // Only TRANSACTION_isAppSignature reaches here, because every other case returns and the
      // default hands unknown codes to Binder. Its empty case label falls out of the switch into
      // this shared path.
      data.enforceInterface(DESCRIPTOR);
      boolean appSignature = isAppSignature();
      reply.writeNoException();
      // The boolean travels as an int (true as 1, false as 0), and the Proxy treats any nonzero
      // value as true.
      reply.writeInt(appSignature ? 1 : 0);
      return true;
    }

    private static class Proxy
      implements Silence
    {
      /**
       * The remote binder through which every call in this Proxy is sent.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      public boolean isAppSignature()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // Flags of 0 make this a blocking call that returns only once the reply Parcel is
          // filled.
          this.mRemote.transact(TRANSACTION_isAppSignature, data, reply, 0);
          // If the service reported an exception, it is rethrown here before any result is read.
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          // Both Parcels are recycled in finally, so they return to the pool even when transact or
          // readException throws.
          reply.recycle();
          data.recycle();
        }
      }

      public int queryInstallStatus()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(TRANSACTION_queryInstallStatus, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public int runInstall(String apkPath)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // The string goes after the token, matching onTransact, which reads it right after
          // enforceInterface.
          data.writeString(apkPath);
          this.mRemote.transact(TRANSACTION_runInstall, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public int runUninstall(String packageName)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          this.mRemote.transact(TRANSACTION_runUninstall, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}

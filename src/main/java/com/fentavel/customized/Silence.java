package com.fentavel.customized;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface Silence extends IInterface
{
  public abstract boolean isAppSignature()
    throws RemoteException;

  public abstract int queryInstallStatus()
    throws RemoteException;

  public abstract int runInstall(String apkPath)
    throws RemoteException;

  public abstract int runUninstall(String packageName)
    throws RemoteException;

  public static abstract class Stub extends Binder
    implements Silence
  {
    private static final String DESCRIPTOR = "com.fentavel.customized.Silence";
    /**
     * These codes are the wire contract. Each must equal the number the Proxy passes to transact
     * for the same method, or calls reach the wrong handler.
     */
    static final int TRANSACTION_isAppSignature = 4;
    static final int TRANSACTION_queryInstallStatus = 3;
    static final int TRANSACTION_runInstall = 1;
    static final int TRANSACTION_runUninstall = 2;

    public Stub()
    {
      // Registering the descriptor lets queryLocalInterface return this object, so asInterface
      // skips the Proxy for in-process callers.
      attachInterface(this, "com.fentavel.customized.Silence");
    }

    public static Silence asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface("com.fentavel.customized.Silence");
      // A binder from this process yields the local object, with no parceling. A null binder
      // yields null rather than a Proxy.
      if ((localInterface != null) && ((localInterface instanceof Silence)))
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
      case 1598968902:
        reply.writeString("com.fentavel.customized.Silence");
        return true;
      case 1:
        // enforceInterface throws SecurityException when the caller's token differs from the
        // descriptor, so mismatched requests never reach runInstall.
        data.enforceInterface("com.fentavel.customized.Silence");
        int installResult = runInstall(data.readString());
        // The reply order, exception slot first and then the int, must match the Proxy's
        // readException then readInt.
        reply.writeNoException();
        reply.writeInt(installResult);
        return true;
      case 2:
        data.enforceInterface("com.fentavel.customized.Silence");
        int uninstallResult = runUninstall(data.readString());
        reply.writeNoException();
        reply.writeInt(uninstallResult);
        return true;
      case 3:
        data.enforceInterface("com.fentavel.customized.Silence");
        int status = queryInstallStatus();
        reply.writeNoException();
        reply.writeInt(status);
        return true;
      case 4:
      }
      // Only code 4 reaches here, because every other case returns and the default hands unknown
      // codes to Binder. Its empty case label falls out of the switch into this shared path.
      data.enforceInterface("com.fentavel.customized.Silence");
      boolean appSignature = isAppSignature();
      reply.writeNoException();
      reply.writeInt(appSignature ? 1 : 0);
      return true;
    }

    private static class Proxy
      implements Silence
    {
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
        return "com.fentavel.customized.Silence";
      }

      public boolean isAppSignature()
        throws RemoteException
      {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try
        {
            boolean result = false;
            parcel1.writeInterfaceToken("com.fentavel.customized.Silence");
            this.mRemote.transact(4, parcel1, parcel2, 0);
            parcel2.readException();
            // The boolean travels as an int, and any nonzero value reads as true.
            int i = parcel2.readInt();
            if (i != 0)
                result = true;
            return result;
        }
        finally
        {
            // This runs in finally so both pooled parcels go back even when transact or
            // readException throws.
            parcel2.recycle();
            parcel1.recycle();
        }
      }

      public int queryInstallStatus()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.fentavel.customized.Silence");
          this.mRemote.transact(3, data, reply, 0);
          reply.readException();
          int i = reply.readInt();
          return i;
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
          data.writeInterfaceToken("com.fentavel.customized.Silence");
          data.writeString(apkPath);
          this.mRemote.transact(1, data, reply, 0);
          reply.readException();
          int i = reply.readInt();
          return i;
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
          data.writeInterfaceToken("com.fentavel.customized.Silence");
          data.writeString(packageName);
          this.mRemote.transact(2, data, reply, 0);
          reply.readException();
          int i = reply.readInt();
          return i;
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

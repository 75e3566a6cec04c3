/*
 * Lets a test send a Proxy's calls to a Stub in the same process.
 */
package com.fentavel.customized;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Plays the other process's binder: it holds no local interface, so asInterface gives the Proxy,
 * and it hands each transact, parcels and all, on to the Stub on the far side.
 */
public class RemoteBinder extends Binder {

    private final IBinder farSide;

    public RemoteBinder(IBinder farSide) {
        this.farSide = farSide;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return farSide.transact(code, data, reply, flags);
    }
}

/*
 * Defines a Binder callback that pushes a DataStats object, or null, to a listener that may live
 * in another process. On the sending side, asInterface returns the binder's local
 * DataUpdateListener when queryLocalInterface finds one; otherwise it wraps the binder in a proxy
 * that packs the call into transaction code 1. On the receiving side, onTransact unpacks that
 * transaction and calls onDataUpdated. Both sides must use the same descriptor string and the same
 * present/absent int marker, or the call is rejected or misread.
 */
package com.opera.max.global.sdk.modes;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DataUpdateListener extends IInterface {
    public abstract void onDataUpdated(DataStats dataStats) throws RemoteException;

    public static abstract class DataUpdateListenerStub extends Binder implements DataUpdateListener {
        public static DataUpdateListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("com.opera.max.global.sdk.modes.IDataUpdateListener");
                if (iInterface != null && iInterface instanceof DataUpdateListener) {
                    return (DataUpdateListener) iInterface;
                } else {
                    return new DataUpdateListenerProxy(binder);
                }
            }
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            boolean result = true;
            switch (i) {
                // Answers the framework's descriptor query with the same string the proxy writes
                // as its interface token.
                case INTERFACE_TRANSACTION:
                    parcel2.writeString("com.opera.max.global.sdk.modes.IDataUpdateListener");
                    break;
                case 1:
                    DataStats dataStats;
                    // Throws SecurityException if the caller's token does not match this
                    // descriptor, so parcels from another interface are not read as DataStats.
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IDataUpdateListener");
                    // A leading 1 means a DataStats follows and 0 means null, mirroring the
                    // proxy's writes below.
                    if (parcel.readInt() != 0) {
                        dataStats = (DataStats) DataStats.CREATOR.createFromParcel(parcel);
                    } else {
                        dataStats = null;
                    }
                    onDataUpdated(dataStats);
                    break;
                default:
                    result = super.onTransact(i, parcel, parcel2, i2);
                    break;
            }
            return result;
        }

        private static class DataUpdateListenerProxy implements DataUpdateListener {
            private IBinder remote;

            DataUpdateListenerProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onDataUpdated(DataStats dataStats) throws RemoteException {
                Parcel localParcel = Parcel.obtain();
                try {
                    localParcel.writeInterfaceToken("com.opera.max.global.sdk.modes.IDataUpdateListener");
                    if (dataStats != null) {
                        localParcel.writeInt(1);
                        dataStats.writeToParcel(localParcel, 0);
                    } else {
                        localParcel.writeInt(0);
                    }
                    // Flag 1 is FLAG_ONEWAY, so the call returns without waiting, the reply parcel
                    // is null, and nothing the listener throws comes back to the caller.
                    this.remote.transact(1, localParcel, null, 1);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    localParcel.recycle();
                }
            }
        }
    }
}

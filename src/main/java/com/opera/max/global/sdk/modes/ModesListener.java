/*
 * Defines a Binder callback interface with four notifications about modes: refresh, mode change,
 * enabled change and status change. Each notification is sent as a one-way transaction numbered 1
 * to 4. asInterface returns the local ModesListener when the binder has one, and otherwise wraps
 * the binder in a proxy. The proxy writes the interface token and then the arguments in a fixed
 * order. onTransact checks the token, reads the arguments back in that same order and calls the
 * matching method. The codes and the argument order must stay in step between proxy and stub,
 * because nothing in a parcel names its fields.
 */
package com.opera.max.global.sdk.modes;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ModesListener extends IInterface {
    public abstract void onEnabledChanged(boolean z) throws RemoteException;

    public abstract void onModeChanged(String str) throws RemoteException;

    public abstract void onRefresh() throws RemoteException;

    public abstract void onStatusChanged(int i, String str, int i2) throws RemoteException;

    public static abstract class ModesListenerStub extends Binder implements ModesListener {
        public static ModesListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                // queryLocalInterface finds an object only if that object is in this process, so
                // same-process callers skip marshalling and call it directly.
                IInterface iInterface = binder.queryLocalInterface("com.opera.max.global.sdk.modes.IModesListener");
                if (iInterface != null && iInterface instanceof ModesListener) {
                    return (ModesListener) iInterface;
                } else {
                    return new ModesListenerProxy(binder);
                }
            }
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            boolean result = true;
            switch (i) {
                // Descriptor query from the framework; the reply carries the same string the proxy
                // uses as its token.
                case INTERFACE_TRANSACTION:
                    parcel2.writeString("com.opera.max.global.sdk.modes.IModesListener");
                    break;
                // Code 1 carries no arguments beyond the token, matching the proxy's onRefresh.
                case 1:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesListener");
                    onRefresh();
                    break;
                case 2:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesListener");
                    onModeChanged(parcel.readString());
                    break;
                case 3:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesListener");
                    // The boolean travels as an int; any nonzero value reads as true, while the
                    // proxy writes only 1 or 0.
                    onEnabledChanged(parcel.readInt() != 0);
                    break;
                case 4:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesListener");
                    // Java evaluates the arguments left to right, so the reads happen as int,
                    // String, int, in the same order the proxy writes them.
                    onStatusChanged(parcel.readInt(), parcel.readString(), parcel.readInt());
                    break;
                // Unknown codes, including codes a newer sender might add, are passed to Binder's
                // default handling, which reports them as not handled.
                default:
                    result = super.onTransact(i, parcel, parcel2, i2);
                    break;
            }
            return result;
        }

        private static class ModesListenerProxy implements ModesListener {
            private IBinder remote;

            ModesListenerProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onRefresh() throws RemoteException {
                Parcel localParcel = Parcel.obtain();
                try {
                    localParcel.writeInterfaceToken("com.opera.max.global.sdk.modes.IModesListener");
                    // Flag 1 is FLAG_ONEWAY: there is no reply parcel, so the caller never blocks
                    // on the listener and never sees its exceptions.
                    this.remote.transact(1, localParcel, null, 1);
                } finally {
                    // The parcel is released in finally so that a RemoteException from transact
                    // cannot leak it.
                    localParcel.recycle();
                }
            }

            @Override
            public void onModeChanged(String s) throws RemoteException {
                Parcel localParcel = Parcel.obtain();
                try {
                    localParcel.writeInterfaceToken("com.opera.max.global.sdk.modes.IModesListener");
                    localParcel.writeString(s);
                    this.remote.transact(2, localParcel, null, 1);
                } finally {
                    localParcel.recycle();
                }
            }

            @Override
            public void onEnabledChanged(boolean b) throws RemoteException {
                // Starts at 1 and drops to 0 for false, so only 0 or 1 is written.
                int i = 1;
                Parcel localParcel = Parcel.obtain();
                try {
                    localParcel.writeInterfaceToken("com.opera.max.global.sdk.modes.IModesListener");
                    if (!b) {
                        i = 0;
                    }
                    localParcel.writeInt(i);
                    this.remote.transact(3, localParcel, null, 1);
                } finally {
                    localParcel.recycle();
                }
            }

            @Override
            public void onStatusChanged(int i, String mode, int i1) throws RemoteException {
                Parcel localParcel = Parcel.obtain();
                try {
                    localParcel.writeInterfaceToken("com.opera.max.global.sdk.modes.IModesListener");
                    // Write order int, String, int must match the reads in onTransact case 4.
                    localParcel.writeInt(i);
                    localParcel.writeString(mode);
                    localParcel.writeInt(i1);
                    this.remote.transact(4, localParcel, null, 1);
                } finally {
                    localParcel.recycle();
                }
            }
        }
    }
}

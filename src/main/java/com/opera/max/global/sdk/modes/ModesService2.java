/*
 * Declares the service side of a Binder interface that manages modes, uid settings, data
 * statistics and listener registration. ModesServiceStub attaches itself under the descriptor, so
 * a caller in the same process gets the object directly. onTransact turns each numbered
 * transaction, 1 to 19, into a call on the abstract methods that a concrete service fills in. Each
 * handler checks the interface token, reads the arguments in declaration order and calls the
 * method. It then writes the no-exception header, followed by the result if there is one. Listener
 * binders that arrive over IPC are wrapped through the listener stubs' asInterface helpers before
 * the service sees them.
 */
package com.opera.max.global.sdk.modes;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ModesService2 extends IInterface {
    public abstract void addDataListener(DataUpdateListener dataUpdateListener);

    public abstract void addListener(ModesListener modesListener);

    public abstract boolean checkPermission(int i, String str, int i1);

    public abstract void clearAll();

    public abstract int getUidFlags(int i, String str);

    public abstract MaxMode getMode(String str);

    public abstract List getModes();

    public abstract String getPackageName();

    public abstract DataStats getStats(long l, long l1, int i);

    public abstract String getVersion();

    public abstract boolean isEnabled();

    public abstract boolean isRunning();

    public abstract void load();

    public abstract boolean registerDataListener(long l, long l1, int i, DataUpdateListener dataUpdateListener);

    public abstract void removeListener(ModesListener modesListener);

    public abstract void save();

    public abstract boolean setModeEnabled(String str, boolean z);

    public abstract void setUids(int[] uids);

    public abstract void shutdown();

    /**
     * Abstract server-side base; a concrete subclass supplies every ModesService2 method, and
     * onTransact dispatches incoming calls to them.
     */
    public static abstract class ModesServiceStub extends Binder implements ModesService2 {
        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it returns itself.
            return this;
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            switch (i) {
                case INTERFACE_TRANSACTION:
                    // Reply to the framework's descriptor query; clients compare this string
                    // against the one they expect.
                    parcel2.writeString("com.opera.max.global.sdk.modes.IModesService");
                    break;
                case 1:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    List modes = getModes();
                    // The no-exception header goes before any payload because the client reads
                    // that header first and only then the result.
                    parcel2.writeNoException();
                    // A list of strings is written, so getModes must return string elements for
                    // the reply to make sense.
                    parcel2.writeStringList(modes);
                    break;
                case 2:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    MaxMode mode = getMode(parcel.readString());
                    parcel2.writeNoException();
                    if (mode != null) {
                        parcel2.writeInt(1);
                        // A present/absent int precedes the object, and flag 1 is
                        // PARCELABLE_WRITE_RETURN_VALUE because this is a return value.
                        mode.writeToParcel(parcel2, 1);
                    } else {
                        parcel2.writeInt(0);
                    }
                    break;
                case 3:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    // readStrongBinder gives the caller's listener binder; asInterface turns a
                    // null binder into a null listener, and a remote binder into a one-way proxy.
                    addListener(ModesListener.ModesListenerStub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 4:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    removeListener(ModesListener.ModesListenerStub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 5:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    // Reads the mode name first and then the enabled flag as an int, where any
                    // nonzero value means true.
                    boolean modeEnabled = setModeEnabled(parcel.readString(), parcel.readInt() != 0);
                    parcel2.writeNoException();
                    // Booleans go back as 1 or 0, the form a client reads with readInt.
                    parcel2.writeInt(modeEnabled ? 1 : 0);
                    break;
                case 6:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    load();
                    parcel2.writeNoException();
                    break;
                case 7:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    boolean isRunning = isRunning();
                    parcel2.writeNoException();
                    parcel2.writeInt(isRunning ? 1 : 0);
                    break;
                case 8:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    save();
                    parcel2.writeNoException();
                    break;
                case 9:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    // Arguments are evaluated left to right, so the two longs and then the int are
                    // read in the order the parameters are declared.
                    DataStats stats = getStats(parcel.readLong(), parcel.readLong(), parcel.readInt());
                    parcel2.writeNoException();
                    // A null result is sent as a single 0 so the client can tell it apart from an
                    // empty DataStats.
                    if (stats != null) {
                        parcel2.writeInt(1);
                        stats.writeToParcel(parcel2, 1);
                    } else {
                        parcel2.writeInt(0);
                    }
                    break;
                case 10:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    boolean isEnabled = isEnabled();
                    parcel2.writeNoException();
                    parcel2.writeInt(isEnabled ? 1 : 0);
                    break;
                case 11:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    clearAll();
                    parcel2.writeNoException();
                    break;
                case 12:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    String packageName = getPackageName();
                    parcel2.writeNoException();
                    parcel2.writeString(packageName);
                    break;
                case 13:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    String version = getVersion();
                    parcel2.writeNoException();
                    parcel2.writeString(version);
                    break;
                case 14:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    // createIntArray reads a length followed by that many ints; a written length
                    // of -1 yields null.
                    setUids(parcel.createIntArray());
                    parcel2.writeNoException();
                    break;
                case 15:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    shutdown();
                    parcel2.writeNoException();
                    break;
                case 16:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    // Reads two longs, an int and then a listener binder, in parameter order; the
                    // boolean result comes back as 1 or 0.
                    boolean registerDataListener = registerDataListener(parcel.readLong(), parcel.readLong(), parcel.readInt(), DataUpdateListener.DataUpdateListenerStub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    parcel2.writeInt(registerDataListener ? 1 : 0);
                    break;
                case 17:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    addDataListener(DataUpdateListener.DataUpdateListenerStub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    break;
                case 18:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    // Reads an int and then a String, and replies with the flags as a plain int.
                    int uidFlags = getUidFlags(parcel.readInt(), parcel.readString());
                    parcel2.writeNoException();
                    parcel2.writeInt(uidFlags);
                    break;
                case 19:
                    parcel.enforceInterface("com.opera.max.global.sdk.modes.IModesService");
                    // Reads int, String, int; the permission check result is encoded as 1 or 0.
                    boolean checkPermission = checkPermission(parcel.readInt(), parcel.readString(), parcel.readInt());
                    parcel2.writeNoException();
                    parcel2.writeInt(checkPermission ? 1 : 0);
                    break;
                default:
                    // Unknown codes go to Binder's default handling, which returns false for them.
                    return super.onTransact(i, parcel, parcel2, i2);
            }
            // Every handled code reports success to the Binder framework.
            return true;
        }

        public ModesServiceStub() {
            // Registers this object under the descriptor, so queryLocalInterface on it returns it
            // for callers in the same process.
            attachInterface(this, "com.opera.max.global.sdk.modes.IModesService");
        }
    }
}

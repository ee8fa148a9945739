package com.opera.max.global.sdk.modes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Traffic totals for a span, as ModesService hands them to other apps: bytes received, other
 * bytes, and the bytes the savings spared (tx surplus).
 */
public class DataStats implements Parcelable {
    public final long rxBytes;
    public final long otherBytes;
    public final long txSurplus;

    public DataStats(long rxBytes, long otherBytes, long txSurplus) {
        this.rxBytes = rxBytes;
        this.otherBytes = otherBytes;
        this.txSurplus = txSurplus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(rxBytes);
        parcel.writeLong(otherBytes);
        parcel.writeLong(txSurplus);
    }

    public static final Parcelable.Creator<DataStats> CREATOR = new Parcelable.Creator<DataStats>() {
        @Override
        public DataStats createFromParcel(Parcel parcel) {
            return new DataStats(parcel.readLong(), parcel.readLong(), parcel.readLong());
        }

        @Override
        public DataStats[] newArray(int size) {
            return new DataStats[size];
        }
    };
}

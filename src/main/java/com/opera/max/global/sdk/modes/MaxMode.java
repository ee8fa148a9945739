package com.opera.max.global.sdk.modes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A savings mode as other apps see it through ModesService: its id, its localized name and whether
 * it is on. Immutable; the with* methods return a changed copy.
 */
public class MaxMode implements Parcelable {
    public final String id;
    public final String name;
    public final boolean enabled;

    public MaxMode(String id, String name, boolean enabled) {
        this.id = id;
        this.name = name;
        this.enabled = enabled;
    }

    public MaxMode withEnabled(boolean enabled) {
        return new MaxMode(id, name, enabled);
    }

    public MaxMode withName(String name) {
        return new MaxMode(id, name, enabled);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeInt(enabled ? 1 : 0);
    }

    public static final Parcelable.Creator<MaxMode> CREATOR = new Parcelable.Creator<MaxMode>() {
        @Override
        public MaxMode createFromParcel(Parcel parcel) {
            return new MaxMode(parcel.readString(), parcel.readString(), parcel.readInt() != 0);
        }

        @Override
        public MaxMode[] newArray(int size) {
            return new MaxMode[size];
        }
    };
}

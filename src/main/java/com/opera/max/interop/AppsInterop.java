/*
 * Parcelable wrappers for passing app identifiers through a Parcel: a uid array, a map from uid to
 * sets of package names, and a set of blocked package names. Each type writes a simple field
 * sequence in writeToParcel and reads it back in a private Parcel constructor reached through its
 * CREATOR, whose named helper methods only delegate. On reading, missing data is replaced by empty
 * containers or the affected entries are skipped.
 */
package com.opera.max.interop;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppsInterop {
    public static class Uids implements Parcelable {
        public final int[] uids;

        public Uids(int[] uids) {
            // A null argument becomes an empty array, so uids is never null when built through
            // this constructor.
            if (uids != null) {
                this.uids = uids;
            } else {
                this.uids = new int[0];
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeIntArray(uids);
        }

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public Uids createUids(Parcel parcel) {
                return new Uids(parcel);
            }

            public Uids[] newUidsArray(int size) {
                return new Uids[size];
            }

            @Override
            public Uids createFromParcel(Parcel source) {
                return createUids(source);
            }

            @Override
            public Uids[] newArray(int size) {
                return newUidsArray(size);
            }
        };

        private Uids(Parcel parcel) {
            this.uids = parcel.createIntArray();
        }
    }

    public static class UidsWithPackages implements Parcelable {
        /**
         * Keys are uids; each value is cast to a Collection of package names when written and is a
         * HashSet after reading.
         */
        public final SparseArray uidPackages;

        public UidsWithPackages(SparseArray uidPackages) {
            this.uidPackages = uidPackages;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Layout: the entry count, then for each entry the uid followed by its package list,
            // in the SparseArray's ascending key order.
            int entryCount = uidPackages.size();
            parcel.writeInt(entryCount);
            for (int i = 0; i < entryCount; i++) {
                parcel.writeInt(uidPackages.keyAt(i));
                List<String> list = new ArrayList<String>();
                //noinspection unchecked
                list.addAll((Collection<String>)uidPackages.valueAt(i));
                parcel.writeStringList(list);
            }
        }

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public UidsWithPackages createUidsWithPackages(Parcel parcel) {
                return new UidsWithPackages(parcel);
            }

            public UidsWithPackages[] newUidsWithPackagesArray(int size) {
                return new UidsWithPackages[size];
            }

            @Override
            public UidsWithPackages createFromParcel(Parcel source) {
                return createUidsWithPackages(source);
            }

            @Override
            public UidsWithPackages[] newArray(int size) {
                return newUidsWithPackagesArray(size);
            }
        };

        private UidsWithPackages(Parcel parcel) {
            uidPackages = new SparseArray();
            int entryCount = parcel.readInt();
            for (int i = 0; i < entryCount; i++) {
                int uid = parcel.readInt();
                List<String> list = parcel.createStringArrayList();
                // Java asserts run only when assertions are enabled; the if below applies the same
                // check in every case and drops entries with a non-positive uid or a null or empty
                // list, so uid 0 is never restored.
                assert uid > 0 && list != null && list.size() > 0;
                if (uid > 0 && list != null && list.size() > 0) {
                    // Converting to a set collapses duplicate package names from the list.
                    Set<String> set = new HashSet<String>();
                    set.addAll(list);
                    // append is cheapest when keys arrive in ascending order, which is how
                    // writeToParcel emits them.
                    uidPackages.append(uid, set);
                }
            }
        }
    }

    public static class BlockedPackages implements Parcelable {
        public final Set packages;

        public BlockedPackages(Set packages) {
            this.packages = packages;
        }

        public boolean isEmpty() {
            return packages.isEmpty();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // The set is copied into a list because Parcel writes string lists; the set's
            // iteration order decides the written order.
            List<String> list = new ArrayList<String>();
            //noinspection unchecked
            list.addAll(packages);
            parcel.writeStringList(list);
        }

        public static final Creator CREATOR = new Creator() {
            public BlockedPackages createBlockedPackages(Parcel parcel) {
                return new BlockedPackages(parcel);
            }

            public BlockedPackages[] newBlockedPackagesArray(int size) {
                return new BlockedPackages[size];
            }

            @Override
            public BlockedPackages createFromParcel(Parcel source) {
                return createBlockedPackages(source);
            }

            @Override
            public BlockedPackages[] newArray(int size) {
                return newBlockedPackagesArray(size);
            }
        };

        private BlockedPackages(Parcel parcel) {
            this.packages = new HashSet<String>();
            List<String> list = parcel.createStringArrayList();
            // A null list read back yields an empty set rather than null.
            if (list != null) {
                packages.addAll(list);
            }
        }
    }
}

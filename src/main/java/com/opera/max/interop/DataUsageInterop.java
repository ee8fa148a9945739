/*
 * Per-uid and per-package data usage counters, plus a parcelable collection of package counters.
 * DataCounter accumulates foreground and background bytes, and ExtendedDataCounter adds a running
 * total. Each collection creates a counter on first use, keeps it only if recording actually added
 * bytes, and reports whether anything changed. nonNegative and orEmpty clamp negative uids and
 * null names, asserting on them when assertions are enabled, so keys stay usable.
 */
package com.opera.max.interop;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public class DataUsageInterop {
    /**
     * Example: -5 becomes 0, so a negative uid is recorded under uid 0.
     */
    private static int nonNegative(int x) {
        assert x >= 0;
        if (x < 0)
            x = 0;
        return x;
    }

    /**
     * A null name becomes the empty string, so map lookups never use a null key.
     */
    private static String orEmpty(String s) {
        assert s != null;
        if (s == null)
            s = "";
        return s;
    }

    public static class UidUsage {
        private final int uid;
        /**
         * Both counters live on one UidUsage; recordUsage fills counter and recordExtendedUsage
         * fills extendedCounter.
         */
        public final DataCounter counter = new DataCounter();
        public final ExtendedDataCounter extendedCounter = new ExtendedDataCounter();

        public UidUsage(int uid) {
            this.uid = nonNegative(uid);
        }
    }

    public static class UidUsageCollection {
        public final SparseArray<UidUsage> usageByUid = new SparseArray<UidUsage>();

        public boolean isEmpty() {
            return usageByUid.size() == 0;
        }

        /**
         * Example: on an empty collection recordUsage(1000, 0, 0) stores nothing and returns
         * false, while recordUsage(1000, 5, 0) stores a new entry with 5 foreground bytes and
         * returns true; later calls add onto that entry.
         */
        public boolean recordUsage(int uid, long foregroundBytes, long backgroundBytes) {
            uid = nonNegative(uid);
            boolean changed = false;
            UidUsage uidUsage = usageByUid.get(uid);
            if (uidUsage == null) {
                uidUsage = new UidUsage(uid);
                changed = uidUsage.counter.recordBytes(foregroundBytes, backgroundBytes);
                if (changed) {
                    usageByUid.put(uid, uidUsage);
                }
            } else {
                changed = uidUsage.counter.recordBytes(foregroundBytes, backgroundBytes);
            }
            return changed;
        }

        /**
         * Follows the recordUsage pattern with the extended counter; an entry created by either
         * method is shared, so the other counter starts at zero.
         */
        public boolean recordExtendedUsage(int uid, long foregroundBytes, long totalBytes, long backgroundBytes) {
            uid = nonNegative(uid);
            boolean changed = false;
            UidUsage uidUsage = usageByUid.get(uid);
            if (uidUsage == null) {
                uidUsage = new UidUsage(uid);
                changed = uidUsage.extendedCounter.recordTotalBytes(foregroundBytes, totalBytes,
                        backgroundBytes);
                if (changed) {
                    usageByUid.put(uid, uidUsage);
                }
            } else {
                changed = uidUsage.extendedCounter.recordTotalBytes(foregroundBytes, totalBytes,
                        backgroundBytes);
            }
            return changed;
        }

        /**
         * Uids come out in SparseArray key order, which is ascending.
         */
        public int[] getUids() {
            int[] uids = new int[usageByUid.size()];
            for (int i = 0; i < usageByUid.size(); i++) {
                uids[i] = usageByUid.keyAt(i);
            }
            return uids;
        }
    }

    public static class PackageDataCounter extends DataCounter {
        private final String packageName;

        public PackageDataCounter(String packageName) {
            this.packageName = orEmpty(packageName);
        }

        public String getPackageName() {
            return packageName;
        }
    }

    public static class PackageExtendedDataCounter extends ExtendedDataCounter {
        private final String packageName;

        public PackageExtendedDataCounter(String packageName) {
            this.packageName = orEmpty(packageName);
        }

        public String getPackageName() {
            return packageName;
        }
    }

    public static class PackageUsageCollection implements Parcelable {
        /**
         * Keyed by the package name after orEmpty, matching the counter's own name.
         */
        public final Map<String, PackageDataCounter> packageCounters;
        public final Map<String, PackageExtendedDataCounter> extendedPackageCounters;

        public PackageUsageCollection() {
            packageCounters = new HashMap<String, PackageDataCounter>();
            extendedPackageCounters = new HashMap<String, PackageExtendedDataCounter>();
        }

        /**
         * True only when both maps are empty.
         */
        public boolean isEmpty() {
            return packageCounters.size() == 0 && extendedPackageCounters.size() == 0;
        }

        public boolean recordPackageUsage(String packageName, long foregroundBytes,
                                          long backgroundBytes) {
            // A null name is recorded under the empty-string key.
            packageName = orEmpty(packageName);
            boolean changed = false;
            PackageDataCounter packageDataCounter = packageCounters.get(packageName);
            if (packageDataCounter == null) {
                packageDataCounter = new PackageDataCounter(packageName);
                changed = packageDataCounter.recordBytes(foregroundBytes, backgroundBytes);
                if (changed) {
                    packageCounters.put(packageName, packageDataCounter);
                }
            } else {
                changed = packageDataCounter.recordBytes(foregroundBytes, backgroundBytes);
            }
            return changed;
        }

        public boolean recordExtendedPackageUsage(String packageName, long foregroundBytes,
                                         long totalBytes, long backgroundBytes) {
            packageName = orEmpty(packageName);
            boolean changed = false;
            PackageExtendedDataCounter packageDataCounter = extendedPackageCounters.get(packageName);
            if (packageDataCounter == null) {
                packageDataCounter = new PackageExtendedDataCounter(packageName);
                changed = packageDataCounter.recordTotalBytes(foregroundBytes, totalBytes,
                        backgroundBytes);
                if (changed) {
                    extendedPackageCounters.put(packageName, packageDataCounter);
                }
            } else {
                changed = packageDataCounter.recordTotalBytes(foregroundBytes, totalBytes, backgroundBytes);
            }
            return changed;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Layout: the count of basic counters, then name, foreground and background for each;
            // then the count of extended counters, then name, foreground, total and background for
            // each. The reading constructor consumes fields in exactly this order.
            parcel.writeInt(packageCounters.size());
            for (PackageDataCounter pdc : packageCounters.values()) {
                parcel.writeString(pdc.getPackageName());
                parcel.writeLong(pdc.getForegroundBytes());
                parcel.writeLong(pdc.getBackgroundBytes());
            }
            parcel.writeInt(extendedPackageCounters.size());
            for (PackageExtendedDataCounter pdc : extendedPackageCounters.values()) {
                parcel.writeString(pdc.getPackageName());
                parcel.writeLong(pdc.getForegroundBytes());
                parcel.writeLong(pdc.getTotalBytes());
                parcel.writeLong(pdc.getBackgroundBytes());
            }
        }

        public static final Creator CREATOR = new Creator() {
            public PackageUsageCollection createPackageUsageCollection(Parcel parcel) {
                return new PackageUsageCollection(parcel);
            }

            public PackageUsageCollection[] newPackageUsageCollectionArray(int size) {
                return new PackageUsageCollection[size];
            }

            @Override
            public PackageUsageCollection createFromParcel(Parcel source) {
                return createPackageUsageCollection(source);
            }

            @Override
            public PackageUsageCollection[] newArray(int size) {
                return newPackageUsageCollectionArray(size);
            }
        };

        private PackageUsageCollection(Parcel parcel) {
            packageCounters = new HashMap<String, PackageDataCounter>();
            extendedPackageCounters = new HashMap<String, PackageExtendedDataCounter>();
            int entryCount = parcel.readInt();
            for (int i = 0; i < entryCount; i++) {
                String packageName = parcel.readString();
                long foregroundBytes = parcel.readLong();
                long backgroundBytes = parcel.readLong();
                // Entries with a null or empty name or a negative count are skipped, but their
                // fields have already been read, so the parcel stays aligned for the next entry.
                assert(packageName != null && packageName.length() > 0 && foregroundBytes >= 0 && backgroundBytes >= 0);
                if(packageName != null && packageName.length() > 0 && foregroundBytes >= 0 && backgroundBytes >= 0) {
                    PackageDataCounter pdc = new PackageDataCounter(packageName);
                    // recordBytes on a fresh counter restores the written values; with zero counts
                    // the counter stays at zero and is still stored.
                    pdc.recordBytes(foregroundBytes, backgroundBytes);
                    packageCounters.put(packageName, pdc);
                }
            }
            entryCount = parcel.readInt();
            for (int i = 0; i < entryCount; i++) {
                String packageName = parcel.readString();
                long foregroundBytes = parcel.readLong();
                long totalBytes = parcel.readLong();
                long backgroundBytes = parcel.readLong();
                assert(packageName != null && packageName.length() > 0 && foregroundBytes >= 0 &&
                        totalBytes >= 0 && backgroundBytes >= 0);
                if(packageName != null && packageName.length() > 0 && foregroundBytes >= 0 &&
                        totalBytes >= 0 && backgroundBytes >= 0) {
                    PackageExtendedDataCounter pdc = new PackageExtendedDataCounter(packageName);
                    // recordTotalBytes adds foreground and background through the base method and
                    // the total separately, so the restored total equals the written one rather
                    // than total plus foreground.
                    pdc.recordTotalBytes(foregroundBytes, totalBytes, backgroundBytes);
                    extendedPackageCounters.put(packageName, pdc);
                }
            }
        }
    }

    public static class DataCounter {
        private long foregroundBytes;
        private long backgroundBytes;

        public long getForegroundBytes() {
            return foregroundBytes;
        }

        public long getBackgroundBytes() {
            return backgroundBytes;
        }

        /**
         * Only positive amounts are added, and the result is true if at least one was. Example:
         * recordBytes(0, 7) adds 7 background bytes and returns true; recordBytes(0, 0) returns
         * false.
         */
        public boolean recordBytes(long foregroundBytes, long backgroundBytes) {
            assert(foregroundBytes >= 0 && backgroundBytes >= 0);
            boolean changed = false;
            if (foregroundBytes > 0) {
                this.foregroundBytes += foregroundBytes;
                changed = true;
            }
            if (backgroundBytes > 0) {
                this.backgroundBytes += backgroundBytes;
                changed = true;
            }
            return changed;
        }
    }

    public static class ExtendedDataCounter extends DataCounter {
        /**
         * Grows either by the explicit amount in recordTotalBytes or by the foreground bytes
         * passed to recordBytes.
         */
        private long totalBytes;

        public long getTotalBytes() {
            return totalBytes;
        }

        /**
         * Example: on a new counter, recordTotalBytes(10, 30, 5) leaves foreground 10, background
         * 5 and total 30.
         */
        public boolean recordTotalBytes(long foregroundBytes, long totalBytes, long backgroundBytes) {
            // The base counter only; the total is given explicitly here
            boolean changed = super.recordBytes(foregroundBytes, backgroundBytes);
            // The assert applies only when assertions are enabled; the if below checks only that
            // the total is positive.
            assert(totalBytes >= 0 && totalBytes >= foregroundBytes);
            if (totalBytes > 0) {
                this.totalBytes += totalBytes;
                changed = true;
            }
            return changed;
        }

        @Override
        public boolean recordBytes(long foregroundBytes, long backgroundBytes) {
            // Treats foreground bytes as part of the total: recordBytes(10, 5) adds 10 foreground,
            // 5 background and 10 to the total, so background bytes never reach the total here.
            boolean changed = super.recordBytes(foregroundBytes, backgroundBytes);
            if (foregroundBytes > 0) {
                totalBytes += foregroundBytes;
                changed = true;
            }
            return changed;
        }
    }
}

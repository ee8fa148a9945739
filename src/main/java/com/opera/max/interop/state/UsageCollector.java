/*
 * Collects per-package usage counters into one pending collection and tells a flush listener, on
 * that listener's looper, when there is data to take. addUsage merges incoming counters and posts
 * a flush when the collection was empty before. takePending swaps the collection out and cancels
 * any queued flush. Setting a listener while data is already pending posts a flush at once. All
 * public entry points synchronize on the singleton.
 */
package com.opera.max.interop.state;

import android.os.Handler;
import android.os.Looper;

import com.opera.max.interop.DataUsageInterop;

import java.util.Collection;

public class UsageCollector {
    public interface FlushListener {
        public void onFlush();
    }
    
    private static UsageCollector instance;
    private FlushHandler flushHandler;
    /**
     * Never null: takePending replaces it with a new empty collection.
     */
    private DataUsageInterop.PackageUsageCollection pendingFlush = new DataUsageInterop.PackageUsageCollection();
    
    private UsageCollector() {
        // singleton
    }

    public static synchronized UsageCollector getInstance() { 
        if (instance == null)
            instance = new UsageCollector();
        return instance;
    }
    
    /**
     * Cancels the old handler's queued flush before replacing it.
     */
    public synchronized void setFlushListenerOn(FlushListener flushListener, Looper looper) {
        if (flushHandler != null) {
            flushHandler.cancelFlush();
            flushHandler = null;
        }
        if (flushListener != null) {
            flushHandler = new FlushHandler(looper, flushListener);
            if (!pendingFlush.isEmpty())
                flushHandler.flushNow();
        }
    }
    
    public void setFlushListener(FlushListener flushListener) {
        setFlushListenerOn(flushListener, Looper.myLooper());
    }
    
    /**
     * wasEmpty is captured before merging, so only the first addition into an empty collection
     * posts a flush; later additions rely on the flush already queued. Nothing is scheduled unless
     * a record call reports that something was recorded.
     */
    public synchronized void addUsage(DataUsageInterop.PackageUsageCollection usage) {
        if (!usage.isEmpty()) {
            boolean wasEmpty = pendingFlush.isEmpty();
            boolean somethingRecorded = false;
            for (DataUsageInterop.PackageDataCounter pdc : (Collection<DataUsageInterop.PackageDataCounter>) usage.packageCounters.values()) {
                somethingRecorded |= pendingFlush.recordPackageUsage(pdc.getPackageName(), 
                        pdc.getForegroundBytes(), pdc.getBackgroundBytes());
            }
            for (DataUsageInterop.PackageExtendedDataCounter pedc : (Collection<DataUsageInterop.PackageExtendedDataCounter>) usage.extendedPackageCounters.values()) {
                somethingRecorded |= pendingFlush.recordExtendedPackageUsage(pedc.getPackageName(),
                        pedc.getForegroundBytes(), pedc.getTotalBytes(), pedc.getBackgroundBytes());
            }
            if (somethingRecorded)
                scheduleFlush(wasEmpty, true);
        }
    }
    
    public synchronized DataUsageInterop.PackageUsageCollection takePending() {
        if (flushHandler != null)
            flushHandler.cancelFlush();
        DataUsageInterop.PackageUsageCollection pending = pendingFlush;
        pendingFlush = new DataUsageInterop.PackageUsageCollection();
        return pending;
    }
    
    /**
     * Does nothing unless the collection was empty before and a listener is set. With isDetached
     * true, which addUsage always passes, the flush is posted at once; false would delay it by 5
     * seconds.
     */
    private void scheduleFlush(boolean isEmptyBefore, boolean isDetached) {
        if (isEmptyBefore && flushHandler != null) {
            if (isDetached)
                flushHandler.flushNow();
            else
                flushHandler.flushDelayed();
        }
    }
    
    private class FlushHandler {
        private final Handler handler;
        private final FlushListener flushListener;
        /**
         * Always the same Runnable, so cancelFlush can remove any queued flush.
         */
        private final Runnable flushRunnable = new Runnable() {
            @Override
            public void run() {
                flushListener.onFlush();
            }
        };
        
        public FlushHandler(Looper looper, FlushListener flushListener) {
            handler = new Handler(looper);
            this.flushListener = flushListener;
        }
        
        public void flushDelayed() {
            handler.postDelayed(flushRunnable, 5 * 1000);
        }
        
        public void flushNow() {
            handler.post(flushRunnable);
        }
        
        public void cancelFlush() {
            handler.removeCallbacks(flushRunnable);
        }
    }   
}

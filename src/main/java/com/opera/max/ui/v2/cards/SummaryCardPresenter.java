/*
 * Keeps the settings for one summary card and feeds them, along with live usage totals, to
 * whichever SummaryCard is attached. Time span, time slot and data mode together define three
 * usage monitors: foreground total, background total and screen-off threshold. resubscribe
 * rebuilds the monitors whenever one of those inputs changes and all three are set. Visibility
 * switches the monitors on and off, and usage is pushed only while the presenter is visible, has a
 * card and has all monitors. Replacing the card re-pushes all stored state to the new one.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.CarrierTypes;
import com.opera.max.web.StatsManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.WebUsageMonitors;

public class SummaryCardPresenter {

    private SummaryCard card;
    private TimelineDataMode dataMode;
    private TimeSpan timeSpan;
    private TimeManager.TimeManagerListener timeListener;
    /**
     * -4 marks an unset slot: setTimeSlot ignores it, and resubscribe waits until a real value
     * arrives.
     */
    private int timeSlot = -4;

    private boolean visible;
    private boolean connected;

    private WebUsageMonitors.TotalMonitor foregroundQuery;
    private WebUsageMonitors.TotalMonitor backgroundQuery;
    private WebUsageMonitors.ThresholdMonitor offQuery;

    /**
     * Shared by all three monitors, so an update from any one of them re-reads all three totals
     * together.
     */
    private final WebUsageMonitors.MonitorHandler usageListener = new WebUsageMonitors.MonitorHandler() {
        @Override
        public void onUpdate(WebUsageMonitors.Monitor monitor) {
            pushUsage();
        }
    };

    /**
     * A new card gets every stored value at once through refreshAll; passing the same card again
     * does nothing.
     */
    public void setCard(SummaryCard card) {
        if (this.card != card) {
            this.card = card;
            refreshAll();
        }
    }

    /**
     * Clears the card only if it is the one held, so a stale removal that arrives after a newer
     * setCard is ignored.
     */
    public void removeCard(SummaryCard card) {
        if (this.card == card)
            this.card = null;
    }

    /**
     * The stored time span, slot, mode and visibility are kept, so a later setter call that
     * reaches resubscribe recreates the monitors.
     */
    public void reset() {
        card = null;
        unsubscribe();
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            if (foregroundQuery != null)
                foregroundQuery.setActive(visible);
            if (backgroundQuery != null)
                backgroundQuery.setActive(visible);
            if (offQuery != null)
                offQuery.setActive(visible);

            // Runs after the monitors are toggled; when the presenter becomes hidden, pushUsage
            // does nothing.
            pushUsage();
        }
    }

    /**
     * Unlike the other setters, a non-null span is applied even when it is unchanged, which
     * rebuilds the monitors each time; null is ignored.
     */
    public void setTimeSpan(TimeSpan timeSpan, TimeManager.TimeManagerListener listener) {
        if (timeSpan != null) {
            this.timeSpan = timeSpan;
            this.timeListener = listener;
            pushTimeSpan();
            resubscribe();
        }
    }

    public void setTimeSlot(int timeSlot) {
        if (timeSlot != -4 && this.timeSlot != timeSlot) {
            this.timeSlot = timeSlot;
            resubscribe();
        }
    }

    public void setDataMode(TimelineDataMode dataMode) {
        if (this.dataMode != dataMode && dataMode != null) {
            this.dataMode = dataMode;
            pushDataMode();
            resubscribe();
        }
    }

    public void setConnected(boolean connected) {
        if (this.connected != connected) {
            this.connected = connected;
            pushConnected();
        }
    }

    public void applyDisplayChange(boolean transition) {
        if (card != null)
            card.applyDisplayChange(transition);
    }

    public void setDisplayProps(DataUsageUtils.DisplayVariant variant, DataUsageUtils.DisplayFormat format) {
        if (card != null)
            card.setDisplayProps(variant, format);
    }

    private void resubscribe() {
        // All three inputs must be set; until then no monitors exist and pushUsage stays silent.
        if (this.timeSpan != null && this.timeSlot != -4 && this.dataMode != null) {
            unsubscribe();
            StatsManager manager = StatsManager.getInstance(BoostApplication.getAppContext());
            // timeSlot goes into each filter as its uid; the three filters differ only in
            // selecting foreground, background or screen-off traffic.
            WebUsageMonitors.TrafficFilter filter = new WebUsageMonitors.TrafficFilter.Builder(dataMode.getCarriers())
                .uid(timeSlot)
                .mode(WebUsageMonitors.AppState.FOREGROUND)
                .build();
            foregroundQuery = manager.createTotalMonitor(timeSpan, filter, usageListener);
            filter = new WebUsageMonitors.TrafficFilter.Builder(dataMode.getCarriers())
                .uid(timeSlot)
                .mode(WebUsageMonitors.AppState.BACKGROUND)
                .build();
            backgroundQuery = manager.createTotalMonitor(timeSpan, filter, usageListener);
            filter = new WebUsageMonitors.TrafficFilter.Builder(dataMode.getCarriers())
                .uid(timeSlot)
                .usage(CarrierTypes.ScreenState.OFF)
                .build();
            offQuery = manager.createThresholdMonitor(timeSpan, filter, usageListener);

            // Only the foreground monitor receives the time listener.
            foregroundQuery.schedule(timeListener);
            // Monitors are activated here only when the presenter is visible; otherwise
            // setVisible(true) activates them later.
            if (visible) {
                foregroundQuery.setActive(true);
                backgroundQuery.setActive(true);
                offQuery.setActive(true);
                pushUsage();
            }
        }
    }

    private void unsubscribe() {
        if (foregroundQuery != null) {
            foregroundQuery.close();
            foregroundQuery = null;
        }
        if (backgroundQuery != null) {
            backgroundQuery.close();
            backgroundQuery = null;
        }
        if (offQuery != null) {
            offQuery.close();
            offQuery = null;
        }
    }

    private void refreshAll() {
        pushTimeSpan();
        pushDataMode();
        pushConnected();
        pushUsage();
    }

    private void pushTimeSpan() {
        if (card != null && timeSpan != null)
            card.updateTimeSpan(timeSpan);
    }

    private void pushDataMode() {
        if (card != null && dataMode != null)
            card.updateDataMode(dataMode);
    }

    private void pushConnected() {
        if (card != null)
            card.connectTimeline(connected);
    }

    private void pushUsage() {
        // Each call takes the current foreground total, background total and accumulated
        // screen-off value, and hands all three to the card in one update.
        if (visible && card != null && foregroundQuery != null && backgroundQuery != null && offQuery != null)
            card.updateUsage(foregroundQuery.takeTotals(),
                backgroundQuery.takeTotals(),
                offQuery.takeAccumulated());
    }
}

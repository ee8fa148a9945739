/*
 * Runs a one-time chain of up to three steps through a singleton: a pass update, a co-branding
 * update and a savings stats refresh. The steps run in a fixed order, one at a time. Pending steps
 * are kept as bit flags, and the lowest set bit is the current step. Each finished step is also
 * saved as a settings value of 1, so later instances skip it. startStep attaches a listener and
 * starts the step's update; results come back to handleResult, which on success saves the step and
 * starts the next, and on failure reports the error and may block progress or turn on a geo-IP
 * check.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.BoostApplication;
import com.opera.max.pass.ChannelUpdatePass;
import com.opera.max.pass.CoBrandingManager;
import com.opera.max.pass.PassManager;
import com.opera.max.ui.v2.AvgSavingsManager;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.ApiClient;
import com.opera.max.util.BitFlags;

import java.util.HashMap;
import java.util.Map;

/*
    Runs the first-connection steps (passes, co-branding, stats) one after another
    and reports their errors.
 */
public class FirstConnectionManager {

    /**
     * Bits in pendingSteps; their numeric order is also the run order, since getCurrentStep tests
     * the lowest bit first.
     */
    private final static int STEP_TRS = 1 << 0;
    private final static int STEP_COBRAND = 1 << 1;
    private final static int STEP_STATS = 1 << 2;

    private static FirstConnectionManager instance;

    private final Context context;
    private final ConnectivityManager connectivityManager;

    /**
     * Bitmask of steps not yet done; zero means the whole sequence is finished.
     */
    private int pendingSteps;
    /**
     * Set when the pass step starts, so only its first error-free result triggers the validity
     * check and a possible second update.
     */
    private boolean awaitingFirstCheck;
    /**
     * Set once an IMEI-blocked error arrives; nothing here clears it, so it stops retries for the
     * life of this instance.
     */
    private boolean blocked;
    /**
     * Result of the most recent step; null after a success, so canRetry stays false until a step
     * fails.
     */
    private Exception lastError;

    /**
     * Tracks whether the geo-IP check was turned on, so setGeoIpCheck only acts when the value
     * changes.
     */
    private boolean geoIpCheckEnabled;

    /**
     * Shared by the pass and co-branding steps; finishStep detaches it from whichever update pass
     * the current step used.
     */
    private final ChannelUpdatePass.UpdateListener passListener = new ChannelUpdatePass.UpdateListener() {
        @Override
        public void onResult(ChannelUpdatePass.UpdateStatus result, Exception e) {
            // On the first error-free pass result, an invalid pass state gets one more update and
            // the step stays open. The second result goes straight to handleResult because
            // awaitingFirstCheck is now false.
            if (e == null && awaitingFirstCheck) {
                awaitingFirstCheck = false;
                if (!PassManager.getInstance(context).getState().isValid()) {
                    PassManager.getInstance(context).getUpdatePass().update();
                    return;
                }
            }
            handleResult(e);
        }
    };

    /**
     * Stats errors go through the same handling as failed pass results.
     */
    private final AvgSavingsManager.ExceptionListener errorListener = new AvgSavingsManager.ExceptionListener() {
        @Override
        public void onError(Exception e) {
            handleResult(e);
        }
    };

    private static boolean isStepEnabled(int step) {
        return step == 1;
    }

    private FirstConnectionManager() {
        context = BoostApplication.getContext();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        BoostSettings settings = VpnSettings.getSettingsStore();

        // Setup type 2 marks the pass and co-branding steps done up front, and disabled savings
        // stats mark the stats step done, so those steps never become pending below.
        if (settings.setupType.get() == 2L) {
            if (isStepEnabled(1))
                settings.trsStepState.set(1L);
            if (isStepEnabled(1))
                settings.cobrandStepState.set(1L);
        }

        if (!AvgSavingsManager.getInstance(context).isEnabled() && isStepEnabled(1))
            settings.statsStepState.set(1L);

        // Rebuilds the mask from saved state: any step whose stored value is not 1 is pending.
        // Example: only stats stored as 1 gives TRS|COBRAND = 3, so the pass step runs first.
        pendingSteps = 0;
        if (settings.trsStepState.get() != 1L)
            pendingSteps |= STEP_TRS;

        if (settings.cobrandStepState.get() != 1L)
            pendingSteps |= STEP_COBRAND;

        if (settings.statsStepState.get() != 1L)
            pendingSteps |= STEP_STATS;

        // Starts the lowest pending step at once; with nothing pending, getCurrentStep returns 0
        // and no case runs.
        startStep();
    }

    /**
     * Creating the singleton also starts the first pending step; getInstance does the same lazily.
     */
    public static void init() {
        if (instance == null) {
            instance = new FirstConnectionManager();
        }
    }

    public static FirstConnectionManager getInstance() {
        if (instance == null) {
            instance = new FirstConnectionManager();
        }
        return instance;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isDone() {
        return pendingSteps == 0;
    }

    /**
     * Retry is offered only while steps remain, the last result was an error and no IMEI block has
     * occurred.
     */
    public boolean canRetry() {
        return pendingSteps != 0 && lastError != null && !blocked;
    }

    /**
     * Re-triggers the current step without re-adding listeners: after a non-IMEI failure,
     * finishStep has not run, so the step's listener is still attached.
     */
    public void retry() {
        if( canRetry() ) {
            switch (getCurrentStep()) {
                case STEP_TRS:
                    PassManager.getInstance(context).getUpdatePass().update();
                    break;
                case STEP_COBRAND:
                    CoBrandingManager.getInstance(context).getUpdatePass().update();
                    break;
                case STEP_STATS:
                    AvgSavingsManager.getInstance(context).refresh();
                    break;
            }
        }
    }

    /**
     * Success saves the step, turns off the geo-IP check and starts the next step. An IMEI block
     * detaches the step's listener but leaves its bit set. A geo block enables the periodic geo-IP
     * check and leaves the step waiting for a retry.
     */
    private void handleResult(Exception e) {
        lastError = e;
        if (e == null) {
            setGeoIpCheck(false);
            finishStep(true);
            startStep();
        } else {
            reportError(e);
            if (e instanceof ApiClient.ImeiBlockedException) {
                blocked = true;
                finishStep(false);
            } else if (e instanceof ApiClient.GeoBlockedException) {
                setGeoIpCheck(true);
            }
        }
    }

    private void finishStep(boolean success) {
        // Captured before the switch so the done event is tracked only on the change from some
        // pending steps to none.
        boolean wasDone = isDone();
        BoostSettings settings = VpnSettings.getSettingsStore();
        switch (getCurrentStep()) {
            case STEP_TRS: {
                if (success) {
                    settings.trsStepState.set(1L);
                    pendingSteps = BitFlags.clear(pendingSteps, STEP_TRS);
                }
                // The listener is removed and first-connection mode is switched off on both
                // success and failure.
                PassManager pm = PassManager.getInstance(context);
                pm.getUpdatePass().removeListener(passListener);
                pm.setFirstConnectionMode(false, true);
                break;
            }
            case STEP_COBRAND: {
                if (success) {
                    settings.cobrandStepState.set(1L);
                    pendingSteps = BitFlags.clear(pendingSteps, STEP_COBRAND);
                }
                CoBrandingManager cm = CoBrandingManager.getInstance(context);
                cm.getUpdatePass().removeListener(passListener);
                cm.setFirstConnectionMode(false, true);
                break;
            }
            case STEP_STATS:
                if (success) {
                    settings.statsStepState.set(1L);
                    pendingSteps = BitFlags.clear(pendingSteps, STEP_STATS);
                }
                AvgSavingsManager.getInstance(context).removeListener(errorListener);
                break;
        }

        if (isDone() && !wasDone) {
            // Done!
            AnalyticsTracker.trackUiEvent(context, AnalyticsTracker.AnalyticsEvent.FIRST_CONNECTION_DONE);
        }
    }

    /**
     * Each case attaches its listener before calling update or refresh, so the result is delivered
     * back to handleResult.
     */
    private void startStep() {
        switch (getCurrentStep()) {
            case STEP_TRS: {
                awaitingFirstCheck = true;

                PassManager pm = PassManager.getInstance(context);
                pm.setFirstConnectionMode(true, true);
                pm.getUpdatePass().addListener(passListener);
                pm.getUpdatePass().update();
                break;
            }
            case STEP_COBRAND: {
                CoBrandingManager cm = CoBrandingManager.getInstance(context);
                cm.setFirstConnectionMode(true, true);
                cm.getUpdatePass().addListener(passListener);
                cm.getUpdatePass().update();
                break;
            }
            case STEP_STATS:
                AvgSavingsManager asm = AvgSavingsManager.getInstance(context);
                asm.addListener(errorListener);
                asm.refresh();
                break;
        }
    }

    /**
     * Rethrows the exception into a catch chain to dispatch on its type. Plain exceptions count as
     * network errors and are reported only while a network is connected.
     */
    private void reportError(Exception e) {
        String step = getStepName();
        try {
            throw e;
        } catch (ApiClient.ImeiBlockedException ibe) {
            reportStatus(step, AnalyticsTracker.EventValues.ErrorType.IMEI_BLOCKED, "HTTP CODE " + ibe.code);
        } catch (ApiClient.GeoBlockedException gbe) {
            reportStatus(step, AnalyticsTracker.EventValues.ErrorType.GEO_IP_BLOCKED, "HTTP CODE " + gbe.code);
        } catch (ApiClient.ServerErrorException sse) {
            reportStatus(step, AnalyticsTracker.EventValues.ErrorType.SERVER_ERROR, "HTTP CODE " + sse.code);
        } catch (ApiClient.ApiException ae) {
            reportStatus(step, AnalyticsTracker.EventValues.ErrorType.SERVER_ERROR, ae.toString());
        } catch (Exception ex) {
            if (isNetworkConnected()) {
                reportStatus(step, AnalyticsTracker.EventValues.ErrorType.NETWORK_ERROR, ex.toString());
            }
        }
    }

    /**
     * meta is optional; a null value leaves out the ERROR_META dimension.
     */
    private void reportStatus(String step, AnalyticsTracker.EventValues.ErrorType error, String meta) {

        Map<AnalyticsTracker.CustomDimension, String> dimensions = new HashMap<>();

        dimensions.put(AnalyticsTracker.CustomDimension.PROGRESS, step);
        dimensions.put(AnalyticsTracker.CustomDimension.ERROR_CODE, error.name());
        if (meta != null)
            dimensions.put(AnalyticsTracker.CustomDimension.ERROR_META, meta);

        AnalyticsTracker.trackUiEventWithMaps(context,
                AnalyticsTracker.AnalyticsEvent.FIRST_CONNECTION_ERROR,
                dimensions,
                AnalyticsTracker.cache);
    }

    /**
     * Returns the lowest pending bit, giving the order pass, co-branding, stats, or 0 when all are
     * done. Example: mask 6 returns STEP_COBRAND.
     */
    private int getCurrentStep() {
        if (BitFlags.isSet(pendingSteps, STEP_TRS))
            return STEP_TRS;
        if (BitFlags.isSet(pendingSteps, STEP_COBRAND))
            return STEP_COBRAND;
        if (BitFlags.isSet(pendingSteps, STEP_STATS))
            return STEP_STATS;
        return 0;
    }

    /**
     * Used as the PROGRESS dimension in error reports; empty once no step is pending.
     */
    private String getStepName() {
        switch (getCurrentStep()) {
            case STEP_TRS:
                return "trs_and_passes";
            case STEP_COBRAND:
                return "cobrand";
            case STEP_STATS:
                return "avg_stats";
            default:
                return "";
        }
    }

    private boolean isNetworkConnected() {
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Enabling only writes the periodic-check setting, and disabling stops GeoIpChecker. Because
     * the field starts false, successes do nothing here until a geo block has enabled the check.
     */
    private void setGeoIpCheck(boolean enabled) {
        if (enabled != geoIpCheckEnabled) {
            geoIpCheckEnabled = enabled;
            if (enabled)
                VpnSettings.getSettingsStore().setBooleanSetting(BoostSettings.BooleanSetting.PERIODIC_GEOIP_CHECK_ENABLED, true);
            else
                GeoIpChecker.getInstance().stop();
        }
    }
}

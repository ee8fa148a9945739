package com.opera.max.pass;

import com.opera.max.web.ApplicationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * How a pass is offered to this user (its pricing state), and which of the installed apps a pass
 * covers.
 */
public class PassPricing {

    public enum PassPricingState {
        AVAILABLE,
        UNAVAILABLE,
        ACTIVATED,
        OWNED;

        public boolean isUnavailable() {
            return this == UNAVAILABLE;
        }

        public boolean isActivated() {
            return this == ACTIVATED;
        }

        /** Started once: running or run out. */
        public boolean isOwned() {
            return this == ACTIVATED || this == OWNED;
        }
    }

    /**
     * The pricing state of the stored pass with the pass's id: activated while it runs, owned once
     * it ran out, unavailable when the server says so, else available. Null when the store does
     * not hold it.
     */
    public static PassPricingState resolve(PassManager manager, Pass pass) {
        Pass stored = manager.getPassStore().getPassMap().get(pass.id);
        if (stored == null) {
            return null;
        } else if (stored.getState().isActive()) {
            return PassPricingState.ACTIVATED;
        } else if (stored.hasStarted()) {
            return PassPricingState.OWNED;
        } else if (stored.status.isUnavailable()) {
            return PassPricingState.UNAVAILABLE;
        }
        return PassPricingState.AVAILABLE;
    }

    /** The installed apps a pass covers, out of the apps given. */
    public static class PassPricingRequest {
        private final Pass pass;
        private final List<ApplicationManager.AppInfo> apps = new ArrayList<>();

        public PassPricingRequest(Pass pass) {
            this.pass = pass;
        }

        public void setApps(Collection<ApplicationManager.AppInfo> candidates) {
            apps.clear();
            for (ApplicationManager.AppInfo app : candidates) {
                if (pass.activeApps.contains(app.getPackageName())) {
                    apps.add(app);
                }
            }
        }

        public List<ApplicationManager.AppInfo> getAppList() {
            return new ArrayList<>(apps);
        }

        public Set<Integer> getUids() {
            Set<Integer> uids = new HashSet<>();
            for (ApplicationManager.AppInfo app : apps) {
                uids.add(app.getUid());
            }
            return uids;
        }
    }
}

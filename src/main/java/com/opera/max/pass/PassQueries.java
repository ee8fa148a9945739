package com.opera.max.pass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The lists the screens show, taken from the pass store: running passes, expired ones, the passes
 * on offer and suggestions.
 */
public class PassQueries {

    /** Passes that run now (active or expiring soon), optionally in priority order. */
    public static List<Pass> getPasses(PassManager manager, boolean sortByPriority) {
        List<Pass> result = new ArrayList<>();
        for (Pass pass : manager.getPassStore().getAllPasses()) {
            if (pass.getState().isActive()) {
                result.add(pass);
            }
        }
        if (sortByPriority) {
            Collections.sort(result, Pass.comparator);
        }
        return result;
    }

    /** Expired passes, the latest end first. */
    public static List<Pass> getPassesByEndTime(PassManager manager) {
        List<Pass> result = new ArrayList<>();
        for (Pass pass : manager.getPassStore().getAllPasses()) {
            if (pass.getState().isExpired()) {
                result.add(pass);
            }
        }
        Collections.sort(result, new Comparator<Pass>() {
            @Override
            public int compare(Pass lhs, Pass rhs) {
                return Long.compare(rhs.getEndTime(), lhs.getEndTime());
            }
        });
        return result;
    }

    /** Passes on offer: not started and not hidden, in store order. */
    public static List<Pass> getStorePasses(PassManager manager) {
        List<Pass> result = new ArrayList<>();
        for (Pass pass : manager.getPassStore().getAllPasses()) {
            if (isPassVisible(pass, manager)) {
                result.add(pass);
            }
        }
        Collections.sort(result, new Comparator<Pass>() {
            @Override
            public int compare(Pass lhs, Pass rhs) {
                return Pass.compareOrder(lhs, rhs);
            }
        });
        return result;
    }

    public static boolean isPassVisible(Pass pass, PassManager manager) {
        return !pass.status.isHidden() && !pass.hasStarted()
                && manager.getPassStore().getPassMap().containsKey(pass.id);
    }

    /** Up to max store passes that are available and not the same as (or from the template of) a running pass. */
    public static List<Pass> suggestPasses(PassManager manager, List<Pass> running, int max) {
        List<Pass> result = new ArrayList<>();
        for (Pass pass : getStorePasses(manager)) {
            if (result.size() >= max) {
                break;
            }
            boolean taken = !pass.status.isAvailable();
            for (Pass other : running) {
                taken |= pass.isSamePass(other) || pass.isSameTemplate(other);
            }
            if (!taken) {
                result.add(pass);
            }
        }
        return result;
    }

    public static int countPasses(PassManager manager) {
        return getPasses(manager, false).size();
    }

    public static boolean hasActivePasses(PassManager manager) {
        return countPasses(manager) > 0;
    }

    public static boolean hasAvailablePasses(PassManager manager) {
        for (Pass pass : getStorePasses(manager)) {
            if (pass.status.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /** Whether any pass on offer carries a promotion. */
    public static boolean hasPromotions(PassManager manager) {
        for (Pass pass : getStorePasses(manager)) {
            if (pass.maxPromo != null && !pass.maxPromo.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Provides the savings meter's timer; whenever its level changes, it turns VPN forcing on when the
 * level is OFF and off otherwise.
 */
package com.opera.max.boost;

import com.opera.max.ui.v2.VpnSettings;

public class SavingsTimer extends RefillTimer {
	public SavingsTimer() {
		super(MeterId.SavingsTimerMeter);
	}

	@Override
	protected boolean updateLevel(TimerLevel value) {
		boolean changed = super.updateLevel(value);
		if (changed) {
			VpnSettings.getSettingsStore().setVpnForced(value == TimerLevel.OFF);
		}
		return changed;
	}
}

/*
 * Identifies the four meters and carries one through an Intent as a Serializable extra, falling
 * back to the given default when the intent or the extra is missing, or the extra has another
 * type. The constant names also form the preference keys in BoostMeter and RefillTimer.
 */
package com.opera.max.boost;

import android.content.Intent;

import java.io.Serializable;

public enum MeterId {
	MobileDataMeter,
	WiFiDataMeter,
	WiFiProtectMeter,
	SavingsTimerMeter,
	;

	public void putInIntent(Intent intent) {
		intent.putExtra("MeterId", this);
	}

	public static MeterId fromIntent(Intent intent, MeterId defaultId) {
		Serializable meterId = (intent != null) ? intent.getSerializableExtra("MeterId") : null;
		return (meterId != null && meterId instanceof MeterId) ? (MeterId)meterId : defaultId;
	}
}

/*
 * Lazily created singleton that holds one meter of each kind: data meters for mobile and Wi-Fi, a
 * Wi-Fi protect meter and the savings timer. All four are built along with the Meters instance, so
 * the first getInstance call also makes the savings timer restore its stored state. start() and
 * stop() fan out to every meter in the same fixed order.
 */
package com.opera.max.boost;

import com.opera.max.ui.v2.timeline.TimelineDataMode;

public class Meters {

	private static Meters instance;

	public static Meters getInstance() {
		if (instance == null) {
			instance = new Meters();
		}

		return instance;
	}

	private final BoostController mobileDataMeter = new BoostController(MeterId.MobileDataMeter,
			TimelineDataMode.Mobile);
	private final BoostController wifiDataMeter = new BoostController(MeterId.WiFiDataMeter,
			TimelineDataMode.Wifi);
	private final ProtectMeter wifiProtectMeter = new ProtectMeter(MeterId.WiFiProtectMeter,
			TimelineDataMode.Wifi);
	private final SavingsTimer savingsTimerMeter = new SavingsTimer();

	private Meters() {

	}

	public BoostController getMobileDataMeter() {
		return mobileDataMeter;
	}

	public BoostController getWifiDataMeter() {
		return wifiDataMeter;
	}

	public ProtectMeter getWifiProtectMeter() {
		return wifiProtectMeter;
	}

	public SavingsTimer getSavingsTimerMeter() {
		return savingsTimerMeter;
	}

	public void start() {
		mobileDataMeter.start();
		wifiDataMeter.start();
		wifiProtectMeter.start();
		savingsTimerMeter.start();
	}

	public void stop() {
		mobileDataMeter.stop();
		wifiDataMeter.stop();
		wifiProtectMeter.stop();
		savingsTimerMeter.stop();
	}
}

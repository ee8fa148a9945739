/*
 * Carries an ad click's outcome: click flag, URL to open, response time.
 */
package com.meldabex.adv.base;

public class AdClickResult {
	public boolean isAdClicked;
	public String openUrl;
	public long responseTime;
}

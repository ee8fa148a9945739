/*
 * Intent and bundle hooks that ignore their arguments and answer false; only isEnabled reads
 * state, from the legacyEnabled field of BoostApplication.
 */
package com.opera.max.ui.v2;

import android.content.Intent;
import android.os.Bundle;

import com.opera.max.BoostApplication;

import java.util.ArrayList;
import java.util.List;

public class LegacyHooks {
	// No-op stubs.
	public static final List pendingIntents = new ArrayList();

	public static void onIntent(Intent intent) {
		return;
	}

	public static boolean flagOne = false;
	public static boolean flagTwo = false;
	public static boolean hasIntent(Intent intent) {
		return false;
	}

	public static void onBundle(Bundle bundle) {
		return;
	}
	public static boolean hasBundle(Bundle bundle) {
		return false;
	}

	public static boolean isEnabled() {
		// The field is read on each call, so a change to it shows up at once.
		return BoostApplication.legacyEnabled;
	}
}

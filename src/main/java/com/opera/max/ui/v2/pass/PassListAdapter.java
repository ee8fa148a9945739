package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.opera.max.R;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassConstants;
import com.opera.max.pass.PassManager;
import com.opera.max.ui.v2.VisibilityAware;
import com.opera.max.util.BitFlags;
import com.opera.max.util.DurationFormatter;
import com.opera.max.util.HandlerTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PassListAdapter extends BaseAdapter {
	private final PassManager passManager;
	private final LayoutInflater inflater;
	private final static PassComparator COMPARATOR = new PassComparator();

	private List passes;
	private final HandlerTask refreshTask = new HandlerTask() {
		@Override
		protected void execute() {
			rescheduleRefresh();
			notifyDataSetChanged();
		}
	};
	private boolean listening;

	public PassListAdapter(Context context, List passes) {
		assert (passes != null);
		this.passManager = PassManager.getInstance(context);
		this.inflater = LayoutInflater.from(context);
		this.passes = new ArrayList(passes);
		Collections.sort(this.passes, COMPARATOR);
		cacheIcons();
		rescheduleRefresh();
	}

	@Override
	public int getCount() {
		return passes.size();
	}

	@Override
	public Object getItem(int position) {
		return passes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SavingsPassWidget widget = (SavingsPassWidget) convertView;

		if (widget == null) {
			widget = (SavingsPassWidget) inflater.inflate(R.layout.v2_fragment_my_passes_item, parent, false);
			widget.setCustomFullyChargedMessage(R.string.v2_app_pass_active);
			widget.setCustomLowOnSavingsMessage(R.string.v2_app_pass_expiring);
			widget.setCustomExpiredMessage(R.string.v2_app_pass_expired);
		}

		widget.bind((Pass) passes.get(position));

		return widget;
	}

	public void setPasses(List passes) {
		assert (passes != null);
		this.passes = new ArrayList(passes);
		Collections.sort(this.passes, COMPARATOR);
		cacheIcons();
		rescheduleRefresh();
		notifyDataSetChanged();
	}

	public void onVisibilityChanged(VisibilityAware.VisibilityState newState) {
		switch (newState) {
			case HIDE:
				cancelRefresh();
				stopListening();
				break;
		}
	}

	private void cancelRefresh() {
		refreshTask.cancel2();
	}

	private void rescheduleRefresh() {
		long nextRefresh = 0;
		for (Pass pass : (List<Pass>) passes) {
			long timeLeft = DurationFormatter.of(pass.getTimeLeft()).getMillis();
			if (timeLeft != 0 && (timeLeft < nextRefresh || nextRefresh == 0)) {
				nextRefresh = timeLeft;
			}
		}

		refreshTask.cancel2();
		if (nextRefresh > 0) {
			refreshTask.postDelayed(nextRefresh);
		}
	}

	private void cacheIcons() {
		Context context = inflater.getContext();
		for (Pass pass : (List<Pass>) passes) {
			if (pass.getDrawable(context, PassConstants.PassSize.SMALL, false) == null) {
				if (!listening) {
					startListening();
				}

				pass.cacheIcon(context);
			}
		}
	}

	private void startListening() {
		if (!listening) {
			listening = true;
			passManager.addListener(passChangeListener);
		}
	}

	private void stopListening() {
		if (listening) {
			listening = false;
			passManager.removeListener(passChangeListener);
		}
	}

	private final PassManager.PassChangeListener passChangeListener = new PassManager.PassChangeListener() {
		@Override
		public void onPassChanged(String passId) {
			// Check if any of the passes is associated with the passId.
			for (Pass pass : (List<Pass>) passes) {
				if (pass.matchesIcon(passId)) {
					notifyDataSetChanged();
					break;
				}
			}
		}
	};

	private static class PassComparator implements Comparator<Pass> {
		@Override
		public int compare(Pass pass1, Pass pass2) {
			boolean expired1 = pass1.getState().isExpired();
			boolean expired2 = pass2.getState().isExpired();

			if (expired1 && expired2) {
				return Pass.comparator.compare(pass1, pass2);
			} else if (expired1) {
				return 1;
			} else if (expired2) {
				return -1;
			} else if (pass1.hasDuration() && pass2.hasDuration()) {
				int res = BitFlags.compare(pass1.getTimeLeft(), pass2.getTimeLeft());
				return res != 0 ? res : compareByActivationThenName(pass1, pass2);
			} else if (!pass1.hasDuration() && !pass2.hasDuration()) {
				return compareByActivationThenName(pass1, pass2);
			} else {
				return pass1.hasDuration() ? -1 : 1;
			}
		}

		private int compareByActivationThenName(Pass pass1, Pass pass2) {
			int res = BitFlags.compare(pass2.activationTime, pass1.activationTime);
			return res == 0 ? pass1.name.compareTo(pass2.name) : res;
		}
	}
}

/*
 * A ViewPager whose saved state holds the adapter's item id for the current page instead of its
 * index. On restore, it finds the page with that id again, so a page kept under a stable id is
 * still found after a change from left-to-right to right-to-left layout reorders the pages.
 * MirroredPagerAdapter supplies the mirroring of positions for right-to-left layouts.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class MirroredViewPager extends ViewPager {

    public abstract static class MirroredPagerAdapter extends FragmentPagerAdapter {

        private final boolean reversed;

        public MirroredPagerAdapter(Configuration configuration, FragmentManager fm) {
            super(fm);

            this.reversed = UiUtils.isLayoutRtl(configuration);
        }

        /**
         * Turns a visual position into a logical one when the layout is right-to-left. For
         * example, with 4 pages, position 0 maps to 3 and position 3 maps to 0; left-to-right
         * positions pass through unchanged.
         */
        public int mirrorPosition(int position) {
            return reversed ? getCount() - position - 1 : position;
        }
    }

    public static class SavedState extends BaseSavedState {
        /**
         * Holds the item id from getItemId, not a page index.
         */
        public long position;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeLong(position);
        }

        SavedState(Parcel in) {
            super(in);
            position = in.readLong();
        }

        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        });
    }

    public MirroredViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MirroredViewPager(Context context) {
        super(context);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only the item id of the current page is carried in the returned state, and only when the
        // adapter is a MirroredPagerAdapter.
        super.onSaveInstanceState();

        Parcelable ss = BaseSavedState.EMPTY_STATE;
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof MirroredPagerAdapter) {
            ss = new SavedState(ss);
            ((SavedState)ss).position = ((MirroredPagerAdapter)adapter).getItemId(getCurrentItem());
        }
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());

        // The adapter must already be attached when state is restored; otherwise no page is
        // selected. The first index whose id matches is chosen, and with no match the current item
        // is left unchanged.
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof MirroredPagerAdapter) {
            MirroredPagerAdapter mirroredAdapter = (MirroredPagerAdapter)adapter;
            for (int i = 0; i < mirroredAdapter.getCount(); i++) {
                if (mirroredAdapter.getItemId(i) == ss.position) {
                    setCurrentItem(i);
                    break;
                }
            }
        }
    }
}

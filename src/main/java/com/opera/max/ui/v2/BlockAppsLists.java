/*
 * Shows two stacked ListViews, unblocked apps and blocked apps, and moves an app to the other list
 * when its row is tapped, animating the gap closing in one list and the row appearing in the
 * other. Each list has its own BlockAppsAdapter, which keeps its items sorted by a shared
 * comparator so binary search can find an app or its insertion slot. A tap reaches onItemClicked,
 * which calls removeItem on the source adapter and restoreItem on the target one. The
 * BlockAppsListener must be set before items are supplied, and setItemStyles must be called before
 * rows are inflated, because filtering, clicks, descriptions and row styling all read them.
 */
package com.opera.max.ui.v2;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.TextViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.BitFlags;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements TransitionListener so that taps can be ignored while this layout's own
 * LayoutTransition animates a child in or out.
 */
public class BlockAppsLists extends LinearLayout implements LayoutTransition.TransitionListener {

    // Tracks if the LayoutTransition is transitioning an item in or out.
    private boolean transitioning;

    /**
     * Look of one list's rows: the description's text colour and leading drawable, and the card's
     * background resource. It is applied only when a row view is first inflated, so a style set
     * after rows exist does not restyle recycled rows.
     */
    public static class ItemStyle {
        public final int textColor;
        public final Drawable leftDrawable;
        public final int backgroundRes;

        public ItemStyle(int textColor, Drawable leftDrawable, int backgroundRes) {
            this.textColor = textColor;
            this.leftDrawable = leftDrawable;
            this.backgroundRes = backgroundRes;
        }
    }

    private LayoutInflater inflater;
    private AppIconCache appIconCache;
    private BlockAppsListHeader header;
    /**
     * Duration in milliseconds of every row animation; it stays 200 unless the layout XML sets the
     * first BlockAppsLists attribute.
     */
    private int animationDuration = 200;

    /**
     * Plays the v2_bg_blocking animation over the blocked list's children as a layout animation,
     * which the list runs on its next layout pass.
     */
    public void startBlockedAnimation() {
        Animation animationSet = AnimationUtils.loadAnimation(getContext(), R.anim.v2_bg_blocking);
        LayoutAnimationController controller = new LayoutAnimationController(animationSet);
        blockedList.setLayoutAnimation(controller);
        blockedList.startLayoutAnimation();
    }

    /**
     * Both adapters re-sort their current items at once, which keeps their binary searches valid
     * under the new order.
     */
    public void setAppsOrder(Comparator<ApplicationManager.AppInfo> comparator) {
        blockedAdapter.setComparator(comparator);
        unblockedAdapter.setComparator(comparator);
    }

    /**
     * The adapter filters this very list in place and keeps it as its backing list, so the
     * caller's list is changed and should not be reused.
     */
    public void setUnblockedApps(ArrayList<ApplicationManager.AppInfo> unblockedApps) {
        unblockedAdapter.setItems(unblockedApps);
    }

    public void setBlockedApps(ArrayList<ApplicationManager.AppInfo> blockedApps) {
        blockedAdapter.setItems(blockedApps);
    }

    /**
     * Must be called before either list inflates its first row, because getView reads the style
     * fields without a null check.
     */
    public void setItemStyles(ItemStyle unblockedStyle, ItemStyle blockedStyle) {
        unblockedAdapter.setStyle(unblockedStyle);
        blockedAdapter.setStyle(blockedStyle);
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray typedArr = context.obtainStyledAttributes(attributeSet, R.styleable.BlockAppsLists);
            try {
                // Index 0 is the first attribute of the BlockAppsLists styleable; 200 ms is kept
                // when the attribute is absent.
                animationDuration = typedArr.getInteger(0, 200);
            } finally {
                typedArr.recycle();
            }
        }
    }

    /**
     * Both adapters are field initializers, so they already exist here and can be bound to the
     * lists. The transition listener is registered only when a LayoutTransition is set on this
     * layout.
     */
    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutTransition layoutTransition = getLayoutTransition();
        if (layoutTransition != null) {
            layoutTransition.addTransitionListener(this);
        }

        inflater = LayoutInflater.from(context);
        // With attachToRoot true the layout is added as a child of this view and this view is
        // returned, so the lookups below search inside it.
        View view = inflater.inflate(R.layout.v2_block_apps_view, this, true);
        header = (BlockAppsListHeader) view.findViewById(R.id.v2_app_block_header);

        unblockedList = (ListView) view.findViewById(R.id.v2_unblocked_apps);
        unblockedList.setEmptyView(view.findViewById(R.id.v2_unblocked_apps_empty));
        unblockedList.setAdapter(unblockedAdapter);
        // Must come after the list field is assigned, because attachScrollWatcher reaches the list
        // through getListView.
        unblockedAdapter.attachScrollWatcher();

        blockedList = (ListView) view.findViewById(R.id.v2_blocked_apps);
        blockedList.setEmptyView(view.findViewById(R.id.v2_blocked_apps_empty));
        blockedList.setAdapter(blockedAdapter);
        blockedAdapter.attachScrollWatcher();

        readAttributes(context, attrs);
    }

    public BlockAppsLists(Context context) {
        super(context);
        init(context, null);
    }

    public BlockAppsLists(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BlockAppsLists(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @SuppressLint("NewApi")
    public BlockAppsLists(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    private static class BlockAppViewHolder {
        private LinearLayout card;
        private ImageView icon;
        private TextView title;
        private TextView description;

        /**
         * Returns the holder stored in the tag and creates it on first use; any non-null tag on a
         * row is assumed to be a holder.
         */
        public static BlockAppViewHolder from(View view) {
            if (view.getTag() == null) {
                view.setTag(new BlockAppViewHolder(view));
            }
            return (BlockAppViewHolder) view.getTag();
        }

        private BlockAppViewHolder(View view) {
            card = (LinearLayout) view.findViewById(R.id.v2_app_block_card);
            icon = (ImageView) view.findViewById(R.id.v2_block_app_icon);
            title = (TextView) view.findViewById(R.id.v2_block_app_title);
            description = (TextView) view.findViewById(R.id.v2_block_app_description);
        }
    }

    /**
     * Base for both list adapters: it holds the sorted items, builds rows, and runs the insertion
     * and removal animations, while subclasses supply the list they drive and the action a tap
     * triggers. items must stay sorted by comparator, because indexOfItem and insertionPoint rely
     * on binary search.
     */
    abstract class BlockAppsAdapter extends BaseAdapter {

        protected ItemStyle style;
        /**
         * Backing list, replaced rather than copied by setItems.
         */
        protected ArrayList<ApplicationManager.AppInfo> items = new ArrayList<>();
        private TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();
        private ScrollWatcher scrollWatcher = new ScrollWatcher();

        /**
         * Default order compares names ignoring case and, when names are equal, orders by uid
         * through BitFlags.compare.
         */
        private Comparator<ApplicationManager.AppInfo> comparator = new Comparator<ApplicationManager.AppInfo>() {
            @Override
            public int compare(ApplicationManager.AppInfo lhs, ApplicationManager.AppInfo rhs) {
                return compareApps(lhs, rhs);
            }

            public int compareApps(ApplicationManager.AppInfo lhs, ApplicationManager.AppInfo rhs) {
                int titleCompare = lhs.getName().compareToIgnoreCase(rhs.getName());
                return titleCompare == 0 ? BitFlags.compare((long) lhs.getUid(), (long) rhs.getUid()) : titleCompare;
            }
        };

        /**
         * One instance serves every row's card. It drops taps during a layout transition, from a
         * detached or disabled card, or on a list with no children, then maps the card to its
         * adapter position.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isTransitioning()) {
                    return;
                }

                // Must have valid parent
                ViewParent parent = view.getParent();
                // The card sits inside a row that sits inside the list; if either link is missing,
                // the card is not attached to the list and has no position.
                if ((parent == null) || (parent.getParent() == null)) {
                    return;
                }

                // Only pay attention if enabled
                if (!view.isEnabled()) {
                    // removeItem and onItemClicked disable the card, so a second tap on a row that
                    // is already being removed is dropped here.
                    return;
                }

                int childCount = getListView().getChildCount();
                // There must be children to have been clicked
                if (childCount == 0) {
                    return;
                }

                // getPositionForView finds the list child that contains the card; the size check
                // keeps getItem within items.
                int position = getListView().getPositionForView(view);
                if ((position != ListView.INVALID_POSITION) && (position < items.size())) {
                    ApplicationManager.AppInfo app = (ApplicationManager.AppInfo) getItem(position);
                    onItemClicked(view, app);
                }
            }
        };

        protected abstract ListView getListView();
        protected abstract void onItemClicked(View view, ApplicationManager.AppInfo app);

        public void setStyle(ItemStyle style) {
            this.style = style;
        }

        // Scroll Watcher used to better show animations
        private class ScrollWatcher implements AbsListView.OnScrollListener {
            /**
             * pendingItem is an app whose insertion waits until scrolling stops with its slot on
             * screen; scrollTriggered marks an append whose new last row should fade in once the
             * end of the list scrolls into view.
             */
            private ApplicationManager.AppInfo pendingItem = null;
            private boolean scrollTriggered = false;

            public void setTriggered(boolean newTriggered) {
                scrollTriggered = newTriggered;
            }

            /**
             * Replacing a pending item never drops it: the old one is inserted at once at its
             * sorted slot without animation, after running row animations are stopped, unless it
             * is already in the list. Passing null only flushes the pending item, and
             * scrollTriggered is reset either way.
             */
            public void setPendingItem(ApplicationManager.AppInfo newItem) {
                if (pendingItem != null) {
                    BlockAppsLists.this.clearAnimation();
                    cancelAnimations();
                    clearAnimationListeners();
                    int position = insertionPoint(pendingItem);
                    if (position >= 0) {
                        items.add(position, pendingItem);
                        notifyDataSetChanged();
                    }
                }
                pendingItem = newItem;
                scrollTriggered = false;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A touch scroll means the user has taken over, so the pending item is inserted
                // without animation instead of waiting for its slot.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    setPendingItem(null);
                }

                // When scrolling settles with the pending slot on screen, restoreItem takes its
                // shift-down path for that item; if the slot is still off screen, the item keeps
                // waiting.
                if (pendingItem != null && scrollState == SCROLL_STATE_IDLE) {
                    int position = insertionPoint(pendingItem);
                    int visibleStart = getListView().getFirstVisiblePosition();
                    int visibleEnd = getListView().getLastVisiblePosition();

                    if (visibleStart <= position && position <= visibleEnd) {
                        restoreItem(pendingItem);
                        pendingItem = null;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // True once the last row is on screen, for example first 10, 5 visible and 15
                // total; the appended item is then at index 14, and it fades in once.
                if (firstVisibleItem + visibleItemCount == totalItemCount && scrollTriggered) {
                    fadeInItem((ApplicationManager.AppInfo) getItem(totalItemCount - 1));
                    scrollTriggered = false;
                }
            }
        }

        // Attaches the scroll watcher to the current list view
        public void attachScrollWatcher() {
            // Replaces any scroll listener already set on the list.
            getListView().setOnScrollListener(scrollWatcher);
        }

        /**
         * Re-sorts in place immediately so that later binary searches use the new order.
         */
        public void setComparator(Comparator<ApplicationManager.AppInfo> newComparator) {
            this.comparator = newComparator;
            Collections.sort(items, comparator);
            notifyDataSetChanged();
        }

        /**
         * Sorts the given list in place and keeps it, so the list must be mutable.
         */
        public void setItems(ArrayList<ApplicationManager.AppInfo> appList) {
            items = appList;
            Collections.sort(items, comparator);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Ids are uids, and fadeInItem and the removal animation match rows to items by this id.
         */
        @Override
        public long getItemId(int position) {
            ApplicationManager.AppInfo app = (ApplicationManager.AppInfo) getItem(position);
            return getAppId(app);
        }

        public long getAppId(ApplicationManager.AppInfo app) {
            return app.getUid();
        }

        @Override
        public boolean hasStableIds() {
            // Declares that an id always refers to the same app, which holds because ids are uids.
            return true;
        }

        // Negative value indicates not found
        protected int indexOfItem(ApplicationManager.AppInfo app) {
            // Returns binarySearch's result: the index when the app is found, otherwise minus the
            // insertion slot minus one.
            return Collections.binarySearch(items, app, comparator);
        }

        // negative value indicates already in there.
        protected int insertionPoint(ApplicationManager.AppInfo app) {
            // Turns binarySearch's miss value into the slot: for items [A, C] and app B,
            // binarySearch gives -2 and this returns 1. An app already present gives -1, so
            // callers skip it.
            int index = indexOfItem(app);

            if (index >= 0) {
                return -1;
            }

            return -(index + 1);
        }

        /**
         * Stops the list's own animation and each visible row's, so any attached listeners get
         * their cancel callbacks before clearAnimationListeners detaches them.
         */
        private void cancelAnimations() {
            getListView().animate().cancel();
            for (int i = 0; i < getListView().getChildCount(); ++i) {
                getListView().getChildAt(i).animate().cancel();
            }
        }

        private void clearAnimationListeners() {
            for (int i = 0; i < getListView().getChildCount(); ++i) {
                getListView().getChildAt(i).animate().setListener(null);
            }
        }

        /**
         * Undoes everything the animations change: visibility, vertical offset and alpha.
         */
        private void resetView(View view) {
            view.setVisibility(View.VISIBLE);
            view.setTranslationY(0f);
            view.setAlpha(1f);
        }

        /**
         * Inserts an app at its sorted slot in one of three ways: rows shift down to open a gap
         * when the slot is on screen, the app is appended when the slot is one past the end, or
         * the list scrolls toward the slot and the insertion waits. An app already in the list is
         * ignored.
         */
        protected void restoreItem(final ApplicationManager.AppInfo app) {
            cancelAnimations();
            clearAnimationListeners();

            // item may not yet been added to the adapter hence we do not use
            // indexOfItem
            int position = insertionPoint(app);
            if (position >= 0) {
                int visibleStart = getListView().getFirstVisiblePosition();
                int visibleEnd = getListView().getLastVisiblePosition();

                // Example: an empty list reports first visible 0 and last visible -1, so slot 0
                // fails this range test and takes the append path.
                if (visibleStart <= position && position <= visibleEnd) {
                    animateShiftDown(app, position);
                    getListView().smoothScrollToPosition(position);
                } else if (position == getListView().getCount()) {
                    appendItem(app, position);
                } else {
                    // Scroll the inserted item into view without jumping it
                    // into view
                    insertAndScroll(app, position);
                }
            }
        }

        /**
         * The item is not added yet. ScrollWatcher inserts it when scrolling stops with the slot
         * visible, or flushes it on a touch scroll.
         */
        private void insertAndScroll(ApplicationManager.AppInfo app, int position) {
            scrollWatcher.setPendingItem(app);
            getListView().smoothScrollToPosition(position);
        }

        /**
         * Adds the app at the end. When the end of the list is off screen, it inserts the app,
         * scrolls there and lets ScrollWatcher fade the row in on arrival; otherwise it fades the
         * row in at once and scrolls to it after the next layout.
         */
        private void appendItem(ApplicationManager.AppInfo app, int position) {
            int viewChildren = getListView().getChildCount();
            int totalCount = getListView().getCount();
            int lastVisiblePosition = getListView().getLastVisiblePosition();

            // True when the slot lies past the last visible row and either the last item is off
            // screen or not every item has a row. Example: 20 items showing 0 to 7 give 20 > 7 and
            // 20 - 7 > 1, so the list scrolls; 3 items all shown give 3 > 2, but 3 - 2 = 1 and
            // there are 3 children, so the row fades in place.
            if (position > Math.max(lastVisiblePosition, 0)
                    && ((totalCount - lastVisiblePosition > 1) || (viewChildren != totalCount))) {
                items.add(position, app);
                notifyDataSetChanged();
                scrollWatcher.setTriggered(true);
                getListView().smoothScrollToPosition(position);
            } else {
                items.add(position, app);
                notifyDataSetChanged();
                fadeInItem(app);

                final ViewTreeObserver observer = getListView().getViewTreeObserver();
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removes itself at once, so it runs only for the layout that follows the
                        // insertion.
                        observer.removeOnPreDrawListener(this);
                        int visibleStart = getListView().getFirstVisiblePosition();
                        // Scrolls only when the new row is not above the first visible one.
                        if (position >= visibleStart) {
                            getListView().smoothScrollToPosition(position);
                        }
                        return true;
                    }
                });
            }
        }

        /**
         * Slides every visible row from firstPosition down to open a gap, then inserts the app and
         * fades it in. Callers pass a slot that is on screen, so at least one animator exists, and
         * only the last one carries the listener.
         */
        private void animateShiftDown(final ApplicationManager.AppInfo app, int firstPosition) {
            int visibleStart = getListView().getFirstVisiblePosition();
            int visibleEnd = getListView().getLastVisiblePosition();
            ViewPropertyAnimator animator = null;

            int delta = 0;
            for (int position = firstPosition; position <= visibleEnd; ++position) {
                View view = getListView().getChildAt(position - visibleStart);
                // delta is the tallest row seen so far, so each row moves at least as far as those
                // above it; with heights 100 then 120, the rows move 100 and 120.
                delta = Math.max(delta, view.getHeight());

                animator = view.animate().setDuration(animationDuration)
                        .translationYBy(delta).setInterpolator(interpolator).setListener(null);
            }

            animator.setListener(new Animator.AnimatorListener() {

                // done stops the app from being inserted twice if both the cancel and end
                // callbacks run; cancelled makes the cancel cleanup run only once.
                boolean cancelled = false;
                boolean done = false;

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Offsets are reset before the insertion so that the rebound rows start from
                    // their normal places.
                    finish(app);
                    fadeInItem(app);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (!cancelled) {
                        cancelled = true;
                        cancelAnimations();
                        clearAnimationListeners();
                        finish(app);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                // Clears every row's offset, then adds the app at its slot if it is still missing.
                private void finish(ApplicationManager.AppInfo app) {
                    final int numChildren = getListView().getChildCount();
                    for (int i = 0; i < numChildren; ++i) {
                        resetView(getListView().getChildAt(i));
                    }

                    if (!done) {
                        int insertPoint = insertionPoint(app);
                        if (insertPoint >= 0) {
                            items.add(insertPoint, app);
                            notifyDataSetChanged();
                        }
                        done = true;
                    }
                }
            });
        }

        /**
         * Fades in the row bound to app after the next layout, finding it by matching the item id
         * with the app's uid. If no visible row matches, nothing animates.
         */
        private void fadeInItem(final ApplicationManager.AppInfo app) {
            cancelAnimations();
            clearAnimationListeners();

            final ViewTreeObserver observer = getListView().getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    int firstPosition = getListView().getFirstVisiblePosition();
                    final int numChildren = getListView().getChildCount();
                    for (int i = 0; i < numChildren; ++i) {
                        final View view = getListView().getChildAt(i);
                        // Only the first matching row fades; the break ends the search.
                        if (getItemId(firstPosition + i) == getAppId(app)) {
                            view.setVisibility(View.VISIBLE);
                            view.setAlpha(0f);
                            view.animate().setDuration(animationDuration)
                                    .alpha(1f).setInterpolator(interpolator)
                                    .setListener(new Animator.AnimatorListener() {

                                        @Override
                                        public void onAnimationStart(Animator animator) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animator) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            resetView(view);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animator) {
                                            resetView(view);
                                        }
                                    });
                            break;
                        }
                    }

                    return true;
                }
            });
        }

        /**
         * Removes app and animates the rows that remain. Each visible row's old top is recorded,
         * the data changes, and after the next layout each moved row is offset back to its old top
         * and animated to zero. Rows that were off screen before slide in by one row height plus
         * the divider, from above for the first row and from below for the others.
         */
        protected void removeItem(final ApplicationManager.AppInfo app, final View view) {
            cancelAnimations();
            clearAnimationListeners();
            // Disables the tapped card so that further taps are dropped until getView re-enables
            // it on rebind.
            view.setEnabled(false);

            final Map<Long, Integer> tops = snapshotTops();
            // ArrayList.remove matches by equals and removes only the first matching element.
            items.remove(app);

            notifyDataSetChanged();

            final ViewTreeObserver observer = getListView().getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);

                    ViewPropertyAnimator animator = null;
                    int childCount = getListView().getChildCount();
                    int itemCount = items.size();

                    int position = getListView().getFirstVisiblePosition();

                    for (int i = 0; i < childCount && position < itemCount; ++i, ++position) {
                        View child = getListView().getChildAt(i);

                        long itemId = getItemId(position);
                        Integer start = tops.get(itemId);
                        int currentTop = child.getTop();

                        if (start != null) {
                            // Example: a row that was at top 300 and now lies at 200 gets
                            // translationY 100 and slides up into its new place.
                            if (start != currentTop) {
                                int delta = start - currentTop;
                                child.setTranslationY(delta);

                                animator = child.animate().setDuration(animationDuration)
                                        .translationY(0f).setInterpolator(interpolator)
                                        .setListener(null);
                            }
                        } else {
                            // Item was not visible before, slide it in from
                            // outside its slot
                            int offset = child.getHeight() + getListView().getDividerHeight();

                            if (i <= 0) {
                                offset = -offset;
                            }

                            // delta equals offset, so the row starts one slot away from where it
                            // landed.
                            int delta = Integer.valueOf(currentTop + offset) - currentTop;
                            child.setTranslationY(delta);

                            animator = child.animate().setDuration(animationDuration)
                                    .translationY(0f).setInterpolator(interpolator)
                                    .setListener(null);
                        }
                    }

                    // Null when no row moved, in which case no cleanup is needed; otherwise only
                    // the last animator started carries the cleanup listener.
                    if (animator != null) {
                        animator.setListener(new Animator.AnimatorListener() {

                            boolean cancelled = false;

                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // Clears every row's offset and alpha once the final animation
                                // ends.
                                clearAnimationListeners();
                                int numChildren = getListView().getChildCount();
                                for (int i = 0; i < numChildren; ++i) {
                                    resetView(getListView().getChildAt(i));
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                if (!cancelled) {
                                    cancelled = true;
                                    cancelAnimations();
                                    int numChildren = getListView().getChildCount();
                                    for (int i = 0; i < numChildren; ++i) {
                                        resetView(getListView().getChildAt(i));
                                    }
                                }
                            }
                        });
                    }

                    tops.clear();
                    return true;
                }
            });
        }

        /**
         * Maps each visible item's id to its row's top; the position bound stops at the end of
         * items if the list still shows more rows than there are items.
         */
        @SuppressLint("UseSparseArrays")
        private Map<Long, Integer> snapshotTops() {
            Map<Long, Integer> tops = new HashMap<Long, Integer>();

            int childCount = getListView().getChildCount();
            int itemCount = items.size();

            int position = getListView().getFirstVisiblePosition();

            for (int i = 0; i < childCount && position < itemCount; ++i, ++position) {
                tops.put(getItemId(position), getListView().getChildAt(i).getTop());
            }

            return tops;
        }

        /**
         * New rows are inflated, wired to the shared click listener and styled once. Recycled rows
         * keep that setup and only have their card re-enabled, because removeItem and
         * onItemClicked disable it.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            BlockAppViewHolder holder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.v2_block_apps_item, parent, false);
                holder = BlockAppViewHolder.from(view);
                holder.card.setOnClickListener(clickListener);
                holder.card.setBackgroundResource(style.backgroundRes);
                holder.description.setTextColor(style.textColor);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.description, style.leftDrawable, null, null, null);
            } else {
                holder = BlockAppViewHolder.from(view);
                holder.card.setEnabled(true);
            }

            ApplicationManager.AppInfo app = (ApplicationManager.AppInfo) getItem(position);
            // Without an icon cache, a recycled row keeps the icon it showed before.
            if (appIconCache != null) {
                holder.icon.setImageDrawable(appIconCache.getIcon(app.getUid()));
            }
            holder.title.setText(app.getName());

            CharSequence text = listener.getDescription(app);
            // A null description hides the line, and a later row with text makes it visible again.
            if (text == null) {
                holder.description.setVisibility(View.GONE);
            } else {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(text);
            }

            // Clears leftover offset and alpha that animations left on a recycled row.
            resetView(view);
            return view;
        }
    }

    // Block Apps
    public interface BlockAppsListener {
        /**
         * getDescription may return null to hide the description line; isBlockable and
         * isUnblockable control both the filtering in setItems and the moves made on a tap.
         */
        public CharSequence getDescription(ApplicationManager.AppInfo app);
        public boolean isBlockable(ApplicationManager.AppInfo app);
        public boolean isUnblockable(ApplicationManager.AppInfo app);
    }

    ListView unblockedList;
    ListView blockedList;

    /**
     * A tap here moves an app to the blocked list when listener.isBlockable allows it; removal
     * animates in this list and insertion in the other.
     */
    BlockAppsAdapter unblockedAdapter = new BlockAppsAdapter() {

        @Override
        protected ListView getListView() {
            return unblockedList;
        }

        @Override
        protected void onItemClicked(View view, ApplicationManager.AppInfo app) {
            if (listener.isBlockable(app)) {
                view.setEnabled(false);
                removeItem(app, view);
                blockedAdapter.restoreItem(app);
            }
        }

        @Override
        public void setItems(ArrayList<ApplicationManager.AppInfo> appList) {
            // Filters the caller's list in place, keeping only apps the listener reports as
            // unblockable; i-- and --count re-check the element that shifted into the removed
            // slot. Example: for [a, b, c] with a and b rejected, a is removed at 0, then b is
            // tested at 0 and removed, leaving [c].
            for (int i = 0, count = appList.size(); i < count; ++i) {
                if (!listener.isUnblockable(appList.get(i))) {
                    appList.remove(i--);
                    --count;
                }
            }

            super.setItems(appList);
        }
    };

    /**
     * Mirror of the unblocked adapter: a tap moves an app back when listener.isUnblockable allows
     * it, and setItems keeps only blockable apps.
     */
    BlockAppsAdapter blockedAdapter = new BlockAppsAdapter() {
        @Override
        protected ListView getListView() {
            return blockedList;
        }

        @Override
        protected void onItemClicked(View view, ApplicationManager.AppInfo app) {
            if (listener.isUnblockable(app)) {
                removeItem(app, view);
                unblockedAdapter.restoreItem(app);
            }
        }

        @Override
        public void setItems(ArrayList<ApplicationManager.AppInfo> appList) {
            for (int i = 0, count = appList.size(); i < count; ++i) {
                if (!listener.isBlockable(appList.get(i))) {
                    appList.remove(i--);
                    --count;
                }
            }

            super.setItems(appList);
        }
    };
    /**
     * Both adapters read this without a null check, so it must be set before items are supplied or
     * rows are built.
     */
    BlockAppsListener listener;

    public BlockAppsListHeader getHeader() {
        return header;
    }

    public void setBlockAppsListener(BlockAppsListener newListener) {
        listener = newListener;
    }

    /**
     * Only rows bound after this call take their icons from the cache.
     */
    public void setAppIconsCache(AppIconCache cache) {
        this.appIconCache = cache;
    }

    /**
     * Methods to implement TransitionListener
     */
    @Override
    public void startTransition(LayoutTransition transition, ViewGroup container, View view,
                                int transitionType){
        setTransitionState(true);
    }

    @Override
    public void endTransition(LayoutTransition transition, ViewGroup container, View view,
                              int transitionType){
        setTransitionState(false);
    }

    /**
     * The flag is written by the transition callbacks and read by the click listener, and both
     * accessors lock on this view.
     */
    private synchronized void setTransitionState(boolean newState) {
        transitioning = newState;
    }

    private synchronized boolean isTransitioning() {
        return transitioning;
    }
}

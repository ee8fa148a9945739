/*
 * Shows a horizontal, scrollable row of recommended apps inside a vertical card, and lets the user
 * open each app's install page. The card's constructors call initView, which inflates the layout
 * and wires a RecyclerView to RecommendedAppsAdapter. That adapter takes its app list once, from
 * RecommendedAppsManager, when it is built. Each bound item loads its icon through a Volley
 * ImageLoader backed by a small in-memory bitmap cache. A tap on an item's overlay tries one or
 * more view intents, then either logs an analytics event or shows a failure toast.
 */
package com.opera.max.ui.v2.cards;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.v4.util.LruCache;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.opera.max.R;
import com.opera.max.boost.MeterId;
import com.opera.max.recommend.RecommendedApp;
import com.opera.max.recommend.RecommendedAppsManager;
import com.opera.max.ui.v2.PromptTracker;
import com.opera.max.ui.v2.cards.CardFactory.CardProvider;
import com.opera.max.ui.v2.cards.CardFactory.DefaultCardProvider;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.AnalyticsTracker.AnalyticsEvent;
import com.opera.max.util.AnalyticsTracker.CustomDimension;
import com.opera.max.util.ImageManager;
import com.opera.max.util.StringUtils;
import com.opera.max.web.ConnectivityMonitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendedAppsCards extends LinearLayout {
    /**
     * Scores 0.5 only when the manager reports apps and the device is connected; otherwise 0, so
     * the card factory has no reason to place the card when there is nothing to show or nothing
     * could load. Unlike the other cards, no bindView override is given, so the meter and data
     * mode are not passed to the view.
     */
    public static CardProvider placement = new DefaultCardProvider() {
        @Override
        public float score(Context context, MeterId meterId, TimelineDataMode dataMode) {
            if (RecommendedAppsManager.getInstance(context).hasApps() && ConnectivityMonitor.getInstance(context).isConnected())
                return 0.5f;

            return 0f;
        }
    };

    @Keep
    public RecommendedAppsCards(Context context) {
        super(context);
        initView();
    }

    public RecommendedAppsCards(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RecommendedAppsCards(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Runs from every constructor, so inflating the card from XML and creating it in code end in
     * the same state. It also counts as the card being shown: the prompt tracker and analytics are
     * notified at construction, not when the view becomes visible on screen.
     */
    private void initView() {
        setOrientation(LinearLayout.VERTICAL);

        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.v2_card_recommended_apps, this, true);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.v2_card_recommended_apps_view);
        // The adapter's list is fixed once it is built (see getItemCount), so item changes never
        // resize the RecyclerView and this hint holds.
        recyclerView.setHasFixedSize(true);
        {
            // Returning the layout manager's own width lays out roughly one extra screen-width of
            // off-screen items, so neighbouring app tiles are already bound and their icons
            // requested before the user scrolls to them.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false) {
                @Override
                protected int getExtraLayoutSpace(RecyclerView.State state) {
                    return getWidth();
                }
            };
            recyclerView.setLayoutManager(layoutManager);
        }
        recyclerView.setAdapter(new RecommendedAppsAdapter(getContext()));

        {
            final int spacing = getResources().getDimensionPixelSize(R.dimen.v2_recommended_apps_item_spacing);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View child, RecyclerView parent, RecyclerView.State state) {
                    // Adds the spacing to the right of every item except the last. With 3 items,
                    // positions 0 and 1 get a right offset of spacing and position 2 gets none, so
                    // the row does not end in a trailing gap.
                    int pos = parent.getChildAdapterPosition(child);
                    if (pos != parent.getAdapter().getItemCount() - 1)
                        outRect.right = spacing;
                }
            });
        }

        PromptTracker.getInstance().markShown(PromptTracker.PromptType.RECOMMENDED_APPS_CARD);
        AnalyticsTracker.trackUiEvent(getContext(), AnalyticsEvent.CARD_RECOMMENDED_APPS_DISPLAYED);
    }

    /**
     * Binds the recommended apps to item views. The list, the savings label and the image loader
     * are all built once in the constructor, so they remain the same across binds.
     */
    public final class RecommendedAppsAdapter extends RecyclerView.Adapter<RecommendedAppsAdapter.AppViewHolder> {
        private final Context context;
        private final List<RecommendedApp> apps;
        private final ImageLoader imageLoader;
        private final String savingsLabel;

        public RecommendedAppsAdapter(Context context) {
            super();
            this.context = context;
            // The list is taken once here with an argument of 6, and the adapter never reloads it,
            // so a change in the manager afterwards is not reflected until a new card is created.
            apps = RecommendedAppsManager.getInstance(context).takeApps(6);
            savingsLabel = context.getString(R.string.v2_savings_lower_case);
            // Each adapter gets its own cache, and the cache is not shared with other cards, while
            // network requests go through the shared queue from ImageManager.
            imageLoader = new ImageLoader(ImageManager.getInstance().getRequestQueue(), new BitmapLruCache2());
        }

        /**
         * The fraction is scaled by 100 and truncated to an int, so 0.257 becomes 25 before
         * formatting. The bold green span covers only the formatted percent characters, leaving
         * the following space and label in the normal style.
         */
        private CharSequence formatSavings(float percent) {
            String percentStr = StringUtils.formatPercent((int) (percent * 100));
            SpannableString savingsStr = new SpannableString(percentStr + " " + savingsLabel);
            savingsStr.setSpan(new TextAppearanceSpan(context, R.style.v2_bold_green),
                    0, percentStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return savingsStr;
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View root = layoutInflater.inflate(R.layout.v2_recommended_app_item, parent, false);
            return new AppViewHolder(root);
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            final RecommendedApp app = apps.get(position);
            holder.name.setText(app.name);
            holder.savings.setText(formatSavings(app.savings));
            // The default icon is set before the URL so NetworkImageView has a placeholder to show
            // while the image loads, or if it fails to load.
            holder.icon.setDefaultImageResId(android.R.drawable.sym_def_app_icon);
            holder.icon.setImageUrl(app.iconUrl, imageLoader);
            View overlay = holder.itemView.findViewById(R.id.v2_recommended_app_overlay);
            // The listener is reset on every bind so that a recycled holder launches the app it
            // now shows, not the one it was first bound to.
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The launch runs 250 ms after the tap, posted through the card view, with the
                    // app captured at bind time.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean ok;
                            // A null or empty installUrl falls back to the store: first the
                            // market: scheme, then the web store URL if no activity handles that.
                            // A non-empty installUrl is tried alone with no fallback, so a failure
                            // there goes straight to the toast.
                            if (TextUtils.isEmpty(app.installUrl)) {
                                ok = tryLaunch("market://details?id=" + app.packageName);
                                if (!ok) {
                                    ok = tryLaunch("https://play.google.com/store/apps/details?id=" + app.packageName);
                                }
                            } else {
                                ok = tryLaunch(app.installUrl);
                            }

                            // Analytics is recorded only when an activity was actually started;
                            // otherwise the user sees a short toast instead.
                            if (ok) {
                                reportLaunch(app);
                            } else {
                                Toast.makeText(view.getContext(), R.string.v2_install_recommended_app_failed_message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 250);
                }
            });
        }

        /**
         * Sends the app's name and package as custom dimensions with the launch event, using the
         * tracker's shared cache argument.
         */
        private void reportLaunch(RecommendedApp app) {
            Map<CustomDimension, String> details = new HashMap<>();
            details.put(CustomDimension.APP_NAME, app.name);
            details.put(CustomDimension.APP_PACKAGE_NAME, app.packageName);
            AnalyticsTracker.trackUiEventWithMaps(context, AnalyticsEvent.CARD_RECOMMENDED_APPS_APP_LAUNCH,
                    details, AnalyticsTracker.cache);
        }

        /**
         * Returns false only when no activity can handle the ACTION_VIEW intent for the parsed
         * URL. Exceptions of other types are not caught here and reach the caller.
         */
        private boolean tryLaunch(String url) {
            boolean ok = true;
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                ok = false;
            }

            return ok;
        }

        /**
         * Constant for the adapter's lifetime because the list is never changed after
         * construction.
         */
        @Override
        public int getItemCount() {
            return apps.size();
        }

        /**
         * Adapts a support LruCache to Volley's ImageCache interface. Keys are whatever strings
         * ImageLoader builds for its requests.
         */
        private final class BitmapLruCache2 implements ImageLoader.ImageCache {
            private final LruCache<String, Bitmap> bitmapCache;

            public BitmapLruCache2() {
                super();
                // LruCache's default sizeOf counts each entry as 1, so this caps the cache at 6
                // bitmaps, matching the number of apps requested; the least recently used bitmap
                // is evicted first.
                final int maxImages = 6;
                this.bitmapCache = new LruCache<>(maxImages);
            }

            @Override
            public Bitmap getBitmap(String key) {
                return bitmapCache.get(key);
            }

            @Override
            public void putBitmap(String key, Bitmap value) {
                bitmapCache.put(key, value);
            }
        }

        /**
         * Holds the item's child views, looked up once when the holder is created, so
         * onBindViewHolder does not search the view tree again for each bind.
         */
        public final class AppViewHolder extends RecyclerView.ViewHolder {
            private NetworkImageView icon;
            private TextView name;
            private TextView savings;
            private Button installButton;

            public AppViewHolder(View itemView) {
                super(itemView);
                icon = (NetworkImageView) itemView.findViewById(R.id.v2_recommended_app_icon);
                name = (TextView) itemView.findViewById(R.id.v2_recommended_app_name);
                savings = (TextView) itemView.findViewById(R.id.v2_recommended_app_savings);
                installButton = (Button) itemView.findViewById(R.id.v2_install_button);
            }
        }
    }
}

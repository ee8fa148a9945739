/*
 * Describes each kind of app-box card: a type reports a view type number, builds its view for an
 * action type, and later fills that view from its data through a CardBinder. Single-ad cards share
 * AdCardType, which builds an AppBoxAdCard from a layout id the subclass supplies. Multi-ad cards
 * share the items list in ListCardType. IconTitleType shows a fixed title and image URL, and
 * AdvGpCardType wraps a Google native ad view in a LinearLayout. Callers use createView first,
 * then bindView on the returned view; each bindView ignores a view of the wrong class.
 */
package com.qihoo.security.lib.appbox.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.RequestManager;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.qihoo.security.lib.appbox.R;
import com.qihoo.security.lib.appbox.ui.CardBinder;
import com.qihoo.security.lib.appbox.ui.DensityUtil;
import com.qihoo.security.lib.appbox.ui.card.AdCardData;
import com.qihoo.security.lib.appbox.ui.card.AdvGpCardContentView;
import com.qihoo.security.lib.appbox.ui.card.AdvGpCardInstallHorizontalView;
import com.qihoo.security.lib.appbox.ui.card.AppBoxAdCard;
import com.qihoo.security.lib.appbox.ui.card.AppBoxIconTitle;
import com.qihoo.security.lib.appbox.ui.card.AppBoxVerticalIconCards;
import com.qihoo.security.lib.appbox.ui.card.AppBoxViewPagerCards;

import java.util.ArrayList;
import java.util.List;

/**
 * 卡片类型基类
 * <p/>
 * 每种卡片类型自行实现其创建view的代码
 * 卡片自行负责数据的绑定
 */
public abstract class CardType {

    /**
     * 是否带分页的列表形式卡片
     */
    public boolean isPaged() {
        // Of the types here, only ViewPagerCardsType returns true.
        return false;
    }

    /**
     * 卡片的view类型
     */
    public abstract int getViewType();

    /**
     * 创建卡片view
     *
     * @param context    : 上下文
     * @param actionType : 卡片的actionType
     */
    public abstract View createView(Context context, int actionType);

    /**
     * 绑定卡片数据
     */
    public abstract void bindView(View view, CardBinder dataBinder);

    /**
     * 获取卡片所有数据集
     */
    public List getItems() {
        // IconTitleType and AdvGpCardType inherit this null, so callers must handle a null list.
        return null;
    }

    /**
     * 只有一个广告的卡片的基类,比如横向图标盒子,内容图片盒子等
     */
    public static abstract class AdCardType extends CardType {
        /**
         * Public and set from outside after construction; bindView and getItems read it at call
         * time, so a null here binds null and yields a one-element list holding null.
         */
        public AdCardData adCard;

        @Override
        public final View createView(Context context, int actionType) {
            // Final, so each single-ad subclass changes only the layout it returns from
            // getLayoutId.
            return AppBoxAdCard.newCard(context, getLayoutId(), actionType);
        }

        @Override
        public final void bindView(View view, CardBinder dataBinder) {
            if (view instanceof AppBoxAdCard) {
                ((AppBoxAdCard) view).setCardData(adCard, dataBinder);
            }
        }

        @Override
        public final List getItems() {
            // Wraps the single ad so callers can treat it like a list type; a new list is built on
            // each call, so adding to it does not change adCard.
            List items = new ArrayList();
            items.add(adCard);
            return items;
        }

        protected abstract int getLayoutId();
    }

    /**
     * 横向图标卡片
     * 只有一个广告
     */
    public static final class HorizontalIconCardType extends AdCardType {

        @Override
        public final int getViewType() {
            // Each type here returns a different number (1, 3, 4, 5, 6, 7); a new type should stay
            // distinct from these.
            return 3;
        }

        @Override
        protected final int getLayoutId() {
            return R.layout.appbox_horizontal_icon_card;
        }
    }

    /**
     * 内容图片盒子
     */
    public static final class CreativesCardType extends AdCardType {

        @Override
        public final int getViewType() {
            return 4;
        }

        @Override
        protected final int getLayoutId() {
            return R.layout.appbox_creatives_card;
        }
    }

    /**
     * 只有多个广告的卡片基类
     * 竖向图标盒子
     * 带翻页的画廊盒子
     */
    public static abstract class ListCardType extends CardType {

        public List items;

        public ListCardType() {
            // Starts empty and is public, so callers fill it before binding; getItems returns this
            // same list rather than a copy.
            items = new ArrayList();
        }

        @Override
        public List getItems() {
            return items;
        }
    }

    /**
     * 竖向图标盒子
     */
    public static final class VerticalIconCardsType extends ListCardType {

        @Override
        public final int getViewType() {
            return 6;
        }

        @Override
        public final View createView(Context context, int actionType) {
            return AppBoxVerticalIconCards.newCard(context, actionType);
        }

        @Override
        public final void bindView(View view, CardBinder dataBinder) {
            // A view built for another card type fails the class check and is left unbound rather
            // than throwing.
            if (view instanceof AppBoxVerticalIconCards) {
                ((AppBoxVerticalIconCards) view).setCardDatas(items, dataBinder);
            }
        }
    }

    /**
     * 带翻页的画廊盒子
     */
    public static final class ViewPagerCardsType extends ListCardType {

        @Override
        public final int getViewType() {
            return 5;
        }

        @Override
        public final View createView(Context context, int actionType) {
            return AppBoxViewPagerCards.newCard(context, actionType);
        }

        @Override
        public final void bindView(View view, CardBinder dataBinder) {
            if (view instanceof AppBoxViewPagerCards) {
                ((AppBoxViewPagerCards) view).setCardDatas(items, dataBinder);
            }
        }

        @Override
        public final boolean isPaged() {
            // Marks this as the one paged list type; its getItems override returns the same list
            // that ListCardType already returns.
            return true;
        }

        @Override
        public final List getItems() {
            return items;
        }
    }

    /*
     * 带标题图标的横幅
     */
    public static final class IconTitleType extends CardType {

        /**
         * Fixed at construction and never changed, so every view bound from this type shows the
         * same banner.
         */
        private String title;
        private String imageUrl;

        public IconTitleType(String title, String imageUrl) {
            this.title = title;
            this.imageUrl = imageUrl;
        }

        @Override
        public final int getViewType() {
            return 1;
        }

        @Override
        public final View createView(Context context, int actionType) {
            return AppBoxIconTitle.newCard(context, actionType);
        }

        @Override
        public final void bindView(View view, CardBinder dataBinder) {
            if (view instanceof AppBoxIconTitle) {
                ((AppBoxIconTitle) view).iconView.setImageUrl(imageUrl, RequestManager.getImageLoader());
                ((AppBoxIconTitle) view).titleView.setText(title);
            }
        }
    }

    /**
     * 谷歌原生广告的单个广告卡片
     * <p/>
     * 内容广告显示AdvGpCardContentView,否则显示AdvGpCardInstallHorizontalView,
     * 整体用LinearLayout包裹
     */
    public static final class AdvGpCardType extends CardType {
        public AdCardData adCard;
        /**
         * Chooses the child view in both createView and bindView, so the two always agree on which
         * child a wrapper should hold.
         */
        private boolean isNativeAd = false;

        public AdvGpCardType(AdCardData adCard) {
            this.adCard = adCard;
            // Decided once, here: only a content ad gets the content view, and every other ad,
            // including one with no googleAd, gets the app-install view.
            if (adCard != null && adCard.advData != null && adCard.advData.googleAd != null) {
                if (adCard.advData.googleAd.nativeAd instanceof NativeContentAd) {
                    isNativeAd = true;
                }
            }
        }

        @Override
        public final int getViewType() {
            return 7;
        }

        @Override
        public final View createView(Context context, int actionType) {
            LinearLayout baseLayout = new LinearLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Ten dip side margins, converted by DensityUtil for this context; bindView reuses the
            // child's params when it swaps the child, so the margins carry over.
            layoutParams.leftMargin = DensityUtil.dip2px(context, 10.0F);
            layoutParams.rightMargin = DensityUtil.dip2px(context, 10.0F);

            if (isNativeAd) {
                AdvGpCardContentView contentView = new AdvGpCardContentView(context);
                contentView.setLayoutParams(layoutParams);
                baseLayout.addView(contentView);
            } else {
                AdvGpCardInstallHorizontalView installhView = new AdvGpCardInstallHorizontalView(context);
                installhView.setLayoutParams(layoutParams);
                baseLayout.addView(installhView);
            }
            return baseLayout;
        }

        @Override
        public final void bindView(View wrapView, CardBinder dataBinder) {
            if (wrapView instanceof LinearLayout) {
                View child = ((LinearLayout) wrapView).getChildAt(0);
                // A reused wrapper may hold the other kind of child, built for a different ad. In
                // that case a new child of the right kind replaces it. Example: the wrapper holds
                // an install view and isNativeAd is true, so a content view is built, given the
                // old params, and swapped in.
                if (child != null && isNativeAd != (child instanceof AdvGpCardContentView)) {
                    ViewGroup.LayoutParams params = child.getLayoutParams();
                    child = isNativeAd ? new AdvGpCardContentView(wrapView.getContext())
                            : new AdvGpCardInstallHorizontalView(wrapView.getContext());
                    child.setLayoutParams(params);
                    ((LinearLayout) wrapView).removeAllViews();
                    ((LinearLayout) wrapView).addView(child);
                }
                // If the wrapper has no child, neither branch runs and nothing is bound.
                if (child instanceof AdvGpCardContentView) {
                    AdvGpCardContentView view = (AdvGpCardContentView) child;
                    // Only adCard is checked for null; advData and googleAd must also be non-null
                    // here, because they are dereferenced directly.
                    if (adCard != null) {
                        AdvGpCardContentView.populateAdView((NativeContentAd) adCard.advData.googleAd.nativeAd, view.adView);
                        view.bindCard(adCard);
                    }
                } else if (child instanceof AdvGpCardInstallHorizontalView) {
                    AdvGpCardInstallHorizontalView view = (AdvGpCardInstallHorizontalView) child;
                    if (adCard != null) {
                        // Every non-content ad reaches this branch, so the ad here must be a
                        // NativeAppInstallAd for the cast to succeed.
                        AdvGpCardInstallHorizontalView.populateAdView((NativeAppInstallAd) adCard.advData.googleAd.nativeAd, view.adView);
                        view.bindCard(adCard);
                    }
                }
            }
        }
    }
}

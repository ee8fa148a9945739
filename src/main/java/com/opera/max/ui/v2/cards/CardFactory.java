/*
 * Chooses which cards to show and builds their views. Each CardType is tied to a provider that
 * scores, prefetches, creates and binds its card. selectCards scores every type and keeps the
 * positive scores. It orders them by score with random tie-breaking, drops types that listed cards
 * name as related, trims the list to maxCount, then creates and binds a view for each card left.
 * DefaultCardProvider supplies no-op prefetch and bind and no related types, and builds the view
 * through the card class's Context constructor.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import com.opera.max.boost.MeterId;
import com.opera.max.ui.v2.timeline.TimelineDataMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CardFactory {
    /**
     * Each constant is bound to a static provider field of a card class. The order of values() is
     * the order used for prefetching and scoring, but selectCards shuffles before sorting, so it
     * does not decide ties.
     */
    public enum CardType {
        Ad(AdCard.scoreProvider),
        BgDataAlertOptIn(BgDataAlertOptInCard.scoreProvider),
        Hurray(HurrayCard.cardRule),
        IncreaseSavings(IncreaseSavingsCard.visibilityRule),
        Launcher(LauncherCard.savingsRule),
        NotificationOptIn(NotificationOptInCard.optInRule),
        ProtectWiFi(ProtectWiFiCard.protectWifiRule),
        RateUs(RateUsCard.rateUsRule),
        RecommendedApps(RecommendedAppsCards.placement),
        SeeTimeline(SeeTimelineCard.placement),
        SeeTimelineBig(SeeTimelineBigCard.placement),
        Share(ShareCard.descriptor),
        TopSavers(TopSaversCard.provider),
        UsageAccess(UsageAccessCard.provider),
        BoostedApps(BoostedAppsCard.scoreProvider),
        BoostResult(ResultCard.placement),
        FeelingLucky(FeelingLuckyCard.cardRule),
        EnableLockscreen(EnableLockscreenCard.cardRule);

        CardProvider provider;

        CardType(CardProvider provider) {
            this.provider = provider;
        }
    }

    public static View createCardView(Context context, CardType type) {
        return type.provider.createView(context);
    }

    /**
     * Calls prefetch on every provider, whether or not its card is later chosen; only providers
     * that override the default do any work.
     */
    public static void prefetchCards(Context context, MeterId meterId, TimelineDataMode dataMode) {
        for (CardType type : CardType.values())
            type.provider.prefetch(context, meterId, dataMode);
    }

    /**
     * maxCount must not be negative, since it becomes the end index of subList. Example: given
     * scores UsageAccess 1, TopSavers 0.5 and Ad 0, Ad is dropped and UsageAccess comes first;
     * TopSavers names BoostedApps as related, so a listed BoostedApps would be removed; with
     * maxCount 1 only UsageAccess gets a view.
     */
    public static List<View> selectCards(Context context, MeterId meterId, TimelineDataMode dataMode, int maxCount) {
        List<ScoredCard> cards = new ArrayList<>();
        for (CardType type : CardType.values()) {
            float score = type.provider.score(context, meterId, dataMode);
            // A zero or negative score makes a card ineligible, and it never enters the list.
            if (score > 0) {
                ScoredCard scored = new ScoredCard(type);
                scored.score = score;
                cards.add(scored);
            }
        }

        // Random order for same score cards
        Collections.shuffle(cards);

        // Collections.sort is stable, so cards with equal scores keep the random order from the
        // shuffle, while ScoredCard puts higher scores first.
        Collections.sort(cards);

        // cards.size() is read again on each pass because removeExcluded shrinks the list while
        // this loop walks it.
        for (int i = 0; i < cards.size(); i++) {
            CardType type = cards.get(i).type;
            List<CardType> related = type.provider.getRelatedTypes();
            removeExcluded(cards, related);
        }

        // subList gives a view of the list rather than a copy; it is only read below.
        cards = cards.subList(0, Math.min(maxCount, cards.size()));

        List<View> views = new ArrayList<>();
        for (ScoredCard scored : cards) {
            View view = createCardView(context, scored.type);
            // Views are bound and added in final score order, so the returned list runs from the
            // highest score to the lowest.
            scored.type.provider.bindView(view, meterId, dataMode);
            views.add(view);
        }

        return views;
    }

    /**
     * Removes through the iterator so that deleting during traversal does not throw
     * ConcurrentModificationException; an empty excluded list leaves cards unchanged.
     */
    private static void removeExcluded(List<ScoredCard> cards, List<CardType> excluded) {
        Iterator<ScoredCard> it = cards.iterator();
        while (it.hasNext()) {
            CardType type = it.next().type;
            if (excluded.contains(type))
                it.remove();
        }
    }

    private static class ScoredCard implements Comparable {
        public final CardType type;
        public float score;

        ScoredCard(CardType type) {
            this.type = type;
        }

        // Higher scores sort first
        public int compareByScore(ScoredCard other) {
            return Float.compare(other.score, score);
        }

        @Override
        public int compareTo(Object o) {return compareByScore((ScoredCard) o);}
    }

    public static abstract class DefaultCardProvider implements CardProvider {
        @Override
        public void prefetch(Context context, MeterId meterId, TimelineDataMode dataMode) {
        }

        // Instantiates the card class that declares this provider
        @Override
        public View createView(Context context) {
            // getClass() is the anonymous provider subclass, so its enclosing class is the card
            // class whose static field created it. Any failure, such as a missing Context
            // constructor or a class that is not a View, returns null, and selectCards passes that
            // null on to bindView.
            try {
                return (View) getClass().getEnclosingClass()
                    .getDeclaredConstructor(Context.class)
                    .newInstance(context);
            } catch (Exception e) {}
            return null;
        }

        @Override
        public void bindView(View view, MeterId meterId, TimelineDataMode dataMode) {
        }

        @Override
        public List<CardType> getRelatedTypes() {
            // A raw, immutable empty list, so selectCards removes nothing because of this card.
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * A score above zero makes a card eligible in selectCards. There createView and bindView run
     * only for the chosen cards, while prefetchCards calls prefetch for every type.
     */
    public interface CardProvider {
        View createView(Context context);

        float score(Context context, MeterId meterId, TimelineDataMode dataMode);

        void prefetch(Context context, MeterId meterId, TimelineDataMode dataMode);

        void bindView(View view, MeterId meterId, TimelineDataMode dataMode);

        List<CardType> getRelatedTypes();
    }
}

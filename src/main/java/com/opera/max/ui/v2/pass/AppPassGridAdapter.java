/*
 * Lays out passes as rows of a two-column ticket grid for a list view, with one adapter item per
 * row. In multi-column mode the incoming list is reordered so non-expired passes come before
 * expired ones. rowStarts then records where each row begins in that list, and getView binds one
 * or two AppPassTicketWidget views per row from it. Taps go through one shared listener that reads
 * the pass from the widget's tag. Missing icons register a PassManager listener that redraws the
 * grid once they arrive; the owner must pass HIDE to onStateChanged to reset counting-down tickets
 * and drop that listener.
 */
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppPassGridAdapter extends BaseAdapter {

    public static interface TicketClickListener {
        public void onTicketClick(AppPassTicketWidget ticket, Pass pass);
    }

    /**
     * Passes in display order; rowStarts indexes into this list, so both are always replaced
     * together.
     */
    private List passes;
    /**
     * Index into passes of the first pass of each row; its length is the adapter's item count.
     */
    private int[] rowStarts;
    private final LayoutInflater inflater;
    private final boolean multiColumn;
    private final TicketClickListener ticketListener;

    /**
     * Widgets whose last bind left them counting down, kept so releaseTickets can reset them on
     * HIDE; a recycled widget is removed again when rebound to a pass that is not counting down.
     */
    private final Set pendingWidgets = new HashSet();

    private boolean listening;
    private final PassManager passManager;
    /**
     * Redraws the grid only if some currently listed pass matches the changed package's icon; one
     * match is enough, so the loop stops there.
     */
    private final PassManager.PassChangeListener iconListener =
            new PassManager.PassChangeListener() {
                @Override
                public void onPassChanged(String packageName) {
                    for (Pass pass : (List<Pass>) passes) {
                        if (pass.matchesIcon(packageName)) {
                            notifyDataSetChanged();
                            break;
                        }
                    }
                }
            };

    public AppPassGridAdapter(LayoutInflater inflater, List passes,
            TicketClickListener listener) {
        this(inflater, passes, listener, /* multiColumn= */ true);
    }

    /**
     * Fields are set in dependency order: passes before computeRowStarts, and passManager before
     * ensureLoaded, which may register iconListener on it. The filter fields used by layoutPasses
     * are field initializers, so they already exist when this body runs.
     */
    public AppPassGridAdapter(LayoutInflater inflater, List passes,
            TicketClickListener listener, boolean multiColumn) {
        this.multiColumn = multiColumn;
        this.inflater = inflater;
        this.passes = multiColumn ? layoutPasses(passes) : passes;
        ticketListener = listener;
        passManager = PassManager.getInstance(inflater.getContext());
        rowStarts = computeRowStarts();
        ensureLoaded();
    }

    public void setPasses(List passes) {
        this.passes = multiColumn ? layoutPasses(passes) : passes;
        rowStarts = computeRowStarts();
        ensureLoaded();
        notifyDataSetChanged();
    }

    private List layoutPasses(List passes) {
        // Non-expired passes come first, followed by the expired ones
        List result = new ArrayList(passes.size());
        // The first call's returned count is the second call's start, so row parity carries over
        // from the non-expired group into the expired group instead of restarting at zero.
        final int countFreeAndHalf = addFilteredPasses(result, passes, 0, freeFilter);
        addFilteredPasses(result, passes, countFreeAndHalf, usedFilter);
        return result;
    }

    final TicketFilter freeFilter = new TicketFilter() {
        @Override
        public boolean accepts(Pass pass) {
            return !pass.getState().isExpired();
        }
    };

    final TicketFilter usedFilter = new TicketFilter() {
        @Override
        public boolean accepts(Pass pass) {
            return pass.getState().isExpired();
        }
    };

    private interface TicketFilter {
        public boolean accepts(Pass pass);
    }

    /**
     * Appends the passes accepted by filter and returns the running count of filled cells,
     * continuing from start. A size-2 pass arriving while the count is odd (a row half filled) is
     * held in halfSizePasses and emitted after the next size-1 pass closes that row; otherwise it
     * is appended at once without advancing the count. Because sizeOf returns 1 for every pass,
     * passes keep their input order, e.g. start 0 with three accepted passes returns 3.
     */
    private int addFilteredPasses(List result, List passes, int start,
            TicketFilter filter) {
        int addedCount = start;
        List halfSizePasses = new ArrayList();
        for (Pass pass : (List<Pass>) passes) {
            if (filter.accepts(pass)) {
                switch (sizeOf(pass)) {
                    case 1:
                        result.add(pass);
                        addedCount++;
                        if (addedCount % 2 == 0) {
                            result.addAll(halfSizePasses);
                            halfSizePasses.clear();
                        }
                        break;

                    case 2:
                        if (addedCount % 2 == 1) {
                            halfSizePasses.add(pass);

                        } else {
                            result.add(pass);
                        }
                        break;
                    default:
                }
            }
        }

        if (halfSizePasses.size() != 0) {
            // Some half-size passes are left over. If the last added pass
            // matches the filter, it is moved after them, otherwise they
            // are appended on their own.

            if (filter.accepts((Pass) result.get(result.size() - 1))) {
                Pass full = (Pass) result.remove(result.size() - 1);
                result.addAll(halfSizePasses);
                halfSizePasses.clear();
                result.add(full);
            } else {
                // Add them anyway. They take an entire row
                result.addAll(halfSizePasses);
                halfSizePasses.clear();
                addedCount++;
            }
        }
        return addedCount;
    }

    /**
     * Packs passes into rows of capacity 2 and starts a new row when the next pass would overflow.
     * For three size-1 passes: index 0 opens row 0, index 1 fills it, and index 2 overflows into
     * row 1, giving [0, 2]. temp is sized for one pass per row and then trimmed to rowCount; an
     * empty list yields an empty array, so the count is zero.
     */
    private int[] computeRowStarts() {
        int[] result;
        final int temp[] = new int[passes.size()];
        if (temp.length == 0) {
            result = temp;
        } else {
            int index = 0;
            int rowCount = 0;
            int trackLength = 0;
            while (index < temp.length) {
                int nextSize = sizeAt(index);
                if (trackLength + nextSize > 2) {
                    // End of row
                    rowCount++;
                    temp[rowCount] = index;
                    trackLength = nextSize;
                } else {
                    if (trackLength == 0) {
                        temp[rowCount] = index;
                    }
                    trackLength += nextSize;
                }
                index++;
            }
            rowCount++;

            result = new int[rowCount];
            System.arraycopy(temp, 0, result, 0, rowCount);
        }

        return result;
    }

    /**
     * Every pass counts as one cell, so each row holds up to two passes and uses the two-ticket
     * layout.
     */
    private int sizeOf(Pass pass) {
        return 1;
    }

    private int sizeAt(int index) {
        return sizeOf((Pass) passes.get(index));
    }

    @Override
    public int getCount() {
        return rowStarts.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Rows are not clickable as list items; taps are handled per ticket by clickListener.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Matches the two values getItemViewType returns, so a recycled view is only reused for a row
     * of the same layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (sizeAt(rowStarts[position]) == 1) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return (getItemViewType(position) == 0) ? getDoubleRowView(position, convertView, parent)
                : getSingleRowView(
                        position, convertView, parent);
    }

    /**
     * Inflates the two-ticket layout only when there is no recycled view, and caches both widgets
     * in a holder stored as the row tag. When the row has one pass, the right ticket is INVISIBLE
     * rather than GONE, so the left ticket keeps its half width; it is still bound with null,
     * which clears its tag.
     */
    private View getDoubleRowView(int position, View convertView, ViewGroup parent) {
        DoubleTicketHolder holder = null;
        View rowView = convertView;
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.v2_app_pass_grid_item_double, parent, false);

            holder = new DoubleTicketHolder();
            holder.left = (AppPassTicketWidget) rowView.findViewById(R.id.app_pass_ticket_left);
            holder.left.setOnClickListener(clickListener);

            holder.right = (AppPassTicketWidget) rowView.findViewById(R.id.app_pass_ticket_right);
            holder.right.setOnClickListener(clickListener);

            rowView.setTag(holder);
        }

        if (holder == null) {
            holder = (DoubleTicketHolder) rowView.getTag();
        }

        Pass pass = passAt(position);
        bindTicket(holder.left, pass, position, rowStarts[position]);

        pass = secondPassAt(position);
        holder.right.setVisibility((pass == null) ? View.INVISIBLE : View.VISIBLE);
        bindTicket(holder.right, pass, position, rowStarts[position] + 1);
        return rowView;
    }

    private View getSingleRowView(int position, View convertView, ViewGroup parent) {
        SingleTicketHolder holder = null;
        View rowView = convertView;
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.v2_app_pass_grid_item_single, parent, false);

            holder = new SingleTicketHolder();
            holder.ticket = (AppPassTicketWidget) rowView.findViewById(R.id.app_pass_ticket);
            holder.ticket.setOnClickListener(clickListener);

            rowView.setTag(holder);
        }

        if (holder == null) {
            holder = (SingleTicketHolder) rowView.getTag();
        }

        Pass pass = passAt(position);
        bindTicket(holder.ticket, pass, position, rowStarts[position]);

        return rowView;
    }

    /**
     * The tag lets the shared clickListener find the tapped pass. A null pass only clears the tag
     * and leaves the widget's content and countdown tracking as they were.
     */
    private void bindTicket(AppPassTicketWidget ticket, Pass pass, int position,
            int passIndex) {
        ticket.setTag(R.id.app_pass_tag, pass);
        if (pass != null) {
            ticket.bind(pass, sizeOf(pass) != 1);
            if (ticket.isCountingDown()) {
                pendingWidgets.add(ticket);
            } else {
                pendingWidgets.remove(ticket);
            }
        }
    }

    private Pass passAt(int position) {
        return (Pass) passes.get(rowStarts[position]);
    }

    /**
     * Returns null when the slot after the row's first pass is past the end of the list or already
     * begins the next row. With rowStarts [0, 2] and three passes, row 0 yields index 1, and row 1
     * yields null because index 3 is out of range.
     */
    private Pass secondPassAt(int position) {
        int nextIndex = rowStarts[position] + 1;
        boolean isNextRow = (nextIndex >= passes.size())
                || ((position + 1 < rowStarts.length) && (nextIndex == rowStarts[position + 1]));
        return isNextRow ? null : (Pass) passes.get(nextIndex);
    }

    private static class SingleTicketHolder {
        public AppPassTicketWidget ticket;
    }

    private static class DoubleTicketHolder {
        public AppPassTicketWidget left;
        public AppPassTicketWidget right;
    }

    /**
     * For each pass with no drawable at the size it will be shown, registers iconListener (once)
     * and asks the pass to cache its icon; the listener stays until a HIDE state.
     */
    private void ensureLoaded() {
        final Context c = inflater.getContext();
        for (Pass pass : (List<Pass>) passes) {
            if (pass.getDrawableOrDefault(c, (sizeOf(pass) == 1) ? PassConstants.PassSize.LARGE
                    : PassConstants.PassSize.LARGE_DOUBLE_WIDTH,
                    PassConstants.PassValidity.VALID, false) == null) {
                if (!listening) {
                    startListening();
                }
                pass.cacheIcon(c);
            }
        }
    }

    /**
     * The pass comes from the tag set in bindTicket; without a TicketClickListener a tap does
     * nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Pass pass = (Pass) v.getTag(R.id.app_pass_tag);
            AppPassTicketWidget ticket = (AppPassTicketWidget) v;
            if (ticketListener != null) {
                ticketListener.onTicketClick(ticket, pass);
            }
        }
    };

    /**
     * Only HIDE has an effect. SHOW does not restart icon listening; only a later ensureLoaded
     * from setPasses or a new adapter does.
     */
    public void onStateChanged(VisibilityAware.VisibilityState state) {
        switch (state) {
            case HIDE:
                releaseTickets();
                stopListening();
                break;
            default:
        }
    }

    private void startListening() {
        if (!listening) {
            listening = true;
            passManager.addListener(iconListener);
        }
    }

    private void stopListening() {
        if (listening) {
            listening = false;
            passManager.removeListener(iconListener);
        }
    }

    // Resets every widget that is still counting down
    private void releaseTickets() {
        if (!pendingWidgets.isEmpty()) {
            for (AppPassTicketWidget ticket : (Set<AppPassTicketWidget>) pendingWidgets) {
                ticket.resetCountDown();
            }
            // Clearing means each widget is reset at most once per hide, unless a later bind adds
            // it back.
            pendingWidgets.clear();
        }
    }

}

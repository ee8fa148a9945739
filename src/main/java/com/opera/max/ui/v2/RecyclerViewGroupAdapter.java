/*
 * Flattens a list of sections, each a header row followed by its items, into RecyclerView
 * positions, with optional added header views in front. refresh calls buildSectionIndex, which
 * records cumulative section end positions; findSection uses them to map a flat position to a
 * section and an index within it. getItemViewType and bindViewHolder both apply this mapping after
 * subtracting the added headers. View types fall in three ranges: 0 for the added-header
 * container, 1000 plus a section header type, and 1000 plus getHeaderTypeCount plus a child type.
 * Subclasses supply counts, types, views and binding, and call refresh after data changes.
 */
package com.opera.max.ui.v2;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerViewGroupAdapter extends RecyclerView.Adapter {
    /**
     * Position 0 within a section is its header row; item indices start at position 1.
     */
    public static class SectionPosition {
        private final int section;
        private final int position;

        public SectionPosition(int section, int position) {
            this.section = section;
            this.position = position;
        }

        public boolean isHeader() {
            return position == 0;
        }

        public int getSection() {
            return section;
        }

        public int getItemIndex() {
            return position - 1;
        }
    }

    /**
     * Remembers the last lookup made by getSectionPosition, so a repeated query for the same index
     * skips the linear search.
     */
    private static class SectionCache {
        private SectionPosition section;
        private int index;

        public SectionCache(SectionPosition section, int index) {
            this.section = section;
            this.index = index;
        }

        public void update(SectionPosition section, int index) {
            this.section = section;
            this.index = index;
        }
    }

    /**
     * Flat start position of each section after the first, which is the end of the one before. For
     * example, item counts 2 and 3 give [3] and a totalItems of 7.
     */
    private final List sectionEnds = new ArrayList();
    private int totalItems;
    private SectionCache sectionCache;
    private final Handler handler = new Handler();
    /**
     * Views added with addHeader; each takes one position before the sections.
     */
    private final List headers = new ArrayList(1);

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        private final View contentView;
        /**
         * The view type with the 1000 offset removed, and for child rows the header type count
         * removed too; 0 for the header container.
         */
        private final int index;

        public SectionViewHolder(View itemView, int index) {
            super(itemView);
            this.contentView = itemView;
            this.index = index;
        }


        public View getContentView() {
            return contentView;
        }

        public int getIndex() {
            return index;
        }
    }

    public abstract int getSectionCount();

    public abstract int getSectionViewType(int section);

    public abstract int getSectionItemCount(int section);

    public abstract int getChildViewType(int section, int index);

    public abstract int getHeaderTypeCount();

    public abstract View createHeaderView(ViewGroup parent, int viewType);

    public abstract View createFooterView(ViewGroup parent, int viewType);

    public abstract void bindSectionHeader(int section, View view, int viewType);

    public abstract void bindChildView(int section, int index, View view, int viewType);

    public abstract void onLoadMore();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder t, int position) {
        bindViewHolder((SectionViewHolder)t, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSectionViewHolder(parent, viewType);
    }

    // View type 0 is the container for added header views; section types start at 1000
    public SectionViewHolder createSectionViewHolder(ViewGroup parent, int viewType) {
        SectionViewHolder holder;

        // Header container: a vertical LinearLayout into which bindViewHolder places the actual
        // added header view.
        if (viewType == 0) {
            LinearLayout linearLayout = new LinearLayout(parent.getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(params);

            holder = new SectionViewHolder(linearLayout, viewType);
        } else if (viewType >= 1000) {
            viewType -= 1000;
            View view;
            // After the offset is removed, values below the header type count are section header
            // types and the rest are child types. With 2 header types, viewType 1003 becomes 3 and
            // creates child type 1.
            if (viewType < getHeaderTypeCount()) {
                view = createHeaderView(parent, viewType);
                holder = new SectionViewHolder(view, viewType);
            } else {
                view = createFooterView(parent, viewType - getHeaderTypeCount());
                holder = new SectionViewHolder(view, viewType - getHeaderTypeCount());
            }
        } else {
            throw new AssertionError("RecyclerViewGroupAdapter: Inconsistency in viewtypes");
        }
        return holder;
    }

    public void bindViewHolder(SectionViewHolder holder, int position) {
        int headerCount = getHeaderCount();
        if (position < headerCount) {
            // A view can have only one parent, so the header is detached from whichever container
            // held it before it is added to this holder's container.
            ViewParent parent = ((View)headers.get(position)).getParent();
            if (parent instanceof LinearLayout) {
                ((LinearLayout)parent).removeAllViews();
            }
            LinearLayout linearLayout = (LinearLayout)holder.getContentView();
            linearLayout.removeAllViews();
            linearLayout.addView((View)headers.get(position));
        } else {
            position -= headerCount;

            SectionPosition sectionPosition = findSection(position);
            if (sectionPosition.isHeader()) {
                bindSectionHeader(sectionPosition.getSection(), holder.getContentView(), holder.getIndex());
            } else {
                bindChildView(sectionPosition.getSection(), sectionPosition.getItemIndex(), holder.getContentView(), holder.getIndex());
            }
            // The last five section rows post onLoadMore to the handler rather than calling it, so
            // it runs after binding. With 20 rows, positions 15 to 19 each trigger it, so it may
            // run several times.
            if (position >= getTotalItems() - 5) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoadMore();
                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        int result;
        int headerCount = getHeaderCount();
        if (position < headerCount) {
            result = 0;
        } else {
            SectionPosition sectionPosition = findSection(position - headerCount);
            if (sectionPosition.isHeader()) {
                // Section header type t becomes 1000 + t. Child types are shifted past all header
                // types, so with 2 header types child type 0 becomes 1002.
                result = getSectionViewType(sectionPosition.getSection()) + 1000;
            } else {
                int type = 1000;
                type += getHeaderTypeCount();
                type += getChildViewType(sectionPosition.getSection(), sectionPosition.getItemIndex());

                result = type;
            }
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return getTotalItems() + getHeaderCount();
    }

    public void addHeader(int index, View view) {
        if (view.getParent() != null) {
            throw new AssertionError("RecyclerViewGroupAdapter: Header view must not have parent.");
        }
        // At most 1000 added headers are allowed; adding the 1001st throws.
        if (headers.size() + 1 > 1000) {
            throw new AssertionError("RecyclerViewGroupAdapter: Too many headers, should be less than " + Integer.toString(1000));
        }
        headers.add(index, view);
        notifyItemInserted(index);
    }

    public void removeHeader(View view) {
        int index = -1;
        // Compares by identity, so only the same View instance is removed; an unknown view is
        // ignored.
        for (int i = 0; i < headers.size(); ++i) {
            if (headers.get(i) == view) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            headers.remove(index);
            notifyItemRemoved(index);
        }
    }

    public int getHeaderCount() {
        return headers.size();
    }

    /**
     * The index counts section rows only, without added headers; out-of-range indices give null.
     * buildSectionIndex resets the cache.
     */
    public SectionPosition getSectionPosition(int index) {
        SectionPosition result = null;
        if (index >= 0 && index < getTotalItems()) {
            if (sectionCache != null && sectionCache.index == index) {
                result = sectionCache.section;
            } else {
                result = findSection(index);
                if (sectionCache == null) {
                    sectionCache = new SectionCache(result, index);
                } else {
                    sectionCache.update(result, index);
                }
            }
        }
        return result;
    }

    public void refresh() {
        buildSectionIndex();
        notifyDataSetChanged();
    }

    protected void buildSectionIndex() {
        sectionCache = null;
        sectionEnds.clear();
        int groupCount = getSectionCount();
        int total = 0;
        // Each section counts one header row plus its items. The last end is not stored, because
        // totalItems covers it.
        for (int i = 0; i < groupCount; ++i) {
            int headerCount = 1;
            total += headerCount + getSectionItemCount(i);

            if (i + 1 < groupCount) {
                sectionEnds.add(total);
            }
        }
        totalItems = total;
    }

    private SectionPosition findSection(int index) {
        int result = 0;
        int groupCount = getSectionCount();
        // Linear scan that moves on while the index reaches the next section's start. With ends
        // [3], index 4 gives section 1, position 1, item index 0.
        while (result + 1 < groupCount && index >= getSectionStart(result + 1)) {
            ++result;
        }
        return new SectionPosition(result, index - getSectionStart(result));
    }

    private int getSectionStart(int section) {
        // Section 0 starts at 0; each later section starts at the previous end stored in
        // sectionEnds.
        return section == 0 ? 0 : (Integer)sectionEnds.get(section - 1);
    }

    public int getTotalItems() {
        return totalItems;
    }
}

package com.obdetra.androidphone.CustomObjects.GroupedListViewWithMobileHeaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Adapter of a list grouped into sections. Subclasses give the row views (getAmazingView) and
 * the sections (SectionIndexer); every row is then asked to show or hide its section header,
 * which is shown only on the first row of a section.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Called when the rows of the given page should be loaded.
     */
    protected abstract void onNextPageRequested(int page);

    /**
     * Shows (displaySectionHeader true) or hides the section header inside a row view.
     */
    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    /**
     * Fills the header kept pinned at the top of the list for the section of the given row.
     */
    public abstract void configurePinnedHeader(View header, int position, int alpha);

    /**
     * The row view, as getView would give it.
     */
    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    /**
     * Final, so the header binding below always runs. Subclasses supply rows through
     * getAmazingView only.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = getAmazingView(position, convertView, parent);
        int section = getSectionForPosition(position);
        // A header shows only on a section's first row. Example: with sections starting at rows 0
        // and 5, row 5 shows its header and row 6 hides it. A negative section never shows one.
        bindSectionHeader(view, position, section >= 0 && getPositionForSection(section) == position);
        return view;
    }
}

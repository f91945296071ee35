/*
 * Backs a sectioned payee list by flattening a list of (section title, rows) pairs into one run of
 * positions. getCount, getItem, getSectionForPosition and getPositionForSection each walk the
 * sections in order and add up row counts, so a flat position maps to a section and an offset
 * inside it. getAmazingView draws Payee rows and plain-text rows as PayeeCell views, ticking those
 * found in the checked list, and builds a separate view for the select-all marker row.
 * setShowSelectAllButton inserts that marker as a new first section and asks the list to redraw.
 */
package com.obdetra.androidphone.AppSettings.Payees;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GroupedListViewWithMobileHeaders.AmazingAdapter;
import com.obdetra.androidphone.ObjectTables.CellFilterSingleButton;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class GroupedAdapter extends AmazingAdapter {
    private Context context;
    /**
     * Each pair is one section: its title first, its rows (Payee objects or strings) second. The
     * constructor keeps the caller's list itself, so the insert in setShowSelectAllButton changes
     * that list too.
     */
    private List<Pair<String, List<Object>>> payeesGrouped = new ArrayList<>();
    private ArrayList<Payee> checkedPayeesArray = new ArrayList<>();
    /**
     * Serves both as a section title and as that section's only row; getAmazingView and
     * configurePinnedHeader spot the select-all row by comparing against it with equals.
     */
    public static final String kDisplaySelectAllButton = "_selectAllButton_";
    private boolean showSelectAllButton = false;

    public GroupedAdapter(Context context, List<Pair<String, List<Object>>> payeesGrouped) {
        this.context = context;
        this.payeesGrouped = payeesGrouped;
    }

    @Override
    protected void onNextPageRequested(int page) {
    }

    @Override
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
        if (displaySectionHeader) {
            TextView txtHeader = (TextView) view.findViewById(R.id.txtHeader);
            // The section index comes from the flat position, e.g. sections of 2 and 3 rows put
            // position 3 in section 1.
            txtHeader.setText(getSections()[getSectionForPosition(position)]);
            txtHeader.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            txtHeader.setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.txtHeader).setVisibility(View.GONE);
        }
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        TextView lSectionHeader = (TextView)header;
        lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
        lSectionHeader.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        // The select-all section has no visible title, so the pinned header is emptied and hidden
        // while that section is on top.
        if (getSections()[getSectionForPosition(position)]!=null){
            if (getSections()[getSectionForPosition(position)].equals(kDisplaySelectAllButton)) {
                lSectionHeader.setText("");
                lSectionHeader.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        // Only a recycled PayeeCell is reused; the select-all row's RelativeLayout fails this test
        // and is replaced by a new cell.
        PayeeCell payeeCell = convertView instanceof PayeeCell ? (PayeeCell) convertView : null;
        if (payeeCell == null) {
            payeeCell = new PayeeCell(context);
        }

        Object object = getItem(position);

        if (object instanceof Payee) {
            payeeCell.setPayee((Payee) object, position);

            // The tick depends on Payee equality through contains, and it is set in both branches
            // because a recycled cell may still carry the tick of its previous row.
            if (checkedPayeesArray.contains(object)) {
                payeeCell.setIsChecked(true);
            }
            else {
                payeeCell.setIsChecked(false);
            }
            payeeCell.setTag(object);

        } else if(object instanceof String) {
            if(object.equals(kDisplaySelectAllButton)){
                // The select-all row gets a freshly built container on every call, not a recycled
                // one; the inflated header inside it is hidden at once, leaving the
                // CellFilterSingleButton as the visible content.
                RelativeLayout parentView = new RelativeLayout(context);
                parentView.setBackgroundColor(context.getResources().getColor(R.color.red));
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View header  = inflater.inflate(R.layout.header_grouped_listview, parentView, false);
                parentView.addView(header);
                header.setVisibility(View.GONE);
                CellFilterSingleButton cellFilterSingleButton = new CellFilterSingleButton(context, parent);
                parentView.addView(cellFilterSingleButton);
                header.setBackgroundColor(context.getResources().getColor(R.color.APP_COLOR_MW3_LIGHT_BLUE));
                cellFilterSingleButton.setBackgroundColor(context.getResources().getColor(R.color.green128));
                return parentView;
            }

            // Other strings go through setupCell and are never ticked.
            payeeCell.setupCell((String) object, position);
            payeeCell.setIsChecked(false);
            payeeCell.setTag(object);
        }

        return payeeCell;
    }

    public ArrayList<Payee> getCheckedPayeesArray() {
        return checkedPayeesArray;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show on the next
     * redraw, and getCheckedPayeesArray hands back that same list.
     */
    public void setCheckedPayeesArray(ArrayList<Payee> checkedPayeesArray) {
        this.checkedPayeesArray = checkedPayeesArray;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int i = 0; i < payeesGrouped.size(); i++) {
            count += payeesGrouped.get(i).second.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int sectionPosition = 0;
        for (int i = 0; i < payeesGrouped.size(); i++) {
            // A position lies in section i when it falls in [start, start + size); e.g. sizes 2
            // and 3 give position 4 as item 1 of the second section. Positions past the end yield
            // null.
            if (position >= sectionPosition && position < sectionPosition + payeesGrouped.get(i).second.size())
                return payeesGrouped.get(i).second.get(position - sectionPosition);
            sectionPosition += payeesGrouped.get(i).second.size();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        Object item = getItem(position);
        // Rows that are not Payee objects, such as the select-all marker, report id -1.
        if (item instanceof Payee)
            return ((Payee)item).getId();
        return -1;
    }

    public int getPositionForSection(int section) {
        // Out-of-range sections are clamped to the first or last one; with no sections the clamp
        // gives -1, the loop never matches and 0 is returned.
        if (section < 0)
            section = 0;
        if (section >= payeesGrouped.size())
            section = payeesGrouped.size() - 1;

        int position = 0;
        for (int i = 0; i < payeesGrouped.size(); ++i) {
            if (section == i)
                return position;

            position += payeesGrouped.get(i).second.size();
        }
        return 0;
    }

    public int getSectionForPosition(int position) {
        int sectionPosition = 0;
        for (int i = 0; i < payeesGrouped.size(); i++) {
            if (position >= sectionPosition && position < sectionPosition + payeesGrouped.get(i).second.size()) {
                return i;
            }
            sectionPosition += payeesGrouped.get(i).second.size();
        }
        return -1;
    }

    public String[] getSections() {
        // Titles are rebuilt on every call in section order, so index i lines up with the indices
        // from getSectionForPosition.
        String[] sections = new String[payeesGrouped.size()];

        for (int i = 0; i < payeesGrouped.size(); i++) {
            sections[i] = payeesGrouped.get(i).first;
        }

        return sections;
    }

    public void setShowSelectAllButton(boolean showSelectAllButton) {
        this.showSelectAllButton = showSelectAllButton;
        // Passing true adds a new marker section in front on each call; passing false only records
        // the flag. Either way the list is told to redraw.
        if (showSelectAllButton) {
            List<Object> objects = new ArrayList<>();
            objects.add(kDisplaySelectAllButton);
            Pair pair = new Pair<>(kDisplaySelectAllButton, objects);
            payeesGrouped.add(0, pair);
        }
        this.notifyDataSetChanged();
    }
}

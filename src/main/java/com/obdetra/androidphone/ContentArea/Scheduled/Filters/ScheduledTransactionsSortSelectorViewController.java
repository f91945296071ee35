/*
 * Builds a list view for picking how scheduled transactions are sorted: a header with ascending
 * and descending buttons, then one row for each of five sort-field keys. Header buttons carry
 * Boolean tags and rows carry String key tags, and the two click handlers tell them apart by tag
 * type. sortAsc and sortFieldName hold the current choice; setters update the highlight or redraw
 * the rows, and the listener is told about each pick.
 */
package com.obdetra.androidphone.ContentArea.Scheduled.Filters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.brivivik.androidphone_free.R;

public class ScheduledTransactionsSortSelectorViewController extends ListView implements AdapterView.OnItemClickListener, View.OnClickListener {

    public interface OnScheduledTransactionsSortSelectorViewController {
        void sortOrderDidSelected(boolean asc);
        void sortFieldNameDidSelected(String fieldName);
    }

    /**
     * May be null; both click handlers check before notifying.
     */
    private OnScheduledTransactionsSortSelectorViewController mOnScheduledTransactionsSortSelectorViewController;

    /**
     * Defaults to false, and no header button is highlighted until setSortAsc or a button click
     * runs.
     */
    private boolean sortAsc;
    /**
     * Starts null, so no row shows a checkmark until a field is set or picked.
     */
    private String sortFieldName;

    private InnerAdapter adapter;

    private TextView ascendingButton;
    private TextView descendingButton;

    public ScheduledTransactionsSortSelectorViewController(Context context) {
        super(context);

        commonInit();
    }

    public ScheduledTransactionsSortSelectorViewController(Context context, AttributeSet attrs) {
        super(context, attrs);

        commonInit();
    }

    public ScheduledTransactionsSortSelectorViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        commonInit();
    }

    /**
     * Shared by all three constructors so the list looks and behaves the same however it is
     * inflated.
     */
    private void commonInit() {

        this.setDivider(null);
        this.setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        this.setSelector(android.R.color.transparent);
        this.setVerticalScrollBarEnabled(false);
        this.setOnItemClickListener(this);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerSortView = inflater.inflate(R.layout.cell_filters_2_buttons, this, false);

        // The button tags carry the sort order they select
        ascendingButton = (TextView) headerSortView.findViewById(R.id.btnFilter1);
        ascendingButton.setTag(true);
        ascendingButton.setOnClickListener(this);
        ascendingButton.setText(com.obdetra.libmoneywiz.R.string.LBL_SORT_TYPE1);

        descendingButton = (TextView) headerSortView.findViewById(R.id.btnFilter2);
        descendingButton.setTag(false);
        descendingButton.setOnClickListener(this);
        descendingButton.setText(com.obdetra.libmoneywiz.R.string.LBL_SORT_TYPE2);


        // The header has no tag of its own, so a click on it reaching onItemClick fails the String
        // check and changes nothing.
        this.addHeaderView(headerSortView);

        // Resource ids are 0 because getView inflates its own rows and never uses the ArrayAdapter
        // default layout.
        adapter = new InnerAdapter(getContext(), 0, 0);
        setAdapter(adapter);
    }

    /**
     * Resets both buttons to the normal colour first, so only the selected one keeps the highlight
     * colour.
     */
    private void highlightTopBarButton(TextView selectedButton) {
        ascendingButton.setTextColor(getResources().getColorStateList(R.color.bgd_color_gray130_white));
        descendingButton.setTextColor(getResources().getColorStateList(R.color.bgd_color_gray130_white));

        selectedButton.setTextColor(getResources().getColorStateList(R.color.bgd_color_white_grey85));
    }

    private void reloadTableData() {
        adapter.notifyDataSetChanged();
    }

    private class InnerAdapter extends ArrayAdapter<String> {

        /**
         * Parallel to valuesNames: the label at index i is shown for the key at index i, so both
         * arrays must keep the same length and order.
         */
        private String[] typesForIndexes = new String[] {"desc", "amount", "firstWaitingExecuteDate", "account.name", "payee.name" };
        private int[] valuesNames = new int[] { R.string.BTN_DESCRIPTION, R.string.LBL_SORT_TYPE4, com.obdetra.libmoneywiz.R.string.LBL_SCHD_INCOME_LBL6, R.string.LBL_RECONCILE_LBL1, R.string.BTN_PAYEE };

        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount() {
            // Overridden because the underlying ArrayAdapter holds no items; the row count comes
            // from the key array.
            return typesForIndexes.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, which is why both branches below set the checkmark
            // visibility and background every time.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.cell_selection, parent, false);
            }

            // The key is stored on the row so onItemClick can read the chosen field without
            // mapping the position.
            convertView.setTag(typesForIndexes[position]);

            RelativeLayout parentView = (RelativeLayout) convertView.findViewById(R.id.parentView);
            ImageView checkmarkImage = (ImageView) convertView.findViewById(R.id.checkmarkImage);
            TextView txtName = (TextView) convertView.findViewById(R.id.txtName);

            // A null sortFieldName never matches, so no row is checked. With "amount" set,
            // position 1 gets the selected background and checkmark.
            if (typesForIndexes[position].equals(sortFieldName) == true) {
                parentView.setBackgroundResource(R.drawable.bgd_cell_selected);
                checkmarkImage.setVisibility(View.VISIBLE);
            } else {
                checkmarkImage.setVisibility(View.INVISIBLE);
                // Unselected rows alternate backgrounds by adapter position: 0, 2 and 4 use the
                // first style, 1 and 3 the second.
                if ((position % 2) == 0) {
                    parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
                } else {
                    parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
                }
            }

            txtName.setText(valuesNames[position]);

            // Skipped in the layout editor, where the custom font helper is not run.
            if (isInEditMode() == false) {
                GraphicsHelper.applyCustomFont(getContext(), convertView);
            }

            return convertView;
        }

    }

    public boolean getSortAsc() {
        return sortAsc;
    }

    public String getSortFieldName() {
        return sortFieldName;
    }

    @Override
    public void onClick(View v) {

        // Only the header buttons carry Boolean tags: true for ascending, false for descending.
        if (v.getTag() instanceof Boolean) {
            sortAsc = (Boolean)v.getTag();

            // Reapplies the value so the header highlight follows the click.
            setSortAsc(sortAsc);

            if (mOnScheduledTransactionsSortSelectorViewController != null) {
                mOnScheduledTransactionsSortSelectorViewController.sortOrderDidSelected((Boolean) v.getTag());
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Rows carry their sort key as a String tag; the row list is not redrawn here, so the
        // checkmark moves only after setSortField or a later rebuild.
        if (view.getTag() instanceof String) {
            sortFieldName = (String)view.getTag();

            if (mOnScheduledTransactionsSortSelectorViewController != null) {
                mOnScheduledTransactionsSortSelectorViewController.sortFieldNameDidSelected((String) view.getTag());
            }
        }
    }

    public void setOnScheduledTransactionsSortSelectorViewController(OnScheduledTransactionsSortSelectorViewController onScheduledTransactionsSortSelectorViewController) {
        mOnScheduledTransactionsSortSelectorViewController = onScheduledTransactionsSortSelectorViewController;
    }

    /**
     * Stores the order and highlights the matching header button; false selects descending.
     */
    public void setSortAsc(boolean asc) {
        this.sortAsc = asc;

        TextView selectedButton;

        if (this.sortAsc) {
            selectedButton = ascendingButton;
        } else {
            selectedButton = descendingButton;
        }

        highlightTopBarButton(selectedButton);

    }

    /**
     * Redraws the rows so the checkmark moves to the row whose key equals the new value.
     */
    public void setSortField(String value) {
        this.sortFieldName = value;

        reloadTableData();
    }



}

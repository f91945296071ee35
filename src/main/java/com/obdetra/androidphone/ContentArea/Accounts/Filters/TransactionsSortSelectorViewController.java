/*
 * Lets the user pick a sort field and a sort direction for transactions. A header with two buttons
 * sets the direction, and each button is tagged with a Boolean, true for ascending. The list rows
 * below are fixed field keys, each tagged with its key String. A tap updates sortAsc or
 * sortFieldName before notifying the listener, so a listener that reads the getters sees the new
 * value. setSortField redraws the rows to move the checkmark, while setSortAsc only restyles the
 * header buttons.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Filters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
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
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.brivivik.androidphone_free.R;

public class TransactionsSortSelectorViewController extends ListView implements View.OnClickListener, AdapterView.OnItemClickListener {

    private OnTransactionsSortSelectorViewControllerListener mOnTransactionsSortSelectorViewControllerListener;

    public interface OnTransactionsSortSelectorViewControllerListener
    {
        void sortOrderDidSelected(TransactionsSortSelectorViewController transactionsSortSelectorViewController, boolean asc);
        void sortFieldNameDidSelected(TransactionsSortSelectorViewController transactionsSortSelectorViewController, String sortFieldName);
    }

    private InnerAdapter adapter;

    /**
     * Starts null, so no row is checked until setSortField or a row tap sets it.
     */
    private String sortFieldName;
    /**
     * Defaults to descending, but neither header button is highlighted until setSortAsc runs.
     */
    private boolean sortAsc=false;

    private TextView ascendingButton,descendingButton;

//************************************* Constructor

    public TransactionsSortSelectorViewController(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        commonInit();
    }

    public TransactionsSortSelectorViewController(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        commonInit();
    }

    public TransactionsSortSelectorViewController(Context context)
    {
        super(context);

        commonInit();
    }

    private void commonInit()
    {

        this.setDivider(null);
        this.setCacheColorHint(this.getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        this.setSelector(android.R.color.transparent);
        this.setVerticalScrollBarEnabled(false);

        this.setOnItemClickListener(this);

        // Inflated with this list as parent only for layout params (attach is false), then added
        // as a list header so it scrolls with the rows. The header shifts item positions by one,
        // but onItemClick relies on tags rather than positions.
        View headerView = ((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_filters_2_buttons, this, false);
        ViewCompat.setElevation(headerView, this.getResources().getDimension(R.dimen.elevationDefault));
        ascendingButton=(TextView)headerView.findViewById(R.id.btnFilter1);
        // These Boolean tags are what onClick reads to decide the direction.
        ascendingButton.setTag(true);
        ascendingButton.setOnClickListener(this);
        ascendingButton.setText(com.obdetra.libmoneywiz.R.string.LBL_SORT_TYPE1);

        descendingButton=(TextView)headerView.findViewById(R.id.btnFilter2);
        descendingButton.setTag(false);
        descendingButton.setOnClickListener(this);
        descendingButton.setText(com.obdetra.libmoneywiz.R.string.LBL_SORT_TYPE2);

        this.addHeaderView(headerView);

        adapter = new InnerAdapter(this.getContext(),0,0);
        this.setAdapter(adapter);

    }

//*************************************** Layout View

    private void highlightTopBarButton(TextView btn){
        // Both buttons are cleared before one is marked, so exactly one shows as selected after
        // each call.
        ascendingButton.setSelected(false);
        descendingButton.setSelected(false);
        ascendingButton.setBackgroundColor(this.getResources().getColor(R.color.transparent));
        descendingButton.setBackgroundColor(this.getResources().getColor(R.color.transparent));
        btn.setSelected(true);
        btn.setBackgroundResource(R.drawable.navbar_bg_selected);
    }

    private void reloadTableData()
    {
        adapter.notifyDataSetChanged();
    }

//*************************************** Start Delegates

    //OnClickListener

    public void onClick(View v)
    {
        if( v.getTag() instanceof Boolean )
        {
            // The direction is stored and the header restyled before the listener hears of it.
            sortAsc=(Boolean)v.getTag();
            this.setSortAsc(sortAsc);

            if(this.mOnTransactionsSortSelectorViewControllerListener!=null)
                this.mOnTransactionsSortSelectorViewControllerListener.sortOrderDidSelected(this, (Boolean)v.getTag());
        }
    }

    //OnItemClickListener

    public void onItemClick(AdapterView<?> a, View v, int position, long id) {

        // The header view itself has no String tag, so a tap on it passes through here without
        // effect.
        if(v.getTag() instanceof String ) {

            // Stored before notifying, so getSortFieldName already returns the new key when the
            // listener asks for it, as the modal screen's onBackPressed does.
            sortFieldName=(String)v.getTag();

            if(this.mOnTransactionsSortSelectorViewControllerListener!=null)
                this.mOnTransactionsSortSelectorViewControllerListener.sortFieldNameDidSelected(this,(String)v.getTag());

        }

    }

//*************************************** Start Getter Setter

    public boolean getSortAsc() {return sortAsc;}

    public String getSortFieldName() {return sortFieldName;}

    public void setOnTransactionsSortSelectorViewControllerListener(OnTransactionsSortSelectorViewControllerListener mOnTransactionsSortSelectorViewControllerListener)
    {
        this.mOnTransactionsSortSelectorViewControllerListener = mOnTransactionsSortSelectorViewControllerListener;
    }

    /**
     * Applies the same two optional extras the modal screen reads, for hosts that embed this view
     * directly; a missing key leaves the current value in place.
     */
    public void setBundle(Bundle mBundle)
    {
        if(mBundle.containsKey(TransactionsSortSelectorViewActivity.EXTRA_SORT_FIELD)) {
            this.setSortField(mBundle.getString(TransactionsSortSelectorViewActivity.EXTRA_SORT_FIELD));
        }
        if(mBundle.containsKey(TransactionsSortSelectorViewActivity.EXTRA_SORT_ASC)) {
            this.setSortAsc(mBundle.getBoolean(TransactionsSortSelectorViewActivity.EXTRA_SORT_ASC));
        }
    }

    public void setSortField(String sortField) {
        this.sortFieldName = sortField;
        reloadTableData();
    }

    /**
     * Only the header is restyled; the rows do not depend on direction, so no list reload is
     * needed.
     */
    public void setSortAsc(boolean sortAsc) {
        this.sortAsc = sortAsc;

        TextView selectedBtn = sortAsc?ascendingButton:descendingButton;
        highlightTopBarButton(selectedBtn);

    }

//*************************************** Table Adapter

    private class InnerAdapter extends ArrayAdapter<Account> {

        /**
         * Field keys by row position; a row is checked when its key equals sortFieldName, and a
         * null sortFieldName matches no row.
         */
        private String[] typesForIndexes = {"desc", "amount", "date", "payee.name"};
        /**
         * Label resources in the same order as the keys; the two arrays must stay the same length,
         * because getCount uses only the first.
         */
        private int[] valuesNames = {R.string.BTN_DESCRIPTION, R.string.LBL_SORT_TYPE4, com.obdetra.libmoneywiz.R.string.BTN_DATE, R.string.BTN_PAYEE};

        public InnerAdapter(Context context, int simple_list_item_1, int id) {
            super(context, simple_list_item_1, id);
        }

        @Override
        public int getCount() {

            return typesForIndexes.length;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {

            // Recycled rows are reused whatever state they were left in, so both branches below
            // reset the checkmark visibility and the background.
            if (convertView==null){
                convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_selection, parent, false);
            }

            //Setup Cell

            convertView.setTag(typesForIndexes[position]);

            RelativeLayout viewContent=(RelativeLayout)convertView.findViewById(R.id.parentView);
            ImageView imgCheckbox=(ImageView)convertView.findViewById(R.id.checkmarkImage);
            TextView lblTitle=(TextView)convertView.findViewById(R.id.txtName);

            if(typesForIndexes[position].equals(sortFieldName))
            {
                viewContent.setBackgroundResource(R.drawable.bgd_cell_selected);
                imgCheckbox.setVisibility(View.VISIBLE);
            }
            else
            {
                imgCheckbox.setVisibility(View.INVISIBLE);

                // Unselected rows alternate backgrounds by even and odd position, e.g. desc and
                // date use one style, amount and payee.name the other.
                if(position%2==0)
                    viewContent.setBackgroundResource(R.drawable.bgd_cell_alternative1);
                else
                    viewContent.setBackgroundResource(R.drawable.bgd_cell_alternative2);

            }

            lblTitle.setText(valuesNames[position]);

            // Skipped in the layout editor, where the custom font helper is not applied.
            if(!TransactionsSortSelectorViewController.this.isInEditMode())
                GraphicsHelper.applyCustomFont(this.getContext(), convertView);

            return convertView;
        }

    }

}

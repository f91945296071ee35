/*
 * Shows a fixed four-row ListView of transaction period choices, and marks the current choice with
 * a checkmark and a selected background. The nested adapter builds rows from parallel label and
 * period arrays. While drawing, it reads the outer view's type and isForScheduled fields. A row
 * tap reads the integer tag the adapter put on that row, passes it to the registered listener,
 * then stores it as the current type and redraws the list. setIsForScheduled and
 * setTransactionFilterPeriodMask both redraw through notifyDataSetChanged.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Filters;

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
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.brivivik.androidphone_free.R;

public class TransactionPeriodSelectViewController extends ListView implements AdapterView.OnItemClickListener {
    private InnerAdapter adapter;
    private boolean isForScheduled;
    private OnTransactionPeriodSelectViewControllerListener mOnTransactionPeriodSelectViewControllerListener;
    /**
     * Current selection. A row is checked when its entry in typesForIndexes equals this value, so
     * the 90-day row starts out checked.
     */
    private int type = Transaction.TransactionPeriodEnum.TransactionPeriodLast90Days;

    /**
     * Holds no items of its own. getCount and getView are overridden, so the Account element type
     * and the ArrayAdapter backing list are never used.
     */
    private class InnerAdapter extends ArrayAdapter<Account> {
        /**
         * Labels by row index, kept parallel to typesForIndexes. Index 3 holds the all-periods
         * label.
         */
        private String[] names = new String[]{TransactionPeriodSelectViewController.this.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_FILTER_PERIOD1), TransactionPeriodSelectViewController.this.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_FILTER_PERIOD2), TransactionPeriodSelectViewController.this.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_FILTER_PERIOD3), TransactionPeriodSelectViewController.this.getResources().getString(R.string.LBL_ALL)};
        private int[] typesForIndexes = new int[]{Transaction.TransactionPeriodEnum.TransactionPeriodLast7Days, Transaction.TransactionPeriodEnum.TransactionPeriodLast30Days, Transaction.TransactionPeriodEnum.TransactionPeriodLast90Days, Transaction.TransactionPeriodEnum.TransactionPeriodAll};

        public InnerAdapter(Context context, int textViewResourceId, int textViewResourceId1) {
            super(context, textViewResourceId, textViewResourceId1);
        }

        @Override
        public int getCount() {
            if (TransactionPeriodSelectViewController.this.isForScheduled) {
                // In scheduled mode the first three labels are overwritten in place with the
                // next-button text followed by 3, 10 and 30, and the fourth label is kept. This
                // runs on every getCount call while the flag is set, and the array keeps these
                // values afterwards.
                this.names[0] = String.format("%s %d", TransactionPeriodSelectViewController.this.getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_NEXT), Integer.valueOf(3));
                this.names[1] = String.format("%s %d", TransactionPeriodSelectViewController.this.getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_NEXT), Integer.valueOf(10));
                this.names[2] = String.format("%s %d", TransactionPeriodSelectViewController.this.getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_NEXT), Integer.valueOf(30));
            }
            // The row count is always four, the length of typesForIndexes.
            return this.typesForIndexes.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps whatever state it had before, so every branch below resets the
            // checkmark, background and text instead of relying on the inflated defaults.
            if (convertView == null) {
                convertView = ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.cell_selection, parent, false);
            }
            // The tag holds the row position, and onItemClick later passes it on as the selected
            // value.
            convertView.setTag(Integer.valueOf(position));
            RelativeLayout parentView = (RelativeLayout) convertView.findViewById(R.id.parentView);
            ImageView checkmarkImage = (ImageView) convertView.findViewById(R.id.checkmarkImage);
            TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
            if (TransactionPeriodSelectViewController.this.type == this.typesForIndexes[position]) {
                parentView.setBackgroundResource(R.drawable.bgd_cell_selected);
                checkmarkImage.setVisibility(View.VISIBLE);
            } else {
                checkmarkImage.setVisibility(View.INVISIBLE);
                // Unselected rows alternate backgrounds by parity: positions 0 and 2 use
                // alternative1, and positions 1 and 3 use alternative2.
                if (position % 2 == 0) {
                    parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
                } else {
                    parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
                }
            }
            txtName.setText(this.names[position]);
            // Custom fonts are skipped in the layout editor preview, where isInEditMode returns
            // true.
            if (!TransactionPeriodSelectViewController.this.isInEditMode()) {
                GraphicsHelper.applyCustomFont(getContext(), convertView);
            }
            return convertView;
        }
    }

    public interface OnTransactionPeriodSelectViewControllerListener {
        void transactionPeriodDidSelected(int type);
    }

    public TransactionPeriodSelectViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    public TransactionPeriodSelectViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public TransactionPeriodSelectViewController(Context context) {
        super(context);
        commonInit();
    }

    /**
     * Shared by all three constructors. It removes the divider, selector and scrollbar, registers
     * this view as its own click listener and attaches a fresh adapter.
     */
    private void commonInit() {
        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);
        setVerticalScrollBarEnabled(false);
        setOnItemClickListener(this);
        this.adapter = new InnerAdapter(getContext(), 0, 0);
        setAdapter(this.adapter);
    }

    private void reloadTableData() {
        this.adapter.notifyDataSetChanged();
    }

    /**
     * The listener is called before the stored type changes, so during the callback the list still
     * shows the old selection. The list is redrawn with the new value afterwards.
     */
    private void tapType(int type) {
        if (this.mOnTransactionPeriodSelectViewControllerListener != null) {
            this.mOnTransactionPeriodSelectViewControllerListener.transactionPeriodDidSelected(type);
        }
        setTransactionFilterPeriodMask(type);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without an Integer tag are ignored.
        if (view.getTag() instanceof Integer) {
            tapType(((Integer) view.getTag()).intValue());
        }
    }

    /**
     * The redraw makes getCount run again, and that is where the scheduled labels are applied when
     * the flag is true.
     */
    public void setIsForScheduled(boolean isForScheduled) {
        this.isForScheduled = isForScheduled;
        reloadTableData();
    }

    public void setOnTransactionPeriodSelectViewControllerListener(OnTransactionPeriodSelectViewControllerListener mOnTransactionPeriodSelectViewControllerListener) {
        this.mOnTransactionPeriodSelectViewControllerListener = mOnTransactionPeriodSelectViewControllerListener;
    }

    public void setTransactionFilterPeriodMask(int type) {
        this.type = type;
        reloadTableData();
    }
}

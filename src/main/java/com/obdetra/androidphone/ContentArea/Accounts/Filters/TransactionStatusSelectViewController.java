/*
 * Shows a fixed three-row ListView for choosing a transaction status filter: pending, cleared and
 * all. The nested adapter builds each row as a TransactionStatusSelectCell and tags it with that
 * row's status value. A row is marked checked when its status value equals the outer type field. A
 * tap reads the tag, notifies the registered listener, then stores the value and redraws through
 * notifyDataSetChanged. Code outside this view sets the status with
 * setTransactionFilterStatusMask.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Filters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.brivivik.androidphone_free.R;

public class TransactionStatusSelectViewController extends ListView implements AdapterView.OnItemClickListener {
    private InnerAdapter adapter;
    private OnTransactionStatusSelectViewListener mOnTransactionStatusSelectViewListener;
    /**
     * Current status. It keeps the int default 0 until setTransactionFilterStatusMask or a tap
     * sets it, and a row is checked only when its enum value equals it.
     */
    private int type;

    /**
     * getCount and getView are overridden, so the Account element type and the backing list are
     * never used.
     */
    private class InnerAdapter extends ArrayAdapter<Account> {
        private int[] typesForIndexes = new int[]{Transaction.TransactionStatusEnum.TransactionStatusPending, Transaction.TransactionStatusEnum.TransactionStatusCleared, Transaction.TransactionStatusEnum.TransactionStatusAll};

        public InnerAdapter(Context context, int textViewResourceId, int textViewResourceId1) {
            super(context, textViewResourceId, textViewResourceId1);
        }

        @Override
        public int getCount() {
            return this.typesForIndexes.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean isSelected = true;
            TransactionStatusSelectCell cell = null;
            // A recycled view is reused only if it is a cell of this type. Anything else,
            // including null, leads to a new cell.
            if (convertView instanceof TransactionStatusSelectCell) {
                cell = (TransactionStatusSelectCell) convertView;
            }
            if (cell == null) {
                cell = new TransactionStatusSelectCell(getContext());
            }
            // The tag carries the status enum value rather than the position, and it is what
            // onItemClick passes on.
            cell.setTag(Integer.valueOf(this.typesForIndexes[position]));
            if (TransactionStatusSelectViewController.this.type != this.typesForIndexes[position]) {
                isSelected = false;
            }
            // Row order must match typesForIndexes. Position 0 shows the red flag and the pending
            // label, 1 the green flag and the cleared label, and 2 no flag (image id 0) with the
            // all label.
            if (position == 0) {
                cell.setupCell(R.drawable.red_flag_01, com.obdetra.libmoneywiz.R.string.LBL_FILTER_STATUS1, isSelected, position);
            } else if (position == 1) {
                cell.setupCell(R.drawable.green_flag_01, com.obdetra.libmoneywiz.R.string.LBL_FILTER_STATUS2, isSelected, position);
            } else if (position == 2) {
                cell.setupCell(0, R.string.LBL_ALL, isSelected, position);
            }
            // Custom fonts are skipped while rendering in the layout editor.
            if (!TransactionStatusSelectViewController.this.isInEditMode()) {
                GraphicsHelper.applyCustomFont(getContext(), cell);
            }
            return cell;
        }
    }

    public interface OnTransactionStatusSelectViewListener {
        void transactionStatusDidSelected(int type);
    }

    public TransactionStatusSelectViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    public TransactionStatusSelectViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public TransactionStatusSelectViewController(Context context) {
        super(context);
        commonInit();
    }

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
     * The listener sees the new value before the field changes, so during the callback the list
     * still marks the old row.
     */
    private void tapType(int type) {
        if (this.mOnTransactionStatusSelectViewListener != null) {
            this.mOnTransactionStatusSelectViewListener.transactionStatusDidSelected(type);
        }
        setTransactionFilterStatusMask(type);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Taps on rows without an Integer tag do nothing.
        if (view.getTag() instanceof Integer) {
            tapType(((Integer) view.getTag()).intValue());
        }
    }

    public void setOnTransactionStatusSelectViewListener(OnTransactionStatusSelectViewListener mOnTransactionStatusSelectViewListener) {
        this.mOnTransactionStatusSelectViewListener = mOnTransactionStatusSelectViewListener;
    }

    public void setTransactionFilterStatusMask(int type) {
        this.type = type;
        reloadTableData();
    }
}

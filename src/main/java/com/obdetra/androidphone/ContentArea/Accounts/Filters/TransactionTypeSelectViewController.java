/*
 * Shows a fixed list of transaction types (expense, income, transfer, refund, all) as a ListView
 * that is also its own click listener. A tap on a row reads the type code stored in that row's tag
 * and reports it to the registered listener. It then stores the code as the current type and
 * redraws, so the tapped row shows as selected. The current type and the refund-visibility flag
 * are fields of the outer view, and the inner adapter reads them on every getCount and getView
 * call.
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

public class TransactionTypeSelectViewController extends ListView implements AdapterView.OnItemClickListener{

    private OnTransactionTypeSelectViewControllerListener mOnTransactionTypeSelectViewControllerListener;
    private InnerAdapter adapter;

    /**
     * Currently selected type code; it defaults to All, so the All row starts highlighted.
     */
    private int type=Transaction.TransactionTypeEnum.TransactionTypeAll;
    /**
     * When false the refund row is dropped and the All row moves up from position 4 to position 3.
     */
    private boolean showRefundsButton=true;

//************************************* Constructor

    public TransactionTypeSelectViewController(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        commonInit();
    }

    public TransactionTypeSelectViewController(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        commonInit();
    }

    public TransactionTypeSelectViewController(Context context)
    {
        super(context);

        commonInit();
    }

    /**
     * Shared by all three constructors so the list looks and behaves the same whether it is
     * inflated from XML or built in code. The adapter is created with no backing items because
     * getCount and getView below never read the ArrayAdapter's own item list.
     */
    private void commonInit()
    {

        this.setDivider(null);
        this.setCacheColorHint(this.getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        this.setSelector(android.R.color.transparent);
        this.setVerticalScrollBarEnabled(false);

        this.setOnItemClickListener(this);

        adapter = new InnerAdapter(this.getContext(),0,0);
        this.setAdapter(adapter);

    }

//*************************************** Layout View

    private void reloadTableData()
    {
        adapter.notifyDataSetChanged();
    }

//*************************************** Start Helpers

    private void tapType(int type)
    {
        if(this.mOnTransactionTypeSelectViewControllerListener!=null)
            mOnTransactionTypeSelectViewControllerListener.transactionTypeDidSelected(type);

        this.setTransactionFilterTypeMask(type);
    }

//*************************************** Start Delegates

    //OnItemClickListener
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {

        // Each row carries its type code as an Integer tag set in getView; a view without such a
        // tag is ignored.
        if(v.getTag() instanceof Integer)
            this.tapType((Integer)v.getTag());

    }

//*************************************** Start Getter Setter

    public void setOnTransactionTypeSelectViewControllerListener(OnTransactionTypeSelectViewControllerListener mOnTransactionTypeSelectViewControllerListener)
    {
        this.mOnTransactionTypeSelectViewControllerListener = mOnTransactionTypeSelectViewControllerListener;
    }

    /**
     * Lets a caller preselect a row from outside; unlike a tap, this does not notify the listener.
     */
    public void setTransactionFilterTypeMask(int type) {
        this.type = type;
        reloadTableData();
    }


    /**
     * Only clears the flag, and the redraw makes the adapter report one fewer row.
     */
    public void toggleRefundsButtonVisibility(){
        showRefundsButton=false;
        reloadTableData();
    }

//*************************************** Start Listener

    public interface OnTransactionTypeSelectViewControllerListener
    {

        void transactionTypeDidSelected(int type);

    }

//*************************************** Table Adapter

    private class InnerAdapter extends ArrayAdapter<Account> {

        /**
         * Row position maps to type code by index: 0 expense, 1 income, 2 transfer, 3 refund, 4
         * all.
         */
        private int[] typesForIndexes = {Transaction.TransactionTypeEnum.TransactionTypeExpense,Transaction.TransactionTypeEnum.TransactionTypeIncome,Transaction.TransactionTypeEnum.TransactionTypeTransfer,Transaction.TransactionTypeEnum.TransactionTypeRefund,Transaction.TransactionTypeEnum.TransactionTypeAll};

        public InnerAdapter(Context context, int simple_list_item_1, int id) {
            super(context, simple_list_item_1, id);
        }

        @Override
        public int getCount() {

            // With refunds hidden the count is 5 - 1 = 4, so the last array entry (All) is reached
            // only through the position-3 remapping in getView.
            if(!showRefundsButton){
                return typesForIndexes.length-1;
            }
            else{
                return typesForIndexes.length;
            }

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {

            TransactionTypeSelectCell cell = null;

            // A recycled row is reused only if it is the expected cell type; otherwise a new cell
            // is built.
            if (convertView instanceof TransactionTypeSelectCell)
                cell = (TransactionTypeSelectCell) convertView;

            if (cell == null)
            {
                cell = new TransactionTypeSelectCell(this.getContext());
            }

            //Setup Cell

            cell.setTag(Integer.valueOf(typesForIndexes[position]));

            // With refunds hidden, position 3 stands for All, so its tag takes the type at index 4
            // and a tap on it reports All.
            if(position == 3 && !showRefundsButton)
                cell.setTag(Integer.valueOf(typesForIndexes[position + 1]));

            boolean selected=false;

            if(type==typesForIndexes[position])
                selected=true;

            // The same remapping applies to the highlight: position 3 shows as selected when the
            // current type is All.
            if(position == 3 && !showRefundsButton && type==typesForIndexes[position+1])
                selected=true;

            // Expenses and incomes get the red and green colour resources; the other rows pass 0.
            if(position == 0)
                cell.setupCell(R.string.BTN_EXPENSES,selected, R.color.red,position);
            else if(position == 1)
                cell.setupCell(R.string.BTN_INCOMES,selected, R.color.green,position);
            else if(position == 2)
                cell.setupCell(R.string.LBL_FILTER_TYPE3,selected,0,position);
            else if(position == 3 && showRefundsButton)
                cell.setupCell(R.string.LBL_REFUND,selected,0,position);
            else if(position == 3 && !showRefundsButton)
                cell.setupCell(R.string.LBL_ALL,selected,0,position);
            else if(position == 4)
                cell.setupCell(R.string.LBL_ALL,selected,0,position);

            //Apply Custom Font
            if(!TransactionTypeSelectViewController.this.isInEditMode())
                GraphicsHelper.applyCustomFont(this.getContext(), cell);

            return cell;
        }

    }

}

/*
 * Hosts the sort selector view inside a modal screen and hands the chosen sort back to the caller
 * in a result intent. onCreate reads the title, sort field and sort direction from the starting
 * intent's extras and passes the last two into the view. The view then reports taps through the
 * listener methods at the end of this class. Choosing a field closes the screen through
 * onBackPressed, which packs the view's current field and direction into the result.
 */
package com.obdetra.androidphone.ContentArea.Accounts.Filters;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.brivivik.androidphone_free.R;

public class TransactionsSortSelectorViewActivity extends ModalActivity implements View.OnClickListener, TransactionsSortSelectorViewController.OnTransactionsSortSelectorViewControllerListener{

    /**
     * Public request code that callers can use when starting this screen for a result.
     */
    public  static final int    ACTIVITY_RESULT_OBJECT_TABLES_SORT  = 161;

    /**
     * Extra keys shared by the starting intent and the result intent; the selector view's
     * setBundle reads the last two as well.
     */
    public static final String EXTRA_LBL_TITLE = "lblTitle";
    public static final String EXTRA_SORT_FIELD = "sortField";
    public static final String EXTRA_SORT_ASC = "sortAsc";

    private Button btnBack;
    private RelativeLayout viewContent;
    private TransactionsSortSelectorViewController transactionsSortSelectorViewController;

//***************************************** Life Cycle

    @Override
    public void onBackPressed(){

        Intent returnIntent = new Intent();
        returnIntent.putExtra(EXTRA_SORT_ASC, transactionsSortSelectorViewController.getSortAsc());
        returnIntent.putExtra(EXTRA_SORT_FIELD, transactionsSortSelectorViewController.getSortFieldName());
        // Both 0xffffffff and ~0 are -1 in int arithmetic, so this is -1, the same value as
        // Activity.RESULT_OK.
        int RESULT_OK = 0xffffffff & ~0;
        setResult(RESULT_OK,returnIntent);

        // The result is set first because the parent's back handling finishes the activity.
        super.onBackPressed();

    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.layout_modal_template);

            btnBack = (Button) this.findViewById(R.id.btnBack);
            btnBack.setOnClickListener(this);

            viewContent=(RelativeLayout)this.findViewById(R.id.viewContent);

            transactionsSortSelectorViewController=new TransactionsSortSelectorViewController(this);
            transactionsSortSelectorViewController.setOnTransactionsSortSelectorViewControllerListener(this);
            viewContent.addView(transactionsSortSelectorViewController,new RelativeLayout.LayoutParams(
                              RelativeLayout.LayoutParams.MATCH_PARENT,
                              RelativeLayout.LayoutParams.MATCH_PARENT));

            // A selection takes effect on tap, so the done button is hidden; INVISIBLE still keeps
            // its space in the layout.
            this.findViewById(R.id.btnDone).setVisibility(View.INVISIBLE);

            // Callers are expected to start this screen with extras; each key is optional and is
            // applied only when present.
            Bundle bundle = this.getIntent().getExtras();

            if(bundle.containsKey(EXTRA_LBL_TITLE)) {
                TextView lblTitle = (TextView) this.findViewById(R.id.lblTitle);
                lblTitle.setText(bundle.getString(EXTRA_LBL_TITLE));
            }
            if(bundle.containsKey(EXTRA_SORT_FIELD)) {
                transactionsSortSelectorViewController.setSortField(bundle.getString(EXTRA_SORT_FIELD));
            }
            if(bundle.containsKey(EXTRA_SORT_ASC)) {
                transactionsSortSelectorViewController.setSortAsc(bundle.getBoolean(EXTRA_SORT_ASC));
            }
        }

//***************************************** Start Delegates

    //OnClickListener

    public void onClick(View v)
    {
        // Calls the superclass back handling directly, skipping this class's override, so this
        // result carries only the sort direction extra.
        if(v==btnBack)
        {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(EXTRA_SORT_ASC, transactionsSortSelectorViewController.getSortAsc());
            int RESULT_OK = 0xffffffff & ~0;
            setResult(RESULT_OK,returnIntent);

            super.onBackPressed();
        }
    }

    //OnTransactionsSortSelectorViewControllerListener
    public void sortOrderDidSelected(TransactionsSortSelectorViewController transactionsSortSelectorViewController, boolean asc){
    }

    /**
     * Picking a field ends the screen at once, and onBackPressed builds the result from the view's
     * already updated state.
     */
    public void sortFieldNameDidSelected(TransactionsSortSelectorViewController transactionsSortSelectorViewController, String sortFieldName){
        onBackPressed();
    }
}

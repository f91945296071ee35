/*
 * Shows a modal picker of budgets and hands the user's choice back to the calling screen as an
 * activity result. Intent extras set the title, single or multiple selection, the compact layout
 * and which budgets start checked; all of these are passed to the embedded budgets table before it
 * loads. The result comes back in one of two ways. In multi-select mode, the Done button returns
 * every checked budget. Tapping a budget returns just that one. Both paths put an ArrayList of
 * budgets under EXTRA_CHECK_BUDGETS, the same key used for input.
 */
package com.obdetra.androidphone.ObjectTables.Budgets;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;

public class BudgetsListTableViewSelectorActivity extends ModalActivity implements View.OnClickListener, SideBarBudgetsTableViewController.SideBarBudgetsTableViewControllerListener{

    //region - Constants

    public static final int ACTIVITY_RESULT_PICK_BUDGETS = 549;

    public static final int ACTIVITY_RESULT_PICK_BUDGETS_ALTERNATIVE = 550;

    //endregion


    //region - Extras constants

    public static final String EXTRA_CHECK_BUDGETS = "checkBudgets";

    /**
     * Read with a default of false, so the picker is single-select unless a caller asks otherwise.
     */
    public static final String EXTRA_BUDGETS_MULTIPLE_SELECT_ALLOWED = "budgetsMultiselectAllowed";

    /**
     * Read with a default of true, so the compact layout is used unless a caller passes false.
     */
    public static final String EXTRA_PRESENT_MINIFIED_UI = "presentMinifiedUI";

    public static final String EXTRA_DARK_UI = "presentDarkUI";

    public static final String EXTRA_LBL_TITLE = "EXTRA_LBL_TITLE";

    //endregion

    private SideBarBudgetsTableViewController tbl;

    private View btnDone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_modal_template);

        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());

        btnDone = findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);

        Bundle extras = this.getIntent().getExtras();
        RelativeLayout viewContent = (RelativeLayout)findViewById(R.id.viewContent);

        tbl = new SideBarBudgetsTableViewController(this);
        tbl.setOnSideBarBudgetsTableViewControllerListener(this);

        TextView lblTitle = (TextView)findViewById(R.id.lblTitle);

        // Without extras, the title keeps whatever the layout sets and the table keeps its own
        // defaults.
        if(extras != null){
            if(extras.containsKey(EXTRA_LBL_TITLE))
                lblTitle.setText(extras.getString(EXTRA_LBL_TITLE));
            else lblTitle.setText(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS);

            tbl.setBudgetsMultiselectAllowed(extras.getBoolean(EXTRA_BUDGETS_MULTIPLE_SELECT_ALLOWED, false));
            tbl.setPresentMinifiedUI(extras.getBoolean(EXTRA_PRESENT_MINIFIED_UI, true));

            // This key accepts either a whole ArrayList or a single Budget; a single budget is
            // wrapped in a one-element list so the table always receives a list.
            if(extras.containsKey(EXTRA_CHECK_BUDGETS)) {
                if(extras.getSerializable(EXTRA_CHECK_BUDGETS) instanceof ArrayList)
                    tbl.setCheckedBudgets((ArrayList)extras.getSerializable(EXTRA_CHECK_BUDGETS));
                else if(extras.getSerializable(EXTRA_CHECK_BUDGETS) instanceof Budget){
                    ArrayList<Budget> arr = new ArrayList<Budget>();
                    arr.add((Budget)extras.getSerializable(EXTRA_CHECK_BUDGETS));
                    tbl.setCheckedBudgets(arr);
                }
            }
        }

        // The totals row is switched off before the reload so the first load is built without it.
        tbl.setShowTotalsCell(false);

        tbl.reloadTableData();
        tbl.setClipToPadding(false);
        // Adds 15dp above and 50dp below the rows; because clipToPadding is false, rows still
        // scroll through the padded area.
        tbl.setPadding((int) GraphicsHelper.pxFromDp(this, 0), (int) GraphicsHelper.pxFromDp(this, 15), (int)GraphicsHelper.pxFromDp(this, 0), (int)GraphicsHelper.pxFromDp(this, 50));
        viewContent.addView(tbl, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    }

    @Override
    public void onClick(View v) {
        if(v == btnDone){
            Intent iReturn = new Intent();
            // Returns the table's current checked set. This can be an empty list if nothing is
            // checked.
            iReturn.putExtra(EXTRA_CHECK_BUDGETS, tbl.getCheckedBudgets());

            setResult(RESULT_OK, iReturn);
            super.onBackPressed();
        }
    }

    //region - SideBarBudgetsTableViewControllerListener implementation
    @Override
    public void budgetDidSelectedFromSideBar(Budget bgt, boolean alternativeAction) {
        // A tap ends the picker at once, whatever the multi-select setting; alternativeAction is
        // ignored. The single budget is wrapped in a list so callers read the result the same way
        // as from Done.
        Intent iReturn = new Intent();
        ArrayList<Budget> arr = new ArrayList<Budget>();
        arr.add(bgt);
        iReturn.putExtra(EXTRA_CHECK_BUDGETS, arr);

        setResult(RESULT_OK, iReturn);
        super.onBackPressed();
    }

    @Override
    public void budgetGotDeletedFromSidebar() {

    }

    @Override
    public void notifyDataSetChanged() {

    }

    //endregion
}

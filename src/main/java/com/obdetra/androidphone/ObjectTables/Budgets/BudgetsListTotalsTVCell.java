/*
 * A footer row that shows three totals across all budgets: budgeted, used and remaining. The
 * totals come from the shared manager in the user's default currency. Until updateBottomLabels is
 * called, each label shows the loading text followed by "...". When it is called, all three totals
 * are formatted, a negative remaining total is shown as zero, and the labels are then set on the
 * UI thread.
 */
package com.obdetra.androidphone.ObjectTables.Budgets;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

public class BudgetsListTotalsTVCell extends RelativeLayout {

    //region - Inner views
    private TextView lblBudgetedAmount;

    private TextView lblUsedAmount;

    private TextView lblRemainingAmount;
    //endregion


    public BudgetsListTotalsTVCell(Context context) {
        super(context);

        this.commonInit();
    }

    public BudgetsListTotalsTVCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.commonInit();
    }

    public BudgetsListTotalsTVCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.commonInit();
    }


    /**
     * All three constructors run this, so the row looks the same whether it is built in code or
     * from XML.
     */
    private void commonInit(){
        LayoutInflater lif = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates with attachToRoot false and then adds the view itself, which nests the inflated
        // layout as a single child of this view.
        View contentView = lif.inflate(R.layout.cell_budgets_list_totals_tv, this, false);
        this.addView(contentView);

        lblBudgetedAmount = (TextView)contentView.findViewById(R.id.lblBudgetedAmount);
        lblUsedAmount = (TextView)contentView.findViewById(R.id.lblUsedAmount);
        lblRemainingAmount = (TextView)contentView.findViewById(R.id.lblRemainingAmount);

        lblBudgetedAmount.setText(String.format("%s...", this.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOADING_TEXT)));
        lblUsedAmount.setText(String.format("%s...", this.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOADING_TEXT)));
        lblRemainingAmount.setText(String.format("%s...", this.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_LOADING_TEXT)));

        // The custom font is skipped in the layout editor's preview.
        if (!this.isInEditMode()) {
            GraphicsHelper.applyCustomFont(this.getContext(), this);
        }

    }


    /**
     * Can be called from any thread. The totals are read and formatted on the caller's thread, and
     * only the label updates are posted. The context must be an Activity, because of the cast
     * below.
     */
    public void updateBottomLabels(){
        String currencyCode = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();

        // The manager's totals are cast to Double and unboxed, so a null total would throw here.
        final double totalBudgeted = (Double) ObdeTraManager.sharedManager().totalBudgeted();
        final double totalUsed = (Double) ObdeTraManager.sharedManager().totalBudgetsSpent();
        final double totalRemaining = (Double) ObdeTraManager.sharedManager().totalBudgetsRemaining();

        String strTextValue1 = NumberFormatHelper.formatSideBarBalance(totalBudgeted, currencyCode);
        String strTextValue2 = NumberFormatHelper.formatSideBarBalance(totalUsed, currencyCode);
        String strTextValue3 = NumberFormatHelper.formatSideBarBalance(totalRemaining, currencyCode);

        // region: Total remaining value: show zero instead of a negative amount
        boolean negTotalRemaining = strTextValue3.contains("-");
        // The check looks for a minus sign in the formatted text, not at the number itself. For
        // example, a total remaining of -12.5 formats with a "-", so it is replaced by the literal
        // "0.00" before the currency styling below is applied.
        if(negTotalRemaining){
            strTextValue3 = "0.00";
        }
        // endregion

        final SpannableString strBalanceLabel1 = NumberFormatHelper.formatAmountWithCurrencyFixForAED(strTextValue1, currencyCode);
        final SpannableString strBalanceLabel2 = NumberFormatHelper.formatAmountWithCurrencyFixForAED(strTextValue2, currencyCode);
        final SpannableString strBalanceLabel3 = NumberFormatHelper.formatAmountWithCurrencyFixForAED(strTextValue3, currencyCode);

        ((Activity) this.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lblBudgetedAmount.setText(strBalanceLabel1);
                lblUsedAmount.setText(strBalanceLabel2);
                lblRemainingAmount.setText(strBalanceLabel3);
            }
        });

    }

}

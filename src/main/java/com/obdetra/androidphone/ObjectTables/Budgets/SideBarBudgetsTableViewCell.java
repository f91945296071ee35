/*
 * Displays one budget as a list row. It shows the name, the icon, the used and budgeted amounts, a
 * progress bar coloured by how much has been spent, and a marker placed by how far the budget
 * period has run. setBudget fills the views. Events the cell observes (user switch, data or budget
 * deletion, transaction changes, a new period, currency-symbol changes) come in through
 * notifDetected and are handled on the UI thread; most of them simply call setBudget again with
 * the stored budget and row index. In edit state the row shows remove and drag controls, and
 * tapping remove reports a delete for its row index to the edit listener. showCheckmark marks the
 * row as selected.
 */
package com.obdetra.androidphone.ObjectTables.Budgets;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.OnEditActionListener;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.brivivik.androidphone_free.R;

import java.lang.reflect.Field;

public class SideBarBudgetsTableViewCell extends RelativeLayout implements NotificationObserver, View.OnClickListener {

    //region - Attributes

    private Budget budget;

    /**
     * This is passed back to the edit listener on delete and reused whenever the row refreshes
     * itself.
     */
    private int cellRowIndex = 0;

    private OnEditActionListener mOnEditActionListener;

    private boolean isInEditState = false;

    //endregion

    //region - Inner views
    private TextView budgetNameLabel;

    private ImageView imgIcon;

    private ProgressBar budgetProgressView;

    private View imgBudgetRemainingDays;

    private TextView lblUsedAmount;

    private TextView lblBudgetedAmount;

    private ImageView click_remove;

    private ImageView drag_handle;

    private View checkMarkImage;

    private View contentCard;
    //endregion

    public SideBarBudgetsTableViewCell(Context context) {
        // Only this constructor inflates the layout, looks up the inner views and registers the
        // observers. The two AttributeSet constructors do none of these.
        super(context);


        LayoutInflater lif = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View contentView = lif.inflate(R.layout.cell_sidebar_budgets, this, false);
        this.addView(contentView);

        budgetNameLabel = (TextView)contentView.findViewById(R.id.budgetNameLabel);
        budgetProgressView = (ProgressBar)contentView.findViewById(R.id.budgetProgressView);
        imgBudgetRemainingDays = contentView.findViewById(R.id.imgBudgetRemainingDays);

        lblUsedAmount = (TextView)contentView.findViewById(R.id.lblUsedAmount);
        lblBudgetedAmount = (TextView)contentView.findViewById(R.id.lblBudgetedAmount);

        imgIcon = (ImageView) contentView.findViewById(R.id.imgIcon);


        click_remove = (ImageView)contentView.findViewById(R.id.click_remove);
        click_remove.setOnClickListener(this);

        drag_handle = (ImageView)contentView.findViewById(R.id.drag_handle);

        checkMarkImage = contentView.findViewById(R.id.checkMarkImage);

        contentCard = contentView.findViewById(R.id.contentCard);



        if(!this.isInEditMode()) {
            GraphicsHelper.applyCustomFont(context,this);
        }

        // The cell subscribes once per instance, here, and the subscriptions drive the dispatch in
        // notifDetected.
        ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_DELETED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CREATED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_CHANGED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_TRANSACTION_DELETED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_BUDGET_NEW_PERIOD_STARTED");

        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED");


    }

    public SideBarBudgetsTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBarBudgetsTableViewCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    //region - Private methods

    private void onBudgetBallanceChanged(){
        // Recomputes the labels and progress bar from the stored budget. If the stored budget is
        // null, setBudget only clears the field and leaves the views unchanged.
        this.setBudget(this.budget, this.cellRowIndex);
    }

    private void onBudgetDeleted(Object notifObject){
        Budget deletedBudget = (Budget)notifObject;

        // Budgets are compared by id value, not by object identity. Deleting a different budget
        // has no effect on this row. A match clears the field, but the texts already shown stay as
        // they are.
        if(deletedBudget != null && this.budget != null){
            if(deletedBudget.getId().longValue() == this.budget.getId().longValue())
                this.setBudget(null, this.cellRowIndex);
        }

    }

    private void onDataDeleted(){
        this.setBudget(null, this.cellRowIndex);
    }

    private void onUserSwitched(){
        // After a user switch, the row shows that user's selected budget from app settings,
        // keeping the same row index.
        this.setBudget(ObdeTraManager.sharedManager().getUser().getAppSettings().getSelectBudget(), this.cellRowIndex);
    }

    private void updateBudgetProgressBar(Double amount){
        if(this.budget == null)
            return;

        // A null amount means "recompute from the budget", which is how the currency-symbol event
        // calls this; in every case a negative spend is clamped to 0.
        if(amount == null){
            amount = this.budget.activePeriodExpenses();
            if(amount < 0) amount = 0D;
        }

        if(amount < 0) amount = 0D;

        double remainingAmount = this.budget.remainingAmount();

        // For example, spent 30 and remaining 70 gives 100*30/100 = 30. A remaining of zero or
        // less with any spending gives 100. Zero spent with zero remaining gives 0.
        if(NumberHelper.isZeroNumber(remainingAmount) && NumberHelper.isZeroNumber(amount)){
            this.budgetProgressView.setProgress(0);
        } else if(remainingAmount > 0){
            this.budgetProgressView.setProgress((int)(100 * amount/(amount + remainingAmount)));
        } else{
            this.budgetProgressView.setProgress(100);
        }

        // Progress from 60 to 89 uses the yellow drawable, 90 or more uses red, and anything below
        // 60 uses the default.
        if(60 <= this.budgetProgressView.getProgress() && this.budgetProgressView.getProgress() < 90){
            this.budgetProgressView.setProgressDrawable(ContextCompat.getDrawable(getContext(),R.drawable.drawable_progress_budget_indicator_yellow));
        } else if(this.budgetProgressView.getProgress() >= 90){
            this.budgetProgressView.setProgressDrawable(ContextCompat.getDrawable(getContext(),R.drawable.drawable_progress_budget_indicator_red));
        } else
            this.budgetProgressView.setProgressDrawable(ContextCompat.getDrawable(getContext(),R.drawable.drawable_progress_budget_indicator));

        //Briefly set a different value before restoring the actual progress
        int progressValue = budgetProgressView.getProgress();

        // The interim value must differ from the real one. At 50, the formula 100-50 would give 50
        // again, so 0 is used instead. For example, 30 is briefly set to 70 and then back to 30.
        budgetProgressView.setProgress(progressValue != 50 ? 100 - progressValue : 0);
        budgetProgressView.setProgress(progressValue);

        this.updateDaysLeftIndicator();
    }

    private void updateDaysLeftIndicator(){


        // This is posted so it runs after layout, when the progress bar's measured width is known.
        budgetProgressView.post(new Runnable() {
            @Override
            public void run() {

                if(SideBarBudgetsTableViewCell.this.budget != null) {
                    RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) SideBarBudgetsTableViewCell.this.budgetProgressView.getLayoutParams();

                    // The usable width is the bar width minus a 10dp inset on each side.
                    int pWidth = (int) (SideBarBudgetsTableViewCell.this.budgetProgressView.getMeasuredWidth() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, SideBarBudgetsTableViewCell.this.getResources().getDisplayMetrics()) * 2);

                    double numerator = SideBarBudgetsTableViewCell.this.budget.totalBudgetDays() - SideBarBudgetsTableViewCell.this.budget.budgetDaysLeft();
                    double denominator = SideBarBudgetsTableViewCell.this.budget.totalBudgetDays();

                    RelativeLayout.LayoutParams rl2 = (RelativeLayout.LayoutParams) SideBarBudgetsTableViewCell.this.imgBudgetRemainingDays.getLayoutParams();

                    // The marker's left margin is the bar's margin, plus the elapsed fraction of
                    // the inset width, plus the 10dp inset. For example, 30 total days with 10
                    // left gives 20/30 of pWidth.
                    rl2.leftMargin = rl1.leftMargin + (int)(1.0 * numerator / denominator * pWidth) + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, SideBarBudgetsTableViewCell.this.getResources().getDisplayMetrics());

                    SideBarBudgetsTableViewCell.this.imgBudgetRemainingDays.setLayoutParams(rl2);
                }
            }
        });


    }

    private void updateEditState(){
        if(this.isInEditState()){
            click_remove.setVisibility(View.VISIBLE);
            drag_handle.setVisibility(View.VISIBLE);
        } else{
            click_remove.setVisibility(View.GONE);
            drag_handle.setVisibility(View.GONE);
        }
    }

    public boolean isInEditState() {
        return isInEditState;
    }

    //endregion


    //region - NotificationObserver implementation

    @Override
    public void notifDetected(final String notificationName, final Object notifObject, Object sender) {

        ((Activity)this.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(notificationName.equals("MWM_EVENT_USER_SWITCHED")){
                    SideBarBudgetsTableViewCell.this.onUserSwitched();
                } else if(notificationName.equals("MWM_EVENT_ALL_DATA_DELETED")){
                    SideBarBudgetsTableViewCell.this.onDataDeleted();
                } else if(notificationName.equals("MWM_EVENT_BUDGET_DELETED")){
                    SideBarBudgetsTableViewCell.this.onBudgetDeleted(notifObject);
                } else if(notificationName.equals("MWM_EVENT_TRANSACTION_CREATED")){
                    SideBarBudgetsTableViewCell.this.onBudgetBallanceChanged();
                } else if(notificationName.equals("MWM_EVENT_TRANSACTION_CHANGED")){
                    SideBarBudgetsTableViewCell.this.onBudgetBallanceChanged();
                } else if(notificationName.equals("MWM_EVENT_TRANSACTION_DELETED")){
                    SideBarBudgetsTableViewCell.this.onBudgetBallanceChanged();
                } else if(notificationName.equals("MWM_EVENT_BUDGET_NEW_PERIOD_STARTED")){
                    SideBarBudgetsTableViewCell.this.onBudgetBallanceChanged();
                } else if(notificationName.equals("MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED")){
                    SideBarBudgetsTableViewCell.this.updateBudgetProgressBar(null);
                }
            }
        });

    }

    //endregion

    @Override
    public void onClick(View v) {

        // Deleting is left to the listener, which receives this row's index; the cell does not
        // remove itself.
        if(v == click_remove){
            if(mOnEditActionListener != null) {
                mOnEditActionListener.commitEdit(OnEditActionListener.TableViewCellEditStyle.TableViewCellEditingStyleDelete, this.cellRowIndex);
            }
        }

    }

    /**
     * The budgeted amount is derived as remaining plus clamped expenses. For example, remaining 70
     * and spent 30 shows 100 budgeted and 30 used, each followed by the currency sign. A null
     * budget only updates the fields, not the views.
     */
    public void setBudget(Budget budget, int rowIndex){
        this.budget = budget;
        this.cellRowIndex = rowIndex;

        if(this.budget != null) {
            budgetNameLabel.setText(budget.getName());

            double expenses = budget.activePeriodExpenses();
            if(expenses < 0) expenses = 0D;

            double budgeted = this.budget.remainingAmount() + expenses;

            String strTextValue1 = NumberFormatHelper.formatSideBarBalance(expenses, this.budget.getCurrencyName());
            String strTextValue2 = NumberFormatHelper.formatSideBarBalance(budgeted, this.budget.getCurrencyName());

            lblBudgetedAmount.setText(String.format("%s %s", strTextValue2, ObdeTraManager.sharedManager().getSignFromCurrencyCode(this.budget.getCurrencyName())));
            lblUsedAmount.setText(String.format("%s %s", strTextValue1, ObdeTraManager.sharedManager().getSignFromCurrencyCode(this.budget.getCurrencyName())));


            try {
                // The icon file name is looked up by reflection as a field of R.drawable. If no
                // such field exists, the error is logged and the previous image stays, but it is
                // still tinted white below.
                Field idField = R.drawable.class.getField(budget.getIconFileName());
                int resID = idField.getInt(idField);
                imgIcon.setImageResource(resID);
            } catch(Exception e) {
                Log.e("error", "Failure to get drawable id.", e);
            }
            GraphicsHelper.filledImageFrom(imgIcon, getResources().getColor(R.color.white));
            // Passes the already clamped expenses, so the bar does not read activePeriodExpenses a
            // second time.
            updateBudgetProgressBar(expenses);
        }
    }

    public void setInEditState(boolean inEditState) {
        isInEditState = inEditState;
        updateEditState();
    }

    public void setOnEditActionListener(OnEditActionListener listener){
        this.mOnEditActionListener = listener;
    }

    /**
     * INVISIBLE keeps the checkmark's space in the layout so the row does not shift. contentCard
     * must be a FrameLayout, because of the cast.
     */
    public void showCheckmark(boolean show){
        if(show){
            checkMarkImage.setVisibility(View.VISIBLE);
            ((FrameLayout)contentCard).setSelected(true);
        } else {
            checkMarkImage.setVisibility(View.INVISIBLE);
            ((FrameLayout)contentCard).setSelected(false);
        }
    }
}

/*
 * Shows, in a tappable panel, the total of scheduled withdrawals still due within a chosen time
 * period, priced in the user's default currency. The period index drives everything:
 * updateBalanceLabel turns it into start and end dates, sums the pending executions of each
 * withdrawal handler, and writes either the period name with the absolute total or a missing-rate
 * message. Tapping the panel opens an action sheet of eight periods; picking one stores the
 * period, persists it through the shared manager and redraws. Scheduled-transaction and currency
 * notifications also trigger a redraw on the UI thread.
 */
package com.obdetra.androidphone.CustomUi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

import java.util.Date;
import java.util.List;

public class ScheduledTransactionsInfoPanelView extends RelativeLayout implements NotificationObserver, View.OnClickListener, ActionSheetLikeViewButtons.OnActionSheetListener {

    private TextView infoTextLabel;
    private TextView infoValueLabel;
    /**
     * Period index shared by the label, the action sheet and the saved setting; 0 to 7 match the
     * sheet buttons in order, while 9 shows a prompt instead of an amount.
     */
    private int timePeriod;

    private AlertDialog dialog;
    /**
     * Set while the period sheet is open so a second tap cannot open another dialog; cleared on a
     * button, on cancel and on dismiss.
     */
    private boolean isPerformingTask;

    public ScheduledTransactionsInfoPanelView(Context context) {
        super(context);
        commonInit();
    }

    public ScheduledTransactionsInfoPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public ScheduledTransactionsInfoPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    private void commonInit() {
        timePeriod = 0;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and then added by hand, so the inflated root becomes a
        // child of this panel.
        View layout = inflater.inflate(R.layout.component_scheduled_ballance_panel_view, this, false);
        addView(layout);

        infoTextLabel = (TextView)layout.findViewById(R.id.textLabel);
        infoValueLabel = (TextView)layout.findViewById(R.id.amountLabel);

        setOnClickListener(this);

        if (!isInEditMode()) {
            GraphicsHelper.applyCustomFont(getContext(), this);
        }

        // Each constructor registers these; every one of them ends in updateBalanceLabel through
        // notifDetected.
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_SCHEDULED_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED");
    }

    private void onSchedukedTransactionChanged(Object notifObject) {
        updateBalanceLabel();
    }

    private void updateBalanceLabel() {

        // The sheet never offers period 9; it only arrives through setTimePeriod.
        if (timePeriod == 9) {
            infoTextLabel.setText(com.obdetra.libmoneywiz.R.string.LBL_TAP_TO_SET_BUDGET_PANEL_MODE);
            infoValueLabel.setText("");
        } else {

            Date startDate = DateHelper.timePeriodStartDate(timePeriod);
            Date endDate = DateHelper.timePeriodEndDate(timePeriod);

        /* Sum scheduled withdrawals inside the period */

            List<ScheduledTransactionHandler> scheduledTransactions = ObdeTraManager.sharedManager().scheduledTransactionsHandlersArray();

            double sumScheduled = 0.0f;

            String currencyName = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();

            // Probe conversion: if even a USD rate for the default currency is unknown, the
            // missing-rate message wins whatever the loop finds.
            boolean isRateMissing = null == CurrencyConverter.convertCurrency("USD", currencyName, 1.0);

            for (ScheduledTransactionHandler scheduledTransactionHandler : scheduledTransactions) {
                if (scheduledTransactionHandler.getTransactionHandlerType().equals("ScheduledWithdrawTransactionHandler")) {
                    // Both calls give an execution index inside the period, and -1 is treated as
                    // none by the skip check below.
                    int firstDueDate = scheduledTransactionHandler.firstExecuteDateNumFromDate(startDate, endDate);
                    int lastDueDate = scheduledTransactionHandler.lastExecuteDateNumFromDate(startDate, endDate);

                    // Skips executions already done: with 3 done (cnt 2) and a first due index of
                    // 1, the first pending index becomes 3.
                    int cnt = scheduledTransactionHandler.getExecutesCount().intValue() - 1;
                    if (cnt >= 0 && cnt >= firstDueDate) firstDueDate = cnt + 1;

                    // No pending executions inside the period
                    if (firstDueDate == -1 || lastDueDate == -1 || firstDueDate > lastDueDate) continue;

                    // One missing rate stops the whole sum instead of leaving a partial total.
                    Double amountConverted = CurrencyConverter.convertCurrency(currencyName, scheduledTransactionHandler.getCurrencyName(), scheduledTransactionHandler.getAmount().doubleValue());

                    if (null == amountConverted) {
                        isRateMissing = true;
                        break;
                    }

                    // Each pending execution adds one converted amount: first 3 and last 5 give 5
                    // - 3 + 1 = 3 times the amount.
                    if (firstDueDate < scheduledTransactionHandler.getExecutesCount().intValue())
                        sumScheduled += amountConverted * (double) (lastDueDate - firstDueDate + 1 - scheduledTransactionHandler.getExecutesCount().intValue());
                    else
                        sumScheduled += amountConverted * (double) (lastDueDate - firstDueDate + 1);
                }
            }

            if (isRateMissing) {
                infoTextLabel.setText(String.format(getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_NO_RATE_FOR_A), currencyName));
                infoValueLabel.setText("");
            } else {
                infoTextLabel.setText(DateHelper.timePeriodString(getContext(), timePeriod));
                // The absolute value is shown, so the sign of the summed amounts never reaches the
                // label.
                String amountFormatted = NumberFormatHelper.formatBottomPanelBalance(Math.abs(sumScheduled), currencyName);
                infoValueLabel.setText(NumberFormatHelper.formatAmountWithCurrencyFixForAED(amountFormatted, currencyName));
            }
        }
    }

    public int getTimePeriod() {
        return timePeriod;
    }

    /**
     * Work is posted to the UI thread, which needs the view's context to be an Activity or the
     * cast fails. The notification object is ignored; each listed event just recomputes the label.
     */
    @Override
    public void notifDetected(final String notificationName, final Object notifObject, final Object notifData) {
        ((Activity) getContext())
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CREATED")) {
                            onSchedukedTransactionChanged(notifObject);
                        } else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED")) {
                            onSchedukedTransactionChanged(notifObject);
                        } else if (notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_DELETED")) {
                            onSchedukedTransactionChanged(notifObject);
                        } else if (notificationName.equals("MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED")) {
                            onSchedukedTransactionChanged(notifObject);
                        } else if(notificationName.equals("MWM_EVENT_CURRENCY_SHOW_SYMBOL_CHANGED")){
                            updateBalanceLabel();
                        }
                    }
                });


    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheetLikeViewButtons, int index) {
        // Identity map from button index to period; it must stay in step with the eight titles in
        // onClick, and an index outside 0 to 7 would throw.
        int[] timePeriods = {0, 1, 2, 3, 4, 5, 6, 7};
        int num = timePeriods[index];

        setTimePeriod(num);
        // Persisting happens only here, not in setTimePeriod, so a period set from code is not
        // saved.
        ObdeTraManager.sharedManager().setScheduledTransactionPanel1TimePeriod(num);
        ObdeTraManager.sharedManager().saveData();
        dialog.dismiss();
        isPerformingTask = false;
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheetLikeViewButtons) {
        dialog.dismiss();
        isPerformingTask = false;
    }

    @Override
    public void onClick(View v) {
        if (isPerformingTask) return;

        isPerformingTask = true;

        ActionSheetLikeViewButtons actionSheetLikeViewButtons = new ActionSheetLikeViewButtons(getContext());

        // Title order fixes the period: button i selects period i, with the last one, overdue,
        // being period 7.
        actionSheetLikeViewButtons.setButtonTitles(new int[]{R.string.THIS_WEEK, R.string.THIS_MONTH, R.string.THIS_YEAR, R.string.NEXT_WEEK, R.string.NEXT_MONTH, R.string.NEXT_3_MONTHS, R.string.NEXT_YEAR, R.string.LBL_OVERDUE});

        int[] timePeriods = {0, 1, 2, 3, 4, 5, 6, 7};

        // Falls back to the first button when the current period is not listed, such as 9.
        int selectedIdx = 0;
        for (int i = 0; i < timePeriods.length; i++)
            if (timePeriods[i] == getTimePeriod())
                selectedIdx = i;

        actionSheetLikeViewButtons.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
        actionSheetLikeViewButtons.setSelectedIndex(selectedIdx);
        actionSheetLikeViewButtons.setOnActionSheetListener(this);
        actionSheetLikeViewButtons.setTag("CUSTOM");

        com.obdetra.androidphone.CustomObjects.AlertDialog.Builder builder = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                .setTitle(com.obdetra.libmoneywiz.R.string.LBL_FILTER_SCHEDULED_TITLE)
                .setView(actionSheetLikeViewButtons);

        dialog = builder.show();

        // Covers dismissal by back or outside touch too, so the tap guard is released in those
        // cases as well.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isPerformingTask = false;
                ScheduledTransactionsInfoPanelView.this.dialog.dismiss();
            }
        });

    }

    /* Public */
    public void setTimePeriod(int value) {
        timePeriod = value;

        updateBalanceLabel();
    }

}

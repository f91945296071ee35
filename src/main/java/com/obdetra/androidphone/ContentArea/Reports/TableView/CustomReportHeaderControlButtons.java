/*
 * Renders a header strip for a report table: a text label plus a sort button and an
 * expand/collapse button, inflated from a layout into this RelativeLayout. A tap on the sort
 * button opens a dialog that holds an action sheet built from the report's grouping/sorting
 * titles. The chosen index is mapped to the matching sorting attribute and handed to the
 * registered listener. The expand button keeps its state in its view tag and asks the listener to
 * expand or collapse all rows. setReport and setIsReportDataTableViewInDetailsMode recompute the
 * label. The listener and report are dereferenced without null checks, so they must be set before
 * the user can tap.
 */
package com.obdetra.androidphone.ContentArea.Reports.TableView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.brivivik.androidphone_free.R;

/**
 * Acts as its own click listener for both buttons and as the action sheet's listener, so every
 * user interaction funnels through methods of this class.
 */
public class CustomReportHeaderControlButtons extends RelativeLayout implements View.OnClickListener, ActionSheetLikeViewButtons.OnActionSheetListener {

    /*Layer params to manage*/
    private CustomReport report;
    /**
     * Switches several report types between two label templates; changing it goes through its
     * setter so the label is redrawn.
     */
    private boolean isReportDataTableViewInDetailsMode = false;
    /**
     * Only read by the Forecast branch of the label logic, and nothing in this class assigns it,
     * so it stays true.
     */
    private boolean chartViewLinesMerged = true;
    /**
     * The expand state lives in the expand button's tag as one of these two Integer values rather
     * than in a field; getExpandState and toggleExpandState read it back by unboxing.
     */
    public static final int BUTTON_COLLAPSED_STATE_TAG = 1234;
    public static final int BUTTON_EXPANDED_STATE_TAG = 1235;
    /**
     * Index into the report's sorting titles and attributes lists; it is shown as the highlighted
     * row when the sort sheet opens and is refreshed by setReport and by each pick.
     */
    private int selectedSortValue = 0;
    /**
     * Checked at the start of tapSort and cleared whenever the sort sheet is closed by a pick,
     * cancel or dismiss.
     */
    private boolean isPerformingTask = false;


    /**
     * Kept as a field so the action sheet callbacks, which only receive the sheet, can close the
     * dialog that hosts it.
     */
    private AlertDialog dialogActionSheet;

    /*Layer components*/
    private TextView reportTransactionDetails;

    private ImageButton expandButton;
    private ImageButton sortButton;

    /**
     * Called directly by the sort pick and by setExpandButtonState with notifyListener true, so it
     * must be assigned before either can run.
     */
    private OnCustomReportControlListener mOnCustomReportControlListener;

    public CustomReportHeaderControlButtons(Context context) {
        super(context);
        commonInit();
    }

    public CustomReportHeaderControlButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public CustomReportHeaderControlButtons(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    /**
     * Shared by all three constructors so the view is built the same way whether it is created in
     * code or from XML.
     */
    private void commonInit() {
        this.setId(R.id.viewReportControlButtons);

        LayoutInflater mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and then added explicitly, so the returned view is the
        // layout root and can be searched for the buttons below.
        View headerLayout = mLayoutInflater.inflate(R.layout.header_report_action_buttons, this, false);
        addView(headerLayout);

        reportTransactionDetails = (TextView) findViewById(R.id.reportTransactionDetails);

        sortButton = (ImageButton)headerLayout.findViewById(R.id.sortButton);
        sortButton.setOnClickListener(this);

        expandButton = (ImageButton)headerLayout.findViewById(R.id.expandButton);
        expandButton.setOnClickListener(this);
        // Seeds the tag before any read; toggleExpandState and getExpandState unbox it, and a
        // missing tag would fail there.
        expandButton.setTag(BUTTON_COLLAPSED_STATE_TAG);


        // The custom font is skipped when the view is rendered by the layout editor, where the
        // helper's app resources may not be available.
        if( isInEditMode() == false ) {
            GraphicsHelper.applyCustomFont(getContext(), CustomReportHeaderControlButtons.this);
        }
    }

    /*
    Sorting/Filter methods
     */
    private void tapSort(){
        // Prevents opening a second sort dialog while this flag is raised.
        if(isPerformingTask){
            return;
        }

        ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(getContext());
        // The titles shown here and the attributes read in onActionSheetClickedButtonAtIndex are
        // used by position, so the two lists from the report must stay in the same order and
        // length.
        actionSheet.setButtonTitles(ArrayHelper.arrayFromCollection(report.supportedGroupSortingTitles()));
        actionSheet.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
        actionSheet.setOnActionSheetListener(this);
        actionSheet.setSelectedIndex(selectedSortValue);
        actionSheet.setTag("CUSTOM");

        // show() both builds and displays the dialog and returns it, so the field is set before
        // any sheet callback can fire.
        dialogActionSheet = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext()).setTitle(com.obdetra.libmoneywiz.R.string.LBL_SORT).setView(actionSheet).show();
        // Covers closing by back press or outside tap, where neither action sheet callback runs,
        // so the flag is still reset.
        dialogActionSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isPerformingTask = false;
                dialogActionSheet.dismiss();
            }
        });

    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
        // The picked row index selects the attribute string at the same position. With attributes
        // [A, B, C] and a tap on row 1, the listener receives B, and selectedSortValue becomes 1
        // so the next opening highlights that row.
        String allValues[] = ArrayHelper.arrayFromCollection(report.supportedGroupSortingAttributes());
        selectedSortValue = buttonIndex;
        mOnCustomReportControlListener.customReportHeaderControlButtonsChangedSortFilter(CustomReportHeaderControlButtons.this, allValues[buttonIndex]);
        isPerformingTask = false;
        dialogActionSheet.dismiss();

    }

    /**
     * Cancel leaves selectedSortValue and the listener untouched; it only resets the flag and
     * closes the dialog.
     */
    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
        isPerformingTask = false;
        dialogActionSheet.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity against the stored references, so clicks from any other
        // view are ignored.
        if (v == sortButton) {
            tapSort();
        } else if (v == expandButton) {
            toggleExpandState();
        }
    }


    private void toggleExpandState() {
        // Flips between the two tag values and notifies the listener. A tag of 1234 (collapsed)
        // goes to the else branch, sets 1235 and requests expand-all.
        if ((Integer) expandButton.getTag() == BUTTON_EXPANDED_STATE_TAG) {
            setExpandButtonState(BUTTON_COLLAPSED_STATE_TAG);
        } else {
            setExpandButtonState(BUTTON_EXPANDED_STATE_TAG);
        }
    }



    // Header text depends on the predefined report type and, for some types, on the main data type
    private void updateTransactionsTableHeaderLabel() {
        // Cleared first so a missing report or missing type, and the Forecast details case, leave
        // an empty label rather than stale text.
        reportTransactionDetails.setText("");
        if( this.report == null || this.report.getPredefinedReportType() == null ){
            return;
        }

        // Balance-over-time shows a fixed accounts label with no currency.
        if( this.report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBalanceOverTime ) {
            reportTransactionDetails.setText(com.obdetra.libmoneywiz.R.string.LBL_ACCOUNTS);
        } else if ( this.report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeNetworth ) {
            // The inner format builds "name (sign)" from the report currency, so a currency named
            // X with sign S gives "X (S)", which is then substituted into the TYPE1 template.
            reportTransactionDetails.setText(String.format(
                    getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CHARTS_LABEL_TYPE1),
                String.format("%s (%s)", report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(report.currencyName))
            ));
        } else if ( this.report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeBudgetBalance ){
            // Budget balance uses the TYPE1 template in both modes.
            if (isReportDataTableViewInDetailsMode) {
                reportTransactionDetails.setText(String.format(
                        getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CHARTS_LABEL_TYPE1),
                    String.format("%s (%s)", report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(report.currencyName))
                ));

            } else {
                reportTransactionDetails.setText(String.format(
                        getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CHARTS_LABEL_TYPE1),
                        String.format("%s (%s)", report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(report.currencyName))
                ));
            }
        }else if ( this.report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareCategories ) {
            // Compare-categories uses TYPE1 in details mode; otherwise the main data type picks
            // TYPE2 for expense categories, TYPE3 for income categories, and TYPE1 for anything
            // else, including a null type.
            if (isReportDataTableViewInDetailsMode) {
                if (isReportDataTableViewInDetailsMode) {
                    reportTransactionDetails.setText(String.format(
                            getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CHARTS_LABEL_TYPE1),
                                String.format("%s (%s)", report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(report.currencyName))
                        ));
                }
            } else {
                
                if (report.getMainDataType() != null && report.getMainDataType().intValue() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesExpenses) {
                    reportTransactionDetails.setText(String.format(
                            getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CHARTS_LABEL_TYPE2),
                            String.format("%s (%s)", report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(report.currencyName))
                    ));
                } else if (report.getMainDataType() != null && report.getMainDataType().intValue() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeCategoriesIncomes) {
                    reportTransactionDetails.setText(String.format(
                            getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CHARTS_LABEL_TYPE3),
                            String.format("%s (%s)", report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(report.currencyName))
                    ));
                } else {
                    reportTransactionDetails.setText(String.format(
                            getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CHARTS_LABEL_TYPE1),
                            String.format("%s (%s)", report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(report.currencyName))
                    ));
                }
            }
        } else if ( this.report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCompareBudgets ) {
            // Compare-budgets uses TYPE1 in details mode and TYPE2 otherwise.
            if(isReportDataTableViewInDetailsMode){
                reportTransactionDetails.setText(String.format(
                        getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CHARTS_LABEL_TYPE1),
                        String.format("%s (%s)", report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(report.currencyName))
                ));
            } else {
                reportTransactionDetails.setText(String.format(
                        getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CHARTS_LABEL_TYPE2),
                        String.format("%s (%s)", report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(report.currencyName))
                ));
            }
        } else if ( this.report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeComparePayees ) {
            // Compare-payees uses TYPE1 in details mode; otherwise expense payees get TYPE2 and
            // every other main data type, null included, gets TYPE3.
            if(isReportDataTableViewInDetailsMode){
                if (isReportDataTableViewInDetailsMode) {
                    reportTransactionDetails.setText(String.format(
                            getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CHARTS_LABEL_TYPE1),
                            String.format("%s (%s)", report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(report.currencyName))
                    ));
                }
            } else {

                if (report.getMainDataType() != null && report.getMainDataType().intValue() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypePayeesExpenses) {
                    reportTransactionDetails.setText(String.format(
                            getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CHARTS_LABEL_TYPE2),
                            String.format("%s (%s)", report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(report.currencyName))
                    ));
                } else {
                    reportTransactionDetails.setText(String.format(
                            getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CHARTS_LABEL_TYPE3),
                            String.format("%s (%s)", report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(report.currencyName))
                    ));
                }

            }

        } else if ( this.report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeForecast ) {

            // Forecast in details mode keeps the label empty from the reset at the top; outside
            // details mode it shows the accounts label.
            if(isReportDataTableViewInDetailsMode){
                if (chartViewLinesMerged) {
                    reportTransactionDetails.setText("");
                }
            } else {
                reportTransactionDetails.setText(com.obdetra.libmoneywiz.R.string.LBL_ACCOUNTS);
            }
        } else if ( this.report.getPredefinedReportType().intValue() == CustomReport.CustomReportPredefinedTypeEnum.CustomReportPredefinedTypeCashflow ) {
            // Cashflow always uses TYPE1 with the currency text.
            reportTransactionDetails.setText(String.format(
                    getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CHARTS_LABEL_TYPE1),
                    String.format("%s (%s)", report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(report.currencyName))
            ));
        } else if ( this.report.getMainDataType() != null && (this.report.getMainDataType().intValue() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetExpenses || this.report.getMainDataType().intValue() == CustomReport.CustomReportMainDataType.CustomReportMainDataTypeSpreadSheetIncomes) ) {
            String stringResource = (this.report.reportTypeOptions() == CustomReport.CustomReportDataAmountType.CustomReportDataAmountTypeExpense)
                    ? this.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CHARTS_LABEL_TYPE2)
                    : this.getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CHARTS_LABEL_TYPE3);
            reportTransactionDetails.setText(String.format(
                    stringResource,
                    String.format("%s (%s)", report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(report.currencyName))
            ));
        } else {
            // Every remaining report type falls back to TYPE1 with the currency text.
            reportTransactionDetails.setText(String.format(
                    getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CHARTS_LABEL_TYPE1),
                    String.format("%s (%s)", report.currencyName, ObdeTraManager.sharedManager().getSignFromCurrencyCodeIgnoreSettings(report.currencyName))
            ));
        }
    }

    /**
     * Returns whichever of the two state constants setExpandButtonState last stored in the tag.
     */
    public int getExpandState() {
        return (Integer) expandButton.getTag();
    }

    /**
     * Convenience form that always notifies the listener.
     */
    public void setExpandButtonState(int state) {
        setExpandButtonState(state, true);
    }

    /**
     * Only the collapsed constant is checked, so any other value, including an unexpected one, is
     * treated as expanded. The background shows the action the next tap will take: expand-all
     * while collapsed, collapse-all while expanded.
     */
    public void setExpandButtonState(int state, boolean notifyListener) {
        if (state == BUTTON_COLLAPSED_STATE_TAG) {
            expandButton.setBackgroundResource(R.drawable.bgd_selector_btn_report_expand_all);
            expandButton.setTag(BUTTON_COLLAPSED_STATE_TAG);

            // With notifyListener false, only the icon and tag change and no callback is made.
            if (notifyListener) {
                mOnCustomReportControlListener.customReportHeaderControlButtonsRequestedCollapseAll(CustomReportHeaderControlButtons.this);
            }

        } else {
            expandButton.setBackgroundResource(R.drawable.bgd_selector_btn_report_collapse_all);
            expandButton.setTag(BUTTON_EXPANDED_STATE_TAG);

            if (notifyListener) {
                mOnCustomReportControlListener.customReportHeaderControlButtonsRequestedExpandAll(CustomReportHeaderControlButtons.this);
            }
        }
    }

    //---------------------------------------------------------------------------------------------------
    // Sort options
    //---------------------------------------------------------------------------------------------------
    public void setSortOptionAvailable(boolean available) {
        if (available) {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the other
            // views do not shift when sorting is unavailable.
            sortButton.setVisibility(VISIBLE);
        } else {
            sortButton.setVisibility(INVISIBLE);
        }
    }

    //---------------------------------------------------------------------------------------------------
    // Expand options
    //---------------------------------------------------------------------------------------------------
    public void setExpandOptionAvailable(boolean available) {
        if (available) {
            expandButton.setVisibility(VISIBLE);
        } else {
            expandButton.setVisibility(INVISIBLE);
        }
    }

    //---------------------------------------------------------------------------------------------------
    // Report
    //---------------------------------------------------------------------------------------------------
    public void setReport(CustomReport report) {
        // Also called with null, in which case the sort index is left as is and the label is
        // cleared by the update below.
        this.report = report;

        if( this.report != null ){
            String allValues[] = ArrayHelper.arrayFromCollection(report.supportedGroupSortingAttributes());
            // Scans for the attribute equal to the report's current sorting type. If none matches,
            // selectedSortValue keeps its previous value; if several match, the last one wins.
            for(int i=0; i<allValues.length; i++){
                if(allValues[i].equals(report.getReportSortingType())){
                    selectedSortValue = i;
                }
            }
        }

        // Runs after the report is stored, because the label logic reads this.report.
        updateTransactionsTableHeaderLabel();
    }

    public void setIsReportDataTableViewInDetailsMode(boolean isReportDataTableViewInDetailsMode) {
        // The label is recomputed at once, since several report types pick their template from
        // this flag.
        this.isReportDataTableViewInDetailsMode = isReportDataTableViewInDetailsMode;
        updateTransactionsTableHeaderLabel();
    }

    public void setOnCustomReportControlListener(OnCustomReportControlListener listener) {
        // Replaces any earlier listener; only one receiver gets the expand, collapse and sort
        // callbacks.
        this.mOnCustomReportControlListener = listener;
    }


    //---------------------------------------------------------------------------------------------------
    // Listener
    //---------------------------------------------------------------------------------------------------
    public interface OnCustomReportControlListener{
        void customReportHeaderControlButtonsRequestedExpandAll(CustomReportHeaderControlButtons controlButtons);
        void customReportHeaderControlButtonsRequestedCollapseAll(CustomReportHeaderControlButtons controlButtons);
        void customReportHeaderControlButtonsChangedSortFilter(CustomReportHeaderControlButtons controlButtons, String sortString);
    }
}

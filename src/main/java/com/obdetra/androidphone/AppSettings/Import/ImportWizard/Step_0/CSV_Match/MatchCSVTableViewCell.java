/*
 * Builds one row of the CSV match list: a label with the CSV column title and a button showing the
 * option linked to it. A tap stores this row's index in a static field shared by all cells and
 * opens ButtonsGroupControllerActivity with the option titles and values, through
 * startActivityForResult on the activity passed to setActivity. The hosting activity routes the
 * result through the table back into didPressButtonWithValue, which notifies the listener and
 * relabels the button. setActivity and setImportCSVLine must both run before a tap, because the
 * activity launches the picker and indexPath identifies the row.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_0.CSV_Match;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomUi.ButtonsGroupController.ButtonsGroupControllerActivity;
import com.brivivik.androidphone_free.R;

public class MatchCSVTableViewCell extends RelativeLayout implements View.OnClickListener{

    //Interfaces:----------------------------------------------------------------------------------------------------------------------------------------------

    public interface  OnMatchCSVTableViewCellListener{

        /**
         * indexPath is the row position bound by setImportCSVLine.
         */
        void didSelectOption(MatchCSVTableViewCell matchCSVTableViewCell, int optionValue, int indexPath);

    }

    //StaticVariables:-----------------------------------------------------------------------------------------------------------------------------------------

    private static int buttonLinkedPressedAtIndexPath = -1;

    //Variables:-----------------------------------------------------------------------------------------------------------------------------------------------

    private OnMatchCSVTableViewCellListener mOnMatchCSVTableViewCellListener;

    /**
     * The inflated layout's root, used to set the alternating row background.
     */
    private View parentView;
    private TextView importOptionLabel, linkedOptionButton;

    private String item;
    /**
     * indexPath stays -1 until the cell is bound, and lastSelectedValueOption is sent to the
     * picker as the value to preselect.
     */
    private int indexPath = -1, lastSelectedValueOption = -1;
    private Activity activity;

    //LifeCycle:-----------------------------------------------------------------------------------------------------------------------------------------------

    public MatchCSVTableViewCell(Context context) {
        super(context);
        commonInit();
    }

    public MatchCSVTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public MatchCSVTableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    private void commonInit(){

        // Inflates without attaching and then adds the view explicitly, so the layout's root
        // becomes this cell's only child.
        View view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_import_match_csv, this, false);
        addView(view);

        // Searching from this finds the view as well, because the inflated layout was just added
        // as a child.
        parentView = findViewById(R.id.parentView);

        importOptionLabel = view.findViewById(R.id.importOptionLabel);
        linkedOptionButton = view.findViewById(R.id.linkedOptionButton);
        linkedOptionButton.setOnClickListener(this);

        // Skips the custom font in the layout editor, where app code such as GraphicsHelper is not
        // meant to run.
        if(!isInEditMode()){

            GraphicsHelper.applyCustomFont(getContext(), this);

        }

    }

    //PublicMethods:-------------------------------------------------------------------------------------------------------------------------------------------

    public static int getButtonLinkedPressedAtIndexPath() {

        // Returns the row of the most recently tapped button across all cells, or -1 if no button
        // has been tapped yet.
        return buttonLinkedPressedAtIndexPath;

    }
    public void didPressButtonWithValue(int selectedValue) {

        // The listener runs before this cell's own label is updated, and it may itself reload the
        // table.
        if(mOnMatchCSVTableViewCellListener != null){

            mOnMatchCSVTableViewCellListener.didSelectOption(this, selectedValue, indexPath);

        }

        linkedOptionButton.setText(this.translateOptionInString(selectedValue));
        lastSelectedValueOption = selectedValue;

    }

    public String getItem(){

        return item;

    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setImportCSVLine(String item, int optionLinked, int indexPath) {

        // Binding also records the row position and text used by the callbacks and by getItem.
        this.indexPath = indexPath;
        this.item = item;
        importOptionLabel.setText(item);
        linkedOptionButton.setText(this.translateOptionInString(optionLinked));
        lastSelectedValueOption = optionLinked;

        // Even rows get the first background and odd rows the second, so row 0 uses alternative1
        // and row 1 uses alternative2.
        if(indexPath % 2 == 0){

            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);

        }
        else {

            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
        }

    }

    public void setLastSelectedValueOption(int lastSelectedValueOption) {
        this.lastSelectedValueOption = lastSelectedValueOption;
    }

    public void setLinkedOptionButtonTitle(int selectedValue) {

        linkedOptionButton.setText(this.translateOptionInString(selectedValue));

    }

    public void setOnMatchCSVTableViewCellListener(OnMatchCSVTableViewCellListener onMatchCSVTableViewCellListener) {

        mOnMatchCSVTableViewCellListener = onMatchCSVTableViewCellListener;
    }


    //InterfaceCallBacks:--------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {

        tapLinkedOptionButton();

    }

    //PrivateMethods:------------------------------------------------------------------------------------------------------------------------------------------

    private void tapLinkedOptionButton(){

        // Recorded before launching because the picker result comes back to the activity, not to
        // this cell, and the table reads this index to find the row.
        buttonLinkedPressedAtIndexPath = indexPath;

        // Position i in this array must carry the same title that translateOptionInString gives
        // for value i, and it must line up with the values array below.
        String[] titles = {
                getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_DONT_LINK),
                getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_DATE),
                getResources().getString(R.string.LBL_SORT_TYPE4),
                String.format("%s (%s)", getResources().getString(R.string.LBL_SORT_TYPE4), getResources().getString(R.string.BTN_EXPENSES)),
                String.format("%s (%s)", getResources().getString(R.string.LBL_SORT_TYPE4), getResources().getString(R.string.BTN_INCOMES)),
                getResources().getString(R.string.BTN_DESCRIPTION),
                getResources().getString(R.string.BTN_PAYEE),
                getResources().getString(R.string.LBL_INCOME_LBL5),
                getResources().getString(R.string.LBL_RECONCILE_LBL1),
                getResources().getString(R.string.LBL_FILTER_TYPE3),
                getResources().getString(R.string.LBL_CHECKBOOK_NUMBER),
                getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_MEMO),
                getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_TAGS)
        };

        int[] values = {
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12
        };

        Intent intent = new Intent(getContext(), ButtonsGroupControllerActivity.class);
        intent.putExtra("titles", titles);
        intent.putExtra("values", values);
        // Preselects the row's current option in the picker.
        intent.putExtra("selectedValue", lastSelectedValueOption);
        intent.putExtra("lblTitle", getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_OPTIONS));

        // Throws if setActivity was never called; the result is delivered to that activity's
        // onActivityResult.
        activity.startActivityForResult(intent, ButtonsGroupControllerActivity.ACTIVITY_RESULT_BUTTONS_GROUP);

    }

    private String translateOptionInString(int optionValue){

        String optionInString;

        // Any value outside 0 to 12 gives an empty label.
        switch (optionValue) {
            case 0:
                optionInString = getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_DONT_LINK);
                break;
            case 1:
                optionInString = getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_DATE);
                break;
            case 2:
                optionInString = getResources().getString(R.string.LBL_SORT_TYPE4);
                break;
            case 3:
                optionInString = String.format("%s (%s)", getResources().getString(R.string.LBL_SORT_TYPE4), getResources().getString(R.string.BTN_EXPENSES));
                break;
            case 4:
                optionInString = String.format("%s (%s)", getResources().getString(R.string.LBL_SORT_TYPE4), getResources().getString(R.string.BTN_INCOMES));
                break;
            case 5:
                optionInString = getResources().getString(R.string.BTN_DESCRIPTION);
                break;
            case 6:
                optionInString = getResources().getString(R.string.BTN_PAYEE);
                break;
            case 7:
                optionInString = getResources().getString(R.string.LBL_INCOME_LBL5);
                break;
            case 8:
                optionInString = getResources().getString(R.string.LBL_RECONCILE_LBL1);
                break;
            case 9:
                optionInString = getResources().getString(R.string.LBL_FILTER_TYPE3);
                break;
            case 10:
                optionInString = getResources().getString(R.string.LBL_CHECKBOOK_NUMBER);
                break;
            case 11:
                optionInString = getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_MEMO);
                break;
            case 12:
                optionInString = getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_TAGS);
                break;
            default:
                optionInString = "";
        }

        return optionInString;

    }

}

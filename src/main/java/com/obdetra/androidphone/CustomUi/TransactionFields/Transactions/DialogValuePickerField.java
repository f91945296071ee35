/*
 * A push row that lets the user pick one integer value from a titled list, shown as buttons in an
 * alert dialog. Titles and values are parallel lists matched by position. The chosen value is kept
 * in pickerSelectedValue, and the button shows its title or the none text. isPerformingTask stops
 * a second dialog while one is open and is cleared on a pick, a cancel or a dismiss. With empty
 * selection allowed, picking the current value again clears it to -1.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields.Transactions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;

public class DialogValuePickerField extends DialogPushFieldView implements ActionSheetLikeViewButtons.OnActionSheetListener{

    /**
     * -1 stands for no selection; the field is null until a value is set.
     */
    private Integer pickerSelectedValue;

    private AlertDialog dialog;
    private ArrayList<String> titles;
    private ArrayList<Integer> values;
    
    private boolean allowEmptySelection;
    
    public DialogValuePickerField(Context context, ViewGroup parent) {
        super(context, parent);
    }

    public int getSelectedValue() {
        // Returns -1 when the selection was cleared.
        return pickerSelectedValue;
    }

    public String getSelectedValueString(){
    	// The selected value is looked up in values, and the title at the same position is returned.
    	if( pickerSelectedValue == null || pickerSelectedValue == -1 || titles == null || values == null )
    		return null;
    	
    	int index = values.indexOf(pickerSelectedValue);
    	if( index == -1 || index >= titles.size() )
    		return null;
    	
    	return titles.get(index);
    }
    
    public ArrayList<String> getTitles() {
        return titles;
    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons sender, int aButtonIndex) {
        // Example: values [10, 20], current 20, tap index 1. With empty selection allowed, the
        // value becomes -1 and the button shows none; otherwise it stays 20.
        if (allowEmptySelection && pickerSelectedValue != null && pickerSelectedValue.intValue() == values.get(aButtonIndex).intValue()) {
            setSelectedValue(-1);
        } else {
            setSelectedValue(values.get(aButtonIndex));
        }
        // Cleared before dismissing so the next tap can open the picker again.
        isPerformingTask = false;
        dialog.dismiss();
    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons sender) {
        isPerformingTask = false;
        dialog.dismiss();
    }

    public void setAllowEmptySelection(boolean allowEmptySelection) {
        this.allowEmptySelection = allowEmptySelection;
    }

    public void setSelectedValue(Integer value) {
        pickerSelectedValue = value;
        int index = -1;
        // With -1 or a value outside the list, the index stays -1 and the button shows the "none"
        // text.
        if (this.values != null) {
            index = this.values.indexOf(this.pickerSelectedValue);
        }
        // The none text is the default and is replaced only when the value is found in values and
        // titles exist.
        String buttonTitle = getResources().getString(R.string.BTN_NONE);
        if (index != -1 && this.titles != null) {
            buttonTitle = this.titles.get(index);
        }
        actionButton.setText(buttonTitle);
        // Every call, even one that sets the same value again, reports a change to the delegate.
        delegateNotifyFieldDidChanged();
    }

	public void setTitlesAndValues(ArrayList<String> titles, ArrayList<Integer> values) {
		if( !titles.isEmpty() && titles.get(0) == null ){ // a null first title empties both lists
	        titles.clear();
	        values.clear();
		}
		
		// The lists are kept by reference, so later changes made by the caller show up in the next
		// dialog.
		this.titles = titles;
		this.values = values;
    }

    @Override
    protected void tapMainButton() {

        // Guards against a double tap opening two dialogs.
        if (this.isPerformingTask)
            return;
        
        this.isPerformingTask = true;
        // The delegate hears willChange before the dialog appears; didChanged follows from
        // setSelectedValue when a button is picked.
        delegateNotifyFieldWillChange();
        ActionSheetLikeViewButtons buttons = new ActionSheetLikeViewButtons(getContext());
        buttons.setButtonTitles(this.titles);
        buttons.setButtonValues(this.values);
        buttons.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
        buttons.setSelectedValue(this.pickerSelectedValue);
        buttons.setOnActionSheetListener(this);
        buttons.setTag("CUSTOM");
        dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext()).setTitle(this.titleLabel.getText().toString())
                .setView(buttons)
                .show();

        // Dismissal by any route, such as back or a touch outside, also clears the busy flag so
        // the row stays tappable.
        dialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface thisDialog) {
                    	isPerformingTask = false;
                        dialog.dismiss();
                    }
                });
    }
}

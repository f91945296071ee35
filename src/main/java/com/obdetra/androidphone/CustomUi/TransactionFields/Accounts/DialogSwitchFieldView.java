/*
 * A dialog row with a title and an on/off switch. Toggling the switch notifies the field delegate
 * that the value changed. The checked state is read straight from the switch, so the row keeps no
 * copy of its own and the two cannot drift apart.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields.Accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.brivivik.androidphone_free.R;

public class DialogSwitchFieldView extends DialogFieldView implements CheckBoxButton.OnCheckedChangeListener{

    private CheckBoxButton switchView;
    private View divider;
    
    public DialogSwitchFieldView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.custom_dialog_switch, this, false);
        addView(content);
        this.titleLabel = (TextView) content.findViewById(R.id.titleLabel);
        divider= content.findViewById(R.id.viewDivider);
        switchView = (CheckBoxButton) content.findViewById(R.id.switchView);
		// This field is the switch's listener, so every change reaches the delegate through
		// onCheckedChanged.
		switchView.setOnCheckedChangeListener(this);
    }

    public boolean isChecked(){
    	return switchView.isChecked();
    }

	@Override
	public void onCheckedChanged(CheckBoxButton buttonView, boolean isChecked) {
		delegateNotifyFieldDidChanged();		
	}

	public void setChecked(boolean _checked) {
        switchView.setChecked(_checked);
    }
	public void setDividerVisible(boolean isVisible) {
        // INVISIBLE rather than GONE keeps the divider's height, so the row keeps its size.
        divider.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }
}

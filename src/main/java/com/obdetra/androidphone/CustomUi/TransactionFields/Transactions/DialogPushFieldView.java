/*
 * A dialog row with a title and an action button. Tapping the button runs tapMainButton, which by
 * default tells one registered push listener. Subclasses override tapMainButton to change what a
 * tap does, and may use the protected actionButton to show the current value. The inflated layout
 * is kept in inflatedView for later lookups.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields.Transactions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.brivivik.androidphone_free.R;

public class DialogPushFieldView extends DialogFieldView implements View.OnClickListener{
    
    protected TextView actionButton;
    
    private OnDialogPushListener mOnDialogPushListener;
    
    public DialogPushFieldView(Context context, ViewGroup parent) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflatedView = inflater.inflate(R.layout.custom_push_field, this, false);
        addView(inflatedView);
        
        this.titleLabel = (TextView) inflatedView.findViewById(R.id.titleLabel);
        this.actionButton = (TextView) inflatedView.findViewById(R.id.actionButton);
        this.actionButton.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        // Only clicks on the action button count; the title label has no click listener here.
        if (v == actionButton) {
            tapMainButton();
        }
    }

    public void setOnDialogPushListener( OnDialogPushListener listener ) {
        this.mOnDialogPushListener = listener;
    }

    protected void tapMainButton() {
        if (mOnDialogPushListener != null) {
            mOnDialogPushListener.onActionButtonTapped(this);
        }
    }

    public interface OnDialogPushListener {
        public void onActionButtonTapped (DialogPushFieldView sender);
    }
}

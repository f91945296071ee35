/*
 * A tappable dialog row that inflates a button layout holding a title label and a separator, and
 * hands taps to one registered listener. Only the title label gets the click listener, so taps
 * elsewhere in the row do nothing here.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields.Accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.brivivik.androidphone_free.R;

public class DialogButtonFieldView extends DialogFieldView implements View.OnClickListener{

    private OnDialogButtonFieldListener mOnDialogButtonFieldListener;
    
    private View bottomDivider;
    
    public DialogButtonFieldView(Context context, ViewGroup parent) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with attachToRoot false and then added explicitly, so it becomes
        // this field's only child.
        View content = inflater.inflate(R.layout.custom_dialog_button, this, false);
        addView(content);
        this.titleLabel = (TextView) content.findViewById(R.id.titleLabel);
        this.titleLabel.setOnClickListener(this);
        bottomDivider = content.findViewById(R.id.viewSeparator);
    }
    
    @Override
    public void onClick(View v) {
        // With no listener set, a tap is dropped.
        if (mOnDialogButtonFieldListener != null) {
            mOnDialogButtonFieldListener.onActionButtonTapped(this);
        }
    }
    public interface OnDialogButtonFieldListener {
        public void onActionButtonTapped (DialogButtonFieldView sender);
    }

    public void setOnDialogButtonFieldListener(OnDialogButtonFieldListener listener) {
        this.mOnDialogButtonFieldListener = listener;
    }
    
    public void showBottomDivider( boolean isShow ) {
        // INVISIBLE keeps the divider's space, so the row does not change height when it is
        // hidden.
        bottomDivider.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }
}

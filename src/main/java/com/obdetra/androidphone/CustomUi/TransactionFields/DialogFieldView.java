/*
 * Provides a base transaction-form field whose instances are linked into a chain through nextField
 * and report edits to one DialogFieldListener. delegateNotifyFieldWillChange returns the
 * listener's answer, and delegateNotifyFieldDidChanged reports a finished edit. When editing ends
 * or Next is pressed, the chain is walked to find the next eligible field, and that field is told
 * to becomeFirstResponder after a 100 ms delay. Most query methods return fixed defaults that
 * subclasses can override; with the base defaults, no field is eligible to take focus.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomUi.CustomNumpad.CustomKeyboardManager;

public class DialogFieldView extends RelativeLayout
{
    public interface DialogFieldListener
    {
        public boolean dialogFieldWillChange(DialogFieldView sender);

        public void dialogFieldDidChanged(DialogFieldView sender);

        public void startFragmentForResult(Intent intent, int requestCode);
    }

    public interface TransactionDataSelectorFieldListener
    {
        public void didSelectObject(DialogFieldView fieldView, Object selectedObject);
    }

    protected boolean isPerformingTask;

    protected DialogFieldListener mDialogFieldListener;
    protected DialogFieldView nextField;

    protected TransactionDataSelectorFieldListener mTransactionDataSelectorFieldListener;

    protected TextView titleLabel;

    protected CustomKeyboardManager mCustomKeyboard;

    protected View inflatedView;

    /**
     * setupField is called from the constructor, so a subclass override runs before that
     * subclass's own field initializers.
     */
    public DialogFieldView(Context context)
    {
        super(context);
        setupField();
    }

    public void setupField()
    {

    }

    public boolean isFirstResponderAKeyboard()
    {
        return false;
    }

    public void delegateNotifyFieldDidChanged()
    {
        if(mDialogFieldListener != null)
            mDialogFieldListener.dialogFieldDidChanged(this);
    }

    /**
     * Only Enter (0) and picker dismissal (1) ask for an empty next field; any other ending type
     * accepts the first eligible field even if it already has a value. The runnable is posted on
     * the target field, not on this one.
     */
    protected void delegateNotifyFieldDidEnded(int endingType)
    {
        DialogFieldView nextResponderField;
            nextResponderField = findNextDialogFieldEmptyRequared(endingType == DialogFieldEditingEndType.DialogFieldEditingEndOnEnter ||
                                                    endingType == DialogFieldEditingEndType.DialogFieldEditingEndOnPickerDismiss);

        if(nextResponderField != null)
        {
            final DialogFieldView fieldToValidate = nextResponderField;

            nextResponderField.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    fieldToValidate.becomeFirstResponder();
                }
            }, 100);
        }
    }

    /**
     * With no listener set, the change is always allowed.
     */
    public boolean delegateNotifyFieldWillChange()
    {
        if(mDialogFieldListener != null)
            return mDialogFieldListener.dialogFieldWillChange(this);

        return true;
    }

    public void setDialogFieldListener(DialogFieldListener dialogFieldListener)
    {
        mDialogFieldListener = dialogFieldListener;
    }

    public void setTransactionDataSelectorFieldListener(TransactionDataSelectorFieldListener transactionDataSelectorFieldListener)
    {
        mTransactionDataSelectorFieldListener = transactionDataSelectorFieldListener;
    }

    /**
     * With false here, a plain field is skipped by findNextDialogFieldEmptyRequared; subclasses
     * return true to take part in the chain.
     */
    public boolean isAllowedToBeFirstResponder()
    {
        return false;
    }

    /**
     * Only direct children are checked, so an EditText nested inside another layout is not found.
     */
    public boolean canBecomeFirstResponder()
    {
        for(int i = 0; i < getChildCount(); i++)
        {
            View viewChild = getChildAt(i);
            if(viewChild instanceof EditText)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts on the first direct EditText child: it opens the custom keyboard if the manager has
     * that EditText registered, and otherwise the system soft keyboard. Returns false when no
     * direct child is an EditText.
     */
    public boolean becomeFirstResponder()
    {
        for(int i = 0; i < getChildCount(); i++)
        {
            View viewChild = getChildAt(i);
            if(viewChild instanceof EditText)
            {
                EditText etText = (EditText)viewChild;

                if(mCustomKeyboard != null && mCustomKeyboard.isTextViewRegisteredForCustomKeyboard(etText))
                    mCustomKeyboard.showCustomKeyboard(etText);
                else
                {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etText, 0);
                }

                return true;
            }
        }

        return false;
    }

    public boolean isFieldUsingCustomKeyboard()
    {
        return false;
    }

    public DialogFieldView getNextField()
    {
        return nextField;
    }

    public void setNextField(DialogFieldView nextField)
    {
        this.nextField = nextField;
    }

    public void setCustomKeyboardManager(CustomKeyboardManager keyboardManager)
    {
        mCustomKeyboard = keyboardManager;
    }

    /**
     * Unlike delegateNotifyFieldDidEnded, this always skips fields that already have a value, and
     * the delayed call is posted on this view.
     */
    protected void fieldDidPressNext()
    {
        final DialogFieldView nextResponderField = findNextDialogFieldEmptyRequared(true);

        if(nextResponderField != null)
        {
            this.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    nextResponderField.becomeFirstResponder();
                }
            }, 100);
        }
    }

    /**
     * Values passed as endingType to delegateNotifyFieldDidEnded.
     */
    protected static final class DialogFieldEditingEndType
    {
        public static final int DialogFieldEditingEndOnEnter = 0;
        public static final int DialogFieldEditingEndOnPickerDismiss = 1;
    }

    /**
     * Walks the chain from nextField and returns the first field that has a parent, is enabled, is
     * allowed to be first responder, is VISIBLE, has non-zero alpha and, when checkEmpty is true,
     * has no value. Returns null when the chain ends or comes back to this field. Example: for
     * A→B→C→A with B disabled, A gets C; if C has a value and checkEmpty is true, the walk reaches
     * A and returns null.
     */
    public DialogFieldView findNextDialogFieldEmptyRequared(boolean checkEmpty)
    {
        DialogFieldView nextResponderField = nextField;

        do {
            if(nextResponderField == this)
                return null;

            if(nextResponderField != null)
            {
                if( nextResponderField.getParent() != null
                    && nextResponderField.isEnabled()
                    && nextResponderField.isAllowedToBeFirstResponder()
                    && nextResponderField.getVisibility() == VISIBLE
                    && (checkEmpty == false || (checkEmpty == true && nextResponderField.hasValue() == false))
                    && nextResponderField.getAlpha() != 0)
                    break;

                nextResponderField = nextResponderField.getNextField();
            }
        }while(nextResponderField != null);

        return nextResponderField;
    }

    public TextView getTitleLabel()
    {
        return titleLabel;
    }

    public boolean hasValue()
    {
        return false;
    }

    public boolean isValid() { return true; }

    public View getViewForDataValidator() { return this; }

    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // A disabled field is dimmed to half alpha, but the search above still rejects it through
        // isEnabled, not through its alpha.
        setAlpha((enabled) ? 1.0f : 0.5f);
    }
}

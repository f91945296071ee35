/*
 * Edits a transaction's repeat settings: whether it repeats, the period count, the time unit, the
 * number of installments and auto-pay. The repeat checkbox shows or hides the frequency and end
 * rows. The period text is re-parsed into repeatDuration on every edit, the unit comes from an
 * action sheet built over Constants.timeUnits, and the installment count comes back from a
 * separate activity through onActivityResult_2. installments, repeatDuration and repeatTimeUnit
 * live in fields, while isAutopay and isRepeat read the checkboxes directly. isPerformingTask is
 * cleared whenever the unit dialog closes.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields.Transactions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdetra.androidphone.Constants;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomUi.DatePickers.ScheduledTransactionEndDateSelectActivity;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.brivivik.androidphone_free.R;

import java.util.Locale;

public class TransactionRepeatField extends DialogFieldView
                                    implements View.OnClickListener, CheckBoxButton.OnCheckedChangeListener,
                                    TextWatcher,
                                    ActionSheetLikeViewButtons.OnActionSheetListener{

    private Button   repeatPeriodButton;
    
    private Button   endButton;
    
    
    private View     viewSeparator1, viewSeparator2;
    /**
     * Switches both the title label and the help text between the auto-skip and auto-pay strings.
     */
    private boolean showAutoSkipLabel;
    
    
    private EditText periodField;
    
    
    private CheckBoxButton chkAutoPay;
    private CheckBoxButton chkRepeat;
    private Button         btnAutoHelp;
    private TextView          titleLabel;

    private View   viewFrequency;
    private View   viewEndCount;

    private AlertDialog dialog;

    
    private int installments;
    /**
     * Kept in sync with periodField by refreshButtonRepeatTitle. A text that fails to parse leaves
     * the previous value in place.
     */
    private int repeatDuration;
    private int repeatTimeUnit;
    
    
    
    public TransactionRepeatField(Context context, ViewGroup parent) {
        
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflatedView   = inflater.inflate(R.layout.custom_transaction_repeat_field, this, false);
        this.addView(inflatedView);

        titleLabel   = (TextView)inflatedView.findViewById(R.id.titleLabel);

        btnAutoHelp = (Button)inflatedView.findViewById(R.id.btnAutoHelp);
        btnAutoHelp.setOnClickListener(this);
        btnAutoHelp.setText("?");


        chkAutoPay = (CheckBoxButton)inflatedView.findViewById(R.id.chkAutoPay);
        chkRepeat  = (CheckBoxButton)inflatedView.findViewById(R.id.chkRepeat);
        chkRepeat.setOnCheckedChangeListener(this);

        periodField = (EditText)inflatedView.findViewById(R.id.periodField);
        periodField.addTextChangedListener(this);

        repeatPeriodButton = (Button)inflatedView.findViewById(R.id.repeatPeriodButton);
        repeatPeriodButton.setOnClickListener(this);

        endButton = (Button)inflatedView.findViewById(R.id.endButton);
        endButton.setOnClickListener(this);
        

        viewFrequency = inflatedView.findViewById(R.id.viewFrequency);
        viewEndCount  = inflatedView.findViewById(R.id.viewEndCount);

        // Order matters. setRepeatDuration's setText already fires onTextChanged, which renders
        // the title with whatever unit is stored at that moment. setRepeatTimeUnit then renders it
        // again with unit 2.
        this.setInstallments(0);
        this.setRepeatDuration(1);
        this.setRepeatTimeUnit(2);
        this.setIsRepeat(true);
    }

    
    
    /**
     * Renders the period button title. It first uses the stored duration, then re-parses the
     * period text into repeatDuration, and on a parse failure keeps the old value.
     */
    private void refreshButtonRepeatTitle(int timeUnit)
    {
        repeatPeriodButton.setText(StringsHelper.labelRepeat(timeUnit, repeatDuration));
        
        try
        {
            repeatDuration = NumberHelper.parseDouble(periodField.getText().toString()).intValue();
        }
        catch (Exception ex) 
        {
        }
        
        // a day count divisible by 7 is switched to weeks
        if (repeatDuration != 0 && repeatDuration % 7 == 0 && repeatTimeUnit == 5)
        {
            // Example: "14" under unit 5 stores unit 3 and sets the text to "2". That setText
            // re-enters through onTextChanged, and the nested call takes the else branch and
            // writes the final title.
            repeatTimeUnit = 3;

            periodField.setText(Integer.toString(repeatDuration / 7));
        }
        else
        {
            // A period text that fails to parse yields a title for 0. The label is shown with only
            // its first letter upper-case.
            int duration = 0;
            try
            {
                String numerFormatStripped = NumberFormatHelper.stripNumberFormatFromString(periodField.getText().toString());
                duration = Integer.parseInt(numerFormatStripped);
            }
            catch (NumberFormatException ex)
            {
    
            }
            
            String labelRepeat = StringsHelper.labelRepeat(timeUnit, duration); 
            labelRepeat = labelRepeat.substring(0, 1).toUpperCase(Locale.getDefault()) + labelRepeat.substring(1).toLowerCase(Locale.getDefault());
            
            repeatPeriodButton.setText(labelRepeat);
        }
        
    }

    /**
     * Seeds the picker with the current count; the chosen count arrives in onActivityResult_2.
     */
    private void tapInstalments()
    {
        Intent scheduledTransationEndDateIntent = new Intent(getContext(), ScheduledTransactionEndDateSelectActivity.class);
        scheduledTransationEndDateIntent.putExtra("installments", installments);

        ((Activity)getContext()).startActivityForResult(scheduledTransationEndDateIntent, ScheduledTransactionEndDateSelectActivity.ACTIVITY_RESULT_PICK_INSTALMENTS);
    }

    
    private void tapRepeatTimeUnits()
    {
        // Reports the coming change before the dialog opens.
        delegateNotifyFieldWillChange();
        
        // Each button label uses the number currently in the period field; unparsable text labels
        // the buttons with 0.
        int duration = 0;
        try
        {
            String numerFormatStripped = NumberFormatHelper.stripNumberFormatFromString(periodField.getText().toString());
            duration = Integer.parseInt(numerFormatStripped);
        } catch (Exception ex)
        {
        
        }
        
        String buttons[] = new String[Constants.timeUnits.length];
        for (int i = 0; i < Constants.timeUnits.length; i++)
        {
            int unit = Constants.timeUnits[i];
            String text = StringsHelper.labelRepeat(unit, duration);
            text = text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1).toLowerCase(Locale.getDefault());
            
            buttons[i] = text;
        }

        // Preselects the current unit, or the first entry when the stored unit is not in
        // Constants.timeUnits.
        int selectedIndex = 0;
        for (int i = 0; i < Constants.timeUnits.length; i++)
        {
            if (Constants.timeUnits[i] == repeatTimeUnit)
            {
                selectedIndex = i;
                break;
            }
        }
        
        ActionSheetLikeViewButtons actionSheet = new ActionSheetLikeViewButtons(getContext());
        actionSheet.setButtonTitles(buttons);
        actionSheet.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
        actionSheet.setSelectedIndex(selectedIndex);
        actionSheet.setOnActionSheetListener(this);
        actionSheet.setTag("CUSTOM");

        dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext()).setTitle(com.obdetra.libmoneywiz.R.string.LBL_BUDGETS_LBL8).setView(actionSheet).show();
        // Clears isPerformingTask however the dialog closes, including back or outside taps.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

            @Override
            public void onDismiss(DialogInterface iDialog)
            {
                TransactionRepeatField.this.isPerformingTask = false;
                TransactionRepeatField.this.dialog.dismiss();
            }
        });
    }
    
    
    public int getInstallments()
    {
        return installments;
    }


    public int getRepeatDuration()
    {
        return repeatDuration;
    }


    public int getRepeatTimeUnit()
    {
        return repeatTimeUnit;
    }


    public boolean isAutopay()
    {
        return chkAutoPay.isChecked();
    }
    
    
    public boolean isRepeat()
    {
        return chkRepeat.isChecked();
    }
    
    
    private void updateSeparatorsForRepeatableState()
    {
        
    }




    /**
     * The field can take focus only while repeating is on.
     */
    @Override
    public boolean isAllowedToBeFirstResponder(){
        
        return this.isRepeat();
    }
    
    
    @Override
    public boolean becomeFirstResponder(){
        
        if (this.isRepeat() && mCustomKeyboard != null){
            
            mCustomKeyboard.showCustomKeyboard(periodField);
        }
        
        return false;
    }
    

    @Override
    public void setupField(){

        // Without a custom keyboard the period field is left unregistered.
        if (mCustomKeyboard != null){

            mCustomKeyboard.registerEditText(periodField, 1, false, false, 0, true);
        }
    }

    
    

    @Override
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data)
    {
        // The installments request is consumed even when cancelled. A missing extra keeps the
        // current count.
        if (requestCode == ScheduledTransactionEndDateSelectActivity.ACTIVITY_RESULT_PICK_INSTALMENTS)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                int selectedNumberOfInstallments = data.getIntExtra("installments", installments);

                setInstallments(selectedNumberOfInstallments);
            }
            
            return true;
        }
        
        return false;
    }
    
    
    @Override
    public boolean hasValue()
    {
        if (!isRepeat())
        {
            return true;
        }
        
        return getRepeatDuration() > 0;
    }

    
    @Override
    public void onCheckedChanged(CheckBoxButton aButtonView, boolean isChecked)
    {
        if (isChecked)
        {
            viewFrequency.setVisibility(View.VISIBLE);
            viewEndCount.setVisibility(View.VISIBLE);
        }
        else
        {
            viewFrequency.setVisibility(View.GONE);
            viewEndCount.setVisibility(View.GONE);
        }

        this.updateSeparatorsForRepeatableState();

        this.delegateNotifyFieldDidChanged();
    }

    
    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex)
    {
        // buttonIndex indexes the same Constants.timeUnits array that built the buttons in
        // tapRepeatTimeUnits.
        repeatTimeUnit = Constants.timeUnits[buttonIndex];
        this.refreshButtonRepeatTitle(repeatTimeUnit);
        isPerformingTask = false;
        dialog.dismiss();
    }


    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet)
    {
        isPerformingTask = false;
        dialog.dismiss();
    }
    
    
    @Override
    public void afterTextChanged(Editable arg0)
    {
        
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        
    }


    @Override
    public void onTextChanged(CharSequence s, int a, int b, int c)
    {
        // Caps the period at three characters, for example "1234" becomes "123". The setText
        // re-enters this method with three characters, so the truncation happens only once.
        String text = periodField.getText().toString();
        if (text.length() > 3)
        {
            text = text.substring(0, 3);
            periodField.setText(text);
        }
        
        refreshButtonRepeatTitle(repeatTimeUnit);
    }


    @Override
    public void onClick(View view)
    {
        if (view == btnAutoHelp)
        {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                .setTitle(com.obdetra.libmoneywiz.R.string.LBL_HELP)
                .setMessage(showAutoSkipLabel ? com.obdetra.libmoneywiz.R.string.HELP_AUTOSKIP : com.obdetra.libmoneywiz.R.string.HELP_AUTOPAY)
                .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_DISMISS, null).show();
        }
        else if (view == repeatPeriodButton)
        {
            tapRepeatTimeUnits();
        }
        else if (view == endButton)
        {
            tapInstalments();
        }
    }


    public void setInstallments(int installments)
    {
        this.installments = installments;
        
        String title = getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_NEVER);

        if (installments > 0){
            
            title = getResources().getString(com.obdetra.libmoneywiz.R.string.END_AFTER_X_REPEATS, NumberFormatHelper.stringFromCurrencyNumber(Integer.valueOf(installments)));
        }

        endButton.setText(title);
    }


    public void setIsAutopay(boolean isAutopay)
    {
        chkAutoPay.setChecked(isAutopay);
        chkAutoPay.triggerOnCheckedChanged();
    }


    public void setIsRepeat(boolean isRepeat)
    {
        chkRepeat.setChecked(isRepeat);
        chkRepeat.triggerOnCheckedChanged();
        
        updateSeparatorsForRepeatableState();
    }


    public void setRepeatDuration(int repeatDuration)
    {
        this.repeatDuration = repeatDuration;
        
        // Writing the text fires onTextChanged, which re-parses the field back into
        // repeatDuration.
        periodField.setText(NumberFormatHelper.stringFromCurrencyNumber(Integer.valueOf(repeatDuration)));
    }


    public void setRepeatTimeUnit(int repeatTimeUnit)
    {
        // Stores the unit before rendering, because refreshButtonRepeatTitle checks the stored
        // field rather than its argument.
        this.repeatTimeUnit = repeatTimeUnit;

        refreshButtonRepeatTitle(repeatTimeUnit);
    }


    public void setShowAutoSkipLabel(boolean showAutoSkipLabel)
    {
        this.showAutoSkipLabel = showAutoSkipLabel;
        
        titleLabel.setText(getResources().getString(showAutoSkipLabel ? com.obdetra.libmoneywiz.R.string.LBL_AUTOSKIP : com.obdetra.libmoneywiz.R.string.LBL_AUTO_PAY));
    }

}

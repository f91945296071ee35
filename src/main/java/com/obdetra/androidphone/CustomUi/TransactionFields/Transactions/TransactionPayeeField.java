/*
 * Provides the payee field of a transaction form: a text field suggesting the current user's
 * sorted payee names, plus a button that opens the payee-selection screen. Suggestions are rebuilt
 * from ObdeTraManager's user on each keyboard request. Picking a suggestion, or returning from the
 * screen with a payee, sets the text to that payee's name and passes the Payee to the selector
 * listener when one is set. A typed or "newValue" result sets text only, and after any accepted
 * screen result fieldDidPressNext moves on to the next field.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields.Transactions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.EditTextWithKbrdDismissTeller;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogTextWithSuggestionsFieldView;
import com.obdetra.androidphone.ObjectTables.Payees.SelectPayeesViewActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class TransactionPayeeField extends DialogTextWithSuggestionsFieldView implements View.OnClickListener {
	private Button payeeBtn;

	public TransactionPayeeField(Context context, ViewGroup containerViewGroup) {
		super(context);
	}

	/**
	 * Both feature flags are always true, and the current text is passed as the filter. The result
	 * returns to onActivityResult_2 under ACTIVITY_RESULT_PICK_PAYEE, and the context must be an
	 * Activity.
	 */
	private void tapPayee() {
		delegateNotifyFieldWillChange();

		Intent intent = new Intent(getContext(), SelectPayeesViewActivity.class);
		intent.putExtra("lblTitle", getResources().getString(R.string.BTN_PAYEE));
		intent.putExtra("EXTRA_TYPE_IN_PAYEE_TYPE_FEATURE", true);
		intent.putExtra("EXTRA_AUTO_FETCH_SORTED_ARRAY", true);
		intent.putExtra("EXTRA_FILTER_STRING", textField.getText().toString());

		((Activity) getContext()).startActivityForResult(intent, SelectPayeesViewActivity.ACTIVITY_RESULT_PICK_PAYEE);
	}

	/**
	 * Matches the picked text to the first payee with exactly that name. Editing ends even when no
	 * payee matched.
	 */
	@Override
	protected void didPickItemAtIndex(String item) {
		List<Payee> payees = ObdeTraManager.sharedManager().getUser().payeesSortedArray();

		if (payees != null) {
			for (Payee payee : payees) {
				if (payee.getName().equals(item)) {
					isUpdateNeededToSuggestionsList = false;
					setPayee(payee.getName());
					isUpdateNeededToSuggestionsList = true;
					if (mTransactionDataSelectorFieldListener != null)
						mTransactionDataSelectorFieldListener.didSelectObject(this, payee);
					break;
				}
			}
		}

		delegateNotifyFieldDidEnded(DialogFieldEditingEndType.DialogFieldEditingEndOnPickerDismiss);
	}

	public String getPayee() {
		return textField.getText().toString();
	}

	@Override
	public boolean hasValue() {
		String payee = getPayee();
		return payee != null && !payee.isEmpty();
	}

	@Override
	public boolean isValid() {
		return DataValidatorHelper.isNotEmpty(textField.getText().toString());
	}

	/**
	 * Runs for both show and hide requests. payeesSortedArray must not return null here, because
	 * the loop iterates it directly.
	 */
	@Override
	public void keyboardRequestToDisplay(EditTextWithKbrdDismissTeller editText, boolean displayIt) {
		ArrayList<String> strSuggested = new ArrayList<String>();

		List<Payee> payees = ObdeTraManager.sharedManager().getUser().payeesSortedArray();

		for (Payee payee : payees) {
			strSuggested.add(payee.getName());
		}

		setSuggestions(strSuggested);
	}

	/**
	 * Returns true for this request code even when cancelled. fieldDidPressNext runs for any
	 * RESULT_OK, including one with neither extra.
	 */
	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case SelectPayeesViewActivity.ACTIVITY_RESULT_PICK_PAYEE:
				if (resultCode == Activity.RESULT_OK) {
					if (intent.hasExtra("payee")) {
						// The extra holds a payee name, which is resolved through DatabaseLayer.
						// The lookup must find a payee, since getName is called on the result.
						String payeeKey = intent.getStringExtra("payee");
						Payee payee = DatabaseLayer.getSharedLayer().getPayeeWithName(ObdeTraManager.sharedManager().getUser(), payeeKey);
						setPayee(payee.getName());
						if (mTransactionDataSelectorFieldListener != null)
							mTransactionDataSelectorFieldListener.didSelectObject(this, payee);
					} else if (intent.hasExtra("newValue")) {
						String newValue = intent.getStringExtra("newValue");
						setPayee(newValue);
					}

					fieldDidPressNext();
				}
				return true;
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		if (view == payeeBtn)
			tapPayee();
		else
			super.onClick(view);
	}

	/**
	 * Unlike setTransactionDescription, this always calls setText, even for identical text.
	 */
	public void setPayee(String payee) {
		textField.setText(payee);
	}

	/**
	 * Inflates the payee layout and wires the button, label and text field from its IDs. The
	 * field's capitalization comes from the user's payee setting, with 1 for sentences, 2 for
	 * words and any other value for plain text. Unlike the description field, no setter changes it
	 * later.
	 */
	@Override
	protected void setupTextField() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.custom_transaction_payee_field, this, false);

		addView(inflatedView);

		payeeBtn = (Button) inflatedView.findViewById(R.id.payeeBtn);
		payeeBtn.setOnClickListener(this);

		TextView titleLbl = (TextView) inflatedView.findViewById(R.id.titleLabel);
		titleLbl.setText(R.string.BTN_PAYEE);

		textField = (EditTextWithKbrdDismissTeller) inflatedView.findViewById(R.id.payeeField);
		textField.setHint(R.string.BTN_PAYEE);

		// The IME action shows a Next key, and its presses are handled by the editor action
		// listener set next.
		textField.setImeOptions(EditorInfo.IME_ACTION_NEXT);

		textField.setOnEditorActionListener(this);

		int capitalizationType = ObdeTraManager.sharedManager().getUser().getAppSettings().payeeCapitalizationType();

		if (capitalizationType == 1)
			textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		else if (capitalizationType == 2)
			textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		else
			textField.setInputType(InputType.TYPE_CLASS_TEXT);
	}
}

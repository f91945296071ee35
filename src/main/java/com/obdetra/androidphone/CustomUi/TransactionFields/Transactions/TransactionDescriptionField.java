/*
 * Provides the description field of a transaction form: a text field whose suggestions come from
 * history items supplied by a listener, plus a button that opens a separate history-list screen.
 * The listener's transactionDescriptionFieldNeedItems feeds both the inline suggestions, which are
 * rebuilt whenever the keyboard is requested, and the list screen. A pick from either path goes
 * through setStringHistoryItem, which sets the text and then notifies this listener and the
 * selector listener. Results from the list screen come back only if the host forwards them to
 * onActivityResult_2. The views are built in the setupTextField override, and capitalization is
 * read from app settings there unless setCustomFormAutoCapitalizeTextType later overrides it.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields.Transactions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obdetra.androidphone.CustomObjects.EditTextWithKbrdDismissTeller;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogTextWithSuggestionsFieldView;
import com.obdetra.androidphone.ObjectTables.History.StringHistoryItemsActivity;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;

public class TransactionDescriptionField extends DialogTextWithSuggestionsFieldView implements View.OnClickListener {

	/**
	 * Can be null until set. It must be set before a suggestion is picked, because
	 * didPickItemAtIndex and setStringHistoryItem call it without checking for null.
	 */
	private TransactionDescriptionFieldListener mTransactionDescriptionFieldListener;

	public interface TransactionDescriptionFieldListener {
		public void descriptionItemSelected(TransactionDescriptionField transactionDescriptionField, StringHistoryItem stringHistoryItem);

		public ArrayList<StringHistoryItem> transactionDescriptionFieldNeedItems(TransactionDescriptionField transactionDescriptionField);
	}

	private Button descriptionBtn;
	/**
	 * 1 means sentence capitalization, 2 means word capitalization, and any other value means
	 * plain text. It stays 0 until the setter is called, so setupTextField's settings-based type
	 * stays in effect until then.
	 */
	private int customFormAutoCapitalizeTextType;

	@SuppressLint("ClickableViewAccessibility")
	public TransactionDescriptionField(Context context, ViewGroup containerViewGroup) {
		super(context);
	}

	/**
	 * Opens the history screen, passing the items serialized to JSON with Gson, the title, and the
	 * current text as a filter. The cast requires the context to be an Activity, and the result
	 * arrives in onActivityResult_2 under ACTIVITY_RESULT_PICK_DESC_HISTORY.
	 */
	private void descriptionTapped() {
		delegateNotifyFieldWillChange();

		Intent intent = new Intent(getContext(), StringHistoryItemsActivity.class);

		// Without a listener, an empty list is sent.
		ArrayList<StringHistoryItem> array = new ArrayList<StringHistoryItem>();
		if (mTransactionDescriptionFieldListener != null)
			array = mTransactionDescriptionFieldListener.transactionDescriptionFieldNeedItems(this);

		intent.putExtra("historyItems", new Gson().toJson(array, ArrayList.class));
		intent.putExtra("lblTitle", getResources().getString(R.string.BTN_DESCRIPTION));
		intent.putExtra("filterString", textField.getText().toString());

		// typeInDescTypeFeature is true only when the field is empty. For example, "Lunch" sends
		// false and "" sends true.
		if (this.textField != null && this.textField.length() > 0)
			intent.putExtra("typeInDescTypeFeature", false);
		else
			intent.putExtra("typeInDescTypeFeature", true);

		((Activity) getContext()).startActivityForResult(intent, StringHistoryItemsActivity.ACTIVITY_RESULT_PICK_DESC_HISTORY);
	}

	/**
	 * Sets the text first and only then notifies both listeners. Both listeners must be non-null
	 * here.
	 */
	private void setStringHistoryItem(StringHistoryItem stringHistoryItem) {
		setTransactionDescription(stringHistoryItem.getString());
		mTransactionDescriptionFieldListener.descriptionItemSelected(this, stringHistoryItem);
		mTransactionDataSelectorFieldListener.didSelectObject(this, stringHistoryItem);
	}

	/**
	 * As in setupTextField, these input types include TYPE_CLASS_TEXT, and any value other than 1
	 * or 2 sets plain text.
	 */
	private void updateCustomFormAutoCapitalization() {
		if (customFormAutoCapitalizeTextType == 1) {
			textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		} else if (customFormAutoCapitalizeTextType == 2) {
			textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		} else {
			textField.setInputType(InputType.TYPE_CLASS_TEXT);
		}
	}

	public int customFormAutoCapitalizeTextType() {
		return customFormAutoCapitalizeTextType;
	}

	/**
	 * Maps the picked suggestion text back to its history item by exact string match. When strings
	 * are duplicated, the break keeps only the first match. Editing is ended even if nothing
	 * matched.
	 */
	@Override
	protected void didPickItemAtIndex(String item) {
		ArrayList<StringHistoryItem> transcItems = mTransactionDescriptionFieldListener.transactionDescriptionFieldNeedItems(this);
		if (transcItems != null) {
			for (StringHistoryItem stringHistoryItem : transcItems) {
				if (stringHistoryItem.getString().equals(item)) {
					// isUpdateNeededToSuggestionsList is held false only while the chosen text is
					// written, then restored to true.
					isUpdateNeededToSuggestionsList = false;
					setStringHistoryItem(stringHistoryItem);
					isUpdateNeededToSuggestionsList = true;
					break;
				}
			}
		}

		delegateNotifyFieldDidEnded(DialogFieldEditingEndType.DialogFieldEditingEndOnPickerDismiss);
	}

	public String getTransactionDescription() {
		return textField.getText().toString();
	}

	/**
	 * Any non-empty text counts as a value, including whitespace only. isValid applies
	 * DataValidatorHelper's rule instead.
	 */
	@Override
	public boolean hasValue() {
		return !getTransactionDescription().isEmpty();
	}

	@Override
	public boolean isValid() {
		return DataValidatorHelper.isNotEmpty(textField.getText().toString());
	}

	/**
	 * Runs for both show and hide requests and rebuilds the whole suggestion list each time. With
	 * no listener, the previous suggestions stay in place.
	 */
	@Override
	public void keyboardRequestToDisplay(EditTextWithKbrdDismissTeller editText, boolean displayIt) {
		if (mTransactionDescriptionFieldListener != null) {
			ArrayList<StringHistoryItem> transcItems = mTransactionDescriptionFieldListener.transactionDescriptionFieldNeedItems(this);
			ArrayList<String> suggestions = new ArrayList<String>();

			if (transcItems != null)
				for (StringHistoryItem stringHistoryItem : transcItems) {
					suggestions.add(stringHistoryItem.getString());
				}

			setSuggestions(suggestions);
		}
	}

	/**
	 * Returns true for its own request code whatever the result code, so that result is consumed
	 * even when cancelled. Other codes return false so that another field can handle them.
	 */
	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case StringHistoryItemsActivity.ACTIVITY_RESULT_PICK_DESC_HISTORY:
				if (resultCode == Activity.RESULT_OK) {
					// "item" carries a serialized StringHistoryItem and notifies the listeners.
					// "newValue" only replaces the text, and no listener hears of it.
					if (intent.hasExtra("item")) {
						StringHistoryItem selectedItem = (StringHistoryItem) intent.getSerializableExtra("item");
						setStringHistoryItem(selectedItem);
					} else if (intent.hasExtra("newValue")) {
						String newValue = intent.getStringExtra("newValue");
						setTransactionDescription(newValue);
					}
				}
				return true;
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		if (view == descriptionBtn)
			descriptionTapped();
		else
			super.onClick(view);
	}

	/**
	 * Has the same effect as setDescriptionButtonHidden with the flag inverted. Both need
	 * setupTextField to have run first.
	 */
	public void setAllowItemsListAppearing(boolean isAllowed) {
		descriptionBtn.setVisibility(isAllowed ? View.VISIBLE : View.GONE);
	}

	public void setCustomFormAutoCapitalizeTextType(int customFormAutoCapitalizeTextType) {
		this.customFormAutoCapitalizeTextType = customFormAutoCapitalizeTextType;
		updateCustomFormAutoCapitalization();
	}

	public void setDescriptionButtonHidden(boolean isDescriptionBtnHidden) {
		if (isDescriptionBtnHidden)
			descriptionBtn.setVisibility(View.GONE);
		else
			descriptionBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Skips setText when the text is unchanged, so text watchers are not fired again for the same
	 * value.
	 */
	public void setTransactionDescription(String transactionDescription) {
		if (!textField.getText().toString().equals(transactionDescription)) {
			textField.setText(transactionDescription);
		}
	}

	public void setTransactionDescriptionFieldListener(TransactionDescriptionFieldListener transactionDescriptionFieldListener) {
		mTransactionDescriptionFieldListener = transactionDescriptionFieldListener;
	}

	/**
	 * The layout is inflated without attaching and then added explicitly. Button, label and text
	 * field lookups rely on the IDs in that layout.
	 */
	@Override
	protected void setupTextField() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.custom_transaction_description_field, this, false);

		addView(inflatedView);

		descriptionBtn = (Button) inflatedView.findViewById(R.id.descriptionBtn);
		descriptionBtn.setOnClickListener(this);

		// With this touch listener in place, the click listener fires only through performClick on
		// ACTION_UP.
		descriptionBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();

				if (action == MotionEvent.ACTION_UP)
					v.performClick();

				// Consumes every touch event while the button is visible, and none once it is
				// GONE.
				return TransactionDescriptionField.this.descriptionBtn.getVisibility() == View.VISIBLE ? true : false;
			}
		});

		TextView titleLbl = (TextView) inflatedView.findViewById(R.id.titleLabel);
		titleLbl.setText(R.string.BTN_DESCRIPTION);

		textField = (EditTextWithKbrdDismissTeller) inflatedView.findViewById(R.id.descriptionField);
		textField.setHint(R.string.BTN_DESCRIPTION);

		// The same 1, 2 and other mapping as updateCustomFormAutoCapitalization, but the source is
		// the current user's description setting.
		int capitalizationType = ObdeTraManager.sharedManager().getUser().getAppSettings().descriptionCapitalizationType();

		if (capitalizationType == 1)
			textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		else if (capitalizationType == 2)
			textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		else
			textField.setInputType(InputType.TYPE_CLASS_TEXT);

		textField.setOnEditorActionListener(this);
	}
}

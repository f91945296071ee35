/*
 * Provides a multi-line notes field for a transaction form. It wraps an
 * EditTextWithKbrdDismissTeller and forwards that view's keyboard show and hide requests to an
 * optional teller listener. It always accepts first-responder status and asks for the soft
 * keyboard on a later UI-thread pass. setLinesCount resizes the field's height from a line count.
 */
package com.obdetra.androidphone.CustomUi.TransactionFields.Transactions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.EditTextWithKbrdDismissTeller;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.brivivik.androidphone_free.R;

public class TransactionNotesField extends DialogFieldView implements EditTextWithKbrdDismissTeller.OnEditTextWithKbrdDismissTellerListener {
	private EditTextWithKbrdDismissTeller notesView;
	/**
	 * Optional listener; it may stay null, in which case keyboard requests are dropped.
	 */
	private OnTransactionNotesFieldKeyboardStatusTeller mOnTransactionNotesFieldKeyboardStatusTeller;

	public TransactionNotesField(Context context, ViewGroup containerViewGroup) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflatedView = inflater.inflate(R.layout.custom_transaction_notes_field, this, false);

		addView(inflatedView);

		notesView = (EditTextWithKbrdDismissTeller) inflatedView.findViewById(R.id.notesView);
		notesView.setOnEditTextWithKbrdDismissTellerListener(this);
	}

	/**
	 * showSoftInput is posted to run later on the view's queue, and true is returned without
	 * waiting for it. No focus is requested here.
	 */
	@Override
	public boolean becomeFirstResponder() {
		post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(notesView, 0);
			}
		});

		return true;
	}

	public String getNotes() {
		return notesView.getText().toString();
	}

	@Override
	public boolean hasValue() {
		return getNotes().length() > 0;
	}

	@Override
	public boolean isAllowedToBeFirstResponder() {
		return true;
	}

	@Override
	public void keyboardRequestToDisplay(EditTextWithKbrdDismissTeller editText, boolean displayIt) {
		if (mOnTransactionNotesFieldKeyboardStatusTeller != null)
			mOnTransactionNotesFieldKeyboardStatusTeller.keyboardRequestToDisplay(this, displayIt);
	}

	/**
	 * Returning false leaves the pre-IME back key unconsumed. The teller's onBackPressedPreIme is
	 * never called from this class.
	 */
	@Override
	public boolean onBackPressedPreIme(EditTextWithKbrdDismissTeller editText) {
		return false;
	}

	/**
	 * Touches are never intercepted by this field.
	 */
	@Override
	public boolean onTouchIntercepted(View v, MotionEvent ev) {
		return false;
	}

	/**
	 * Height is lines / 2 times heightComponentForm, and the integer division runs first. For
	 * example, 5 lines gives 2 times the dimension, and 1 line gives height 0. A null Integer
	 * throws when unboxed.
	 */
	public void setLinesCount(Integer lines) {
		notesView.setLines(lines);
		// The more specific types must be tested before ViewGroup.LayoutParams, since both are
		// subclasses of it. The new params keep only the class, so old margins and weights are
		// dropped. Without existing params, only the line count changes.
		if (getLayoutParams() instanceof LinearLayout.LayoutParams)
			this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (lines / 2 * getResources().getDimension(R.dimen.heightComponentForm))));
		else if (getLayoutParams() instanceof RelativeLayout.LayoutParams)
			this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int) (lines / 2 * getResources().getDimension(R.dimen.heightComponentForm))));
		else if (getLayoutParams() instanceof ViewGroup.LayoutParams)
			this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (lines / 2 * getResources().getDimension(R.dimen.heightComponentForm))));
	}

	public void setNotes(String notes) {
		notesView.setText(notes);
	}

	public void setOnTransactionNotesFieldKeyboardStatusTeller(OnTransactionNotesFieldKeyboardStatusTeller onTransactionNotesFieldKeyboardStatusTeller) {
		mOnTransactionNotesFieldKeyboardStatusTeller = onTransactionNotesFieldKeyboardStatusTeller;
	}

	/**
	 * Lets a host react when the notes editor asks to show or hide the keyboard.
	 */
	public static interface OnTransactionNotesFieldKeyboardStatusTeller {
		public void keyboardRequestToDisplay(TransactionNotesField transactionNotesField, boolean displayIt);

		public boolean onBackPressedPreIme(EditTextWithKbrdDismissTeller editText);
	}
}

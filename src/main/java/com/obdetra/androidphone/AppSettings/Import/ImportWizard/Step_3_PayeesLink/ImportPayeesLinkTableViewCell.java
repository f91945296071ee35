/*
 * A list row for the payee-link step of the import wizard: it shows one imported payee name and a
 * button with its current link, which is "don't link", "create payee" or the name of an existing
 * payee. Tapping the button opens SelectPayeesViewActivity through the parent activity's
 * startActivityForResult, so setParentActivity must be called before any tap. The picker's answer
 * comes back through that activity and lands in didSelectOptionValue or didSelectPayeeName. Either
 * method clears the busy flag, tells the listener and updates the button text. A static field
 * records the cell whose button was last tapped; getButtonLinkedPressedAtCell returns it.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_3_PayeesLink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.ObjectTables.Payees.SelectPayeesViewActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;

public class ImportPayeesLinkTableViewCell extends RelativeLayout implements
		View.OnClickListener {

	private TextView importAccountLabel;
	private TextView linkedOptionButton;

	private Activity parentActivity;

	private int indexPath = -1;
	/**
	 * Blocks a second tap while the picker is open. It is cleared by either result method or by
	 * setEndPerformingTask.
	 */
	private boolean isPerformingTask = false;

	private RelativeLayout parentView;

	/**
	 * Static, so it is shared by every cell. It keeps pointing at the last tapped cell even after
	 * that cell's result has arrived.
	 */
	private static ImportPayeesLinkTableViewCell buttonLinkedPressedCell;

	private String importPayeeName;
	private ArrayList<String> additionalPayeesNameArray;

	public interface OnImportPayeesLinkTableViewCellListener {
		void didSelectLinkedOption(ImportPayeesLinkTableViewCell cell,
				int optionValue, String importPayeeName);
		void didSelectLinkedPayee(ImportPayeesLinkTableViewCell cell,
				String payeeName, String importPayeeName);
	}

	public ImportPayeesLinkTableViewCell(Context context) {
		super(context);
		commonInit();
	}

	public ImportPayeesLinkTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public ImportPayeesLinkTableViewCell(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	private OnImportPayeesLinkTableViewCellListener mOnImportPayeesLinkTableViewCellListener;

	/**
	 * The row layout is inflated with attachToRoot false and then added by hand. The custom font
	 * is skipped in edit mode, which is the layout editor preview.
	 */
	private void commonInit() {
		LayoutInflater mInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.cell_import_categories_link,
				this, false);
		this.addView(view);
		
		importAccountLabel = (TextView) view.findViewById(R.id.importOptionLabel);
		linkedOptionButton = (TextView) view.findViewById(R.id.linkedOptionButton);
		linkedOptionButton.setOnClickListener(this);
		parentView = (RelativeLayout) view.findViewById(R.id.parentView);
		
		if (!this.isInEditMode())
		{
			GraphicsHelper.applyCustomFont(this.getContext(), this);
		}
	}
	
	// -//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-
	// -//-//-//-//-//-//-//-//-//-//-//- Methods -//-//-//-//-//-//-//-//-//-
	// -//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-//-
	public static ImportPayeesLinkTableViewCell getButtonLinkedPressedAtCell() {
		return buttonLinkedPressedCell;
	}

	/**
	 * Builds the picker's extra options. The import name is compared case-insensitively with the
	 * user's payees; on a match the "create payee" option is left out. For example, an import
	 * "ACME" against an existing "acme" gives values [0]; with no match the values are [1, 0].
	 */
	private void tapLinkedPayeeButton() {
		if (isPerformingTask) {
			return;
		}

		isPerformingTask = true;

		buttonLinkedPressedCell = this;

		ArrayList<Payee> tempSortedPayeesArray = new ArrayList<Payee>(ObdeTraManager.sharedManager()
				.getUser().payeesSortedArray());
		
		boolean doesUserHavePayee = false;
		for (Payee payee : tempSortedPayeesArray) {
			if (payee.getName().equalsIgnoreCase(importPayeeName)) {
				doesUserHavePayee = true;
				break;
			}
		}
		
		// optionalValues and optionalLabels are parallel lists, where entry i of one pairs with
		// entry i of the other. Value 1 means create and 0 means don't link, the same indexes the
		// labels array in didSelectOptionValue uses.
		ArrayList<Integer> optionalValues = new ArrayList<Integer>();
		if (!doesUserHavePayee)
			optionalValues.add(1);
		optionalValues.add(0);
		
		ArrayList<String> optionalLabels = new ArrayList<String>();
		if (!doesUserHavePayee)
			optionalLabels.add(getResources().getString(
					com.obdetra.libmoneywiz.R.string.LBL_IMPORT_CREATE_PAYEE));
		optionalLabels.add(getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_DONT_LINK));

		Intent selectPayeeIntent = new Intent(parentActivity, SelectPayeesViewActivity.class);
		
		selectPayeeIntent.putExtra("lblTitle", getResources().getString(R.string.BTN_PAYEE));
		selectPayeeIntent.putExtra("EXTRA_FILTER_STRING", "");
		selectPayeeIntent.putExtra("EXTRA_OPTIONAL_VALUES", optionalValues);
		selectPayeeIntent.putExtra("EXTRA_OPTIONAL_LABELS", optionalLabels);
		selectPayeeIntent.putExtra("EXTRA_ADDITIONAL_PAYEES_NAMES", additionalPayeesNameArray);
		selectPayeeIntent.putExtra("EXTRA_IS_SEARCH_VISIBLE", false);

		// Large payee lists are fetched by the picker itself instead of being passed as JSON
		if (tempSortedPayeesArray.size() > 1000)
			selectPayeeIntent.putExtra("EXTRA_AUTO_FETCH_SORTED_ARRAY", true);
		else
			selectPayeeIntent.putExtra("EXTRA_PAYEE_ITEMS", new Gson().toJson(tempSortedPayeesArray, ArrayList.class));

		// The result reaches parentActivity's onActivityResult under this request code.
		this.parentActivity.startActivityForResult(selectPayeeIntent, SelectPayeesViewActivity.ACTIVITY_RESULT_PICK_PAYEE);
	}

	/**
	 * optionValue indexes labels and must be 0 (don't link) or 1 (create payee). The listener is
	 * told before the button text changes.
	 */
	public void didSelectOptionValue(int optionValue) {
		isPerformingTask = false;
		
		if (mOnImportPayeesLinkTableViewCellListener != null)
			mOnImportPayeesLinkTableViewCellListener.didSelectLinkedOption(this, optionValue, importPayeeName);
		
		String labels[] = {getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_DONT_LINK), getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_IMPORT_CREATE_PAYEE)};
		linkedOptionButton.setText(labels[optionValue]);
	}

	/**
	 * Shows the picked payee's name on the button after passing it, with the imported name, to the
	 * listener.
	 */
	public void didSelectPayeeName(String payeeName) {
		isPerformingTask = false;
		
		if (mOnImportPayeesLinkTableViewCellListener != null)
			mOnImportPayeesLinkTableViewCellListener.didSelectLinkedPayee(this, payeeName, importPayeeName);
		
		linkedOptionButton.setText(payeeName);
	}

	public int getIndexPath() {
		return indexPath;
	}
	
	public void onClick(View v) {
		tapLinkedPayeeButton();
	}
	
	public void setAdditionalPayeesNameArray(
			ArrayList<String> additionalPayeesNameArray) {
		this.additionalPayeesNameArray = additionalPayeesNameArray;
	}

	/**
	 * Called when the picker returns without a choice, so the button accepts taps again.
	 */
	public void setEndPerformingTask() {
		isPerformingTask = false;
	}
	
	/**
	 * Binds the row to a fixed option, with optionValue 0 or 1 as in didSelectOptionValue. Parity
	 * of the index picks the alternating background: index 4 gets alternative1 and index 3 gets
	 * alternative2.
	 */
	public void setImportPayee(String _importPayeeName,
			int optionValue, int _inexPass) {
		indexPath = _inexPass;

		importPayeeName = _importPayeeName;
		importAccountLabel.setText(importPayeeName);

		String labels[] = {getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_DONT_LINK),
				getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_IMPORT_CREATE_PAYEE)};
		linkedOptionButton.setText(labels[optionValue]);

		if (indexPath % 2 == 0)
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		else
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
	}
	
	/**
	 * A null payeeName leaves the button's previous text in place rather than clearing it.
	 */
	public void setImportPayee(String _importPayeeName,
			String payeeName, int _inexPass) {
		indexPath = _inexPass;

		importPayeeName = _importPayeeName;
		importAccountLabel.setText(importPayeeName);

		if (payeeName != null)
			linkedOptionButton.setText(payeeName);

		if (indexPath % 2 == 0)
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		else
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
	}
	
	/**
	 * Same as the String overload, but takes the name from the Payee; a null payee leaves the
	 * button text unchanged.
	 */
	public void setImportPayee(String _importPayeeName, Payee payee, int _inexPass) {
		indexPath = _inexPass;

		importPayeeName = _importPayeeName;
		importAccountLabel.setText(importPayeeName);

		if (payee != null)
			linkedOptionButton.setText(payee.getName());

		if (indexPath % 2 == 0)
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		else
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
	}
	
	public void setOnImportPayeesLinkTableViewCellListener(
			OnImportPayeesLinkTableViewCellListener _mOnImportPayeesLinkTableViewCellListener) {
		this.mOnImportPayeesLinkTableViewCellListener = _mOnImportPayeesLinkTableViewCellListener;
	}

	public void setParentActivity(Activity _act) {
		parentActivity = _act;
	}
}

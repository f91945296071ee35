/*
 * Row view for one imported payee: a label with the payee name and a button showing its linked
 * category or the not-linked label. Tapping the button records this cell in a static field, works
 * out from the importer's transactions which category types fit the payee, and starts the flat
 * category picker on the parent activity for a result. When the activity receives the answer, the
 * list view looks up the recorded cell and calls categoryDidSelected or optionalValueDidSelected.
 * Both update the button text and tell the listener which payee changed. The setImportPayee
 * overloads bind a row and alternate its background by position.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_3a_CategoriesPayeeLink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Import.FDIAccount;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;

public class ImportCategoriesPayeesLinkTableViewCell extends RelativeLayout implements View.OnClickListener {
	/**
	 * Shared by all cells. It holds the cell whose button opened the picker last, because the
	 * picker result reaches the activity without any reference to a row.
	 */
	private static ImportCategoriesPayeesLinkTableViewCell buttonLinkedPressedCell;

	private TextView	importAccountLabel;
	private TextView	linkedAccountButton;
	private String		importPayeeName;
	private String		displayPayeeName;
	private Category	linkedCategory;
	private RelativeLayout parentView;
	
	private FinanceDataImporter importer;
	
	private OnImportCategoriesPayeesLinkTableViewCellListener mOnImportCategoriesPayeesLinkTableViewCellListener;
	private Activity parentActivity;	
	
	/**
	 * Row position of the bound payee, used only to alternate backgrounds; it stays -1 until a row
	 * is bound.
	 */
	private int indexPath = -1;

	public ImportCategoriesPayeesLinkTableViewCell(Context context) {
		super(context);
		commonInit();
	}

	public ImportCategoriesPayeesLinkTableViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	public ImportCategoriesPayeesLinkTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	private void commonInit() {
		LayoutInflater inflater;
		String systemService = Context.LAYOUT_INFLATER_SERVICE;
		inflater = (LayoutInflater) getContext().getSystemService(systemService);

		// Inflated without attaching and then added, so the layout's root becomes the single child
		// of this cell.
		View view = inflater.inflate(R.layout.cell_import_categories_link, this, false);
		addView(view);

		importAccountLabel = (TextView) view.findViewById(R.id.importOptionLabel);
		linkedAccountButton = (TextView) view.findViewById(R.id.linkedOptionButton);

		linkedAccountButton.setOnClickListener(this);

		parentView = (RelativeLayout) view.findViewById(R.id.parentView);

		// Skipped in the layout editor, where the custom font is not applied.
		if (!isInEditMode()) {
			GraphicsHelper.applyCustomFont(getContext(), this);
		}
	}

	@Override
	public void onClick(View v) {
		tapLinkedCategoryButton();
	}
	
	public void setParentActivity(Activity parentActivity) {
		this.parentActivity = parentActivity;
	}
	public void setOnImportCategoriesPayeesLinkTableViewCellListener(final OnImportCategoriesPayeesLinkTableViewCellListener listener) {
		mOnImportCategoriesPayeesLinkTableViewCellListener = listener;
	}
	
	public static ImportCategoriesPayeesLinkTableViewCell getButtonLinkedPressedAtCell() {
		return buttonLinkedPressedCell;
	}
	
	public void setImporter(FinanceDataImporter importer)
	{
		this.importer = importer;
	}

	// Category type mask from the payee's transactions: 1 = only expenses, 2 = only incomes, 65535 = both or none
	private int categoriesTypeForPayee(String payee) {
		int hasExpenses = 0;
		int hasIncomes = 0;

		// Scans every transaction of every imported account. A negative amount counts as an
		// expense; zero or a positive amount counts as income.
		for (final FDIAccount finDataAccount : importer.accountsArray()) {

			for (final FDITransaction tran : finDataAccount.transactionsArray) {

				String payeeName = tran.getPayeeName();

				if (payeeName != null) {
					if (payeeName.equals(payee)) {
						
						if (tran.getAmount() < 0.0) {
							hasExpenses = 1;
						} else {
							hasIncomes = 1;
						}
					}
				}
                
                // Once both kinds have been seen the result cannot change, so the scan stops
                // early.
                if (hasExpenses == 1 && hasIncomes == 1)
                    return Category.CategoryTypeEnum.CategoryTypeAll;
			}
		}
		
		if (hasExpenses == 1 && hasIncomes == 0)
		{
            return Category.CategoryTypeEnum.CategoryTypeExpenses;
		}
		
		if (hasExpenses == 0 && hasIncomes == 1)
		{
			return Category.CategoryTypeEnum.CategoryTypeIncomes;
		}

        return Category.CategoryTypeEnum.CategoryTypeAll;
	}

	private void tapLinkedCategoryButton() {
		buttonLinkedPressedCell = this;
		
		// Example: a payee with only negative amounts gives the expense mask, so the picker lists
		// only expense categories.
		int categoryType = categoriesTypeForPayee(importPayeeName);
		
		// Extra choice shown by the picker. Value 0 with the not-linked label is the only one, and
		// choosing it comes back through optionalValueDidSelected.
		ArrayList<Integer> optionalValues = new ArrayList<Integer>();
		optionalValues.add(DEFULT_PAYEE_CATEGORY_LINK_IMPORT_OPTION);
		
		ArrayList<String> optionalLabels = new ArrayList<String>();
		optionalLabels.add(getResources().getString(R.string.BTN_NOT_LINKED_PAYEE_TO_CATEGORY));
		
		Intent i = new Intent(parentActivity, SelectCategoriesFlatActivity.class);
		i.putExtra("categoryTypeMask", categoryType);
		i.putExtra("multiselect", false);
		i.putExtra("isParentCategoriesSelectable", false);
		i.putExtra("optionalValues", optionalValues);
		i.putExtra("optionalLabels", optionalLabels);
		i.putExtra("lblTitle", getResources().getString(R.string.SETTINGS_TITLE_CATEGORIES));
		
		// The current link is passed as the checked entry, and it is null until a category has
		// been picked through this cell.
		ArrayList<Category> a = new ArrayList<Category>();
		
		a.add(linkedCategory);
		
		i.putExtra("checkCategories", a);
		
        parentActivity.startActivityForResult(i, SelectCategoriesFlatActivity.ACTIVITY_RESULT_PICK_CATEGORIES);
	}

	public void setImportPayee(String payeeName, String displayPayeeNameReplacement, int index, int indexPath) {
		this.indexPath = indexPath;
		importPayeeName = payeeName;
		displayPayeeName = displayPayeeNameReplacement;

		importAccountLabel.setText(displayPayeeName);
		
		// The option index selects the label, so 0 shows the not-linked text.
		linkedAccountButton.setText(new String[] { getResources().getString(R.string.BTN_NOT_LINKED_PAYEE_TO_CATEGORY), null }[index]);
		
		// Even rows get the first background and odd rows the second; for example, row 3 gets the
		// second.
		if (this.indexPath % 2 == 0)
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		else
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
	}

	public void setImportPayee(String payeeName, String displayPayeeNameReplacement, Category category, int indexPath) {
		this.indexPath = indexPath;
		importPayeeName = payeeName;
		displayPayeeName = displayPayeeNameReplacement;

		importAccountLabel.setText(displayPayeeName);
		
		if (category != null) {
			linkedAccountButton.setText(category.getName());
		}
		
		if (this.indexPath % 2 == 0)
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		else
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
	}
	
	public void categoryDidSelected(Category category) {
		// Stored so the next picker launch shows this category as checked.
		this.linkedCategory = category;
		
		// The listener updates the list's link array for this payee before the button text
		// changes.
		if (mOnImportCategoriesPayeesLinkTableViewCellListener != null) {
			mOnImportCategoriesPayeesLinkTableViewCellListener.didSelectLinkedCategory(this, category, importPayeeName);
		}
		
        linkedAccountButton.setText(category.getName());
	}
	
	private static final int DEFULT_PAYEE_CATEGORY_LINK_IMPORT_OPTION = 0;
	
	public void optionalValueDidSelected(int value) {
		if (mOnImportCategoriesPayeesLinkTableViewCellListener != null) {
			mOnImportCategoriesPayeesLinkTableViewCellListener.didSelectLinkedOption(this, value, importPayeeName);
		}
		
		// Only index 0 has a label, matching the single optional value offered in
		// tapLinkedCategoryButton.
		String[] labels = new String[] {
				getResources().getString(R.string.BTN_NOT_LINKED_PAYEE_TO_CATEGORY)
		};
		
        linkedAccountButton.setText(labels[value]);
	}

	/**
	 * Implemented by the list view, so each pick, reported with the payee name, updates the stored
	 * link for that payee's row.
	 */
	public interface OnImportCategoriesPayeesLinkTableViewCellListener {
		void didSelectLinkedCategory(ImportCategoriesPayeesLinkTableViewCell view, Category category, String payeeName);

		void didSelectLinkedOption(ImportCategoriesPayeesLinkTableViewCell view, int index, String payeeName);
	}
}

/*
 * Modal screen that hosts the icon grid, preselects the icon named in the launching intent and
 * returns the tapped icon's file name. A tap finishes at once with RESULT_OK and the name in
 * EXTRA_SELECTED_ICON_FILE_NAME, so the done button is hidden; the back button closes without
 * setting a result here.
 */
package com.obdetra.androidphone.ObjectTables.Categories.CategoriesIconsSelector;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.brivivik.androidphone_free.R;

public class CategoriesIconsSelectorActivity extends ModalActivity
		implements CategoriesIconsController.CategoriesIconsControllerListener {

	public static final int ACTIVITY_RESULT_CATEGORIES_ICON_SELECTOR = 460;
	public static final String EXTRA_SELECTED_ICON_FILE_NAME = "EXTRA_SELECTED_ICON_FILE_NAME";
	public static final String EXTRA_IS_INCOME = "EXTRA_IS_INCOME";

	private CategoriesIconsController iconViewController;

	// *******************************************************************************************
	// region - ACTIVITY LIFE CYCLE
	// *******************************************************************************************

	@Override
	public void onCategoryIconDidSelected(String fileName) {
		Intent data = new Intent();
		data.putExtra(EXTRA_SELECTED_ICON_FILE_NAME, fileName);
		setResult(RESULT_OK, data);
		// Closing through the superclass after setResult hands the chosen name back to the caller.
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_select_category_icon_activity);

		findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());

		iconViewController = (CategoriesIconsController) findViewById(R.id.iconViewController);
		iconViewController.setCategoriesIconsControllerListener(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey(EXTRA_SELECTED_ICON_FILE_NAME)) {
				// The incoming name may carry ".png"; the controller strips it before matching.
				iconViewController.setSelectedIconFileName(extras.getString(EXTRA_SELECTED_ICON_FILE_NAME));
			}

			if (extras.containsKey("lblTitle")) {
				((TextView) findViewById(R.id.lblTitle)).setText(extras.getString("lblTitle"));
			}

			// Only a true value is forwarded; an absent key defaults to false.
			if (extras.getBoolean(EXTRA_IS_INCOME, false)) {
				iconViewController.setIsIncome(true);
			}
		}

		View doneButton = findViewById(R.id.doneButton);
		doneButton.setVisibility(View.INVISIBLE);
	}

	// endregion
}

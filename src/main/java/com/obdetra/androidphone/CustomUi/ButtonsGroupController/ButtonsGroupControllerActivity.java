/*
 * A modal activity that hosts a ButtonsGroupController filled from intent extras and returns the
 * tapped choice as its result. onCreate reads "titles", "values" (int[], long[] or String[]),
 * "selectedValue" and "lblTitle". An int array is widened to long, and isValuesArrayInt records it
 * so that the result can go back as an int. Every listener callback closes the activity. A value
 * tap first sets RESULT_OK with "selectedValue" and "indexPath", while the cancel callback closes
 * it without setting a result.
 */
package com.obdetra.androidphone.CustomUi.ButtonsGroupController;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.obdetra.androidphone.CustomUi.ButtonsGroupController.ButtonsGroupController.OnButtonsGroupControllerListener;
import com.obdetra.libmoneywiz.Utils.Log;
import com.brivivik.androidphone_free.R;

public class ButtonsGroupControllerActivity extends ModalActivity implements OnButtonsGroupControllerListener {
	// Constants

	public static final int ACTIVITY_RESULT_BUTTONS_GROUP = 561;
	public static final int ACTIVITY_RESULT_BUTTONS_GROUP_ALTERNATIVE = 562;
	public static final int ACTIVITY_RESULT_BUTTONS_GROUP_ALTERNATIVE_2 = 563;

	// Members

	private ButtonsGroupController buttonsGroupController;
	/**
	 * Set when values arrive as int[]. It makes the long callback narrow the result back to int,
	 * so the caller reads the same type it sent.
	 */
	private boolean isValuesArrayInt = false;

	// Overridden ModalActivity methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this call comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_modal_template);

		View backView = findViewById(R.id.btnBack);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ButtonsGroupControllerActivity.this.onBackPressed();
			}
		});
		View doneView = findViewById(R.id.btnDone);
		// There is no Done step: tapping a row both chooses and closes.
		doneView.setVisibility(View.INVISIBLE);
		TextView titleView = (TextView)findViewById(R.id.lblTitle);
		// A default title, replaced below if the "lblTitle" extra is present.
		titleView.setText(com.obdetra.libmoneywiz.R.string.LBL_BUDGET_PANEL_MODES);

		buttonsGroupController = new ButtonsGroupController(this);
		buttonsGroupController.setOnButtonsGroupControllerListener(this);

		RelativeLayout bodyContainer = (RelativeLayout)findViewById(R.id.viewContent);
		bodyContainer.addView(buttonsGroupController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		Bundle args = getIntent().getExtras();
		if (args != null) {
			if (args.containsKey("titles")) {
				buttonsGroupController.setTitles(args.getStringArray("titles"));
			}
			if (args.containsKey("values")) {
				try {
					long[] values = null;
					// The runtime type of the extra picks the path. An int[] is copied element by
					// element, so {1, 2} becomes {1L, 2L}, and a long[] is used as is. For any
					// other type values stays null, which setValues(long[]) ignores.
					if(args.get("values") instanceof int[] ){
						int intArray[] = args.getIntArray("values");
						isValuesArrayInt = true;
						values = new long[intArray.length];
						for(int i = 0; i < intArray.length; i++) {
							values[i] = intArray[i];
						}
					}
					if(args.get("values") instanceof long[] ){
						values = args.getLongArray("values");
					}
					buttonsGroupController.setValues(values);
				} catch (Exception e) {
					Log.e("ButtonsGroupControllerActivity", "bundle key \"values\": " + e.getMessage());
				}
				// String arrays are handled in their own try block. setValues(String[]) switches
				// the controller to String comparison.
				try {
					if(args.get("values") instanceof String[] ){
						buttonsGroupController.setValues(args.getStringArray("values"));
					}
				} catch (Exception e) {
					Log.e("ButtonsGroupControllerActivity", "bundle key \"values\": " + e.getMessage());
				}
			
				// The selected value is read only when "values" is present, and only an Integer or
				// a Long is applied.
				if (args.containsKey("selectedValue")) {
					if(args.get("selectedValue") instanceof Integer ){
						buttonsGroupController.setSelectedValue(args.getInt("selectedValue"));
					} else if(args.get("selectedValue") instanceof Long) {
						buttonsGroupController.setSelectedValue(args.getLong("selectedValue"));	
					}
				}
			}
			if (args.containsKey("lblTitle")) {
				titleView.setText(args.getString("lblTitle"));
			}
			// A single reload after all setters, because setTitles and setValues do not redraw on
			// their own.
			buttonsGroupController.reloadTableData();
		}
	}

	// Overridden OnButtonsGroupControllerListener methods

	@Override
	public void couldNotReturnData(ButtonsGroupController buttonsGroupController) {
		// Closes without calling setResult, so the caller gets the activity's default result.
		super.onBackPressed();
	}

	@Override
	public void didPressButtonWithValue(ButtonsGroupController buttonsGroupController, long value, int indexPath) {
		Intent returnIntent = new Intent();
		// For int input the long is narrowed back, so 7L is returned as the int 7 under the same
		// key.
		if(isValuesArrayInt)
			returnIntent.putExtra("selectedValue", (int)value);
		else
			returnIntent.putExtra("selectedValue", value);
		returnIntent.putExtra("indexPath", indexPath);
		setResult(RESULT_OK, returnIntent);
		super.onBackPressed();
	}

	@Override
	public void didPressButtonWithValue(ButtonsGroupController buttonsGroupController, String value, int indexPath) {
		// String values are returned under the same keys as long values.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("selectedValue", value);
		returnIntent.putExtra("indexPath", indexPath);
		setResult(RESULT_OK, returnIntent);
		super.onBackPressed();
	}
}

/*
 * A ListView that shows a list of titles, marks the row whose value matches the selected value
 * with a checkmark and a highlighted background, and reports taps to a listener. Values come
 * either as a long array or as a String array, and whichever setter ran last decides which array
 * getView and onItemClick compare against, through checkSelectedValueInIntArray. An optional
 * cancel row is added after the titles and is reported through couldNotReturnData. Callers set
 * titles and values before the list is drawn. The selection and cancel-title setters then refresh
 * the rows through notifyDataSetChanged.
 */
package com.obdetra.androidphone.CustomUi.ButtonsGroupController;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.brivivik.androidphone_free.R;

import java.util.Arrays;

public class ButtonsGroupController extends ListView implements OnItemClickListener {

	// Interfaces

	public interface OnButtonsGroupControllerListener {
		/**
		 * Called when the cancel row is tapped, or when long mode is active and no long values
		 * were set.
		 */
		public void couldNotReturnData(ButtonsGroupController buttonsGroupController);
		/**
		 * indexPath is the tapped row position, which is also the index into the value array that
		 * produced value.
		 */
		public void didPressButtonWithValue(ButtonsGroupController buttonsGroupController, long value, int indexPath);
		public void didPressButtonWithValue(ButtonsGroupController buttonsGroupController, String value, int indexPath);
	}

	// Class

	private class InnerAdapter extends ArrayAdapter<String> {

		/**
		 * getCount and getView are overridden and read the outer fields, so the adapter's own item
		 * list and the resource ids passed as 0 are never used.
		 */
		public InnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public int getCount() {
			// The row count is the number of titles plus one for the cancel row. For example, 3
			// titles and a cancel name give 4 rows. Without titles the list is empty even when a
			// cancel name is set.
			if (titles == null) {
				return 0;
			} else {
				int count = titles.length;
				if (cancelButtonName != null) {
					count++;
				}
				return count;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A non-null convertView is a recycled row, so a layout is inflated only when there is
			// none to reuse.
			View view = convertView;

			if(view == null){
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.cell_popover_selection, parent, false);
			}

			// The custom font is skipped in the layout editor preview, where isInEditMode is true.
			if (!isInEditMode()) {
				GraphicsHelper.applyCustomFont(getContext(), view);
			}

			TextView nameTextView = (TextView)view.findViewById(R.id.txtName);
			// Only the last row is the cancel row. Every other position indexes titles and the
			// active value array directly, so both must cover every non-cancel row.
			if (cancelButtonName != null && position == getCount() - 1) {
				nameTextView.setText(cancelButtonName);
			} else {
				nameTextView.setText(titles[position]);
				ImageView checkmarkImageView = (ImageView)view.findViewById(R.id.checkmarkImage);
				boolean isSelected = false;
				// The mode flag picks a long comparison with == or a String comparison with
				// equals. selectedValue starts at -1 and selectedValueString at null, so no row is
				// checked until a selection is set, unless a long value is itself -1.
				if (checkSelectedValueInIntArray) {
					if(values != null && values[position] == selectedValue)
						isSelected  = true;
				} else {
					if(valuesStrings != null && valuesStrings[position].equals(selectedValueString))
						isSelected  = true;
				}
				if(isSelected)
					checkmarkImageView.setVisibility(View.VISIBLE);
				else
					checkmarkImageView.setVisibility(View.INVISIBLE);

				RelativeLayout parentView = (RelativeLayout)view.findViewById(R.id.parentView);
				// A selected row gets the selected background. The other rows alternate by
				// position parity, so position 4 uses alternative1 and position 5 uses
				// alternative2.
				if(isSelected)
					parentView.setBackgroundResource(R.drawable.bgd_cell_selected);
				else if(position % 2 == 0)
					parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
				else
					parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
			}

			return view;
		}
	}

	// Members
	private long[] values;
	private String[] valuesStrings;
	private String[] titles;
	/**
	 * Compared against values only while checkSelectedValueInIntArray is true.
	 */
	private long selectedValue = -1;
	private String selectedValueString = null;
	private InnerAdapter adapter;
	private String cancelButtonName = null;
	private OnButtonsGroupControllerListener mOnButtonsGroupControllerListener;
	/**
	 * Set to true by setValues(long[]) and to false by setValues(String[]). It starts as true.
	 */
	private boolean checkSelectedValueInIntArray = true;

	// Constructors

	public ButtonsGroupController(Context context) {
		super(context);

		commonInit();
	}

	public ButtonsGroupController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	public ButtonsGroupController(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	private void commonInit() {
		// Styling for the list: no dividers, a transparent press selector, and a cache color hint
		// taken from resources.
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);
		// A single adapter is created here and kept. Every later data change goes through
		// reloadTableData.
		adapter = new InnerAdapter(getContext(), 0, 0);
		setAdapter(adapter);
		setOnItemClickListener(this);
	}

	// Instance Methods

	public void setValues(long[] values) {
		// A null array is ignored, which keeps the previous array and mode. The long array is
		// copied, while the String array below is stored by reference.
		if(values == null) return;
		this.values = Arrays.copyOf(values, values.length);
		checkSelectedValueInIntArray = true;
	}

	public void setValues(String[] values) {
		if(values == null) return;
		this.valuesStrings = values;
		checkSelectedValueInIntArray = false;
	}

	/**
	 * Fast scroll is turned on above 100 titles. This setter does not reload, so reloadTableData
	 * or a reloading setter must follow.
	 */
	public void setTitles(String[] titles){
		this.titles = titles;
		if(titles.length > 100) setFastScrollEnabled(true);
		else setFastScrollEnabled(false);
	}

	/**
	 * Each selection setter redraws the rows so that the checkmark moves to the new match.
	 */
	public void setSelectedValue(long value){
		selectedValue = value;
		reloadTableData();
	}

	public void setSelectedValue(String value){
		selectedValueString = value;
		reloadTableData();
	}

	public void reloadTableData(){
		adapter.notifyDataSetChanged();
	}

	public void setOnButtonsGroupControllerListener(OnButtonsGroupControllerListener listener) {
		mOnButtonsGroupControllerListener = listener;
	}

	public void setCancelButtonTitle(String cancelButtonTitle) {
		cancelButtonName = cancelButtonTitle;
		reloadTableData();
	}

	public void setCancelButtonTitle(int resourceId) {
		cancelButtonName = getResources().getString(resourceId);
		reloadTableData();
	}

	// Overridden OnItemClickListener methods

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// This branch does not return. The cancel row's position equals the title count, so the
		// position bounds checks below only skip a value callback when the value array is no
		// longer than titles.
		if (cancelButtonName != null && position == (adapter.getCount() - 1)) {
			mOnButtonsGroupControllerListener.couldNotReturnData(this);
		}

		// In long mode, a missing values array is reported as couldNotReturnData. Positions past
		// the end of either array produce no callback.
		if (mOnButtonsGroupControllerListener != null) {
			if (checkSelectedValueInIntArray) {
				if (values != null) {
					if(position < values.length){
						mOnButtonsGroupControllerListener.didPressButtonWithValue(this, values[position], position);
					}
				} else {
					mOnButtonsGroupControllerListener.couldNotReturnData(this);
				}
			} else {
				if(position < valuesStrings.length){
					mOnButtonsGroupControllerListener.didPressButtonWithValue(this, valuesStrings[position], position);
				}
			}
		}
	}

}

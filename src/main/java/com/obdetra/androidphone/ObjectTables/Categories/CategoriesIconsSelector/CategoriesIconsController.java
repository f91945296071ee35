/*
 * Shows a scrollable grid of the category icon images and tracks which one is picked, tinting each
 * icon and marking the chosen cell with an overlay and a colored circle. The inner adapter draws
 * each cell from the shared fields selectedItemIndex, selectedIconFileName, selectedIconColor and
 * showBackgroundCircle, and the selection setters call notifyDataSetChanged so the grid redraws. A
 * selection set through the file-name setters is matched by name, while a tap records the
 * position, which then takes precedence. Taps are reported to the listener with the cell's file
 * name, and the chosen name and color survive state saving in a Bundle.
 */
package com.obdetra.androidphone.ObjectTables.Categories.CategoriesIconsSelector;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.brivivik.androidphone_free.R;

import java.util.Locale;

public class CategoriesIconsController extends GridView implements GridView.OnItemClickListener {

	/**
	 * Implemented by the host to learn the file name, including the ".png" suffix, of a tapped
	 * icon.
	 */
	public interface CategoriesIconsControllerListener {
		void onCategoryIconDidSelected(String fileName);
	}

	private class InnerAdapter extends BaseAdapter {
		private AppDelegate delegate;

		public InnerAdapter() {
			delegate = (AppDelegate) getContext().getApplicationContext();
		}

		@Override
		public int getCount() {
			if (isInEditMode()) {
				return 0;
			}

			// Fixed icon count; each position needs an entry in the delegate's
			// imgCategoryResourceID array, which getView indexes directly.
			return 283;
		}

		@Override
		public Object getItem(int position) {
			// No item objects exist; onItemClick reads the file name from the clicked view's tag
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.card_icon, parent, false);
			}
			// The tag is set on every bind, including recycled views, so a click reports the
			// current position, e.g. position 7 gives "mw2_category_icon_007.png".
			convertView.setTag(String.format(Locale.US, "mw2_category_icon_%03d", position) + ".png");

			ImageView imageView = (ImageView) convertView.findViewById(R.id.imgIcon);
			imageView.setImageResource(delegate.imgCategoryResourceID[position]);

			ImageView imgSelectedOverlay = (ImageView) convertView.findViewById(R.id.imgSelectedOverlay);

			if (showBackgroundCircle) {
				imageView.setScaleX(1);
				imageView.setScaleY(1);

				// No tap yet, so match by name: the setters strip ".png", so position 7 matches
				// "mw2_category_icon_007" whether the setter got it with or without the suffix.
				if (selectedItemIndex == -1) {
					if (selectedIconFileName.equals(String.format(Locale.US, "mw2_category_icon_%03d",
							position))) {
						imgSelectedOverlay.setVisibility(VISIBLE);
						GraphicsHelper.filledImageFrom(imageView, ContextCompat.getColor(getContext(), R.color.white));
					} else {
						imgSelectedOverlay.setVisibility(INVISIBLE);
						GraphicsHelper.filledImageFrom(imageView, ContextCompat.getColor(getContext(), R.color.white));
					}
				} else {
					if (selectedItemIndex == position) {
						imgSelectedOverlay.setVisibility(VISIBLE);
						GraphicsHelper.filledImageFrom(imageView, ContextCompat.getColor(getContext(), R.color.white));
					} else {
						imgSelectedOverlay.setVisibility(INVISIBLE);
						GraphicsHelper.filledImageFrom(imageView, ContextCompat.getColor(getContext(), R.color.white));
					}
				}
			} else {
				// Without the circle the icon is enlarged by 1.35 and tinted dark gray instead of
				// white.
				imageView.setScaleX(1.35f);
				imageView.setScaleY(1.35f);
				GraphicsHelper.filledImageFrom(imageView, ContextCompat.getColor(getContext(), R.color.APP_COLOR_DARK_GRAY));
			}

			ImageView imgSelectedBackground = (ImageView) convertView.findViewById(R.id.imgSelectedBackground);
			// The circle is always filled with selectedIconColor but shown only when
			// showBackgroundCircle is set.
			GraphicsHelper.filledIconBackgroundCircle(imgSelectedBackground, selectedIconColor);
			imgSelectedBackground.setVisibility(showBackgroundCircle ? VISIBLE : INVISIBLE);

			return convertView;
		}

	}

	private static final int SPACING = 15;
	private InnerAdapter adapter;
	private CategoriesIconsControllerListener mCategoriesIconsControllerListener;
	private boolean isIncome;
	/**
	 * -1 means no icon has been tapped yet, so getView falls back to comparing
	 * selectedIconFileName.
	 */
	private int selectedItemIndex = -1;
	/**
	 * Kept without the ".png" suffix by the setters, but a tap stores the tag with the suffix.
	 */
	private String selectedIconFileName = "";
	private int selectedIconColor = 0;
	private boolean showBackgroundCircle = false;

	public CategoriesIconsController(Context context) {
		super(context);
		commonInit();
	}

	public CategoriesIconsController(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}

	public CategoriesIconsController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	private void commonInit() {
		setVerticalFadingEdgeEnabled(true);
		setHorizontalFadingEdgeEnabled(false);

		// Columns of 44dp are fitted to the width and stretched to fill leftover space, with 15dp
		// gaps and half-gap side padding.
		setNumColumns(GridView.AUTO_FIT);
		setColumnWidth((int) GraphicsHelper.pxFromDp(getContext(), 44));
		setGravity(Gravity.CENTER);
		setHorizontalSpacing((int) GraphicsHelper.pxFromDp(getContext(), SPACING));
		setVerticalSpacing((int) GraphicsHelper.pxFromDp(getContext(), SPACING));
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		setPadding((int) GraphicsHelper.pxFromDp(getContext(), SPACING) / 2,
				(int) GraphicsHelper.pxFromDp(getContext(), 10),
				(int) GraphicsHelper.pxFromDp(getContext(), SPACING) / 2,
				(int) GraphicsHelper.pxFromDp(getContext(), SPACING) / 2);

		setSelector(R.drawable.form_background_dark);

		setScrollBarStyle(GridView.SCROLLBARS_OUTSIDE_OVERLAY);
		setOnItemClickListener(this);

		// The adapter must exist before setSelectedIconFileName below, which calls
		// notifyDataSetChanged on it.
		adapter = new InnerAdapter();
		setAdapter(adapter);

		// Default selection is icon 179 with a random category color until a caller or restored
		// state replaces it.
		selectedIconFileName = String.format("%s.png", "mw2_category_icon_179");
		int color = Category.getRandomColor();
		setSelectedIconFileName(selectedIconFileName, color);
	}

	/**
	 * @return the selectedIconColor
	 */
	public int getSelectedIconColor() {
		return selectedIconColor;
	}

	/**
	 * @return the selectedIconFileName
	 */
	public String getSelectedIconFileName() {
		return selectedIconFileName;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is stored and the grid redrawn even with no listener, but the file name is
		// updated only when a listener is set.
		selectedItemIndex = position;
		adapter.notifyDataSetChanged();

		if (mCategoriesIconsControllerListener != null) {
			if (view.getTag() != null && view.getTag() instanceof String) {
				selectedIconFileName = view.getTag().toString();
				mCategoriesIconsControllerListener.onCategoryIconDidSelected(view.getTag().toString());
			}
		}
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			int stateColor = bundle.getInt("color");
			String stateFileName = bundle.getString("fileName");
			// The Bundle is swapped for the wrapped superclass state so super receives the state
			// it produced, not this Bundle.
			state = bundle.getParcelable("superState");

			// Restoring uses the name-based path, since selectedItemIndex is not part of the saved
			// state.
			setSelectedIconFileName(stateFileName, stateColor);
		}

		super.onRestoreInstanceState(state);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putInt("color", selectedIconColor);
		bundle.putString("fileName", selectedIconFileName);
		bundle.putParcelable("superState", super.onSaveInstanceState());
		return bundle;
	}

	public void setCategoriesIconsControllerListener(CategoriesIconsControllerListener aCategoriesIconsControllerListener) {
		this.mCategoriesIconsControllerListener = aCategoriesIconsControllerListener;
	}

	/**
	 * @param isIncome
	 *            the isIncome to set
	 */
	public void setIsIncome(boolean isIncome) {
		this.isIncome = isIncome;
		adapter.notifyDataSetChanged();
	}

	/**
	 * @param selectedIconFileName
	 *            the selectedIconFileName to set
	 */
	public void setSelectedIconFileName(String selectedIconFileName) {
		this.selectedIconFileName = selectedIconFileName.replace(".png", "");
		// This overload resets the color to 0, unlike the two-argument one.
		this.selectedIconColor = 0;
		adapter.notifyDataSetChanged();
	}

	/**
	 * @param selectedIconFileName
	 *            the selectedIconFileName to set
	 */
	public void setSelectedIconFileName(String selectedIconFileName, int selectedIconColor) {
		this.selectedIconFileName = selectedIconFileName.replace(".png", "");
		this.selectedIconColor = selectedIconColor;
		adapter.notifyDataSetChanged();
	}

	/**
	 * @param showBackgroundCircle
	 *            the showBackgroundCircle to set
	 */
	public void setShowBackgroundCircle(boolean showBackgroundCircle) {
		this.showBackgroundCircle = showBackgroundCircle;
	}
}

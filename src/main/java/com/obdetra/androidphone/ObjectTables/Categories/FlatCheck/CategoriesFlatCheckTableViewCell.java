/*
 * A list row that shows one category, or a plain text label, with alternating background,
 * indentation by depth, a colored icon frame, an expand arrow for parents, a checkmark for leaves
 * and delete and drag controls while editing. Only the (Context, ViewGroup) constructor inflates
 * the layout and binds the child views used by the display methods. setCategory stores the
 * ExpandedCategory that setIsEditing later consults, and the delete button reports the cell to the
 * listener.
 */
package com.obdetra.androidphone.ObjectTables.Categories.FlatCheck;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.brivivik.androidphone_free.R;

public class CategoriesFlatCheckTableViewCell extends RelativeLayout {

	private class DeleteImageClickListener implements OnClickListener {
		
		@Override
		public void onClick(View v) {
			// Nothing happens when no listener is set; the listener gets the cell itself and can
			// read its row from getCellIndex.
			if (mOnCategoriesTableViewCellListener != null) {
				mOnCategoriesTableViewCellListener.commitDelete(CategoriesFlatCheckTableViewCell.this);
			}
		}

	}

	public interface OnCategoriesTableViewCellListener {
		void commitDelete(CategoriesFlatCheckTableViewCell cell);
	}

	private ImageView categoryFrame;
	private ExpandedCategory expandedCategory;
	private OnCategoriesTableViewCellListener mOnCategoriesTableViewCellListener;
	private TextView txtName;
	private ImageView imgIcon;
	private ImageView checkmarkImageView;
	private int indexPath;
	private ExpandButton btnExpand;
	private RelativeLayout viewIndentation;
	private RelativeLayout parentView;

	private DeleteImageClickListener deleteImageClickListener;
	private ImageView click_remove;
	private ImageView drag_handle;

	public CategoriesFlatCheckTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CategoriesFlatCheckTableViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CategoriesFlatCheckTableViewCell(Context context, ViewGroup mMainLayout) {
		super(context);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.cell_category_flat_check, mMainLayout, false);
		this.addView(view);

		categoryFrame = (ImageView) view.findViewById(R.id.categoryFrame);
		parentView = (RelativeLayout) view.findViewById(R.id.parentView);
		viewIndentation = (RelativeLayout) view.findViewById(R.id.viewIndentation);
		btnExpand = (ExpandButton) view.findViewById(R.id.btnExpand);
		imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
		txtName = (TextView) view.findViewById(R.id.txtName);
		checkmarkImageView = (ImageView) view.findViewById(R.id.checkmarkImageView);

		deleteImageClickListener = new DeleteImageClickListener();
		click_remove = (ImageView) view.findViewById(R.id.click_remove);
		click_remove.setOnClickListener(deleteImageClickListener);

		drag_handle = (ImageView) view.findViewById(R.id.drag_handle);
		
		// Runs before any category is bound, so setIsEditing must handle a null expandedCategory.
		setIsEditing(false);

		if (!isInEditMode()) {
			GraphicsHelper.applyCustomFont(getContext(), this);
		}
	}

	private void setIndentationLevel(int indentationLevel) {
		RelativeLayout.LayoutParams layoutParams = (LayoutParams) viewIndentation.getLayoutParams();
		// Each depth level adds 37dp of left margin; a category with two parents is offset 74dp.
		layoutParams.setMargins((int) GraphicsHelper.pxFromDp(getContext(), indentationLevel * 37), 0, 0, 0);
		viewIndentation.setLayoutParams(layoutParams);
	}

	/**
	 * @return the btnExpand
	 */
	public ImageView getBtnExpand() {
		return btnExpand;
	}

	/**
	 * @return the indexPath
	 */
	public int getCellIndex() {
		return indexPath;
	}

	public void setCategory(ExpandedCategory category, int indexRow) {
		expandedCategory = category;
		indexPath = indexRow;

		// Even and odd rows alternate backgrounds, e.g. row 3 gets the second one.
		if (indexRow % 2 == 0) {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		} else {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}

		txtName.setText(category.getCategory().getName());

		// The user's app setting decides whether icon and frame are shown at all.
		if (!ObdeTraManager.sharedManager().getUser().getAppSettings().useCategoryIconInForm()) {
			imgIcon.setVisibility(GONE);
			categoryFrame.setVisibility(GONE);
		} else {
			imgIcon.setVisibility(VISIBLE);
			categoryFrame.setVisibility(VISIBLE);

			AppDelegate delegate = (AppDelegate) getContext().getApplicationContext();

			if (category.getCategory().getImageFileName() != null && category.getCategory().getImageFileName().length() > 0) {
				imgIcon.setImageResource(delegate.getImgCategoryResourceID(category.getCategory().getImageFileName()));
			} else {
				// Categories without an image file name fall back to icon 179, the same default
				// the icon picker starts with.
				imgIcon.setImageResource(delegate.getImgCategoryResourceID("mw2_category_icon_179"));
			}
			setCategoryColor(category.getCategory().getColor());
			imgIcon.setVisibility(VISIBLE);
			categoryFrame.setVisibility(VISIBLE);
		}

		if (category.getCategory().getNumberOfChildCategories() > 0) {
			btnExpand.setVisibility(VISIBLE);
			// The arrow is drawn rotated 90 degrees for an expanded parent and unrotated
			// otherwise.
			if (category.isExpanded()) {
				btnExpand.rotateView(90);
			} else {
				btnExpand.rotateView(0);
			}
		} else {
			// INVISIBLE keeps the arrow's space; showCheckmark treats any non-VISIBLE arrow as a
			// row without children.
			btnExpand.setVisibility(INVISIBLE);
		}

		int indentationLevel = category.getCategory().parentsCount();
		setIndentationLevel(indentationLevel);

		txtName.setTextColor(getContext().getResources().getColor(R.color.grey85));
	}

	public void setCategoryColor(int color) {
		GradientDrawable shape = (GradientDrawable) categoryFrame.getDrawable();
		// The color value is an index into the category_palette_colors array, not a color itself,
		// and the frame's drawable must be a GradientDrawable for the cast above.
		shape.setColor(getResources().getIntArray(R.array.category_palette_colors)[color]);
		shape.setStroke(0, 0);
		GraphicsHelper.filledImageFrom(imgIcon, ContextCompat.getColor(getContext(), R.color.white));
	}

	public void setIsEditing(boolean isEditing) {
		if (isEditing) {
			click_remove.setVisibility(VISIBLE);
			drag_handle.setVisibility(VISIBLE);
			// An expanded parent loses its drag handle while editing, so the handle shows only for
			// collapsed parents and leaves.
			if (expandedCategory != null && expandedCategory.isExpanded() && expandedCategory.getCategory().getNumberOfChildCategories() > 0) {
				drag_handle.setVisibility(GONE);
			}
		} else {
			click_remove.setVisibility(GONE);
			drag_handle.setVisibility(GONE);
		}
	}

	public void setOnCategoriesTableViewCellListener(OnCategoriesTableViewCellListener listener) {
		this.mOnCategoriesTableViewCellListener = listener;
	}

	/**
	 * Turns the row into a plain label with no icon, arrow or checkmark and no indentation;
	 * background parity follows indexRow as in setCategory.
	 */
	public void setOptionalLabel(String title, int indexRow) {
		indexPath = indexRow;
		txtName.setTextColor(getContext().getResources().getColor(R.color.grey85));
		btnExpand.setVisibility(GONE);
		imgIcon.setVisibility(GONE);
		checkmarkImageView.setVisibility(GONE);
		categoryFrame.setVisibility(GONE);

		if (indexPath % 2 == 0) {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
		} else {
			parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
		}

		setIndentationLevel(0);
		txtName.setText(title);
	}

	public void showCheckmark(boolean show) {
		// The checkmark is shown only when the arrow is not visible, i.e. for rows without
		// children; showing it also turns an INVISIBLE arrow GONE, which setCategory resets on the
		// next bind.
		if (show && btnExpand.getVisibility() != VISIBLE) {
			checkmarkImageView.setVisibility(VISIBLE);
			btnExpand.setVisibility(GONE);
		} else {
			checkmarkImageView.setVisibility(GONE);
		}
	}

}

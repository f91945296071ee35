/*
 * Row view for the tag picker. It inflates the cell_selection layout into itself, shows a name
 * taken from either a String or a Tag, and shows or hides a checkmark. TagsSelectTableView creates
 * and reuses these cells and sets both values each time it binds a tag row.
 */
package com.obdetra.androidphone.ObjectTables.Tags;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.brivivik.androidphone_free.R;

public class TagTableViewCell extends RelativeLayout { 
	
	private Tag tag;

	private TextView txtName;
	private View checkmarkImage;
	private RelativeLayout parentView;
	
	public TagTableViewCell(Context context, ViewGroup parent) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with parent so its layout params resolve, but not attached to it; it is then
		// added to this cell.
		View view = inflater.inflate(R.layout.cell_selection, parent, false);
		addView(view);
		
		parentView = (RelativeLayout)view.findViewById(R.id.parentView);
		txtName = (TextView)view.findViewById(R.id.txtName);
		checkmarkImage = view.findViewById(R.id.checkmarkImage);
		
		if (!isInEditMode()) {
			GraphicsHelper.applyCustomFont(getContext(), this);
		}
	}
	
	public void setIsChecked(boolean isChecked) {
		if (isChecked) {
			checkmarkImage.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the checkmark's space, so the name does not shift between checked
			// and unchecked states.
			checkmarkImage.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Any other type leaves the old text in place, which on a reused cell is the last name bound.
	 */
	public void setTagObject(Object object) {
		if (object instanceof String) {
			txtName.setText((String)object);
		} else if (object instanceof Tag) {
			txtName.setText(((Tag)object).getName());
		}
	}
	
}

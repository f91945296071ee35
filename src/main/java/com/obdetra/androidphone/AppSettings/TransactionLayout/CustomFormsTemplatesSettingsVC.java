/*
 * List of the four layout templates, built from CustomFormsTemplatesSettingsTVCell rows, with the
 * active template checked. The adapter does not use its own item storage: it always reports four
 * rows and uses each row position as the template constant. It reads the active template from
 * AppSettings whenever a row is drawn. The list has no click handling, so it only displays the
 * choice.
 */
package com.obdetra.androidphone.AppSettings.TransactionLayout;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.brivivik.androidphone_free.R;

public final class CustomFormsTemplatesSettingsVC extends ListView
{
	private InnerAdapter adapter;

	private class InnerAdapter extends ArrayAdapter<Object>
	{
		public InnerAdapter(Context context, int resource, int textViewResourceId)
		{
			super(context, resource, textViewResourceId);
		}

		@Override
		public int getCount()
		{
			// Fixed at four, one row per template constant 0 to 3.
			return 4;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The cast holds because this adapter only ever returns
			// CustomFormsTemplatesSettingsTVCell rows.
			CustomFormsTemplatesSettingsTVCell cell = (CustomFormsTemplatesSettingsTVCell) convertView;

			if ( cell == null )
			{
				cell = new CustomFormsTemplatesSettingsTVCell(getContext());
			}

			// Each row shows the template whose constant equals its position
			cell.setLayoutTemplate(position);

			// The active template is read for each row drawn, so redrawn rows reflect a newly
			// chosen template.
			final boolean checkMark =  position == ObdeTraManager.sharedManager().getUser().getAppSettings().getActiveCustomFormsTemplate() ? true : false;
			cell.showCheckMark(checkMark);

			return cell;
		}
	}
	public CustomFormsTemplatesSettingsVC(Context context)
	{
		super(context);

		setDivider(null);

		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);


		setDividerHeight(0);
		setDivider(new ColorDrawable(0x00000000));

		// 10dp padding on the left, top and right and 18dp at the bottom, e.g. 20px and 36px at a
		// density of 2; with clipping off, rows scroll into the padding.
		setPadding(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics())
		);

		setClipToPadding(false);
		setClipChildren(false);

		setScrollBarSize(0);

		// This class implements no listener interface, so these calls resolve to the private
		// overloads below, not to ListView's setters.
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);

		setAdapter(adapter = new InnerAdapter(context, 0, 0));
	}

	// Item clicks are not handled
	private void setOnItemClickListener(CustomFormsTemplatesSettingsVC vc)
	{
	}

	// Long item clicks are not handled
	private void setOnItemLongClickListener(CustomFormsTemplatesSettingsVC vc)
	{
	}
}

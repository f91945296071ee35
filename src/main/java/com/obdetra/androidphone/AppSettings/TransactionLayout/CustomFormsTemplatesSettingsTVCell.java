/*
 * Row view for one layout template, with a title, a description and a check-mark icon taken from a
 * shared row layout. The LAYOUT_TEMPLATE constants 0 to 3 name the templates; the settings screens
 * also use them to match rows with the active template stored in AppSettings. Callers set the
 * template with setLayoutTemplate and toggle the mark with showCheckMark.
 */
package com.obdetra.androidphone.AppSettings.TransactionLayout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;

public final class CustomFormsTemplatesSettingsTVCell extends RelativeLayout
{
	/**
	 * Template ids; CustomFormsTemplatesSettingsVC relies on them equalling the row positions 0 to
	 * 3.
	 */
	public static final int LAYOUT_TEMPLATE_SIMPLE = 0;
	public static final int LAYOUT_TEMPLATE_REGULARE = 1;
	public static final int LAYOUT_TEMPLATE_PRO = 2;
	public static final int LAYOUT_TEMPLATE_CUSTOM = 3;

	private TextView titleLabel;
	private TextView subTitleLabel;

	private View checkMarkImageView;

	public CustomFormsTemplatesSettingsTVCell(Context context)
	{
		super(context);

		commonInit();
	}

	private void commonInit()
	{
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated against this cell for its layout params but not attached, then added explicitly
		// below as the cell's only child.
		View v = vi.inflate(R.layout.cell_scheduled_transactions_scrollview_20, this, false);

		// The row layout's first two lines take the title and description; the first line's icon is the check mark.
		titleLabel = (TextView) v.findViewById(R.id.detailLabel0);
		subTitleLabel = (TextView) v.findViewById(R.id.detailLabel2);
		checkMarkImageView = v.findViewById(R.id.detailLabel0Icon);
		((ImageView) checkMarkImageView).setImageResource(R.drawable.bgd_navbar_done_button_dark);

		addView(v);
	}

	public void setLayoutTemplate(int templateType)
	{
		// Expects one of the four constants; each case sets both the title and the description
		// string ids.
		int titleStringResourceId = 0;
		int subTitleStringResourceId = 0;

		switch (templateType)
		{
			case LAYOUT_TEMPLATE_SIMPLE:
				titleStringResourceId = com.obdetra.libmoneywiz.R.string.LBL_LAYOUT_TEMPLATE_SIMPLE;
				subTitleStringResourceId = com.obdetra.libmoneywiz.R.string.LBL_LAYOUT_TEMPLATE_SIMPLE_DESC;
				break;

			case LAYOUT_TEMPLATE_REGULARE:
				titleStringResourceId = com.obdetra.libmoneywiz.R.string.LBL_LAYOUT_TEMPLATE_REGULARE;
				subTitleStringResourceId = com.obdetra.libmoneywiz.R.string.LBL_LAYOUT_TEMPLATE_REGULAR_DESC;
				break;

			case LAYOUT_TEMPLATE_PRO:
				titleStringResourceId = com.obdetra.libmoneywiz.R.string.LBL_LAYOUT_TEMPLATE_PRO;
				subTitleStringResourceId = com.obdetra.libmoneywiz.R.string.LBL_LAYOUT_TEMPLATE_PRO_DESC;
				break;

			case LAYOUT_TEMPLATE_CUSTOM:
				titleStringResourceId = com.obdetra.libmoneywiz.R.string.LBL_LAYOUT_TEMPLATE_CUSTOM;
				subTitleStringResourceId = com.obdetra.libmoneywiz.R.string.LBL_LAYOUT_TEMPLATE_CUSTOM_DESC;
				break;

			default:
		}

		titleLabel.setText(titleStringResourceId);
		subTitleLabel.setText(subTitleStringResourceId);
	}

	public void showCheckMark(boolean showCheckMark)
	{
		// INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift when
		// the mark is toggled.
		checkMarkImageView.setVisibility(showCheckMark ? View.VISIBLE : View.INVISIBLE);
	}
}

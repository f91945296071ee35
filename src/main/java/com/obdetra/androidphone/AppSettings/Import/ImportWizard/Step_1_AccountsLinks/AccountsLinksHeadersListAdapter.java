/*
 * Renders the bold section-header rows of the accounts-links step. Each row takes its text from
 * the public headerNames list at the same position.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_1_AccountsLinks;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;

import java.util.ArrayList;

public class AccountsLinksHeadersListAdapter extends ArrayAdapter<String> {
	//	DATA
	public ArrayList<String> headerNames = new ArrayList<String>();
	//	Class Constructor
	public AccountsLinksHeadersListAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Inflates a new header row only when there is no recycled view to reuse.
		if(rowView == null){
			LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = layoutInflater.inflate(R.layout.header_import_accounts_section, parent, false);
		}
		
		TextView titleLabel = (TextView)rowView.findViewById(R.id.leftLabel);
		// The row count comes from ArrayAdapter's own items, not from headerNames, so every
		// position passed here must also be a valid index into headerNames.
		titleLabel.setText(headerNames.get(position));
		titleLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		
		return rowView;
	}

}

/*
 * A full-screen list of 360 rows for choosing how many times a scheduled transaction repeats. Row
 * 0 means it never ends, and each later row n means it ends after n + 1 repeats. The inner adapter
 * draws every row from the shared installments field and puts a checkmark on the row that matches
 * it. A tap rewrites that field and notifies the registered listener. Callers set the starting
 * count with setInstallments before the list is shown and read the choice back with
 * getInstallments.
 */
package com.obdetra.androidphone.CustomUi.DatePickers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.brivivik.androidphone_free.R;

public class ScheduledTransactionEndDateSelectController extends ListView implements AdapterView.OnItemClickListener {

	private int installments;
	private InnerAdapter adapter;
    private ScheduledTransactionEndDateSelectControllerListener mScheduledTransactionEndDateSelectControllerListener;

	/**
	 * The two XML-inflation constructors leave the list without an adapter, divider styling or
	 * click handling. Only the one-argument constructor sets these up.
	 */
	public ScheduledTransactionEndDateSelectController ( Context context, AttributeSet attrs, int defStyle ) {
		super ( context, attrs, defStyle );
	}

	public ScheduledTransactionEndDateSelectController ( Context context, AttributeSet attrs ) {
		super ( context, attrs );
	}

	public ScheduledTransactionEndDateSelectController ( Context context ) {
		super ( context );
		setDivider(null);
		setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
		setSelector(android.R.color.transparent);
		adapter = new InnerAdapter(getContext(), R.layout.cell_selection, R.id.txtName);
		setAdapter ( adapter );
		setOnItemClickListener(this);
	}

	public int getInstallments () {
		return installments;
	}

    public void setScheduledTransactionEndDateSelectControllerListener ( ScheduledTransactionEndDateSelectControllerListener mScheduledTransactionEndDateSelectControllerListener ) {
        this.mScheduledTransactionEndDateSelectControllerListener = mScheduledTransactionEndDateSelectControllerListener;
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {

		// Row 0 stores 0, and every other row stores its position plus one, so the value 1 is
		// never stored. For example, tapping row 4 stores 5, which matches the label drawn for
		// that row.
		if(position == 0) {
			this.installments = position;
		} else {
			this.installments = position + 1;
		}

        if ( mScheduledTransactionEndDateSelectControllerListener != null )
        {
            // The listener receives the raw row position, not the stored count, so a caller that
            // needs the count must call getInstallments.
            mScheduledTransactionEndDateSelectControllerListener.didSelectInstallments( position );
        }
    }

	public void setInstallments ( int installments ) {
		this.installments = installments;
	}

	private class InnerAdapter extends ArrayAdapter<String> {
		public InnerAdapter(Context context, int resource,  int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public int getCount() {
			// The row count is fixed. The adapter holds no items, so getView builds each label
			// from the position alone.
			return 360;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			int myPosition = position;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.cell_selection, parent, false);
			}
			TextView title = (TextView) convertView.findViewById(R.id.txtName);

			if(myPosition == 0) {
				title.setText(com.obdetra.libmoneywiz.R.string.LBL_NEVER);
			} else {
				title.setText(String.format(getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.END_AFTER_X_REPEATS) , NumberFormatHelper.stringFromCurrencyNumber(myPosition+1)));
			}

			ImageView checkmark = (ImageView) convertView.findViewById(R.id.checkmarkImage);
			// The checkmark placement mirrors onItemClick: 0 checks row 0, and a count k checks
			// row k - 1, so 5 checks row 4. A count of 1, or a count above 360, matches no row.
			if(getInstallments() == 0 && myPosition == 0) {
				checkmark.setVisibility(View.VISIBLE);
			} else if (getInstallments() != 0 && getInstallments() == myPosition + 1) {
				checkmark.setVisibility(View.VISIBLE);
			} else {
				checkmark.setVisibility(View.INVISIBLE);
			}

			RelativeLayout relativeLayoutOuter = (RelativeLayout)convertView.findViewById(R.id.parentView);
			// Even and odd rows alternate between two backgrounds. The background is set on every
			// call because recycled rows keep their previous one.
			if((myPosition % 2) == 0) {

				relativeLayoutOuter.setBackgroundResource(R.drawable.bgd_cell_alternative1);
			} else  {
				relativeLayoutOuter.setBackgroundResource(R.drawable.bgd_cell_alternative2);
			}

			// The custom font is not applied in the layout editor's preview, only on a device.
			if(!ScheduledTransactionEndDateSelectController.this.isInEditMode()) {
				GraphicsHelper.applyCustomFont(this.getContext(), convertView);
			}

			return convertView;
		}
	}

    public static interface ScheduledTransactionEndDateSelectControllerListener
    {
        public void didSelectInstallments( int installments );
    }
}

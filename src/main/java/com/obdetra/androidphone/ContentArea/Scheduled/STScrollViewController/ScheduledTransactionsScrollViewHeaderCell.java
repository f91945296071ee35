/*
 * Shows a date ribbon heading for the scheduled transactions list. Each of the three constructors
 * inflates the header layout and keeps its date label, and setDate writes the given text into that
 * label.
 */
package com.obdetra.androidphone.ContentArea.Scheduled.STScrollViewController;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;

public class ScheduledTransactionsScrollViewHeaderCell extends RelativeLayout {
    private TextView dateRibbonLabel;

    public ScheduledTransactionsScrollViewHeaderCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit(context);
    }

    public ScheduledTransactionsScrollViewHeaderCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public ScheduledTransactionsScrollViewHeaderCell(Context context) {
        super(context);
        commonInit(context);
    }

    /**
     * The layout is inflated without attaching and then added with addView. The label with id
     * dateLabel is kept so setDate can reach it.
     */
    private void commonInit(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View cell = inflater.inflate(R.layout.header_scheduled_transaction_scrollview, this, false);

        dateRibbonLabel = (TextView) cell.findViewById(R.id.dateLabel);

        addView(cell);
    }

    //Setters
    public void setDate(String value) {
        dateRibbonLabel.setText(value);
    }
}

/*
 * Base dashboard cell. The constructor inflates a shared frame with a title and a settings button,
 * asks the subclass for its content through getCellContent, and places that content in the frame's
 * content area. Clicks on the settings button go to an optional delegate. Loading data
 * (setupCell), options and activity results are left to subclasses.
 */
package com.obdetra.androidphone.ContentArea.Dashboard.Cells;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;

public abstract class MWDashboardCellContainer extends RelativeLayout implements View.OnClickListener {
	
	
	/**
	 * Receives settings requests from a cell. It is set through setMWDashboardWidgetDelegate and
	 * may stay null, in which case clicks are ignored.
	 */
	public static interface MWDashboardWidgetDelegate {

		public void onDashboardWidgetCellWantSettings(MWDashboardCellContainer adWatchListWidgetCell);

	}
	
	protected MWDashboardWidgetDelegate mMWDashboardWidgetDelegate;
	protected boolean isPerformingTask;
	private View settingsButton;
	private TextView titleName;
	protected AlertDialog dialog;
	
	public MWDashboardCellContainer(Context context) {
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View v = layoutInflater.inflate(R.layout.cell_dashboard_widget_content, this, false);
        
        this.addView(v);
        
        settingsButton = v.findViewById(R.id.settingsButton);
        
        settingsButton.setOnClickListener(this);
        
        titleName = (TextView) v.findViewById(R.id.titleName);
        
        RelativeLayout frameView = (RelativeLayout) v.findViewById(R.id.contentFrameView);
        
        // getCellContent runs inside this superclass constructor, before subclass field
        // initializers. Any subclass field it assigns must have no initializer, or the value is
        // reset once the constructor returns.
        frameView.addView(getCellContent(frameView), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
	}
	
	protected abstract ViewGroup getCellContent(ViewGroup view);

	protected abstract void setupCell();

	@Override
	public void onClick(View v) {
		if (v == settingsButton) {
			if (mMWDashboardWidgetDelegate != null)
				mMWDashboardWidgetDelegate.onDashboardWidgetCellWantSettings(this);
		}
		
	}

	public void setMWDashboardWidgetDelegate(MWDashboardWidgetDelegate delegate) {
		mMWDashboardWidgetDelegate = delegate;
	}
	
	public abstract void doOptions();


	public abstract boolean activityReturnedResult(int requestCode, int resultCode, Intent data);
	
	
}

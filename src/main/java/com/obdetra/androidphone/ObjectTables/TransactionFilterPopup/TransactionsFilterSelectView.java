/*
 * Shows a ViewPager of transaction filter pages, optionally under a PagerSlidingTabStrip, and
 * reports the single filter the user picks. The host must call setBundle with the launch extras
 * before the pager builds its pages. setBundle reads the visibility and scheduled flags from that
 * bundle and has the adapter rebuild its pages. As the adapter creates each page controller, it
 * reads that page's starting mask from the same bundle. Each controller calls back into one of the
 * three DidSelected methods, which wrap the chosen mask in a one-key Bundle and hand it to the
 * registered OnTransactionsFilterSelectViewListener.
 */
package com.obdetra.androidphone.ObjectTables.TransactionFilterPopup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.ContentArea.Accounts.Filters.TransactionPeriodSelectViewController;
import com.obdetra.androidphone.ContentArea.Accounts.Filters.TransactionStatusSelectViewController;
import com.obdetra.androidphone.ContentArea.Accounts.Filters.TransactionTypeSelectViewController;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.PagerSlidingTabStrip;
import com.obdetra.libmoneywiz.R;

public class TransactionsFilterSelectView extends RelativeLayout implements View.OnClickListener, TransactionTypeSelectViewController.OnTransactionTypeSelectViewControllerListener,
					TransactionPeriodSelectViewController.OnTransactionPeriodSelectViewControllerListener, TransactionStatusSelectViewController.OnTransactionStatusSelectViewListener, ViewPager.OnPageChangeListener
{
	/**
	 * Receives the outcome of a pick: resultBundle holds exactly one key, the type, period or
	 * status extra, mapped to its int mask.
	 */
	public interface OnTransactionsFilterSelectViewListener
	{
		void onFilterActionIntercepted(TransactionsFilterSelectView transactionsFilterSelectView, Bundle resultBundle);
	}
	
	/**
	 * Launch extras, null until setBundle runs; instantiateItem reads them without a null check,
	 * so pages must not be created before then.
	 */
	private Bundle bundle;
	private ViewPager scrollView;
	private TransactionTypeSelectViewController typeCtrl;
	/**
	 * Measured height of the type page, stored by the posted same-height step; it stays 0 until
	 * that step has run.
	 */
	private int heightTypeCtrl;
	private TransactionPeriodSelectViewController periodCtrl;
	private TransactionStatusSelectViewController statusCtrl;
	private PagerSlidingTabStrip tabsIndicator;
	
    private OnTransactionsFilterSelectViewListener  mOnTransactionsFilterSelectViewListener;
    
    
    private boolean hideSegmentedBarButtons = false;
	
	
	private int selectedFilterIndex = 0;
	
	private boolean hideTypeFilter = false;
	private boolean hidePeriodFilter = false;
	private boolean transactionStatusEnabled = true;
	private boolean hideStatusFilter = false;
	/**
	 * Set from EXTRA_FOR_SCHEDULED; it also forces hideStatusFilter, is passed to the period page,
	 * and makes onClick show an alert instead of switching while page 2 is current.
	 */
	private boolean isForScheduled = false;
	
	public TransactionsFilterSelectView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		commonInit();
	}

	public TransactionsFilterSelectView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		commonInit();
	}

	public TransactionsFilterSelectView(Context context) 
	{
		super(context);
		commonInit();
	}
	
    /**
     * Every constructor runs this, so the full-size pager and its adapter exist before setBundle
     * adds the tab strip and repositions the pager.
     */
    private void commonInit()
    {

		scrollView = new ViewPager(getContext());
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(scrollView, layoutParams);
		
		scrollView.setAdapter(new PagesOptionsAdapter());
    }
    


	@Override
	public void onClick(View v) 
	{	
		// On a scheduled-transaction filter with page 2 current, any click only shows the
		// unavailable-status alert and the page stays where it is.
		if (isForScheduled && scrollView.getCurrentItem() == 2)
		{
			new AlertDialog.Builder(getContext())
							.setMessage(R.string.ALERT_UNAVAILIBLE_SCHEDULED_STATUS_FILTER)
							.setNegativeButton(R.string.BTN_OK, null).show();
			return;
		}

		
		// Only clicks on views tagged with an Integer page index move the pager, animating to that
		// index; all other clicks are ignored.
		if (v.getTag() instanceof Integer)
		{
			int curItemIndex = (Integer) v.getTag();
			scrollView.setCurrentItem(curItemIndex, true);
		}
	}
    
	
    public void setBundle(Bundle bundle) 
    {
		this.bundle = bundle;
		
		// These literal keys equal the values of the activity's EXTRA_ constants, so renaming
		// either side silently breaks the link and the defaults apply.
		hideSegmentedBarButtons = bundle.getBoolean("hideSegmentedBarButtons", false);
		
		if (!hideSegmentedBarButtons)
		{
			LayoutParams pageLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// The rule matches the id the strip is given below; RelativeLayout resolves it at
			// layout time, so assigning the id afterwards still works.
			pageLayoutParams.addRule(RelativeLayout.BELOW, com.brivivik.androidphone_free.R.id.tabsIndicator);
			
			scrollView.setLayoutParams(pageLayoutParams);

			// The themed context makes the strip pick up PagerStripStylePopWindow.
			tabsIndicator = new PagerSlidingTabStrip(new ContextThemeWrapper(getContext(), com.brivivik.androidphone_free.R.style.PagerStripStylePopWindow), null, 0);
			tabsIndicator.setId(com.brivivik.androidphone_free.R.id.tabsIndicator);
			
			tabsIndicator.setShouldExpand(true);
			tabsIndicator.setViewPager(scrollView);

			// The strip is full width and takes its height from the pagerStrip_height dimension.
			LayoutParams layoutTabsIndicatorParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(com.brivivik.androidphone_free.R.dimen.pagerStrip_height));
			
			addView(tabsIndicator, layoutTabsIndicatorParams);
		}
		
		// The hide flags default to false, so every page is shown unless the caller asks
		// otherwise.
		hideTypeFilter = bundle.getBoolean("hideTypeFilter", false);
		hidePeriodFilter = bundle.getBoolean("hidePeriodFilter", false);
		hideStatusFilter = bundle.getBoolean("hideStatusFilter", false);
		
		transactionStatusEnabled = bundle.getBoolean("transactionStatusEnabled", true);
		
		// Only when the key is present does it override hideStatusFilter: true hides the status
		// page, while false shows it even if hideStatusFilter was set.
		if (bundle.containsKey(TransactionsFilterSelectViewActivity.EXTRA_FOR_SCHEDULED))
		{
			isForScheduled = bundle.getBoolean(TransactionsFilterSelectViewActivity.EXTRA_FOR_SCHEDULED);
			hideStatusFilter = isForScheduled;
		}

		// getItemPosition returns POSITION_NONE, so this rebuilds every page with the settings
		// just read. The tab strip built its tabs before the settings were read, so it is rebuilt too.
		scrollView.getAdapter().notifyDataSetChanged();
		if (tabsIndicator != null) tabsIndicator.notifyDataSetChanged();
		
		// The work is posted because typeCtrl has no measured height until after layout. Both
		// typeCtrl and periodCtrl must exist by then, so it is skipped when either page is hidden.
		if (!hideTypeFilter && !hidePeriodFilter && bundle.getBoolean(TransactionsFilterSelectViewActivity.EXTRA_MAKE_SAME_HEIGHT, false))
		{
			// Once laid out, give the period page the measured height of the type page
			scrollView.post(new Runnable() 		
			{
				@Override
				public void run() 
				{
					// The height is also kept in heightTypeCtrl, so a status page created after
					// this step gets the same height.
					heightTypeCtrl = typeCtrl.getMeasuredHeight();
					
					// periodCtrl was added to the pager by instantiateItem, so its params are
					// ViewPager.LayoutParams and the cast holds.
					ViewPager.LayoutParams lp = (ViewPager.LayoutParams) periodCtrl.getLayoutParams();
					lp.height = heightTypeCtrl;
					
					periodCtrl.setBackgroundColor(getResources().getColor(com.brivivik.androidphone_free.R.color.white));
					periodCtrl.setLayoutParams(lp);
				}
			});
		}
	}

	
	/**
	 * May be left null, in which case the DidSelected methods do nothing.
	 */
	public void setOnTransactionsFilterSelectViewListener(OnTransactionsFilterSelectViewListener onTransactionsFilterSelectViewListener)
	{
		mOnTransactionsFilterSelectViewListener = onTransactionsFilterSelectViewListener;
	}
	

	/**
	 * Pages are type, period and status in that order: 0 is type, 1 is period and 2 is status, each
	 * one position lower when the type page is hidden.
	 */
	private class PagesOptionsAdapter extends PagerAdapter 
	{
	    @Override
	    public CharSequence getPageTitle(int position) 
	    {
	    	// Skips the hidden type page: with type hidden, position 0 gets the LBL_FILTER2 title.
	    	if (hideTypeFilter) position++;
	    	if (position == 0) return getResources().getString(R.string.LBL_FILTER1);
	    	if (position == 1) return getResources().getString(R.string.LBL_FILTER2);
	    	else return getResources().getString(R.string.LBL_FILTER3);
	    	
	    }
	    
	    @Override
	    public int getItemPosition(Object object) 
	    {
	    	return POSITION_NONE;
	    }
	    
		/**
		 * Counts only the type and period pages, each unless hidden. Both shown gives 2, type
		 * hidden gives 1 with period at position 0, and both hidden gives 0.
		 */
		@Override
		public int getCount() 
		{
			int result = 0;
			
			if (!hideTypeFilter) result++; 
			if (!hidePeriodFilter) result++;
			
			return result;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) 
		{
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return view == ((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) 
		{
			View addedView = null;
			
			// A hidden type page moves the period page to position 0.
			if (hideTypeFilter) position++;
			
			if (position == 0)
			{	
				// Each call makes a new controller and replaces the field, so after
				// notifyDataSetChanged the fields point at the newest pages.
				typeCtrl = new TransactionTypeSelectViewController(getContext());
				typeCtrl.setOnTransactionTypeSelectViewControllerListener(TransactionsFilterSelectView.this);
			
				// The starting mask is applied only when the caller supplied one; otherwise the
				// controller keeps its own default.
				if (bundle.containsKey(TransactionsFilterSelectViewActivity.EXTRA_TRANSACTION_TYPE))
				{
					typeCtrl.setTransactionFilterTypeMask(bundle.getInt(TransactionsFilterSelectViewActivity.EXTRA_TRANSACTION_TYPE));
				}

				// The presence of this key triggers the toggle; its value is never read.
				if (bundle.containsKey(TransactionsFilterSelectViewActivity.EXTRA_TOGGLE_REFUNDS_BUTTON_VISIBILITY))
				{
					typeCtrl.toggleRefundsButtonVisibility();
				}
				
				addedView = typeCtrl;
			} else
				if (position == 1)
				{
					periodCtrl = new TransactionPeriodSelectViewController(getContext());
					periodCtrl.setOnTransactionPeriodSelectViewControllerListener(TransactionsFilterSelectView.this);
					
					if (bundle.containsKey(TransactionsFilterSelectViewActivity.EXTRA_TRANSACTION_PERIOD))
					{
						periodCtrl.setTransactionFilterPeriodMask(bundle.getInt(TransactionsFilterSelectViewActivity.EXTRA_TRANSACTION_PERIOD));
					}
					
					periodCtrl.setIsForScheduled(isForScheduled);
					addedView = periodCtrl;
				} else
					if (position == 2)
					{
						statusCtrl = new TransactionStatusSelectViewController(getContext());
						statusCtrl.setOnTransactionStatusSelectViewListener(TransactionsFilterSelectView.this);
						
						if (bundle.containsKey(TransactionsFilterSelectViewActivity.EXTRA_TRANSACTION_STATUS))
						{
							statusCtrl.setTransactionFilterStatusMask(bundle.getInt(TransactionsFilterSelectViewActivity.EXTRA_TRANSACTION_STATUS));
						}						
					
						// The height is heightTypeCtrl, which is 0 unless the posted same-height
						// step has already run.
						ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
						lp.height = heightTypeCtrl;
						
						statusCtrl.setBackgroundColor(getResources().getColor(com.brivivik.androidphone_free.R.color.white));
						statusCtrl.setLayoutParams(lp);
						
						addedView = statusCtrl;
					}


			((ViewPager) container).addView(addedView, 0);
	        // The view doubles as the key that isViewFromObject and destroyItem receive.
	        return addedView;
		}
		
		@Override
		public Parcelable saveState() 
		{
			// Returning null means the pager saves no adapter state.
			return null;
		}		
	}
	


	/**
	 * No page-change handling is needed here, so this and the next two bodies are empty.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) 
	{
		
	}


	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) 
	{
		
		
	}


	@Override
	public void onPageSelected(int arg0) 
	{
		
		
	}


	@Override
	public void transactionPeriodDidSelected(int transactionPeriodMask) 
	{
		if (mOnTransactionsFilterSelectViewListener != null)
		{
			// The Intent only builds the Bundle: getExtras returns one holding just this key, e.g.
			// transactionPeriod mapped to the picked mask.
			Intent data = new Intent();
			data.putExtra(TransactionsFilterSelectViewActivity.EXTRA_TRANSACTION_PERIOD, transactionPeriodMask);
			mOnTransactionsFilterSelectViewListener.onFilterActionIntercepted(this, data.getExtras());
		}
	}

	@Override
	public void transactionStatusDidSelected(int transactionStatusMask) 
	{

		if (mOnTransactionsFilterSelectViewListener != null)
		{
			Intent data = new Intent();
			// Same one-key bundle as the period case, keyed by transactionStatus.
			data.putExtra(TransactionsFilterSelectViewActivity.EXTRA_TRANSACTION_STATUS, transactionStatusMask);
			mOnTransactionsFilterSelectViewListener.onFilterActionIntercepted(this, data.getExtras());
		}
	}


	@Override
	public void transactionTypeDidSelected(int transactionTypeMask) 
	{

		if (mOnTransactionsFilterSelectViewListener != null)
		{
			Intent data = new Intent();
			// Same one-key bundle again, keyed by transactionType.
			data.putExtra(TransactionsFilterSelectViewActivity.EXTRA_TRANSACTION_TYPE, transactionTypeMask);
			mOnTransactionsFilterSelectViewListener.onFilterActionIntercepted(this, data.getExtras());
		}
		
	}
}

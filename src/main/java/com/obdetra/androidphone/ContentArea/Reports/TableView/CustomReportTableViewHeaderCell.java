/*
 * Shows one header row of a custom report table: a group's name, an optional category icon or
 * color mark, and amounts laid out in one of five styles numbered 0 to 4. Binding goes through
 * setDataFromTransactionsGroup, which first applies the style's visibility and font rules via
 * setTransactionGroupCellStyle and then fills the labels that style uses. The expand button
 * reports taps to a listener, choosing expand or collapse from the state last given to
 * setIsExpanded, and passes back the object given to setObject. The expense flag set by
 * setAmountColorMarkIsExpense drives both the amount color mark and the icon tint, so it should be
 * set before binding.
 */
package com.obdetra.androidphone.ContentArea.Reports.TableView;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.ExpandButton;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.brivivik.androidphone_free.R;

import java.util.Locale;

public class CustomReportTableViewHeaderCell extends RelativeLayout implements View.OnClickListener {

	/**
	 * The cell never flips its own expanded state when asking, so repeated taps keep asking for
	 * the same action until setIsExpanded is called.
	 */
	public interface OnCustomReportTableViewHeaderCellListener {
		public void customReportTableViewHeaderCellWantExpand(CustomReportTableViewHeaderCell cell, Object object);
		public void customReportTableViewHeaderCellWantCollapse(CustomReportTableViewHeaderCell cell, Object object);
	}
	
	private OnCustomReportTableViewHeaderCellListener mOnCustomReportTableViewHeaderCellListener;
	/**
	 * Inflation root from the two-argument constructor; null when built from XML attributes, so
	 * the inflated layout then gets no layout params from a parent.
	 */
	private ViewGroup mParent;
	
	private View viewParent;
	private TextView descLabel;
	private TextView amountLabel;
	
	private TextView amountIncomesLabel;
	private TextView amountExpensesLabel;
	private TextView remainingLabel;
	private TextView amount2Label;
	private TextView amount2PercentsLabel;
	private ImageView iconImageView; 
	private ExpandButton expandButton;
	
	private View colorMarkView;
	private View amountColorMarkImageView;
	
	
	
	/**
	 * Current expanded state, written only by setIsExpanded and read by tapExpandButton to pick
	 * which callback to fire.
	 */
	private boolean expandButtonIsOn = false;
	/**
	 * Opaque value handed back unchanged to the listener with each expand or collapse request.
	 */
	private Object object;
	private boolean amountColorMarkIsExpense;
	private boolean showAmountsSigns;

	public CustomReportTableViewHeaderCell(Context context, ViewGroup parent) {
		super(context);

		// Stored before commonInit because the inflate call there reads it as the root.
		mParent = parent;
		commonInit();
	}

	public CustomReportTableViewHeaderCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonInit();
	}

	public CustomReportTableViewHeaderCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	
	private void commonInit() {
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.cell_custom_report_header, mParent, false);
		// The inflated layout becomes a child of this RelativeLayout, so every lookup below
		// searches that child view.
		this.addView(view);
		
		viewParent = view.findViewById(R.id.viewParent);
		
		iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
		colorMarkView = view.findViewById(R.id.colorMarkView);
		amountColorMarkImageView = view.findViewById(R.id.amountColorMarkImageView);
		
		descLabel = (TextView) view.findViewById(R.id.descLabel);
		amountLabel = (TextView) view.findViewById(R.id.amountLabel);
		amountIncomesLabel = (TextView) view.findViewById(R.id.amountIncomesLabel);
		amountExpensesLabel = (TextView) view.findViewById(R.id.amountExpensesLabel);
		remainingLabel = (TextView) view.findViewById(R.id.remainingLabel);
		
		amount2Label = (TextView) view.findViewById(R.id.amount2Label);
		amount2PercentsLabel = (TextView) view.findViewById(R.id.amount2PercentsLabel);
		
		expandButton = (ExpandButton) view.findViewById(R.id.expandButton);
		expandButton.setOnClickListener(this);
	
		// applyCustomFont
		if (!isInEditMode())
			GraphicsHelper.applyCustomFont(getContext(), this);
		
	}
	
	/**
	 * Fires expand when the cell is not marked expanded, collapse otherwise; the listener is
	 * called without a null check, so it must be set before the first tap.
	 */
	private void tapExpandButton() {
		
		if (!expandButtonIsOn) {
			// expand
			mOnCustomReportTableViewHeaderCellListener.customReportTableViewHeaderCellWantExpand(this, object);
		} else {
			// collapse
			mOnCustomReportTableViewHeaderCellListener.customReportTableViewHeaderCellWantCollapse(this, object);
		}
		
	}
	
	public boolean getAmountColorMarkIsExpense() {
		return amountColorMarkIsExpense;
	}

	public boolean getShowAmountColorMark() {
		 return (amountColorMarkImageView.getVisibility() == View.VISIBLE) ? false: true;
	}


	public boolean isShowAmountsSigns() {
		return showAmountsSigns;
	}


	@Override
	public void onClick(View view) {

		if(view == expandButton) {
			tapExpandButton();
		} 
		
	}

	public void setAmountColorMarkIsExpense(boolean amountColorMarkIsExpense) {
		this.amountColorMarkIsExpense = amountColorMarkIsExpense;
		updateAmountColorMark();
	}

	
	public void setDataFromTransactionsGroup(TransactionsGroup group) {
		
		// Re-read from the user's app settings on every bind, so a value passed to
		// setShowAmountsSigns earlier is overwritten here.
		this.setShowAmountsSigns(ObdeTraManager.sharedManager().getUser().getAppSettings().getShowMinusSignForNegative());
		
		// Applied before the labels are filled because it resets visibility; the steps below can
		// still turn remainingLabel on or off after it.
		setTransactionGroupCellStyle(group.getGroupTableViewCellStyle());
		descLabel.setText(group.getGroupName());
		
		// A category icon is shown only for groups with an icon file and no color; it is tinted
		// red or green from amountColorMarkIsExpense, so that flag must already be set.
		if (group.getGroupColor() == null && group.getGroupIconFilename() != null) {
			
			int markColor = (amountColorMarkIsExpense) ? getResources().getColor(R.color.red_accounts_filter) : getResources().getColor(R.color.green_accounts_filter);
			AppDelegate appDealegate = ((AppDelegate)getContext().getApplicationContext());
			iconImageView.setImageResource(appDealegate.getImgCategoryResourceID(group.getGroupIconFilename()));
			GraphicsHelper.filledImageFrom(iconImageView, markColor);
			iconImageView.setVisibility(View.VISIBLE);
			colorMarkView.setBackgroundColor(getResources().getColor(R.color.transparent));
			
		} else {
			
			iconImageView.setVisibility(View.INVISIBLE);
			// Zero is the fully transparent ARGB color, matching the transparent resource used in
			// the other branch.
			colorMarkView.setBackgroundColor(0);
			
		}
		
		// Only style 3 shows remainingLabel here, and only when the layout contains the summary
		// view; that view is then placed left of (and, from API 17, at the start of)
		// remainingLabel.
		if(group.getGroupTableViewCellStyle() == 3) {
			View viewSummary = findViewById(R.id.viewExpensesIncomes);
			
			if(viewSummary != null) {
				remainingLabel.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)viewSummary.getLayoutParams();
				lp.addRule(RelativeLayout.LEFT_OF,R.id.remainingLabel);
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
					lp.addRule(RelativeLayout.START_OF,R.id.remainingLabel);
				
				viewSummary.setLayoutParams(lp);
			} else {
				remainingLabel.setVisibility(View.INVISIBLE);
			}
		} else {
			remainingLabel.setVisibility(View.INVISIBLE);
		}
		
		// Runs after the icon branch, so a group with a color always shows the mark in that color,
		// and a group without one hides the mark whatever background was set above.
		if (group.getGroupColor() != null) {
			colorMarkView.setBackgroundColor(group.getGroupColor());
			colorMarkView.setVisibility(View.VISIBLE);
		} else {
			colorMarkView.setVisibility(View.INVISIBLE);
		}
		
		String amount;
		String amountPercents;
		String percentsSign;
		
		switch(group.getGroupTableViewCellStyle()) {
		// Style 0 writes amountLabel only when the text is non-null, so a null leaves the previous
		// text in place.
		case 0:
			amount = group.stringFromGroupValuesArray(showAmountsSigns);
			if (amount != null) {
				amountLabel.setText(amount);				
			}
			break;
		case 1:
		// Styles 1 and 4 put the single amount into remainingLabel and force it visible.
		case 4:
			remainingLabel.setText(group.stringFromGroupValuesArray(showAmountsSigns));
			remainingLabel.setVisibility(View.VISIBLE);
			break;
		case 3:
			amountIncomesLabel.setText(group.incomesStringFromGroupValuesArray(showAmountsSigns));
			amountExpensesLabel.setText(group.expensesStringFromGroupValuesArray(showAmountsSigns));
			remainingLabel.setText(group.remainingStringFromGroupValuesArray(showAmountsSigns));
			break;
		case 2:
			// An empty but non-null AMOUNT falls back to the EXPENSES parameter.
			amount = group.stringFromParamNamed("AMOUNT", showAmountsSigns);
			if(amount!= null && amount.length() <= 0){
				amount = group.stringFromParamNamed("EXPENSES", showAmountsSigns);
				}
			amountPercents = group.stringFromParamNamed("AMOUNT_PERCENTS", showAmountsSigns);
			percentsSign = group.stringFromParamNamed("%", showAmountsSigns);

			// In landscape a non-empty percentage gets a leading slash, so "25" with sign "%" ends
			// up shown as "/25%".
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && 
					(amountPercents!=null && amountPercents.length() > 0)){
				amountPercents = String.format(Locale.getDefault(), "/%s", amountPercents);
			}
			
			// An empty percentage moves the amount into remainingLabel and hides both amount2
			// labels; a null or non-empty one shows amount and percentage in the amount2 labels
			// instead.
			if(amountPercents != null && amountPercents.length() <= 0){
				amount2Label.setVisibility(View.INVISIBLE);
				amount2PercentsLabel.setVisibility(View.INVISIBLE);
				remainingLabel.setVisibility(View.VISIBLE);
				remainingLabel.setText(amount);
			} else{
				amount2Label.setVisibility(View.VISIBLE);
				amount2PercentsLabel.setVisibility(View.VISIBLE);
				remainingLabel.setVisibility(View.INVISIBLE);
				amount2Label.setText(amount);

				amount2PercentsLabel.setText(String.format("%s%s", amountPercents,percentsSign));
			}
			
			break;
		default:
			break;
		}
	}

	/**
	 * Disabling dims the color mark, name, amount label and expand button to 60% opacity and makes
	 * the button ignore taps; the other labels keep full opacity.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setEnabled(boolean enabled) {
		if (!enabled) {
			
			colorMarkView.setAlpha(0.6f);
			descLabel.setAlpha(0.6f);
			amountLabel.setAlpha(0.6f);
			expandButton.setAlpha(0.6f);
			
		} else {
			
				colorMarkView.setAlpha(1.0f);
				descLabel.setAlpha(1.0f);
				amountLabel.setAlpha(1.0f);
				expandButton.setAlpha(1.0f);
			
		}
		
		expandButton.setEnabled(enabled);
		
	}
	
	/**
	 * Records the state tapExpandButton reads and rotates the expand button to 90 degrees when
	 * expanded, 0 when collapsed.
	 */
	public void setIsExpanded(boolean isExpanded) {
		
		this.expandButtonIsOn = isExpanded;
		if (isExpanded)
		{
			expandButton.rotateView(90);
			
		}
		else
		{		
			expandButton.rotateView(0);				
		}
	}
	
	public void setObject(Object o) {
		object = o;		
	}

	public void setOnCustomReportTableViewHeaderCellListener(OnCustomReportTableViewHeaderCellListener onCustomReportTableViewHeaderCellListener) {
		mOnCustomReportTableViewHeaderCellListener = onCustomReportTableViewHeaderCellListener;
	}

	/**
	 * Toggles the amount color mark and reapplies its red or green background from the current
	 * expense flag.
	 */
	public void setShowAmountColorMark(boolean shouldShowAmountColorMark) {
		if(shouldShowAmountColorMark) {
			amountColorMarkImageView.setVisibility(View.VISIBLE);
		} else {
			amountColorMarkImageView.setVisibility(View.INVISIBLE);			
		}
		updateAmountColorMark();
	}
	
	public void setShowAmountsSigns(boolean showAmountsSigns) {
		this.showAmountsSigns = showAmountsSigns;
	}
	
	/**
	 * Resets the name font to the main font first, so a bold name from style 1 does not carry over
	 * when the cell is rebound with another style; values other than 0 to 4 change only the font.
	 * Style 1 also hides the expand button and the amount color mark, and style 3 widens the name
	 * by setting its weight to 1.2, which needs the name's parent to use LinearLayout params.
	 */
	public void setTransactionGroupCellStyle(int value) {
		
		descLabel.setTypeface(((AppDelegate)getContext().getApplicationContext()).getFontMain());
		
		if (value == 1) {
			
			amountIncomesLabel.setVisibility(View.INVISIBLE);
			amountExpensesLabel.setVisibility(View.INVISIBLE);
			
			amount2Label.setVisibility(View.INVISIBLE);
			amount2PercentsLabel.setVisibility(View.INVISIBLE);
			
			amountLabel.setVisibility(View.INVISIBLE);
			
			remainingLabel.setVisibility(View.VISIBLE);
			
			expandButton.setVisibility(View.INVISIBLE);
			
			this.setShowAmountColorMark(false);
			
			descLabel.setTypeface(((AppDelegate)getContext().getApplicationContext()).getFontBold());
			
		} else if (value == 4) {
			amountIncomesLabel.setVisibility(View.INVISIBLE);
			amountExpensesLabel.setVisibility(View.INVISIBLE);
			
			amount2Label.setVisibility(View.INVISIBLE);
			amount2PercentsLabel.setVisibility(View.INVISIBLE);
			
			amountLabel.setVisibility(View.INVISIBLE);
			
			remainingLabel.setVisibility(View.VISIBLE);
			
			expandButton.setVisibility(View.INVISIBLE);
			
		} else if (value == 3) {
			
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) descLabel.getLayoutParams();
			layoutParams.weight = 1.2f;
			
			descLabel.setLayoutParams(layoutParams);
			
			amountIncomesLabel.setVisibility(View.VISIBLE);
			amountExpensesLabel.setVisibility(View.VISIBLE);
			
			amountLabel.setVisibility(View.INVISIBLE);
			amount2Label.setVisibility(View.INVISIBLE);
			amount2PercentsLabel.setVisibility(View.INVISIBLE);
			
		} else if(value == 0){
			
			amountIncomesLabel.setVisibility(View.INVISIBLE);
			amountExpensesLabel.setVisibility(View.INVISIBLE);
			
			amount2Label.setVisibility(View.INVISIBLE);
			amount2PercentsLabel.setVisibility(View.INVISIBLE);
			
			amountLabel.setVisibility(View.VISIBLE);
		} else if(value == 2){
			
			amountIncomesLabel.setVisibility(View.INVISIBLE);
			amountExpensesLabel.setVisibility(View.INVISIBLE);
			
			amount2Label.setVisibility(View.VISIBLE);
			amount2PercentsLabel.setVisibility(View.VISIBLE);
			
			amountLabel.setVisibility(View.INVISIBLE);
			expandButton.setVisibility(View.VISIBLE);
			
		}
	}
	
	/**
	 * Expense selects the red category color, anything else green.
	 */
	public void updateAmountColorMark() {

		// colorMark
		int colorMarkDrawbleID = (amountColorMarkIsExpense) ? R.color.red_category_circle : R.color.green_category_circle;
			
		amountColorMarkImageView.setBackgroundResource(colorMarkDrawbleID);
		
	}
	
}

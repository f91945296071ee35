/*
 * Shows one selectable account type as a row with an icon on a light-blue circle, a title and a
 * description, built from the cell_select_account_type layout. The constructor inflates the
 * layout, keeps the three child views and applies the colour and the custom font. Callers then
 * call setAccountType, which picks localized strings and a drawable name for the given type
 * constant and passes them to setAccountTypeValues. The icon is found by looking up the drawable's
 * name on the generated R.drawable class, tinted white, and any lookup failure is logged rather
 * than thrown.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.brivivik.androidphone_free.R;

import java.lang.reflect.Field;

public class SelectAccountTypeViewCell extends RelativeLayout {
	
	private ImageView accountTypeIcon;
	private TextView accountTypeTitle;
	private TextView accountTypeDesc;
	
	public SelectAccountTypeViewCell(Context context, ViewGroup viewGroup) {
		super(context);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// Inflating with the parent but attachToRoot false lets the parent's layout params apply,
		// while addView below does the real attaching to this cell.
		View mainView = layoutInflater.inflate(R.layout.cell_select_account_type, viewGroup, false);

		addView(mainView);
		
		accountTypeIcon = (ImageView)mainView.findViewById(R.id.accountTypeIcon);
		accountTypeTitle = (TextView)mainView.findViewById(R.id.accountTypeTitle);
		accountTypeDesc = (TextView)mainView.findViewById(R.id.accountTypeDesc);
		
		ImageView bgImage = (ImageView)mainView.findViewById(R.id.imageView3);
		
		// The circle behind the icon is drawn in APP_COLOR_MW3_LIGHT_BLUE, and
		// setAccountTypeValues later tints the icon itself white.
		GraphicsHelper.filledIconBackgroundCircleWithArgbColor(bgImage, getContext().getResources().getColor(R.color.APP_COLOR_MW3_LIGHT_BLUE));

		GraphicsHelper.applyCustomFont(getContext(), this);
	}
	
	/**
	 * Text is set first, so a failed icon lookup still leaves the title and description shown.
	 */
	private void setAccountTypeValues(String title, String desc, String icon){
		
		accountTypeTitle.setText(title);
		accountTypeDesc.setText(desc);
		
		try
		{
		    // The R.drawable fields are static ints named after the resources, so getField(icon)
		    // followed by getInt(null) turns a name such as "create_account_cash_icon" into its
		    // resource id.
		    Field res = R.drawable.class.getField(icon);
		    int drawableId = res.getInt(null);
		    accountTypeIcon.setImageResource(drawableId);
		    GraphicsHelper.filledImageFrom(accountTypeIcon, getResources().getColor(R.color.white));
		}
		catch (Exception e)
		{
		    // A name with no matching drawable throws here, and the icon keeps whatever image it
		    // had before.
		    Log.e("error", "Failure to get drawable id.", e);
		}
		
	}
	
	/**
	 * Maps a type constant to a title, a description and a drawable name by comparing it against
	 * the AccountTypeEnum values in order. A type that matches none leaves all three strings
	 * empty, so the labels are blanked and the icon lookup fails and is logged.
	 */
	public void setAccountType(int accountType){
		
		String title = "";
		String desc = "";
		String icon = "";
		
		if(accountType == AccountTypes.AccountTypeEnum.CheckingAccountType){
			title = getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CHECKING_ACCOUNT);
			desc = getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CREATE_ACCOUNT_DESC_TYPE2);
			icon = "create_account_checking_icon";
		}
		else if(accountType == AccountTypes.AccountTypeEnum.CashAccountType){
			title = getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_CREATE_ACCOUNT_TYPE4);
			desc = getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CREATE_ACCOUNT_DESC_TYPE4);
			icon = "create_account_cash_icon";
		}
		else if(accountType == AccountTypes.AccountTypeEnum.CreditAccountType){
			title = getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_CREATE_ACCOUNT_TYPE3);
			desc = getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CREATE_ACCOUNT_DESC_TYPE3);
			icon = "create_account_credit_icon";
		}
		else if(accountType == AccountTypes.AccountTypeEnum.SavingAccountType){
			title = getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_CREATE_ACCOUNT_TYPE1);
			desc = getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CREATE_ACCOUNT_DESC_TYPE1);
			icon = "create_account_savings_icon";
		}
		else if(accountType == AccountTypes.AccountTypeEnum.OnlineBankAccountType){
			title = getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_CREATE_ACCOUNT_TYPE5);
			desc = getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CREATE_ACCOUNT_DESC_TYPE5);
			icon = "create_account_online_icon";
		}
		else if(accountType == AccountTypes.AccountTypeEnum.PayPalAccountType){
			// The PayPal title is a literal, not a string resource, so it is the same in every
			// language.
			title = "PayPal";
			desc = getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CREATE_ACCOUNT_DESC_PAYPAL);
			icon = "create_account_paypal_icon";
		}
		else if(accountType == AccountTypes.AccountTypeEnum.LoanAccountType){
			title = getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_CREATE_ACCOUNT_TYPE6);
			desc = getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CREATE_ACCOUNT_DESC_TYPE6);
			icon = "create_account_loan_icon";
		}
		else if(accountType == AccountTypes.AccountTypeEnum.InvestmentType){
			title = getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_CREATE_ACCOUNT_TYPE7);
			desc = getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CREATE_ACCOUNT_DESC_TYPE7);
			icon = "create_account_investment_icon";
		}
		else if(accountType == AccountTypes.AccountTypeEnum.ForexType){
			title = getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_CREATE_ACCOUNT_FOREX);
			desc = getContext().getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_CREATE_ACCOUNT_DESC_FOREX);
			icon = "create_account_forex_icon";
		}
		
		setAccountTypeValues(title, desc, icon);
	}
	
}

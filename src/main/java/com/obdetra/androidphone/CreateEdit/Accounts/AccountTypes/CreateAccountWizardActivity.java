/*
 * A screen listing seven manual account kinds; tapping one opens
 * CreateAccountWizardPageViewActivity with the matching account class name and waits for its
 * result. A successful creation is passed up as RESULT_OK and this screen finishes, so
 * SelectAccountTypeActivity, which opens it, closes as well. The rows come from an adapter that
 * reads listAccountOptions directly, and the tap handler maps the same position into a parallel
 * array of class names. Back presses are ignored while the password screen is showing.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CreateEdit.Accounts.Create.CreateAccountWizardPageViewActivity;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class CreateAccountWizardActivity extends ProtectedActivity implements AdapterView.OnItemClickListener {
	
	public final static int ACTIVITY_RESULT_CREATE_ACCOUNT = 455;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_RESULT_CREATE_ACCOUNT) {
			if (resultCode == RESULT_OK) {
				// An empty Intent is enough to carry RESULT_OK to the caller, which in
				// SelectAccountTypeActivity then finishes too.
				setResult(RESULT_OK, new Intent());
				this.finish();
			}
		} else if (requestCode == 668) { // connect to online bank
			// Forwarded only when the extra is present; a result without it leaves this screen
			// open.
			if (data != null && data.hasExtra("EXTRA_ACCOUNT_TO_CONNECT")) {
				setResult(resultCode, data);
				onBackPressed();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
    }
	
	@Override
	public void onBackPressed() {
		// The 668 branch also closes the screen through onBackPressed, so it cannot close it while
		// the password screen is up.
		if (passwordScreenVisible) {
			return;
		}
		super.onBackPressed();
	}
	
	private ListView tableView;
	private List<Integer> listAccountOptions = new ArrayList<Integer>();
	
	private InnerAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place while the base class's
		// onCreate runs.
		screenName = "New Account / Select Account Type";
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.layout_select_account_type_wizzard_page_activity);
	    findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());

		// show these options
	    listAccountOptions.add(AccountTypes.AccountTypeEnum.CheckingAccountType);
	    // The row order must stay in step with classNameAccountTypes in onItemClick, which is
	    // indexed by the same position.
	    listAccountOptions.add(AccountTypes.AccountTypeEnum.CreditAccountType);
	    listAccountOptions.add(AccountTypes.AccountTypeEnum.SavingAccountType);
	    listAccountOptions.add(AccountTypes.AccountTypeEnum.LoanAccountType);
	    listAccountOptions.add(AccountTypes.AccountTypeEnum.CashAccountType);
	    listAccountOptions.add(AccountTypes.AccountTypeEnum.InvestmentType);
	    listAccountOptions.add(AccountTypes.AccountTypeEnum.ForexType);
	    
	    tableView = (ListView) findViewById(R.id.tableView);
	    tableView.setOnItemClickListener(this);
	    tableView.setDividerHeight(0);
	    
	    // The resource ids of 0 are never used because getCount and getView are overridden; the
	    // base adapter's own array stays empty.
	    adapter = new InnerAdapter(this, 0, 0);
	    tableView.setAdapter(adapter);
	    
	    GraphicsHelper.applyCustomFont(this, findViewById(R.id.viewParent));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Parallel to listAccountOptions: position 1, the CreditAccountType row, sends
		// CreditCardAccount. There are seven names for seven rows, so a position past them would
		// throw.
		String[] classNameAccountTypes = {
				"BankChequeAccount",
				"CreditCardAccount",
				"BankSavingAccount",
				"LoanAccount",
				"CashAccount",
				"InvestmentAccount",
				"ForexAccount"
				
		};
		
	    Intent intent = new Intent(this, CreateAccountWizardPageViewActivity.class);
	    intent.putExtra("isEditMode", false);
	    intent.putExtra("EXTRA_ACCOUNT_CLASS", classNameAccountTypes[position]);
	    
	    startActivityForResult(intent, ACTIVITY_RESULT_CREATE_ACCOUNT);
	    
	    // The list is disabled for 300 ms so a quick second tap cannot start a second wizard
	    // before the first one appears.
	    tableView.setEnabled(false);
	    tableView.postDelayed(new Runnable() {
			@Override
			public void run() {
				tableView.setEnabled(true);
			}
		}, 300);
	}

	private class InnerAdapter extends ArrayAdapter<String> {
		public InnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		@Override
		public int getCount() {
			return listAccountOptions.size();
		}	
		@NonNull
		@Override
		public View getView(int position, View convertView, @Nullable ViewGroup parent) {
			// Recycled rows can be cast safely because this adapter creates no view type other
			// than SelectAccountTypeViewCell.
			SelectAccountTypeViewCell cell = (SelectAccountTypeViewCell) convertView;
			if (cell == null) {
				cell = new SelectAccountTypeViewCell(CreateAccountWizardActivity.this, parent);
			}
			
			cell.setAccountType(listAccountOptions.get(position));
			return cell;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows each time the screen comes back to the foreground.
		adapter.notifyDataSetChanged();
	}
}

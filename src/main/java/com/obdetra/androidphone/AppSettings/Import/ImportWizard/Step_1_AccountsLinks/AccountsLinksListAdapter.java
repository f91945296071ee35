/*
 * Builds the account rows of one section in the accounts-links step, pairing each imported account
 * with the existing account it is linked to. The constructor fixes the lists, section number,
 * transfers flag and cell listener. getView looks up the link for each row and configures a reused
 * or new ImportAccountsLinkTableViewCell.
 */
package com.obdetra.androidphone.AppSettings.Import.ImportWizard.Step_1_AccountsLinks;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obdetra.androidphone.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Import.FDIAccount;

import java.util.ArrayList;
import java.util.List;

public class AccountsLinksListAdapter extends ArrayAdapter<String> {

	private List<FDIAccount> accountsList = new ArrayList<FDIAccount>();
	private List<Account> linkedAccountsArray = new ArrayList<Account>();
	private boolean transfersRelated;
	private Activity parentActivity;
	private ImportAccountsLinkTableViewCell.OnImportAccountsLinkTableViewCellListener importAccountsLinkTableViewCellListener;
	
	/**
	 * Passed to every cell together with the row position.
	 */
	private int section = 0;
	
	public AccountsLinksListAdapter(Context context, Activity parentActivity1, List<FDIAccount> accountsList1, List<Account> linkedAccountsArray1, boolean transfersRelated1, int section1, ImportAccountsLinkTableViewCell.OnImportAccountsLinkTableViewCellListener importAccountsLinkTableViewCellListener1) {
		super(context, 0, 0);
		parentActivity = parentActivity1;
		accountsList = accountsList1;
		linkedAccountsArray = linkedAccountsArray1;
		transfersRelated = transfersRelated1;
		section = section1;
		importAccountsLinkTableViewCellListener = importAccountsLinkTableViewCellListener1;
	}
	
	@Override
	public int getCount() {
		// A null accountsList yields no rows.
		return (accountsList!=null)?accountsList.size():0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImportAccountsLinkTableViewCell cell = null;
		if(convertView instanceof ImportAccountsLinkTableViewCell)
			cell = (ImportAccountsLinkTableViewCell)convertView;
		if(cell == null)
			cell = new ImportAccountsLinkTableViewCell(getContext());
		
		// get importer accounts
		AppDelegate delegate = (AppDelegate)parentActivity.getApplication();
		Account linkedAccount = null;
		FDIAccount rowAccount = accountsList.get(position);
		// linkedAccountsArray is indexed by position in the importer's full accountsArray, not by
		// row in this section: with a full list [A, B, C] and accountsList [C], row 0 maps to
		// index 2.
		int rowAccountIdx = delegate.getImporter().accountsArray().indexOf(rowAccount);
		
		// When linkedAccountsArray is too short for that index, for example size 2 for index 2,
		// the cell gets a null link.
		if(linkedAccountsArray.size() > rowAccountIdx)
			linkedAccount = linkedAccountsArray.get(rowAccountIdx);
		
		// configure cell
		cell.setImportAccount(accountsList.get(position), linkedAccount, section, position);
		cell.setTransfersRelated(transfersRelated);
		cell.setOnImportAccountsLinkTableViewCellListener(importAccountsLinkTableViewCellListener);
		
		return cell;
	}

}

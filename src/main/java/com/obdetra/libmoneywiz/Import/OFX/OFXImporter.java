/*
 * Imports an OFX, QFX or similar statement file into the importer's lists of accounts,
 * transactions and payees. loadFromSourceData first rewrites the source file in place: it escapes
 * bare ampersands, drops any text before the first "<OFX>" and removes XML comments. It then
 * streams the file through an OFX reader whose handler fills small data holders and passes each
 * one to an ofx_proc callback when its aggregate closes. The callbacks convert the holders into
 * FDIAccount and FDITransaction objects kept in parsedAccountsArray. A STATUS with ERROR severity,
 * or any parse exception, sets badOfxFile, and the published lists are then cleared. After a good
 * parse, transfer targets are resolved and mirrored transfer pairs are merged before accounts and
 * payees are published.
 */
package com.obdetra.libmoneywiz.Import.OFX;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.FDIAccount;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import net.sf.ofx4j.io.OFXHandler;
import net.sf.ofx4j.io.OFXSyntaxException;
import net.sf.ofx4j.io.nanoxml.NanoXMLOFXReader;

public class OFXImporter extends FinanceDataImporter implements Serializable {

	private static final long serialVersionUID = 1693161310159232600L;
	/**
	 * Accounts in the order their account aggregates closed. extractTransferAccounts later
	 * replaces this list with one that puts newly created transfer accounts first, and the finders
	 * below search whichever list is current.
	 */
	ArrayList<FDIAccount> parsedAccountsArray;
	/**
	 * Set by an ERROR status or a parse exception. Once it is true, the account and transaction
	 * callbacks drop their data and loadFromSourceData returns false.
	 */
	boolean badOfxFile;
	
	public OFXImporter(String aFileURL) {
		super(aFileURL);
	}
	
	public static List<String> allowedExtensions() {
		return Arrays.asList("sgml", "xml", "ofx", "qfx");
	}
	/**
	 * Each line is trimmed before it is joined back with '\n', so indentation and trailing spaces
	 * are lost. A bare ampersand is escaped, so "A & B" becomes "A &amp; B" and the XML reader
	 * accepts it.
	 */
	private void doSomeInitParsing() {
		File f = new File(importSourceURL);
		StringBuilder contents = new StringBuilder();
		BufferedReader input;
		try {
			input = new BufferedReader(new FileReader(f));
			String line;
			while ((line = input.readLine()) != null) {
				line = line.trim();
				// A line that already contains "&amp;" is left whole, even if it also has a bare
				// '&'.
				if (line.contains("&") && !line.contains("&amp;")) {
					line = line.replace("&", "&amp;");
				}
				contents.append(line);
				contents.append('\n');
			}

			input.close();
			String stringFile = contents.toString().trim();
			// Cuts leading text such as SGML header lines so the content starts at the root
			// element. If "<OFX>" never appears, the text is kept as it is.
			if (!stringFile.startsWith("<OFX>")) {
				if (stringFile.contains("<OFX>")) {
					stringFile = stringFile.substring(stringFile.indexOf("<OFX>"));
				}
			}

			// The non-greedy pattern removes each comment on its own, even across lines. "<!-- a
			// -->x<!-- b -->" leaves "x", not an empty string.
			stringFile = stringFile.replaceAll("<!--[\\s\\S]*?-->", "");
		
			// Overwriting the file means a second load reads the already cleaned text. Re-escaping
			// is avoided because lines containing "&amp;" are skipped.
			FileOutputStream fos = new FileOutputStream(f);
			PrintWriter pw = new PrintWriter(fos);
			pw.println(stringFile);
			pw.flush();
			pw.close();
			fos.close();
		} catch (Exception e) {
			
		}		
	}

	/**
	 * Mutable holder filled by onElement while an STMTTRN aggregate is open. Every value has a
	 * _valid flag because the empty-string defaults cannot tell an absent tag from an empty one.
	 * The date fields stay null until a date tag is seen, and they can still be null after one if
	 * the tag's value is shorter than eight characters.
	 */
	private class OfxTransactionData {
		public boolean account_id_valid;
		public String account_id;

		public boolean date_initiated_valid;
		public java.util.Date date_initiated;

		public boolean date_posted_valid;
		public java.util.Date date_posted;

		public boolean date_funds_available_valid;
		public java.util.Date date_funds_available;

		public boolean amount_valid;
		private String amount;

		public boolean fi_id_valid;
		public String fi_id;

		public boolean check_number_valid;
		public String check_number;

		public boolean memo_valid;
		public String memo;

		public boolean name_valid;
		public String name;

		public boolean payee_id_valid;
		public String payee_id;

		public boolean transactiontype_valid;
		public String transactiontype;

		public OfxTransactionData(){
			this.account_id_valid = false;
			this.account_id = "";

			this.date_initiated_valid = false;
			
			this.date_posted_valid = false;
			
			this.date_funds_available_valid = false;
		
			this.amount_valid = false;
			this.amount = "";

			this.fi_id_valid = false;
			this.fi_id = "";

			this.check_number_valid = false;
			this.check_number = "";

			this.memo_valid = false;
			this.memo = "";

			this.name_valid = false;
			this.name = "";

			this.payee_id_valid = false;
			this.payee_id = "";

			this.transactiontype_valid = false;
			this.transactiontype = "";
		}
	};
	
	/**
	 * Holder for one BANKACCTFROM or CCACCTFROM aggregate. account_name starts out as the ACCTID
	 * value and may be replaced by a default label in convertAccount.
	 */
	private class OfxAccountData {
		public boolean account_id_valid;
		public boolean account_type_valid;

		public String account_type;
		public String account_id;
		public String account_name;
		
		public OfxAccountData(){
			this.account_id_valid = false;
			this.account_type_valid = false;
			this.account_type = "";
			this.account_id = "";
			this.account_name = "";
		}
	};
	
	/**
	 * Only the severity of a STATUS aggregate is recorded, because it alone decides whether the
	 * file is rejected.
	 */
	private class OfxStatusData {
		public boolean severity_valid;
		public String severity;

		public OfxStatusData(){
			this.severity_valid = false;
			this.severity = "";
		}
	};
	
	/**
	 * A missing ACCTID becomes a single space in both the holder and the result. Naming example:
	 * ACCTID "1234" gives "Credit card 1234" under CCACCTFROM and "Bank account 1234" under
	 * BANKACCTFROM. A nameless account first gets "Bank account", and the type check may relabel
	 * it; a nameless CCACCTFROM always ends as "Credit card" because endAggregate forces its type
	 * to CREDITCARD.
	 */
	public FDIAccount convertAccount(OfxAccountData account, String accountFrom) {
		if (account == null) {
			return null;
		}

		FDIAccount newAccount = new FDIAccount();
		newAccount.transactionsArray = new ArrayList<FDITransaction>();
		
		if (account.account_id_valid) {
			newAccount.setID(account.account_id);
		}
		else {
			account.account_id = " ";
			account.account_id_valid = true;
			newAccount.setID(account.account_id);
		}

		if ((account.account_name != null) && (account.account_name.length() > 0)) {
			newAccount.setName(account.account_name);
			if (accountFrom.equals("CCACCTFROM")) {
				newAccount.setName("Credit card " + account.account_name);
			} else if (accountFrom.equals("BANKACCTFROM")) {
				newAccount.setName("Bank account " + account.account_name);
			}
		}
		else {
			account.account_name = "Bank account";
			newAccount.setName(account.account_name);
		}

		if (account.account_type_valid) {
			newAccount.setType(account.account_type);
			// The relabel only fires for the bare default "Bank account", because named accounts
			// always carry their ID after the prefix.
			if (((account.account_type.equals("CREDITCARD")) || (accountFrom.equals("CCACCTFROM"))) && ((account.account_name.equals("Bank account")))) {
				account.account_name = "Credit card";
				newAccount.setName(account.account_name);
			} else if ((account.account_type.equals("INVESTMENT")) && ((account.account_name.equals("Bank account")))) {
				account.account_name = "Investment account";
				newAccount.setName(account.account_name);
			}
		}

		return newAccount;
	}
	
	/**
	 * The amount is copied as raw text and turned into a number later through the inherited
	 * recalculation. The date preference is initiated (DTUSER/DTTRADE), then posted
	 * (DTPOSTED/DTSETTLE), then funds-available (DTAVAIL); with none of these, no date is set.
	 */
	public FDITransaction convertTransaction(OfxTransactionData transaction){
		if (transaction == null) {
			return null;
		}
		
		FDITransaction newTransaction = new FDITransaction();
		newTransaction.amountStr = transaction.amount;

		if (transaction.date_initiated_valid) {
			newTransaction.setDate(transaction.date_initiated);
		} 
		else if (transaction.date_posted_valid) {
			newTransaction.setDate(transaction.date_posted);
		} 
		else if (transaction.date_funds_available_valid) {
			newTransaction.setDate(transaction.date_funds_available);
		}

		if (transaction.fi_id_valid) {
			newTransaction.setID(transaction.fi_id);
		}

		if (transaction.check_number_valid) {
			newTransaction.checkbookNumber = transaction.check_number;
		}

		// When a MEMO exists it becomes the description, and the payee comes from NAME, or from
		// PAYEEID when NAME is absent.
		if (transaction.memo_valid) {
			newTransaction.desc = transaction.memo;
			if (transaction.name_valid) {
				newTransaction.payeeName = transaction.name;
			} 
			else if (transaction.payee_id_valid) {
				newTransaction.payeeName = transaction.payee_id;
			}
		} 
		else {
			
			/*
			 * If no memo we will use the name of the payee
			 */
			if (transaction.name_valid && transaction.payee_id_valid) {
				// With both NAME and PAYEEID, NAME is the payee and PAYEEID the description. With
				// only one, it fills both fields. With neither, a localized placeholder becomes
				// the description and the payee stays unset.
				newTransaction.payeeName = transaction.name;
				newTransaction.desc = transaction.payee_id;
			} 
			else if (transaction.name_valid) {
				newTransaction.payeeName = transaction.name;
				newTransaction.desc = transaction.name;
			} 
			else if (transaction.payee_id_valid) {
				newTransaction.payeeName = transaction.payee_id;
				newTransaction.desc = transaction.payee_id;
			} 
			else {
				newTransaction.desc = AppDelegate.getContext().getResources().getString(R.string.UNNAMED_TRANSACTION);
			}
		}
		
		if (newTransaction.desc != null) {
			// Trims the text and strips square brackets anywhere in it, so " [ACME] " becomes
			// "ACME". The same is done to the payee below.
			newTransaction.desc = newTransaction.desc.trim();
			newTransaction.desc = newTransaction.desc.replace("[", "");
			newTransaction.desc = newTransaction.desc.replace("]", "");
		}
		
		if (newTransaction.payeeName != null) {
			newTransaction.payeeName = newTransaction.payeeName.trim();
			newTransaction.payeeName = newTransaction.payeeName.replace("[", "");
			newTransaction.payeeName = newTransaction.payeeName.replace("]", "");
		}
				
		// Transfers and cash withdrawals are not imported with a payee; they get a transfer account name instead
		if (transaction.transactiontype_valid) {
			// For XFER the NAME text is the transfer target; it may be an account ID that
			// fixTransferTransactionAccountNames later maps to an account name. Without NAME the
			// target is null, so no transfer account is created. The payee is emptied, so
			// extractPayees skips the row.
			if (transaction.transactiontype.equals("XFER")) {
				newTransaction.transferAccountName = transaction.name_valid ? transaction.name : null;
				newTransaction.payeeName = "";
			}
			else if (transaction.transactiontype.equals("CASH") || transaction.transactiontype.equals("ATM")) {
				// Every CASH and ATM row gets the same localized virtual account name, so
				// extractTransferAccounts creates only one account for all of them.
				newTransaction.transferAccountName = AppDelegate.getContext().getResources().getString(R.string.OFX_IMPORT_ATM_CASH_VIRTUAL_ACCOUNT_NAME);
				newTransaction.payeeName = "";				
			}
		}

		return newTransaction;
	}
	
	/**
	 * Payees are collected in first-seen order and compared after trimming, so " Shop" and "Shop"
	 * count as one. Empty payees, including those cleared for transfers, are skipped.
	 */
	public ArrayList<String> extractPayees() {
		ArrayList<String> payees = new ArrayList<String>();
		for (FDIAccount account : parsedAccountsArray) {
			for(FDITransaction transaction : account.transactionsArray) {
				
				if (transaction.payeeName != null && 
					transaction.payeeName.trim().length() > 0) {
					
					String currentPayeeName = transaction.payeeName.trim();
					if (!payees.contains(currentPayeeName)) {
						payees.add(currentPayeeName);
					}
				}
			}
		}
		
		return payees;
	}

	/**
	 * Resolves transfer targets, adds accounts for targets that match no parsed account name, then
	 * merges mirrored transfer pairs so each transfer is kept once.
	 */
	public void extractTransferAccounts() {
		// Replace transfer account names that refer to account IDs with the account names
		this.fixTransferTransactionAccountNames();
		
		ArrayList<FDIAccount> transactionAccounts = parsedAccountsArray;
		ArrayList<String> potentialNewAccounts = new ArrayList<String>();
		ArrayList<String> existingAccountNames = new ArrayList<String>(transactionAccounts.size());
		for (FDIAccount account : transactionAccounts) {
			existingAccountNames.add(account.name);
		}
		
		// Walk transactions and collect all transfer accounts (note that multiple transactions have the transfer account)
		for (FDIAccount account : transactionAccounts) {
			for (FDITransaction transaction : account.transactionsArray) {
				// A name is collected once, and only if no parsed account already has that exact
				// name.
				if ((transaction.transferAccountName != null) &&
					!(potentialNewAccounts.contains(transaction.transferAccountName)) &&
					!(existingAccountNames.contains(transaction.transferAccountName))) {
					
					potentialNewAccounts.add(transaction.transferAccountName);
				}
			}
		}
		
		// Create a list of new accounts (list of true accounts aka: transactionAccounts + new accounts)
		ArrayList<FDIAccount> newAccounts = new ArrayList<FDIAccount>();
		for (String accountName : potentialNewAccounts) {
			FDIAccount account = new FDIAccount();
			account.name = accountName;
			newAccounts.add(account);
		}
		// New accounts go first. Parsed [Bank account 1234] with targets "Savings" and "Cash"
		// becomes [Savings, Cash, Bank account 1234].
		newAccounts.addAll(transactionAccounts);

		// Fix accounts array
		this.parsedAccountsArray = newAccounts;
		transactionAccounts = parsedAccountsArray;

		// Create a map that contains account name to account object mapping
		HashMap<String, FDIAccount> accountNameToAccount = new HashMap<String, FDIAccount>(transactionAccounts.size());
		for (FDIAccount account : transactionAccounts) {
			accountNameToAccount.put(account.name, account);
		}
		
		// Walk transactions and collect all transfer transactions and account they belong to
		ArrayList<FDITransaction> transactionsWithTransfers = new ArrayList<FDITransaction>(100);
		ArrayList<FDIAccount> transactionsWithTransfersAccounts = new ArrayList<FDIAccount>(100);

		for (FDIAccount account : transactionAccounts) {
			for (FDITransaction transaction : account.transactionsArray) {
				if (transaction.transferAccountName != null && transaction.transferAccountName.length() > 0) {
					transactionsWithTransfers.add(transaction);
					transactionsWithTransfersAccounts.add(account);
				}
			}
		}

		for(int leftTransactionIndex = 0; leftTransactionIndex < transactionsWithTransfers.size(); leftTransactionIndex++) {
			FDITransaction leftTransaction = transactionsWithTransfers.get(leftTransactionIndex);
			for (int rightTransactionIndex = leftTransactionIndex+1; rightTransactionIndex < transactionsWithTransfers.size(); rightTransactionIndex++) {
				FDITransaction rightTransaction = transactionsWithTransfers.get(rightTransactionIndex);
				// Two transfers pair up when their amounts cancel within 1e-6 and their date
				// strings match, for example -50.00 out of checking and +50.00 into savings on the
				// same day.
				if (Math.abs(leftTransaction.getAmount() + rightTransaction.getAmount()) < 1e-6 && ObdeTraManager.safeEquals(leftTransaction.dateStr, rightTransaction.dateStr)) {
					// Merge these two transactions into one (this is transfer transaction that is singular). The other side will be removed

					FDIAccount firstAccount = transactionsWithTransfersAccounts.get(leftTransactionIndex);
					FDIAccount secondAccount = transactionsWithTransfersAccounts.get(rightTransactionIndex);
					
					// Merging only happens when each side names the other's account. Then the
					// right-hand copy is removed from its account, and the break moves on to the
					// next left-hand transaction.
					if (leftTransaction.transferAccountName.equals(secondAccount.name)) {
						if (rightTransaction.transferAccountName.equals(firstAccount.name)) {
							ArrayList<FDITransaction> transactionsArray = secondAccount.transactionsArray;
							transactionsArray.remove(rightTransaction);
							secondAccount.transactionsArray = transactionsArray;
							transactionsWithTransfersAccounts.set(rightTransactionIndex, secondAccount);
							transactionsWithTransfers.remove(rightTransactionIndex);
							transactionsWithTransfersAccounts.remove(rightTransactionIndex);
							
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Exact ID match. When IDs repeat, the first account in list order wins, and null is returned
	 * when there is no match.
	 */
	public FDIAccount findAccountWithId(String aAccountID){
		for (FDIAccount anAccount : parsedAccountsArray) {
			if (anAccount.getID().equals(aAccountID)) {
				return anAccount;
			}
		}

		return null;
	}

	/**
	 * Uses the same first-match rule as findAccountWithId, so both methods agree on which account
	 * an ID means. Returns -1 when there is no match.
	 */
	public int findIndexForAccountWithId(String aAccountID) {
		for (int i = 0; i < parsedAccountsArray.size(); i++) {
			FDIAccount anAccount = parsedAccountsArray.get(i);
			if (anAccount.getID().equals(aAccountID)) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public void findOutAmountFormatAndRecalculateTransactionsAmount() {
		this.recalculateAmountUsingAmount_to_double();
	}

	/**
	 * Maps a transfer target that is part of an account ID to that account's name. Target "1234"
	 * with account ID "000123456" becomes that account's name. The first matching account in list
	 * order wins, and an account whose name already equals the target is skipped.
	 */
	public void fixTransferTransactionAccountNames(){
		ArrayList<FDIAccount> transactionAccounts = parsedAccountsArray;
		ArrayList<FDITransaction> transactionsWithTransfers = new ArrayList<FDITransaction>();

		// Walk transactions and collect all transfer transactions (note that multiple transactions have the transfer account)
		for (FDIAccount account : transactionAccounts) {
			for (FDITransaction transaction : account.transactionsArray) {
				if (transaction.transferAccountName != null && transaction.transferAccountName.length() > 0) {
					transactionsWithTransfers.add(transaction);
				}
			}
		}

		for(int i = 0; i < transactionsWithTransfers.size(); i++) {
			FDITransaction transaction = transactionsWithTransfers.get(i);
			for (FDIAccount account : transactionAccounts) {
				if (!transaction.transferAccountName.equals(account.name)) {
					if (account.ID.indexOf(transaction.transferAccountName) != -1) {
						transaction.transferAccountName = account.name;
						// Save transaction to the list
						transactionsWithTransfers.set(i, transaction);
						break;
					}				
				}
	    	}
		}
	}

	@Override
	public boolean loadFromSourceData() {
		isThreadDataLoadSuccessfull = false;
		parsedAccountsArray = new ArrayList<FDIAccount>();

		NanoXMLOFXReader reader = new NanoXMLOFXReader();
		reader.setContentHandler(new OFXHandler() {
			@Override
			public void startAggregate(String key) throws OFXSyntaxException {
				if (key.equals("STATUS")) {
					this.statusIsOpened = true;
					this.statusData = new OfxStatusData();
				} 
				else if (key.equals("BANKACCTFROM") || key.equals("CCACCTFROM")) {
					this.accountIsOpened = true;
					this.currentAccount = new OfxAccountData();
				} 
				else if (key.equals("STMTTRN")) {
					this.transactionIsOpened = true;
					this.currentTransaction = new OfxTransactionData();
				}

			}

			@Override
			public void endAggregate(String key) throws OFXSyntaxException {
				if (key.equals("STATUS")) {
					this.statusIsOpened = false;
					ofx_proc_status_cb(this.statusData);
				} 
				else if (key.equals("BANKACCTFROM") || key.equals("CCACCTFROM")) {
					this.accountIsOpened = false;

					// A CCACCTFROM without ACCTTYPE is typed CREDITCARD so convertAccount can
					// label it.
					if (key.equals("CCACCTFROM") && !this.currentAccount.account_type_valid) {
						this.currentAccount.account_type_valid = true;
						this.currentAccount.account_type = "CREDITCARD";
					}
					ofx_proc_account_cb(this.currentAccount,key);
				} 
				else if (key.equals("STMTTRN")) {
					this.transactionIsOpened = false;
					// Links the transaction to the account whose BANKACCTFROM or CCACCTFROM
					// aggregate closed most recently, because STMTTRN blocks carry no account ID
					// of their own.
					this.currentTransaction.account_id_valid = this.currentAccount.account_id_valid;
					this.currentTransaction.account_id = this.currentAccount.account_id;

					ofx_proc_transaction_cb(this.currentTransaction);
				}
			}

			@Override
			public void onElement(String name, String value)
					throws OFXSyntaxException {
				if (this.statusIsOpened) {
					if (name.equals("SEVERITY")) {
						this.statusData.severity_valid = true;
						this.statusData.severity = value;

					}
				} else if (this.accountIsOpened) {
					if (name.equals("ACCTID")) {
						this.currentAccount.account_id_valid = true;
						this.currentAccount.account_id = value;
						// ACCTID also seeds the name, which convertAccount then prefixes.
						this.currentAccount.account_name = value;
					} else if (name.equals("ACCTTYPE")) {
						this.currentAccount.account_type_valid = true;
						this.currentAccount.account_type = value;
					}
				} else if (this.transactionIsOpened) {
					if (name.equals("FITID")) {
						this.currentTransaction.fi_id_valid = true;
						this.currentTransaction.fi_id = value;

					} else if (name.equals("NAME")) {
						this.currentTransaction.name_valid = true;
						this.currentTransaction.name = value;

					} else if (name.equals("MEMO")) {
						this.currentTransaction.memo_valid = true;
						this.currentTransaction.memo = value;

					} else if (name.equals("PAYEEID") || name.equals("PAYEEID2")) {
						this.currentTransaction.payee_id_valid = true;
						this.currentTransaction.payee_id = value;

					} else if (name.equals("CHECKNUM")) {
						this.currentTransaction.check_number_valid = true;
						this.currentTransaction.check_number = value;

					} else if (name.equals("TRNAMT") || name.equals("TOTAL")) {
						// TRNAMT and TOTAL fill the same field, so whichever tag comes last in the
						// block wins.
						this.currentTransaction.amount_valid = true;
						this.currentTransaction.amount = value;

					} else if (name.equals("DTAVAIL")) {
						this.currentTransaction.date_funds_available_valid = true;
						this.currentTransaction.date_funds_available = ofxdate_to_time_t(value);

					} else if (name.equals("DTUSER") || name.equals("DTTRADE")) {
						this.currentTransaction.date_initiated_valid = true;
						this.currentTransaction.date_initiated = ofxdate_to_time_t(value);

					} else if (name.equals("DTPOSTED") || name.equals("DTSETTLE")) {
						this.currentTransaction.date_posted_valid = true;
						this.currentTransaction.date_posted = ofxdate_to_time_t(value);
					}
					else if (name.equals("TRNTYPE")) {
						this.currentTransaction.transactiontype_valid = true;
						this.currentTransaction.transactiontype = value;
					}
				}
			}

			@Override
			public void onHeader(String name, String value)
					throws OFXSyntaxException {
			}

			public boolean statusIsOpened = false;
			public boolean accountIsOpened = false;
			public boolean transactionIsOpened = false;
			public OfxStatusData statusData;
			public OfxAccountData currentAccount;
			public OfxTransactionData currentTransaction;
		});

		try {
			// The file must be rewritten before the reader opens it, since the reader parses the
			// cleaned text on disk.
			doSomeInitParsing();
			
			reader.parse(new InputStreamReader(new FileInputStream(importSourceURL)));
		} catch (Exception e) {
			// if it fails will not load TXS
			badOfxFile = true;
			String errMsg;
			if (e.getMessage() != null) {
				errMsg = e.getMessage();
			} else {
				errMsg = "no error message available";
			}
			Log.e("Error OFX", errMsg);
		}

		if (!this.badOfxFile) {
			// Walk transactions and if there is an account that mentioned in a transaction which is not created yet - create it.
			extractTransferAccounts();

		
			this.setAccountsArray(this.parsedAccountsArray);
			this.categoriesArray = null;
			this.payeesArray = this.extractPayees();
		} else {
			this.setAccountsArray(null);
			this.payeesArray = null;
			this.categoriesArray = null;
		}

		isThreadDataLoadSuccessfull = !this.badOfxFile;
		return isThreadDataLoadSuccessfull;
	}

	/**
	 * Returns -1 once the file is bad and 0 otherwise; the handler ignores the return value.
	 */
	int ofx_proc_account_cb(OfxAccountData def, String accountFrom) {
		if (badOfxFile) {
			return -1;
		}

		FDIAccount account = this.convertAccount(def, accountFrom);

		if (account != null) {
			this.parsedAccountsArray.add(account);
		}
		return 0;
	}

	int ofx_proc_status_cb(OfxStatusData data) {
		// Only the exact severity "ERROR" rejects the file; "WARN" or a missing severity lets
		// parsing go on. Parsing itself continues, but later callbacks drop their data.
		if ((data.severity_valid) && (data.severity.equals("ERROR"))) {
			this.badOfxFile = true;
			return -1;
		}
		return 0;
	}


	int ofx_proc_transaction_cb(OfxTransactionData data) {
		if (badOfxFile) {
			return -1;
		}

		FDIAccount account = null;
		// A transaction whose account ID was not recorded, or matches no account, is dropped
		// without notice.
		if (data.account_id_valid) {
			account = this.findAccountWithId(data.account_id);
		}

		if (account != null) {
			FDITransaction transaction = this.convertTransaction(data);
			if (transaction != null) {
				account.transactionsArray.add(transaction);
				this.parsedAccountsArray.set(this.findIndexForAccountWithId(data.account_id), account);
			}
		}

		return 0;
	}

	/**
	 * Reads YYYYMMDD with an optional HHMMSS and an optional bracketed "[offset:zone]" part. Text
	 * shorter than eight characters gives null, and any numeric part that fails to parse counts as
	 * 0.
	 */
	Date ofxdate_to_time_t(String ofxdatetime){
	      Date resultingDate= null;
	    if ((ofxdatetime.length() == 0) || (ofxdatetime.length() < 8)) {
	    	return resultingDate;
	    }
	    int year = 0;
	    try {
	    	year = Integer.parseInt(ofxdatetime.substring(0, 4));
	    } catch (Exception e) {
	    	
	    }
	    int month = 0;
	    try {
	    	month = Integer.parseInt(ofxdatetime.substring(4, 6)) - 1; // Calendar months are zero-based
	    } catch (Exception e) {
	    	
	    }
	    int day = 0;
	    try {
	    	day = Integer.parseInt(ofxdatetime.substring(6, 8));
	    } catch (Exception e) {
	    	
	    }
	
	    boolean date_has_hour = false;
	    int hours = 0;
	    int minutes = 0;
	    int seconds = 0;
	    int hours_offset = 0;
	    // The time is read only when at least fourteen characters exist, so a twelve-character
	    // value without seconds counts as having no time.
	    if (ofxdatetime.length() >= 14) {
	      date_has_hour = true;
	      try {
	    	  hours = Integer.parseInt(ofxdatetime.substring(8, 10));
	      } catch (Exception e) {
	    	  
	      }
	      try {
	    	  minutes = Integer.parseInt(ofxdatetime.substring(10, 12));
	      } catch (Exception e) {
	    	  
	      }
	      try {
	    	  seconds = Integer.parseInt(ofxdatetime.substring(12, 14));
	      } catch (Exception e) {
	    	  
	      }
	    }
	    Calendar calendar = Calendar.getInstance();
	    calendar.set(year, month, day, hours, minutes, seconds);
	    resultingDate = calendar.getTime();    
	    boolean foundTimeZoneOffset = false;
	    try {
		    // Keeps the text from the first '[' on: "[-5:EST]" becomes "-5:EST" and gives offset
		    // -5. "[0]" has no colon, so the offset stays 0 but is still treated as found. A
		    // non-integer offset such as "-5.5" throws before the flag is set, so the bracket is
		    // then ignored.
		    if (ofxdatetime.indexOf("[") != -1) {
		    	ofxdatetime = ofxdatetime.substring(ofxdatetime.indexOf("["));
		    	ofxdatetime = ofxdatetime.replace("[", "");
		    	ofxdatetime = ofxdatetime.replace("]","");
		    	ofxdatetime = ofxdatetime.trim();
		    	
		    	if (ofxdatetime.indexOf(":") != -1) {   // first part is the gmt offset, second part is the tz name
		    		String[] newTZA = StringsHelper.customSplitFromString(ofxdatetime, ":");
		    		hours_offset = Integer.parseInt(newTZA[0]);
		    	}
		    	
		    	foundTimeZoneOffset = true;
		    }
	    } catch (Exception e) {
	    	
	    }
	    if (foundTimeZoneOffset) {
	      // Integer division truncates: a device at +5:30 (19800000 ms) yields 5.
	      long deviceTzOffset = (long)TimeZone.getDefault().getOffset(calendar.getTimeInMillis())/1000/60/60;
	      
		  // The device's offset at that date less the file's GMT offset, in whole hours, is added to
		  // the fields already set on the calendar. For "[-5:EST]" on a UTC device that is +5.
		  int diff = (int)deviceTzOffset - hours_offset;
	      calendar.add(java.util.Calendar.HOUR_OF_DAY, diff);
	      resultingDate = calendar.getTime();
	    } else {
		      if (!date_has_hour)
		      {
		        // A date with neither a time nor a bracket is set to 11:59 and then shifted by the
		        // device's raw offset, less one hour if the zone observes daylight time. At raw +2
		        // with daylight time that is +1 hour, giving 12:59. A date that has a time but no
		        // bracket is left unshifted.
		        calendar.set(year, month, day, 11, 59, 0); // apply 11:59 to all dates without hour

			    long deviceTzOffset = (long)TimeZone.getDefault().getRawOffset()/1000/60/60;
			    hours_offset = ((int)deviceTzOffset);
		        
		        hours_offset=hours_offset - ( TimeZone.getDefault().useDaylightTime() ? 1 : 0 ) ;
		        calendar.add(java.util.Calendar.HOUR_OF_DAY, hours_offset);
		        resultingDate = calendar.getTime();
		      }
		   }
		
		return resultingDate;

	}
}

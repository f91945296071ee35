/*
 * Converts a parsed QIF file into the importer's account, transaction, category and payee lists.
 * loadFromSourceData drives the process: it opens the file and converts each account through
 * convertAccount and convertTransaction. It merges accounts that share a name, then builds a
 * name-sorted category tree from the file's category names and types and copies the payees. The
 * success flag stays false until all of these steps finish. A transaction that cannot be converted
 * is logged and dropped rather than stopping the import.
 */
package com.obdetra.libmoneywiz.Import.QIF;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Import.FDIAccount;
import com.obdetra.libmoneywiz.Import.FDICategory;
import com.obdetra.libmoneywiz.Import.FDITransaction;
import com.obdetra.libmoneywiz.Import.FinanceDataImporter;
import com.obdetra.libmoneywiz.Import.QIF.QIFLib.QIFAccount;
import com.obdetra.libmoneywiz.Import.QIF.QIFLib.QIFFile;
import com.obdetra.libmoneywiz.Import.QIF.QIFLib.QIFTransaction;
import com.obdetra.libmoneywiz.Import.QIF.QIFLib.QIFTransactionSplit;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class QIFImporter extends FinanceDataImporter implements Serializable {

	private static final long serialVersionUID = 7570301193880039760L;
	
	
	public static List<String> allowedExtensions() {
		return Arrays.asList(new String[] { "qif" });
	}

	/**
	 * Compiled once and passed to every category-path split below, instead of being rebuilt for
	 * each name.
	 */
	Pattern patternTwoPoints = Pattern.compile(":");

	public QIFImporter(String aPath) {
		super(aPath);
	}

	public FDIAccount convertAccount(QIFAccount acct) {
		if (acct == null)
			return null;

		FDIAccount fdiAcct = new FDIAccount();

		fdiAcct.setName(acct.acctName);
		// A missing or blank balance becomes 0.0 instead of being parsed.
		if (acct.acctBalance == null
				|| acct.acctBalance.trim().equals(""))
			fdiAcct.setBalance(0.0d);
		else
			fdiAcct.setBalance(NumberHelper.parseDouble(acct.acctBalance));
		fdiAcct.setType(acct.acctType);

		ArrayList<FDITransaction> fdiTransactions = new ArrayList<FDITransaction>(
				acct.transactions.size());

		// Transactions for which convertTransaction returns null, such as a split lacking a
		// category or amount, are logged by memo and skipped.
		for (QIFTransaction tr : acct.transactions) {
			FDITransaction fdiTr = convertTransaction(tr);
			if (fdiTr != null) {
				fdiTransactions.add(fdiTr);
				
			} else {
				Log.e("QIFImporter", "Tr ignnored because it's not good: " + tr.memo);
			}
		}

		fdiAcct.setTransactionsArray(fdiTransactions);
		return fdiAcct;
	}

	/**
	 * Builds a category tree from parallel lists, where categoriesTypes.get(i) is the type of
	 * categories.get(i); 1 means expense and any other value means income. The type list must be
	 * at least as long as the name list. Returns every category with parents before children,
	 * ordered by name at each level.
	 */
	public ArrayList<FDICategory> convertCategoriesNamesToCategories(
			List<String> categories, List<Integer> categoriesTypes) {
		HashMap<String, FDICategory> expensesCategories = new HashMap<String, FDICategory>();
		HashMap<String, FDICategory> incomeCategories = new HashMap<String, FDICategory>();

		ArrayList<FDICategory> cats = new ArrayList<FDICategory>();

		if (categories != null) {
			for (int i = 0; i < categories.size(); i++) {
				String catName = categories.get(i);
				int catType = categoriesTypes.get(i);

				boolean catIsExpense = (catType == 1) ? true : false;

				String[] catPath = StringsHelper.FASTcustomSplitFromString(catName,
						":", patternTwoPoints);

				String currentCatFullName = null;
				FDICategory currentCatTmp = null;

				// Each step extends the full name, so path parts Auto and Fuel are looked up as
				// "Auto" and then "Auto:Fuel". Whichever is missing is created and linked under
				// the previous part.
				for (int c = 0; c < catPath.length; c++) {
					String catNameTmp = catPath[c];
					if (currentCatFullName == null) {
						currentCatFullName = catNameTmp;
					} else {
						currentCatFullName = currentCatFullName + ":"
								+ catNameTmp;
					}

					FDICategory cat;
					// Expense and income paths use separate maps, so one path under both types
					// yields two distinct categories, while a repeated path reuses the existing
					// one.
					if (catIsExpense) {
						cat = expensesCategories.get(currentCatFullName);
					} else {
						cat = incomeCategories.get(currentCatFullName);
					}

					if (cat == null) {
						cat = new FDICategory();
						cat.setName(catNameTmp);
						cat.setFullName(currentCatFullName);

						cat.setParentCategory(currentCatTmp);

						cat.setExpense(catIsExpense);

						if (currentCatTmp != null) {
							ArrayList<FDICategory> childCats = currentCatTmp
									.getChildCategories();
							childCats.add(cat);
							currentCatTmp.setChildCategories(childCats);
						}

						if (catIsExpense) {
							expensesCategories.put(currentCatFullName, cat);
						} else {
							incomeCategories.put(currentCatFullName, cat);
						}

						// Only newly created categories are collected, so a shared parent appears
						// once.
						cats.add(cat);
					}
					currentCatTmp = cat;
				}
			}
		}

		// Roots are taken from creation order, sorted, and then flattened depth-first into the
		// returned list.
		ArrayList<FDICategory> mainCategs = new ArrayList<FDICategory>();
		for (FDICategory fdiCat : cats) {
			if (fdiCat.getParentCategory() == null) {
				mainCategs.add(fdiCat);
			}
		}

		cats.clear();

		Collections.sort(mainCategs, FDICategory.comparatorByName);
		
		for (FDICategory fdiCat : mainCategs) {
			cats = expandCategory(fdiCat, cats);
		}

		return cats;
	}

	public FDITransaction convertTransaction(QIFTransaction tr) {
		if (tr == null)
			return null;

		DateFormat formatterDate = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
		formatterDate.setLenient(false);

		FDITransaction fdiTr = new FDITransaction();

		// The description falls back from memo to category to payee, and then to a localized
		// placeholder when all three are empty.
		if (tr.memo != null && tr.memo.length() > 0) {
			fdiTr.desc = tr.memo;
		} else if (tr.category != null && tr.category.length() > 0) {
			fdiTr.desc = tr.category;
		} else if (tr.payee != null && tr.payee.length() > 0) {
			fdiTr.desc = tr.payee;
		} else {
			fdiTr.desc = AppDelegate.getContext().getResources().getString(R.string.UNNAMED_TRANSACTION);
		}

		fdiTr.setPayeeName(tr.payee);

		fdiTr.amountStr = tr.total;

		// A leading plus is stripped from the text amount, e.g. "+12.50" becomes "12.50". The
		// numeric amount below is parsed from the unstripped total, and tr.total must not be null
		// here.
		if (fdiTr.amountStr.length() > 0 && fdiTr.amountStr.substring(0, 1).equals("+"))
			fdiTr.amountStr = tr.total.substring(1);

		if (tr.total.trim().equals(""))
			fdiTr.setAmount(0.0d);
		else
			fdiTr.setAmount(NumberHelper.parseDouble(tr.total));

		if (tr.splits != null && tr.splits.size() > 0) {
			ArrayList<String> ids = new ArrayList<String>();
			ArrayList<Object> money = new ArrayList<Object>();
			ArrayList<String> memos = new ArrayList<String>();

			for (QIFTransactionSplit sp : tr.splits) {
				if (sp == null)
					continue;
				// A split with no category or no amount makes the whole transaction null, which
				// callers log and drop; null splits are just skipped.
				if (sp.category == null) {
					return null;
				} else {
					ids.add(sp.category);
				}

				if (sp.memo != null && sp.memo.length() > 0) {
					memos.add(sp.memo);
				} else {
					// A null memo is still added so memos stay index-aligned with ids and money.
					memos.add(null);
				}

				String amount = sp.amount;
				if (sp.amount != null && sp.amount.length() > 0
						&& sp.amount.substring(0, 1).equals("+"))
					amount = sp.amount.substring(1);

				if (amount != null) {
					money.add(amount);
				} else {
					return null;
				}
			}

			fdiTr.categoriesNames = ids;
			fdiTr.categoriesMoney = money;
			fdiTr.categoriesMemo = memos;

		} else if (tr.category != null && tr.category.length() > 0) {
			fdiTr.categoriesNames = new ArrayList<String>();
			fdiTr.categoriesNames.add(tr.category);

			fdiTr.categoriesMoney = new ArrayList<Object>();
			fdiTr.categoriesMoney.add(fdiTr.amountStr);
		}

		fdiTr.dateStr = tr.date;

		// Cleared so each later parser runs only while no earlier one has succeeded. Parse
		// failures are swallowed, and non-lenient parsing rejects out-of-range values such as
		// month 13.
		fdiTr.setDate(null);

		// Try the short locale format, then the medium one, then dd/MM/yyyy
		try {

			fdiTr.setDate(formatterDate.parse(tr.date));

		} catch (Exception e) {
		}

		if (fdiTr.getDate() == null) {
			formatterDate = SimpleDateFormat
					.getDateInstance(DateFormat.MEDIUM);
			formatterDate.setLenient(false);

			try {

				fdiTr.setDate(formatterDate.parse(tr.date));

			} catch (Exception e) {
			}
		}

		if (fdiTr.getDate() == null) {
			fdiTr.setDate(DateHelper.dateFromString(tr.date, "dd/MM/yyyy"));
		}

		fdiTr.transferAccountName = tr.transferAccountName;

		if (tr.checkbookNumber != null && tr.checkbookNumber.length() > 0)
			fdiTr.setCheckbookNumber(tr.checkbookNumber);

		return fdiTr;
	}

	/**
	 * Appends cat and then, recursively, each child in name order, giving a pre-order list. Child
	 * lists are sorted in place.
	 */
	public ArrayList<FDICategory> expandCategory(FDICategory cat,
			ArrayList<FDICategory> collector) {

		collector.add(cat);

		ArrayList<FDICategory> children = cat.getChildCategories();
		Collections.sort(children, FDICategory.comparatorByName);
		
		for (FDICategory childCat : children) {
			collector = expandCategory(childCat, collector);

		}

		return collector;
	}

	@Override
	public boolean loadFromSourceData() {
		// Reset first, so a load that returns early never reports success.
		isThreadDataLoadSuccessfull = false;

		QIFFile qifFile = new QIFFile().initWithURL(importSourceURL, 0);

		// A file that cannot be opened ends the load with the flag still false.
		if (qifFile == null) {
			return false;
		}

		ArrayList<FDIAccount> fdiAccts = new ArrayList<FDIAccount>();
		for (QIFAccount origAcc : qifFile.accounts) {
			FDIAccount acc = convertAccount(origAcc);

			ArrayList<FDIAccount> fdiAcctToRemove = new ArrayList<FDIAccount>();
			
			// When an earlier account has the same name, that earlier object takes this account's
			// transactions through mergeFDIAccount. It is then moved to the end of the list, and
			// the fresh conversion is discarded.
			for (int i = 0; i < fdiAccts.size(); i++) {
				FDIAccount fdiAcct = fdiAccts.get(i);
				if (acc.getName().equals(fdiAcct.getName())) {
					acc = mergeFDIAccount(fdiAcct, origAcc);
					fdiAcctToRemove.add(fdiAcct);
				}
			}
			
			fdiAccts.removeAll(fdiAcctToRemove);
			
			fdiAccts.add(acc);
		}

		setAccountsArray(fdiAccts);

		categoriesArray.removeAll(categoriesArray);
		categoriesArray = convertCategoriesNamesToCategories(
				qifFile.transactionsCategories,
				qifFile.transactionsCategoriesTypes);

		ArrayList<Integer> categoriesTypes = new ArrayList<Integer>(
				categoriesArray.size());

		for (FDICategory fdiCat : categoriesArray) {
			// Types are written back as 1 for expense and 2 for income, index-aligned with
			// categoriesArray.
			categoriesTypes.add(fdiCat.isExpense() ? 1 : 2);
		}

		categoriesTypesArray.removeAll(categoriesTypesArray);
		categoriesTypesArray = categoriesTypes;
		
		payeesArray.removeAll(payeesArray);
		payeesArray = qifFile.transactionsPayees;

		isThreadDataLoadSuccessfull = true;

		return true;
	}

	/**
	 * Converts a2's transactions and places them before a1's existing ones, then returns a1
	 * itself. For example, a1 holding [A] and a2 holding [B, C] ends with [B, C, A].
	 */
	public FDIAccount mergeFDIAccount(FDIAccount a1, QIFAccount a2) {
		ArrayList<FDITransaction> fdiTransactions = new ArrayList<FDITransaction>(
				a2.transactions.size());

		for (QIFTransaction tr : a2.transactions) {
			FDITransaction fdiTr = convertTransaction(tr);
			if (fdiTr != null) {
				fdiTransactions.add(fdiTr);
				
			} else {
				Log.e("QIFImporter", "Tr ignnored because it's not good: " + tr.memo);
			}
		}
		
		fdiTransactions.addAll(a1.getTransactionsArray());
		
		a1.setTransactionsArray(fdiTransactions);

		return a1;
	}

}

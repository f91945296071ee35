/*
 * Holds a flat, serializable report row for one transaction, filled by one of three copy paths:
 * from a stored transaction, from a scheduled handler as a forecasted occurrence, or as an
 * opening-balance line for an account. Each path copies account name, currency and GID into plain
 * fields and works out a transfer counterpart. The owning account itself is looked up again by GID
 * through the shared database layer whenever it is needed. The type string copied in drives
 * transactionType(), which both report filtering and the date comparator rely on. Equality uses id
 * and GID, and the hash uses GID alone.
 */
package com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO;

import android.graphics.Bitmap;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsGrouper.TransactionsGroup;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TransactionDTO extends Transaction implements Serializable {
	
	/**
	 * Serialized instances carry this value; changing it makes instances written with the old
	 * value fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -6026335826579849951L;

	/**
	 * Returned by the categoriesImageNames() override; the scheduled copy path falls back to a
	 * one-element list holding the main category image when this is empty.
	 */
	private ArrayList<String> categoriesImageNames;
	private ArrayList<String> tagsnames;
	/**
	 * Set only by the two scheduled copy methods, so it stays null for rows built from stored
	 * transactions or opening balances.
	 */
	private ScheduledTransactionHandler originalScheduledTansaction;


	/**
	 * Sorts ascending by date with undated rows last, then by creation time, then refunds before
	 * other types, then by GID string so that ties always resolve the same way.
	 */
	public static final Comparator<TransactionDTO> sortTransactionsByDate = new Comparator<TransactionDTO>() {

		@Override
		public int compare(TransactionDTO transaction1, TransactionDTO transaction2) {
			// The date fields are read directly, so a row whose date was never set counts as null
			// here.
			Date date1 = transaction1.date;
			Date date2 = transaction2.date;
			
			// Refunds (type 8) go first when dates and creation times match
			if (date1 == null && date2 == null) {
				if (transaction1.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeRefund && transaction2.transactionType() != Transaction.TransactionTypeEnum.TransactionTypeRefund) {
					return -1;
				}
				else if (transaction1.transactionType() != Transaction.TransactionTypeEnum.TransactionTypeRefund && transaction2.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeRefund) {
					return 1;
				}
				else {
					// With neither date nor refund type to separate the two rows, the GID gives
					// the order.
					return (transaction1.GID.compareTo(transaction2.GID));
				}
			}

			// A row without a date sorts after any row that has one.
			if (date1 == null)
				return 1;
			else if (date2 == null)
				return -1;

			int val = date1.compareTo(date2);

			if (val == 0) {
				// On the same date the earlier-created row comes first; only an exact
				// creation-time tie falls through to the refund and GID rules.
				val = DateHelper.compareTime(transaction1.objectCreationDate, transaction2.objectCreationDate);
				
				if (val != 0)
					return val;
								
				if (transaction1.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeRefund && transaction2.transactionType() != Transaction.TransactionTypeEnum.TransactionTypeRefund) {
					return -1;
				}
				else if (transaction1.transactionType() != Transaction.TransactionTypeEnum.TransactionTypeRefund && transaction2.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeRefund) {
					return 1;
				}			
				else {
					return (transaction1.GID.compareTo(transaction2.GID));
				}
			}

			return val;
		}
	};

	private String accountName;
	private String payeeName;
	/**
	 * Class-style name such as "WithdrawTransaction" or "ScheduledDepositTransactionHandler";
	 * transactionType() compares against these exact strings.
	 */
	private String type;
	/**
	 * The scheduled copy paths set this to the converted amount; copyDataFromTransaction leaves it
	 * untouched.
	 */
	private Double realAmount;
	private Double accountBalanceBefore;
	private Double accountBalanceAfter;
	private String accountCurrencyName;
	private String accountGID;
	private int mainCategoryColor = 0;
	/**
	 * Exposed through getExecutesCount() as well as its own getter.
	 */
	private int execDateNum;
	private String mainCategoryImageFileName;
	private List<CategoryDTO> categoriesArray;
	private boolean accountCheckbookRegisterEnabled;
	private String checkBookCharNumber;
	private Long checkBookNumber;
	/**
	 * Changed together with transferAccountId through setTransferAccountName(Account), so the two
	 * always describe the same account or are both null.
	 */
	private String transferAccountName;
	private Long transferAccountId;
	private Object userData;

	private Budget budget;
	private Double budgetCurrencyAmount;
	private Double reportCurrencyAmount;
	private TransactionsGroup group;

	private List<String> imagesURLsArray;
	

	/**
	 * Records the runtime class of the scheduled handler the row was copied from.
	 */
	private Class originalTransactionClass; 

	/**
	 * A null account clears both name and id. The copy methods call this with null first, so a
	 * stale counterpart from earlier data never survives.
	 */
	private void setTransferAccountName(Account account) {
		if(account != null)	{
			transferAccountName = account.getName();
			transferAccountId = account.getId();
		}
		else {
			transferAccountName = null;
			transferAccountId = null;
		}
	}

	/**
	 * Builds the row from a stored transaction through copyDataFromTransaction.
	 */
	public static TransactionDTO transactionDTOFromTransaction(Transaction t) {
		TransactionDTO transaction = new TransactionDTO();
		transaction.copyDataFromTransaction(t);

		return transaction;
	}

	@Override
	public ArrayList<String> categoriesImageNames() {
		return categoriesImageNames;
	}

	/**
	 * The account must be non-null. Both balances start at zero, the date is the current moment
	 * and the description is the localized balance label.
	 */
	public void copyDataForOpeningBalanceTransaction(Account account, double initBalance) {
		setAccountName(account.getName());
		setAccountCurrencyName(account.getCurrencyName());
		
		setAccountBalanceBefore(0.0);
		setAccountBalanceAfter(0.0);
		setAmount(initBalance);
		setDesc(AppDelegate.getContext().getResources().getString(R.string.LBL_BALANCE));
		setDate(new Date());
	}

	/**
	 * Builds one forecasted occurrence of a scheduled handler. The GID comes from
	 * nextTransactionGID(), so each occurrence gets its own identity for equals and hashCode. The
	 * handler must have a non-null account, because its fields are read without a check.
	 */
	public void copyDataFromScheduledTransaction(ScheduledTransactionHandler transaction) {
		this.objectCreationDate = transaction.getObjectCreationDate();
		this.GID = transaction.nextTransactionGID();
		this.setId(transaction.getId());

		setAccount(transaction.getAccount());
		accountGID = transaction.getAccount().getGID();
		accountName = transaction.getAccount().getName();
		accountCurrencyName = transaction.getAccount().getCurrencyName();
		accountBalanceBefore = 0.0;
		accountBalanceAfter = 0.0;
		tagsnames = transaction.tagsNames();

		// The handler amount is converted between the handler's currency and the account's
		// currency before it is stored.
		amount = CurrencyConverter.convertCurrency(transaction.getAccount().getCurrencyName(), transaction.getCurrencyName(), transaction.getAmount());
		realAmount = getAmount();
		originalAmount = transaction.getOriginalAmount();
		originalCurrency = transaction.getOriginalCurrency();

		date = transaction.getExecuteDate();
		desc = transaction.getDesc();
		notes = transaction.getNotes();
		if (transaction.getPayee() != null) {
			payeeName = transaction.getPayee().getName();
		}
		fee = transaction.getFee();

		// Forecast rows are always marked forecasted and unreconciled, whatever the handler holds.
		status = NumberHelper.intNumber(Transaction.TransactionStatusEnum.TransactionStatusForecasted);
		reconciled = false;
		type = transaction.getTransactionHandlerType();
		categoriesArray =  CategoryDTO.categoriesDTOFromCategoriesAssignments(transaction.categoriesAssigments());
		setTransferAccountName(null);
		originalTransactionClass = transaction.getClass();
		accountCheckbookRegisterEnabled = transaction.getAccount().getEnableCheckbookRegister();
		mainCategoryImageFileName = transaction.categoryImageName();
		
		this.setCategoriesImageNames(transaction.categoriesImageNames());
		
		// Example: if the handler reports no category images but its main category image name is
		// non-empty, the list becomes just that one name. Both the list and the name must be
		// non-null at this point.
		if (this.categoriesImageNames.size() <= 0 && mainCategoryImageFileName.length() > 0) {
			this.categoriesImageNames = new ArrayList<String>();
			categoriesImageNames.add(mainCategoryImageFileName);
		}
		
		// An empty list lets imagesArray() and getNumberOfImagesStoredOnDevice() iterate nothing.
		imagesURLsArray = new ArrayList<String>();


		if(transaction.getRecipientAccount() != null) {
			setTransferAccountName(transaction.getRecipientAccount());
		}

		// For a forex account the symbol is the handler currency, and the share count is the raw
		// handler amount before conversion.
		if (transaction.getAccount().isForexAccount()) {
			symbol = transaction.getCurrencyName();
			numberOfShares = transaction.getAmount();
		}

		// When the recipient has the same name as this account, no counterpart is shown.
		if(accountName.equals(transferAccountName)) {
			setTransferAccountName(null);
		}

		this.originalScheduledTansaction = transaction; 
	}

	/**
	 * Builds the deposit leg of a scheduled transfer. It first fills the withdraw leg, then
	 * switches the row to the recipient account. The "-deposit" suffix keeps this leg's GID apart
	 * from the withdraw leg, so the two rows are not equal. The amount is negated before
	 * conversion; for example, -50 becomes 50 in the recipient's currency.
	 */
	public void copyDataFromScheduledTransferDepositTransaction(ScheduledTransactionHandler transaction) {
		copyDataFromScheduledTransaction(transaction);
		
		setGID(transaction.nextTransactionGID() + "-deposit");
		setAccountGID(transaction.getRecipientAccount().getGID());
		setAccountName(transaction.getRecipientAccount().getName());
		setAccountCurrencyName(transaction.getRecipientAccount().getCurrencyName());
		setAmount(CurrencyConverter.convertCurrency(transaction.getRecipientAccount().getCurrencyName(), transaction.getCurrencyName(), -transaction.getAmount()));
		realAmount = getAmount();
		originalTransactionClass = transaction.getClass();
		accountCheckbookRegisterEnabled = transaction.getRecipientAccount().getEnableCheckbookRegister();
		// On the deposit leg the counterpart is the sending account.
		setTransferAccountName(transaction.getAccount());
		if(accountName.equals(transferAccountName)) {
			setTransferAccountName(null);
		}
		
		setOriginalScheduledTansaction(transaction);
	}

	/**
	 * Copies a stored transaction. The account may be null, in which case the account fields keep
	 * their previous values. A missing payee becomes an empty string.
	 */
	public void copyDataFromTransaction(Transaction transaction) {
		setGID(transaction.getGID());
		setObjectCreationDate(transaction.getObjectCreationDate());
		setId(transaction.getId());

		Account account = transaction.getAccount();

		if (account != null) {
			setAccountGID(account.getGID());
			setAccountName(account.getName());
			setAccountCurrencyName(account.getCurrencyName());
			setAccountCheckbookRegisterEnabled(account.getEnableCheckbookRegister());
		}

		setAccountBalanceBefore(0.0);
		setAccountBalanceAfter(0.0);
		setMainCategoryImageFileName(transaction.categoryImageName());
		setMainCategoryColor(transaction.categoryColor());
		this.setAmount(transaction.getAmount());
		setDesc(transaction.getDesc());
		setNotes(transaction.getNotes());
		setPayeeName(transaction.getPayee() == null ? "" : transaction.getPayee().getName());
		setFee(transaction.getFee());
		setDate(transaction.getDate());
		setStatus(transaction.getStatus());
		// This type string selects the branch below and later drives transactionType().
		setType(transaction.getTransactionType());
		setImagesURLsArray(transaction.imageURLsArray());
		setCheckBookCharNumber(transaction.getCheckbookChartNumber());
		setCategoriesArray(CategoryDTO.categoriesDTOFromCategoriesAssignments(transaction.categoriesAssigments()));
		setTransferAccountName(null);		
		// Markers
		setMarkedAsNewSinceDate(transaction.getMarkedAsNewSinceDate());
		setCategoriesImageNames(transaction.categoriesImageNames());

		// For transfers the counterpart is the sender on the deposit leg and the recipient on the
		// withdraw leg. Investment fields are copied only for the investment types.
		if(transaction.getTransactionType().equals("TransferDepositTransaction")) {
			setTransferAccountName(transaction.getSenderAccount());
		} 
		else if(transaction.getTransactionType().equals("TransferWithdrawTransaction")){
			setTransferAccountName(transaction.getRecipientAccount());
		}
		
		else if(transaction.getTransactionType().equals("InvestmentBuyTransaction") || transaction.getTransactionType().equals("InvestmentSellTransaction")) {
			setSymbol(transaction.getSymbol());
			setInvestmentSymbol(transaction.getInvestmentSymbol());
			setNumberOfShares(transaction.getNumberOfShares());
			setPricePerShare(transaction.getPricePerShare());
		}
		else if(transaction.getTransactionType().equals("InvestmentExchangeTransaction")) {
			setFromSymbol(transaction.getFromSymbol());
			setFromNumberOfShares(transaction.getFromNumberOfShares());
			setToSymbol(transaction.getToSymbol());
			setToNumberOfShares(transaction.getToNumberOfShares());
		}

		this.setIsVoidCheque(transaction.isVoidCheque());
		setTagsNames(transaction.tagsNames());

		// The null check is needed here because the account, and so the name, may be absent on
		// this path.
		if(accountName != null) {
			if(accountName.equals(transferAccountName)) {
				setTransferAccountName(null);
			}
		}

	}

	/**
	 * Two rows are equal only when both id and GID match, compared through safeEquals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (!(obj instanceof TransactionDTO))
			return false;

		TransactionDTO transaction = (TransactionDTO) obj;

		return (ObdeTraManager.safeEquals(transaction.getId(), this.getId()))
				&& (ObdeTraManager.safeEquals(transaction.getGID(), this.GID));
	}

	/**
	 * The account is not cached. Each call resolves accountGID through the shared database layer,
	 * so the result follows the current database contents.
	 */
	@Override
	public Account getAccount() {
		return DatabaseLayer.getSharedLayer().getAccountByGID(accountGID);
	}

	public Double getAccountBalanceAfter() {
		return accountBalanceAfter;
	}

	public Double getAccountBalanceBefore() {
		return accountBalanceBefore;
	}

	public boolean getAccountCheckbookRegisterEnabled() {
		return accountCheckbookRegisterEnabled;
	}

	public String getAccountCurrencyName() {
		return accountCurrencyName;
	}

	public String getAccountGID() {
		return accountGID;
	}

	public String getAccountName() {
		return accountName;
	}

	public Budget getBudget() {
		return budget;
	}

	public Double getBudgetCurrencyAmount() {
		return budgetCurrencyAmount;
	}

	public List<CategoryDTO> getCategoriesArray() {
		return categoriesArray;
	}

	public String getCheckBookCharNumber() {
		return checkBookCharNumber;
	}

	public Long getCheckBookNumber() {
		return checkBookNumber;
	}

	public int getExecDateNum() {
		return execDateNum;
	}

	/**
	 * Widens execDateNum; rows start at 0 unless setExecDateNum is called.
	 */
	@Override
	public Long getExecutesCount() {
		return (long) execDateNum;
	}

	public TransactionsGroup getGroup() {
		return group;
	}

	public List<String> getImagesURLsArray() {
		return imagesURLsArray;
	}

	public int getMainCategoryColor() {
		return mainCategoryColor;
	}

	public String getMainCategoryImageFileName() {
		return mainCategoryImageFileName;
	}
	
	/**
	 * Counts only the image paths that exist as files on local storage.
	 */
	@Override
	public int getNumberOfImagesStoredOnDevice() {
		int imgCount = 0;
		
		for (String imgUrl : getImagesURLsArray()) {
			File file = new File(imgUrl);
			if (file.exists()) {
				imgCount++;
			}
		}
		
		return imgCount; 
	}

	public ScheduledTransactionHandler getOriginalScheduledTansaction() {
		return originalScheduledTansaction;
	}

	public String getPayeeName() {
		return payeeName;
	}

	public Double getReportCurrencyAmount() {
		return reportCurrencyAmount;
	}

	public ArrayList<String> getTagsNames() {
		return tagsnames;
	}

	public Long getTransferAccountId() {
		return transferAccountId;
	}

	public String getTransferAccountName() {
		return transferAccountName;
	}

	public String getType() {
		return type;
	}

	public Object getUserData() {
		return userData;
	}

	/**
	 * The hash uses only the GID; a null GID hashes to 127.
	 */
	@Override
	public int hashCode() {
		return 127 + ((GID == null) ? 0 : GID.hashCode());
	}

	/**
	 * Missing images are replaced by a 1x1 bitmap, so the result keeps one entry per URL, in the
	 * same order.
	 */
	@Override
	public List<Bitmap> imagesArray() {
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		List<String> stringArray = this.getImagesURLsArray();

		for (String imagePath : stringArray) {
			Bitmap bitmap = Image.getImageFromPath(imagePath);
			
			if (bitmap == null) {
				bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}
			bitmaps.add(bitmap);
		}

		return bitmaps;
	}

	/**
	 * Reloads the stored transaction by GID. If it has more than one category assignment and its
	 * amount differs from this row, the full stored amount is returned; otherwise the result is
	 * null. Example: a -100 split into -60 and -40, viewed as the -60 row, returns -100.
	 */
	public Double isSplitTransactionReturnFullAmount() {
		Transaction originalTransaction = (Transaction) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(getGID());
		if (originalTransaction != null && originalTransaction.categoriesAssigments().size() > 1) {
			Double origAmount = originalTransaction.getAmount();
			if (origAmount.doubleValue() != this.amount.doubleValue() || (Math.abs(origAmount.doubleValue()) - Math.abs(this.amount.doubleValue())) > 0.001) {
				return origAmount;
			}
		}
		
		return null;
	}

	public void setAccountBalanceAfter(Double accountBalanceAfter) {
		this.accountBalanceAfter = accountBalanceAfter;
	}

	public void setAccountBalanceBefore(Double accountBalanceBefore) {
		this.accountBalanceBefore = accountBalanceBefore;
	}

	public void setAccountCheckbookRegisterEnabled(boolean accountCheckbookRegisterEnabled) {
		this.accountCheckbookRegisterEnabled = accountCheckbookRegisterEnabled;
	}

	public void setAccountCurrencyName(String accountCurrencyName) {
		this.accountCurrencyName = accountCurrencyName;
	}

	public void setAccountGID(String accountGID) {
		this.accountGID = accountGID;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public void setBudget(Budget budget) {
		this.budget = budget;
	}

	public void setBudgetCurrencyAmount(Double budgetCurrencyAmount) {
		this.budgetCurrencyAmount = budgetCurrencyAmount;
	}

	public void setCategoriesArray(List<CategoryDTO> categoriesArray) {
		this.categoriesArray = categoriesArray;
	}

	public void setCategoriesImageNames(ArrayList<String> categoriesImageNames) {
		this.categoriesImageNames = categoriesImageNames;
	}

	public void setCheckBookCharNumber(String checkBookCharNumber) {
		this.checkBookCharNumber = checkBookCharNumber;
	}

	public void setCheckBookNumber(Long checkBookNumber) {
		this.checkBookNumber = checkBookNumber;
	}

	public void setExecDateNum(int execDateNum) {
		this.execDateNum = execDateNum;
	}

	public void setGroup(TransactionsGroup group) {
		this.group = group;
	}

	public void setImagesURLsArray(List<String> imagesURLsArray) {
		this.imagesURLsArray = imagesURLsArray;
	}

	public void setMainCategoryColor(int mainCategoryColor) {
		this.mainCategoryColor = mainCategoryColor;
	}

	public void setMainCategoryImageFileName(String mainCategoryImageFileName) {
		this.mainCategoryImageFileName = mainCategoryImageFileName;
	}

	public void setOriginalScheduledTansaction(ScheduledTransactionHandler originalScheduledTansaction) {
		this.originalScheduledTansaction = originalScheduledTansaction;
	}

	public void setPayeeName(String payeeName) {
		this.payeeName = payeeName;
	}

	public void setReportCurrencyAmount(Double reportCurrencyAmount) {
		this.reportCurrencyAmount = reportCurrencyAmount;
	}

	public void setTagsNames(ArrayList<String> tagsNames) {
		this.tagsnames = tagsNames;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	@Override
	public String toString() {
		// Joins the main fields into one line, with the date formatted by DateHelper.
		return "accountName: " + accountName +
				"; desc: " + desc +
				"; amount: " + amount +
				"; type: " + type +
				"; date: " + DateHelper.stringDateValue(date);
	}

	// Type masks: 1 deposit, 2 withdraw, 4 transfer, 8 refund, 16 budget,
	// 32 investment buy, 64 investment sell, 128 investment exchange, 255 all
	@Override
	public int transactionType() {
		// Depends on getType() being non-null. Reconcile rows and scheduled transfer handlers are
		// classified by sign: 25 becomes income, -25 becomes expense, and zero counts as income.
		// Any unrecognized string falls through to the all-types value.
		if(getType().equals("WithdrawTransaction") || getType().equals("ScheduledWithdrawTransactionHandler")) {
			return Transaction.TransactionTypeEnum.TransactionTypeExpense;
		} 
		else if ((getType().equals("DepositTransaction")) || (getType().equals("ScheduledDepositTransactionHandler"))){
			return Transaction.TransactionTypeEnum.TransactionTypeIncome;
		}
		else if(getType().equals("ReconcileTransaction")) {
			if(getAmount() >= 0) {
				return Transaction.TransactionTypeEnum.TransactionTypeIncome;
			}
			else {
				return Transaction.TransactionTypeEnum.TransactionTypeExpense;
			}
		}

		else if(getType().equals("TransferDepositTransaction")) {
			return Transaction.TransactionTypeEnum.TransactionTypeTransfer;
		}
		else if(getType().equals("TransferWithdrawTransaction")) {
			return Transaction.TransactionTypeEnum.TransactionTypeTransfer;
		}
		else if(getType().equals("RefundTransaction")) {
			return Transaction.TransactionTypeEnum.TransactionTypeRefund;
		}
		else if(getType().equals("TransferBudgetTransaction")) {
			return Transaction.TransactionTypeEnum.TransactionTypeTransferBudget;
		}
		else if(getType().equals("InvestmentBuyTransaction")) {
			return Transaction.TransactionTypeEnum.TransactionTypeInvestmentBuy;
		}
		else if(getType().equals("InvestmentSellTransaction")) {
			return Transaction.TransactionTypeEnum.TransactionTypeInvestmentSell;
		}
		else if(getType().equals("InvestmentExchangeTransaction")) {
			return Transaction.TransactionTypeEnum.TransactionTypeInvestmentExchange;
		}
		else if(getType().equals("ScheduledTransferTransactionHandler")) {
			if(getAmount() >= 0) {
				return Transaction.TransactionTypeEnum.TransactionTypeIncome;
			}
			else {
				return Transaction.TransactionTypeEnum.TransactionTypeExpense;
			}
		}

		return Transaction.TransactionTypeEnum.TransactionTypeAll;
	}

}

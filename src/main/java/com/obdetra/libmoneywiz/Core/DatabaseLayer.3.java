package com.obdetra.libmoneywiz.Core;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CommonSettings;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentAccountTotalValue;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlanItem;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagSTHandlerLink;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagTransactionLink;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import java.util.Date;

public class DatabaseLayer {

	private static DatabaseLayer instance = null;

	/**
	 * Reads one row by column position, so the query's column order must match these indexes
	 * exactly. Booleans are stored as integers, and only the value 1 counts as true; 0, 2 or any
	 * other value reads as false.
	 */
	private OnlineBankUser getOnlineBankUserFromCursor(Cursor cursor) {
		OnlineBankUser user = new OnlineBankUser();
		user.setId(cursor.getLong(0));
		user.setGID(cursor.getString(1));
		user.setDateGID(cursor.isNull(2)?null:new Date(cursor.getLong(2)));
		user.setUserId(cursor.getString(3));
		user.setLoginHash(cursor.getString(4));
		user.setOnlineDataFetchInfo(cursor.getString(5));
		user.setStatus(cursor.getInt(6));
		user.setFetchRequareUserInteraction(cursor.getInt(7) == 1);
		// Unlike the GID date, these two dates have no null check. A NULL reads as 0 and becomes
		// the 1970 epoch rather than null.
		user.setLastRefreshDate(new Date(cursor.getLong(8)));
		user.setNextPossibleRefreshDate(new Date(cursor.getLong(9)));
		user.setOnlineBankId(cursor.getLong(10));
		// a user loaded from the database is never in the middle of a refresh
		user.setIsRefreshing(false);
		user.setNeedUpdateLastRefreshDate(cursor.getInt(12) == 1);

		return user;
	}

	/**
	 * Reads a payee row by position. The import link ids stay as the raw blob and are not decoded
	 * here.
	 */
	private Payee getPayeeFromCursor(Cursor cursor) {
		Payee payee = new Payee();
		payee.setId(cursor.getInt(0));
		payee.setGID(parseDBStringField(cursor.getString(1)));
		payee.setDateGID(cursor.isNull(2)?null:new Date(cursor.getLong(2)));
		payee.setName(parseDBStringField(cursor.getString(3)));
		payee.setImportLinkIDArray(cursor.getBlob(4));
		payee.setUserId(cursor.getInt(5));

		return payee;
	}

	/**
	 * Reads a payment plan row by position. First due date and start date have no null check, so a
	 * NULL becomes the 1970 epoch. A NULL foreign key reads as 0.
	 */
	private PaymentPlan getPaymentPlanFromCursor(Cursor cursor) {
		PaymentPlan plan = new PaymentPlan();
		plan.setId(cursor.getInt(0));
		plan.setGID(parseDBStringField(cursor.getString(1)));
		plan.setDateGID(cursor.isNull(2)?null:new Date(cursor.getLong(2)));
		plan.setApr(cursor.getDouble(3));
		plan.setDurationMonths(cursor.getInt(4));
		plan.setFirstDueDate(new Date(cursor.getLong(5)));
		plan.setPlanType(cursor.getInt(6));
		plan.setPrincipalAmount(cursor.getDouble(7));
		plan.setStartDate(new Date(cursor.getLong(8)));
		plan.setAccountPaymentsId(cursor.getLong(9));
		plan.setCategoryInterestId(cursor.getLong(10));
		plan.setCategoryPrincipalId(cursor.getLong(11));
		plan.setPayeeId(cursor.getLong(12));
		plan.setLoanAccountId(cursor.getLong(13));

		return plan;
	}

	/**
	 * Reads one plan item by position. Paid is kept as an int, not turned into a boolean. The
	 * item's date has no null check, so a NULL becomes the epoch.
	 */
	private PaymentPlanItem getPaymentPlanItemFromCursor(Cursor cursor) {
		PaymentPlanItem item = new PaymentPlanItem();
		item.setId(cursor.getInt(0));
		item.setGID(parseDBStringField(cursor.getString(1)));
		item.setDateGID(cursor.isNull(2)?null:new Date(cursor.getLong(2)));
		item.setCurrencyName(parseDBStringField(cursor.getString(3)));
		item.setInterestAmount(cursor.getDouble(4));
		item.setPrincipalAmount(cursor.getDouble(5));
		item.setDate(new Date(cursor.getLong(6)));
		item.setPaid(cursor.getInt(7));
		item.setLastP(cursor.getDouble(8));
		item.setPaymentAmount(cursor.getDouble(9));
		item.setPaymentPlanId(cursor.getLong(10));

		return item;
	}

	/**
	 * Reads a scheduled handler row by position, so the query's column order must match these
	 * indexes. The optional dates (creation, execute, first and last execute) become null when
	 * their column is NULL, instead of the epoch.
	 */
	private ScheduledTransactionHandler getScheduledTransactionHandlerFromCursor(Cursor cursor){
		ScheduledTransactionHandler handler = new ScheduledTransactionHandler();
		handler.setId(cursor.getInt(0));
		handler.setGID(parseDBStringField(cursor.getString(1)));
		handler.setDateGID(cursor.isNull(2)?null:new Date(cursor.getLong(2)));
		handler.setAmount(cursor.getDouble(3));

		// Flags stored as integers count as true only when equal to 1.
		handler.setAutoPay(cursor.getInt(4) == 1);
		handler.setCreationDate(cursor.isNull(5)?null:new Date(cursor.getLong(5)));
		handler.setCurrencyName(parseDBStringField(cursor.getString(6)));
		handler.setDesc(parseDBStringField(cursor.getString(7)));
		handler.setDisableExecution(cursor.getInt(8) == 1);
		handler.setDuration(cursor.getInt(9));
		handler.setDurationUnits(cursor.getInt(10));
		handler.setExecuteDate(cursor.isNull(11)?null:new Date(cursor.getLong(11)));
		handler.setExecutedTransactionsDatesArray(cursor.getBlob(12));
		handler.setExecutesCount(cursor.getInt(13));
		handler.setFee(cursor.getDouble(14));
		handler.setFirstExecuteDate(cursor.isNull(15)?null:new Date(cursor.getLong(15)));
		handler.setIsAPNNeedUpdate(cursor.getInt(16) == 1);
		handler.setIsAPNRegistered(cursor.getInt(17)==1);
		handler.setIsRepeatable(cursor.getInt(18)==1);
		handler.setLastExecuteDate(cursor.isNull(19)? null : new Date(cursor.getLong(19)));
		handler.setNotes(parseDBStringField(cursor.getString(20)));
		handler.setUpdatesCount(cursor.getInt(21));
		handler.setWaitingExecutesCount(cursor.getInt(22));
		handler.setCreationExchangeRate(cursor.getDouble(23));
		handler.setTransactionHandlerType(parseDBStringField(cursor.getString(24)));
		handler.setAccountId(cursor.getLong(25));
		handler.setRecipientAccountId(cursor.getLong(26));
		handler.setPayeeId(cursor.getLong(28));
		handler.setPaymentPlanId(cursor.getLong(29));
		handler.setLoanAccountId(cursor.getLong(30));

		return handler;
	}

	/**
	 * Lazily creates one shared instance from the application context. The class lock makes
	 * concurrent first calls build only one instance. Later calls still take the lock before
	 * returning it.
	 */
	public static DatabaseLayer getSharedLayer() {
		synchronized (DatabaseLayer.class) {
			if (instance == null) {
				instance = new DatabaseLayer(AppDelegate.getContext());
			}
			return instance;
		}
	}

	/**
	 * Reads a history string by position. Columns 4 to 8 are app-settings references for the
	 * last-used string of each entry kind, and a NULL reference reads as 0.
	 */
	private StringHistoryItem getStringHistoryItemFromCursor(Cursor cursor) {
		StringHistoryItem stringHistoryItem = new StringHistoryItem();
		stringHistoryItem.setId(cursor.getInt(0));
		stringHistoryItem.setDate(cursor.isNull(1)?null:new Date(cursor.getLong(1)));
		stringHistoryItem.setString(parseDBStringField(cursor.getString(2)));
		stringHistoryItem.setPayeeId(cursor.getLong(3));
		stringHistoryItem.setAppSettingsLastUsedDepositHistoryStringId(cursor.getLong(4));
		stringHistoryItem.setAppSettingsLastUsedReconcileHistoryStringId(cursor.getLong(5));
		stringHistoryItem.setAppSettingsLastUsedTransferHistoryStringId(cursor.getLong(6));
		stringHistoryItem.setAppSettingsLastUsedWithdrawHistoryStringId(cursor.getLong(7));
		stringHistoryItem.setAppSettingsLastUsedBudgetTransferHistoryStringId(cursor.getLong(8));

		return stringHistoryItem;
	}

	/**
	 * Reads a pending sync command by position. Only a stored 1 marks it pending. The object XML
	 * is passed through parseDBStringField like the other text fields.
	 */
	private SyncCommand getSyncCommandFromCursor(Cursor cursor) {
		SyncCommand syncCommand = new SyncCommand();
		syncCommand.setId(cursor.getInt(0));
		syncCommand.setCommandId(cursor.getInt(1));
		syncCommand.setIsPending(cursor.getInt(2) == 1);
		syncCommand.setObjectGID(parseDBStringField(cursor.getString(3)));
		syncCommand.setObjectType(cursor.getInt(4));
		syncCommand.setObjectXMLData(parseDBStringField(cursor.getString(5)));
		syncCommand.setOrder(cursor.getInt(6));
		syncCommand.setRevision(cursor.getInt(7));
		syncCommand.setUserId(cursor.getLong(8));
		syncCommand.setObjectXMLDataType(cursor.getInt(9));

		return syncCommand;
	}

	/**
	 * Reads a tag by position. The owning user id is read as an int.
	 */
	private Tag getTagFromCursor(Cursor cursor) {
		Tag tag = new Tag();

		tag.setId(cursor.getInt(0));
		tag.setGID(parseDBStringField(cursor.getString(1)));
		tag.setDateGID(cursor.isNull(2)?null:new Date(cursor.getLong(2)));
		tag.setName(parseDBStringField(cursor.getString(3)));
		tag.setUserId(cursor.getInt(4));

		return tag;
	}

	/**
	 * Pairs a tag with a scheduled transaction handler. Both ids are read as longs, and a NULL
	 * reads as 0.
	 */
	private TagSTHandlerLink getTagSTHandlerLinkFromCursor(Cursor cursor) {
		TagSTHandlerLink link = new TagSTHandlerLink();
		link.setId(cursor.getInt(0));
		link.setTagId(cursor.getLong(1));
		link.setScheduledTransactionHandlerId(cursor.getLong(2));

		return link;
	}

	/**
	 * Pairs a tag with a transaction. A NULL id reads as 0.
	 */
	private TagTransactionLink getTagTransactionLinkFromCursor(Cursor cursor) {
		TagTransactionLink tagTransactionLink = new TagTransactionLink();
		tagTransactionLink.setId(cursor.getInt(0));
		tagTransactionLink.setTagId(cursor.getLong(1));
		tagTransactionLink.setTransactionId(cursor.getLong(2));

		return tagTransactionLink;
	}

	/**
	 * The two budget ids are set only when their columns are non-null. For a NULL column the
	 * setter is skipped, so the object keeps its own default instead of receiving 0.
	 */
	private TransactionBudgetLink getTransactionBudgetLinkFromCursor(Cursor cursor) {
		TransactionBudgetLink tbl = new TransactionBudgetLink();
		tbl.setId(cursor.getLong(0));
		tbl.setCategoriesExpenses(cursor.getDouble(1));
		tbl.setExchangeRate(cursor.getDouble(2));

		if (!cursor.isNull(3)) {
			tbl.setBudgetId(cursor.getLong(3));
		}
		if (!cursor.isNull(4)) {
			tbl.setPastPeriodsBudgetId(cursor.getLong(4));
		}
		tbl.setTransactionId(cursor.getLong(5));

		return tbl;
	}

	/**
	 * Columns 0 to 32 are read without null checks, so a NULL number arrives as 0 and a NULL text
	 * as null. From column 33 on, each value is checked first so that a missing value reaches the
	 * boxed setter as null, not 0.
	 */
	private Transaction getTransactionFromCursor(Cursor cursor) {
		Transaction transaction = new Transaction();
		transaction.setId(cursor.getInt(0));
		transaction.setGID(parseDBStringField(cursor.getString(1)));
		transaction.setDateGID(cursor.isNull(2)?null:new Date(cursor.getLong(2)));
		transaction.setAmount(cursor.getDouble(3));
		transaction.setCheckbookChartNumber(cursor.getString(4));
		transaction.setCurrencyExchangeRate(cursor.getDouble(5));
		transaction.setDate(cursor.isNull(6)?null:new Date(cursor.getLong(6)));
		transaction.setDesc(parseDBStringField(cursor.getString(7)));
		transaction.setFee(cursor.getDouble(8));
		transaction.setFlags(cursor.getInt(9));
		transaction.setNotes(parseDBStringField(cursor.getString(10)));
		transaction.setReconciled(cursor.getInt(11)==1);
		transaction.setStatus(cursor.getInt(12));
		transaction.setReconcileAmount(cursor.getDouble(13));
		transaction.setTransactionType(parseDBStringField(cursor.getString(14)));
		transaction.setAccountId(cursor.getLong(15));
		transaction.setPayeeId(cursor.getLong(16));
		transaction.setRecipientAccountId(cursor.getLong(17));
		transaction.setRecipientTransactionId(cursor.getLong(18));
		transaction.setSenderAccountId(cursor.getLong(19));
		transaction.setSenderTransactionId(cursor.getLong(20));
		transaction.setIsVoidCheque(cursor.getInt(21) == 1);
		transaction.setRecipientBudgetId(cursor.getLong(22));
		transaction.setSenderBudgetId(cursor.getLong(23));
		transaction.setOriginalAmount(cursor.getDouble(25));
		transaction.setOriginalCurrency(cursor.getString(26));
		transaction.setOriginalExchangeRate(cursor.getDouble(27));
		transaction.setNumberOfShares(cursor.getDouble(28));
		transaction.setPricePerShare(cursor.getDouble(29));
		transaction.setSymbol(cursor.getString(30));
		transaction.setInvestmentHoldingId(cursor.getLong(31));
		transaction.setInvestmentSymbol(cursor.getString(32));
		transaction.setMarkedAsNewSinceDate(cursor.isNull(33)?null:new Date(cursor.getLong(33)));
		transaction.setAutoSkipLinkedScheduledTransactionGID(cursor.isNull(34)?null:cursor.getString(34));
		// The isNull check is what keeps an absent original fee apart from a real fee of 0.
		transaction.setOriginalFee(cursor.isNull(35)?null:cursor.getDouble(35));
		transaction.setOriginalFeeCurrency(cursor.isNull(36)?null:cursor.getString(36));
		transaction.setReconcileNumberOfShares(cursor.isNull(37)?null:cursor.getDouble(37));
		transaction.setOriginalSenderAmount(cursor.isNull(38)?null:cursor.getDouble(38));
		transaction.setOriginalSenderCurrency(cursor.isNull(39)?null:cursor.getString(39));
		transaction.setOriginalRecipientAmount(cursor.isNull(40)?null:cursor.getDouble(40));
		transaction.setOriginalRecipientCurrency(cursor.isNull(41)?null:cursor.getString(41));

		// The "from" and "to" triples, symbol, share count and holding id, describe the two sides
		// of a holding exchange. Each field is null when its column is NULL.
		transaction.setFromSymbol(cursor.isNull(42)?null:cursor.getString(42));
		transaction.setFromNumberOfShares(cursor.isNull(43)?null:cursor.getDouble(43));
		transaction.setFromInvestmentHoldingId(cursor.isNull(44)?null:cursor.getLong(44));

		transaction.setToSymbol(cursor.isNull(45)?null:cursor.getString(45));
		transaction.setToNumberOfShares(cursor.isNull(46)?null:cursor.getDouble(46));
		transaction.setToInvestmentHoldingId(cursor.isNull(47)?null:cursor.getLong(47));


		return transaction;
	}
	/**
	 * Builds a User from a row whose columns come in a fixed order, 0 to 10. The sync password
	 * column is handed to a different setter depending on a migration flag in private shared
	 * preferences.
	 */
	private User getUserFromCursor(Cursor cursor) {
		SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);

		User user = new User();
		user.setId(cursor.getInt(0));
		user.setProtectionPassword(parseDBStringField(cursor.getString(1)));
		user.setSyncEnabled(cursor.getInt(2) == 1);
		user.setSyncInitialImportDone(cursor.getInt(3) == 1);
		user.setSyncLogin(parseDBStringField(cursor.getString(4)));

		// before the migration the stored password is not yet encrypted
		if (prefs.getBoolean("PREFS_MIGRATION_TO_V7_NEEDED_USERS", false)){
			user.setSyncPassword(parseDBStringField(cursor.getString(5)));
		}else {
			user.setSyncPasswordEncrypted(parseDBStringField(cursor.getString(5)));
		}
		user.setSyncOperationsEnabled(cursor.getInt(6) == 1);
		user.setSyncRevision(cursor.getInt(7));
        user.setSyncUserId(cursor.getInt(8));
		user.setSyncMigrationState(cursor.getInt(9));
		user.setTouchIDEnabled(cursor.getInt(10) == 1);
		return user;
	}
	/**
	 * Links a refund transaction to the withdrawal it refunds. Column 1 is the refund and column 2
	 * the withdrawal, so swapping them would reverse the link.
	 */
	private WithdrawRefundTransactionLink getWithdrawRefundTransactionLinkFromCursor(Cursor cursor) {
		WithdrawRefundTransactionLink withdrawRefundTransactionLink = new WithdrawRefundTransactionLink();
		withdrawRefundTransactionLink.setId(cursor.getLong(0));
		withdrawRefundTransactionLink.setRefundTransactionId(cursor.getLong(1));
		withdrawRefundTransactionLink.setWithdrawTransactionId(cursor.getLong(2));

		return withdrawRefundTransactionLink;
	}

	private void lockDatabase(boolean lock) {
	}

	/**
	 * Maps an entity name to the string form of that object's id. The name must match the object's
	 * runtime class, or the cast throws ClassCastException, and getId() must not be null. An
	 * unrecognised name returns an empty string. The builder is an in/out parameter: for
	 * "Transaction" it is rewritten to "Transactions", so callers must read it back after this
	 * call instead of using the name they passed in.
	 */
	private String idOfObject(StringBuilder strClassName, Object obj) {
		String id = "";

		if (strClassName.toString().equals("AppSettings")) {
			id = ((AppSettings) obj).getId().toString();
		}
		else if (strClassName.toString().equals("Payee")) {
			id = ((Payee) obj).getId().toString();
		}
		else if (strClassName.toString().equals("CommonSettings")) {
			id = ((CommonSettings) obj).getId().toString();
		}
		else if (strClassName.toString().equals("Category")) {
			id = ((Category) obj).getId().toString();
		}
		else if (strClassName.toString().equals("User")) {
			id = ((User) obj).getId().toString();
		}
		else if (strClassName.toString().equals("CategoryAssigment")) {
			id = ((CategoryAssigment) obj).getId().toString();
		}
		else if (strClassName.toString().equals("Account")) {
			id = ((Account) obj).getId().toString();
		}
		else if (strClassName.toString().equals("AccountBudgetLink")) {
			id = ((AccountBudgetLink) obj).getId().toString();
		}
		else if (strClassName.toString().equals("Budget")) {
			id = ((Budget) obj).getId().toString();
		}
		else if (strClassName.toString().equals("Image")) {
			id = ((Image) obj).getId().toString();
		}
		else if (strClassName.toString().equals("CustomReport")) {
			id = ((CustomReport) obj).getId().toString();
		}
		else if (strClassName.toString().equals("ScheduledTransactionHandler")) {
			id = ((ScheduledTransactionHandler) obj).getId().toString();
		}
		else if (strClassName.toString().equals("StringHistoryItem")) {
			id = ((StringHistoryItem) obj).getId().toString();
		}
		else if (strClassName.toString().equals("SyncCommand")) {
			id = ((SyncCommand) obj).getId().toString();
		}
		else if (strClassName.toString().equals("Transaction")) {
			id = ((Transaction) obj).getId().toString();
			// the caller's name for transactions is replaced by "Transactions"
			strClassName.delete(0, strClassName.length());
			strClassName.append("Transactions");
		}
		else if (strClassName.toString().equals("TransactionBudgetLink")) {
			id = ((TransactionBudgetLink) obj).getId().toString();
		}
		else if (strClassName.toString().equals("WithdrawRefundTransactionLink")) {
			id = ((WithdrawRefundTransactionLink) obj).getId().toString();
		}
		else if (strClassName.toString().equals("CreditCard")) {
			id = ((CreditCard) obj).getId().toString();
		}
		else if (strClassName.toString().equals("AccountGroup")) {
			id = ((AccountGroup) obj).getId().toString();
		}
		else if (strClassName.toString().equals("OnlineBank")) {
			id = ((OnlineBank) obj).getId().toString();
		}
		else if (strClassName.toString().equals("OnlineBankAccount")) {
			id = ((OnlineBankAccount) obj).getId().toString();
		}
		else if (strClassName.toString().equals("OnlineBankUser")) {
			id = ((OnlineBankUser) obj).getId().toString();
		}
		else if (strClassName.toString().equals("PaymentPlanItem")) {
			id = ((PaymentPlanItem) obj).getId().toString();
		}
		else if (strClassName.toString().equals("PaymentPlan")) {
			id = ((PaymentPlan) obj).getId().toString();
		}
		else if (strClassName.toString().equals("CustomFormsOption")) {
			id = ((CustomFormsOption) obj).getId().toString();
		}
		else if (strClassName.toString().equals("Tag")) {
			id = ((Tag) obj).getId().toString();
		}
		else if (strClassName.toString().equals("TagTransactionLink")) {
			id = ((TagTransactionLink) obj).getId().toString();
		}
		else if (strClassName.toString().equals("TagSTHandlerLink")) {
			id = ((TagSTHandlerLink) obj).getId().toString();
		}
		else if (strClassName.toString().equals("InvestmentAccountTotalValue")) {
			id = ((InvestmentAccountTotalValue) obj).getId().toString();
		}
		else if (strClassName.toString().equals("InvestmentHolding")) {
			id = ((InvestmentHolding) obj).getId().toString();
		}

		return id;
	}
}

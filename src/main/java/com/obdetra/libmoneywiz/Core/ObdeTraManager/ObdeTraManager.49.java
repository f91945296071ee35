package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadDelegate;
import com.obdetra.libmoneywiz.Core.SearchHandlers.SearchThreadsManager;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentsRatesHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ObdeTraManager implements NotificationObserver {

	public Transaction sellInvestmentsShares(Account investmentAccount, String transactionGID, String investmentName, String assetClass, String holdingType, String cusip, Date transactionDate, String investmentSymbol, Double numberOfShares, Double pricePerShare, Double fees) {
		InvestmentHolding investmentHolding = investmentAccount.investmentHoldingForSymbol(investmentSymbol);
		if (investmentHolding == null) {
			// A holding created here starts at zero shares, so after the subtraction below its
			// share count is the negative of the shares sold.
			investmentHolding = createInvestmentHoldingForAccount(investmentAccount, investmentAccount.getInvestmentObjectType(), assetClass, holdingType, investmentName, cusip, investmentSymbol, 0.0d, pricePerShare);

			// When no online quote exists, the sale price is stored as the manual price for the
			// trade day so the holding has a price for that date.
			if (!investmentHolding.isPricePerShareAvailableOnline()) {
				// The key is the trade date with its time stripped and converted to UTC, so any
				// sale time on one calendar day maps to the same entry.
				Date positionDate = DateHelper.convertDateToUTC(DateHelper.timelessDateFromDate(transactionDate));
				HashMap<Date, Double> historicalPrices = new HashMap<>();
				historicalPrices.put(positionDate, pricePerShare);
				investmentHolding.setManualHistoricalPricesPerShare(historicalPrices);
			}
		}

		Transaction sellTransaction = dataAccessor.createInvestmentSellTransactionForInvestmentWithGID(transactionGID, investmentAccount, investmentHolding, investmentSymbol, investmentName, transactionDate, numberOfShares, pricePerShare, fees);

		if (investmentHolding != null) {
			// This runs before any setter so it captures the holding as it was before the sale;
			// every mutator in this class follows the same order.
			investmentHolding.saveObjectDataXML();
			// The sold amount is subtracted from the current count, e.g. 10 held and 4 sold leaves
			// 6.
			investmentHolding.setNumberOfShares(investmentHolding.getNumberOfShares() - numberOfShares);
			investmentHolding.setHoldingType(holdingType);
			investmentHolding.setAssetClass(assetClass);
			investmentHolding.setCusip(cusip);

			// A cached quote takes precedence; the sale price becomes the current price only when
			// the cache has nothing for this symbol, type and account currency.
			Object investmentInfo = InvestmentsRatesHelper.getDefaultHelper().getStockInfoFromCache(investmentSymbol, investmentHolding.getInvestmentObjectType(), investmentAccount.getCurrencyName());
			if (investmentInfo == null)
				investmentHolding.setPricePerShare(pricePerShare);

			updateEntity(investmentHolding);
		}

		investmentAccount.saveObjectDataXML();
		// Cached balances are dropped so the next read reflects the new sell transaction.
		investmentAccount.invalidateBalanceCache();
		updateEntity(investmentAccount);

		if (investmentHolding != null) {
			// Notifications are posted only after both entities are updated, so observers read the
			// post-sale state.
			postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", investmentHolding);
		}
		postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", investmentAccount);

		saveData();

		return sellTransaction;
	}
	public boolean sendPasswordForSyncAccount(String syncAccountLogin, String userEmail) {
		// A null result from the sync service means the request succeeded. Only the email is sent;
		// the login argument is not used.
		return (SyncService.sharedSyncService().requestForgotenPasswordForLogin(userEmail) == null);
	}
	public void setAllTransactionsReconciled(java.util.List<Transaction> transactions) {
		// Null entries are skipped. Each transaction gets its own notification, but there is only
		// one save, after the loop.
		for (int i=0; i<transactions.size(); i++) {
			Transaction transaction = transactions.get(i);
			if (transaction != null) {
				transaction.saveObjectDataXML();
				transaction.setReconciled(true);
				updateEntity(transaction);

				postNotificationName("MWM_EVENT_TRANSACTION_RECONCILE_CHANGED", transaction);
			}
		}
		saveData();
	}

	public void setBackgroundSyncWiFiOnly(boolean wiFiOnly) {
		SharedPreferences sharedPref = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("BACKGROUND_SYNC_WI_FI_ONLY", wiFiOnly);
		editor.commit();
	}

	public void setBalanceDisplayMode(int mode, Account account) {
		// When the mode is already set, this returns early with no snapshot, notification or save.
		if (account.getBalanceDisplayMode().intValue() == mode)
			return;

		account.saveObjectDataXML();
		account.setBalanceDisplayMode(mode);
		updateEntity(account);

		postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", account);

		saveData();
	}

	public void setBalanceDisplayMode(int mode, Budget budget) {
		budget.saveObjectDataXML();
		budget.setBalanceDisplayMode(mode);
		updateEntity(budget);

		postNotificationName("MWM_EVENT_BUDGET_CHANGED", budget);

		saveData();
	}

	public void setBalanceDisplayModeUsingTransactionsStatus(int transactionStatus, Account account) {
		int balanceDisplayMode = Account.balanceDisplayModeFromTransactionsStatus(transactionStatus);
		ObdeTraManager.sharedManager().setBalanceDisplayMode(balanceDisplayMode, account);
	}

	public void setBudgetTransactionPanel1Mode(int mode) {
		AppSettings userSettings = getUser().getAppSettings();
		userSettings.saveObjectDataXML();
		userSettings.setBudgetTransactionsPanel1Mode(mode);
		updateEntity(userSettings);
		saveData();
		postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", getUser().getAppSettings());
	}

	public void setBudgetTransactionPanel2Mode(int mode) {
		AppSettings userSettings = getUser().getAppSettings();
		userSettings.saveObjectDataXML();
		userSettings.setBudgetTransactionsPanel2Mode(mode);
		updateEntity(userSettings);
		saveData();
		postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", getUser().getAppSettings());
	}

	public void setDismissButtonWasPressedInObdeTraIsAvailableOnManyPlatformsAlert(boolean wasPressed) {
		SharedPreferences pref = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// The flag is stored as an int, 1 or 0, so readers must use getInt rather than getBoolean.
		editor.putInt("dismissButtonWasPressedInObdeTraIsAvailableOnManyPlatformsAlert", wasPressed ? 1 : 0);
		editor.commit();
	}

	public void setForexAccountPanel1Mode(int mode) {
		AppSettings userSettings = getUser().getAppSettings();
		userSettings.saveObjectDataXML();
		userSettings.setForexAccountPanel1Mode(mode);
		updateEntity(userSettings);
		postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", userSettings);
		saveData();
	}

	public void setInvestmentAccountPanel1Mode(int mode) {
		AppSettings userSettings = getUser().getAppSettings();
		userSettings.saveObjectDataXML();
		userSettings.setInvestmentAccountPanel1Mode(mode);
		updateEntity(userSettings);
		postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", userSettings);
		saveData();
	}

	public void setLocalCurrency(String currency)
	{
		// The comparison ignores case, so "usd" and "USD" count as the same currency and trigger
		// nothing.
		if (!ObdeTraManager.safeEquals(getUser().getAppSettings().getDefaultCurrency().toLowerCase(), currency.toLowerCase()))
		{
			AppSettings userSettings = getUser().getAppSettings();
			userSettings.setDefaultCurrency(currency);
			updateEntity(userSettings);

			postNotificationName("MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED", currency);

			saveData();
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public void setQuickExpenseTransactionAccounts(ArrayList<Account> accounts)
	{
		SharedPreferences quickExpensePreferences = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = quickExpensePreferences.edit();

		// A set keeps each GID once and does not keep list order.
		Set arraySet = new HashSet();
		for (Account account : accounts)
		{
			arraySet.add(account.getGID());
		}

		// This overload writes a string set to "MW_PREFFS". The List overload below writes a
		// comma-joined string under the same key to "LibraryPreferences". Java picks the overload
		// from the argument's compile-time type, so an ArrayList variable lands here.
		editor.putStringSet("QUICK_EXPENSE_TRANSACTION_ACCOUNTS_ARRAY", (Set<String>) arraySet);
		editor.commit();
	}

	public void setProtectionTimeout(int timeout) {
		AppSettings userSettings = getUser().getAppSettings();
		// When the timeout is unchanged, nothing is saved or posted.
		if (userSettings.getProtectionTimeout().intValue() == timeout)
			return;

		userSettings.saveObjectDataXML();
		userSettings.setProtectionTimeout(timeout);
		updateEntity(userSettings);

		saveData();

		postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", userSettings);
	}

	public void setQuickExpenseTransactionAccounts(java.util.List<Account> accounts) {

		// Each GID is followed by a comma. For GIDs "a" and "b" this gives "a,b," before trimming
		// and "a,b" after. An empty list stores "".
		String accountsGIDs = "";
		for (Account account : accounts) {
			accountsGIDs += account.getGID() + ",";
		}

		// drop the trailing separator
		if (accountsGIDs.length() > 0)
			accountsGIDs = accountsGIDs.substring(0, accountsGIDs.length() - 1);

		SharedPreferences sharedPref = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("QUICK_EXPENSE_TRANSACTION_ACCOUNTS_ARRAY", accountsGIDs);
		// apply() writes asynchronously, unlike the commit() calls elsewhere in this class.
		editor.apply();
	}

	public void setScheduledTransactionPanel1TimePeriod(int days) {
		AppSettings userSettings = getUser().getAppSettings();
		userSettings.savedObjectDataXML();
		userSettings.setScheduledTransactionsPanel1TimePeriod(NumberHelper.intNumber(days));
		updateEntity(userSettings);
		saveData();

		postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", userSettings);
	}

	public void setScheduledTransactionPanel2TimePeriod(int days) {
		AppSettings userSettings = getUser().getAppSettings();
		userSettings.savedObjectDataXML();
		userSettings.setScheduledTransactionsPanel2TimePeriod(NumberHelper.intNumber(days));
		updateEntity(userSettings);
		saveData();

		postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", userSettings);
	}

	public void setShowHiddenAccounts(boolean showHiddenAccounts) {
		SharedPreferences sharedPref = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("SHOW_HIDDEN_ACCOUNTS", showHiddenAccounts);
		editor.commit();
	}

	public void setTransactionDescriptionDisplayMode(int mode) {
		AppSettings userSettings = getUser().getAppSettings();
		userSettings.saveObjectDataXML();
		userSettings.setTransactionDescriptionDisplayMode(mode);
		updateEntity(userSettings);
		saveData();

		postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", userSettings);
	}

	public void setTransactionReconciled(Transaction transaction) {
		transaction.saveObjectDataXML();
		// This flips the current flag; the overload below sets an explicit value instead.
		transaction.setReconciled(!transaction.getReconciled());
		updateEntity(transaction);
		saveData();

		postNotificationName("MWM_EVENT_TRANSACTION_RECONCILE_CHANGED", transaction);
	}

	public void setTransactionReconciled(Transaction transaction, boolean reconciled) {
		transaction.saveObjectDataXML();
		transaction.setReconciled(reconciled);
		updateEntity(transaction);
		saveData();

		postNotificationName("MWM_EVENT_TRANSACTION_RECONCILE_CHANGED", transaction);
	}

	public void setTransactionSortField(String fieldName, boolean ascending) {
		SharedPreferences sharedPref = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("tr_tbl_sort_field", fieldName);
		editor.putBoolean("tr_tbl_sort_asc", ascending);
		editor.apply();

		// Observers receive the keys "fieldName" and "isAsc". The same values are also persisted
		// under "tr_tbl_sort_field" and "tr_tbl_sort_asc".
		Map<String, Object> params = new HashMap<>();
		params.put("fieldName", fieldName);
		params.put("isAsc", ascending);

		postNotificationName("MWM_EVENT_TRANSACTION_SORTING_CHANGED", params);
	}

	public boolean setUserProtectionDeleteOnWrongReties(boolean deleteOnWrongRetries) {
		AppSettings userSettings = getUser().getAppSettings();
		userSettings.saveObjectDataXML();
		userSettings.setIsDeleteDataOn10PasswordRetries(deleteOnWrongRetries);
		updateEntity(userSettings);

		postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", userSettings);

		// The caller gets the result of the save, not of the setting change.
		return saveData();
	}

	public boolean setUserProtectionPassword(String password) {
		return setUserProtectionPassword(password, false);
	}

	public NSError setUserSyncPassword(String newPassword) {
		User user = getUser();
		// The server change uses the stored current password. The local password is updated only
		// when the server returns no error, so a failure leaves the stored one in place.
		NSError changePassError = SyncService.sharedSyncService().changePasswordForUser(user.getSyncLogin(), user.getSyncPassword(), newPassword);

		if (changePassError == null) {
			user = getUser();
			user.setSyncPassword(newPassword);
			updateEntity(user);
			saveData();
		}

		return changePassError;
	}

	public void setWrongPasswordAttemptCountLeft(int count) {
		SharedPreferences sharedPref = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("PASSWORD_PROTECTION_ATTEMPTS_COUNT", count);
		editor.commit();
	}

	public boolean shouldDisplayRatingsReminder() {
		// Any non-Wi-Fi connection suppresses the reminder before the database is touched.
		if (!isConnectedWifi(AppDelegate.getContext()))
			return false;

		// The count must exceed 50, so 51 transactions is the minimum.
		boolean transactionsEnough = transactionsCountOfCurrentUser() > 50;
		if (!transactionsEnough)
			return false;

		User currentUser = ObdeTraManager.sharedManager().getUser();

		// For an account to qualify, its latest transaction must be no older than 2 days ago and
		// its earliest no newer than 29 days ago. That means roughly four weeks of use that is
		// still ongoing.
		Date notEarlierThan = DateHelper.dateWithDaysCountAgo(2);
		Date notLaterThan = DateHelper.dateWithDaysCountAgo(29);

		boolean isSuitableDateFromNotLater = false;
		boolean isSuitableDateToEarlier = false;

		// The loop stops at the first account meeting both conditions. Otherwise the flags hold
		// the last account's result, and an empty account list yields false.
		for (Account acc : currentUser.getAccounts()) {
			isSuitableDateToEarlier = DateHelper.isDateLaterOrSameAsDate(acc.transactionsHistoryMaxDate(), notEarlierThan);
			isSuitableDateFromNotLater = DateHelper.isDateEarlierOrSameAsDate(acc.transactionsHistoryMinDate(), notLaterThan);

			if (isSuitableDateFromNotLater && isSuitableDateToEarlier)
				break;
		}

		boolean wasUserUsingAppForSpecifiedTimeInterval = isSuitableDateFromNotLater && isSuitableDateToEarlier;

		return wasUserUsingAppForSpecifiedTimeInterval;
	}

	public boolean showHiddenAccounts() {
		boolean show;
		try {
			SharedPreferences sharedPref = AppDelegate.getContext().getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
			// A missing key, or any exception while reading preferences, defaults to showing
			// hidden accounts.
			show = sharedPref.getBoolean("SHOW_HIDDEN_ACCOUNTS", true);
		} catch (Exception e) {
			show = true;
		}

		return show;
	}

	public void skipScheduleTransaction(ScheduledTransactionHandler transactionHandler)
	{
		Date transactionDate;

		// A one-off schedule skips its execute date; a repeating one skips its earliest waiting
		// date.
		if (!transactionHandler.getIsRepeatable())
			transactionDate = transactionHandler.getExecuteDate();
		else
			transactionDate = transactionHandler.firstWaitingExecuteDate();

		decreaseScheduledTransactionWaitingExecuteCount(transactionHandler);

		// A skip is counted as an execution and its date recorded as executed, so the same
		// occurrence is not offered again.
		transactionHandler.setExecutesCount(transactionHandler.getExecutesCount() + 1);
		transactionHandler.setIsAPNNeedUpdate(true);
		transactionHandler.addExecutedTransactionDate(transactionDate);

		updateEntity(transactionHandler);
		postNotificationName("MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED", transactionHandler);
		saveData();
	}

	private ScheduledExecutorService onlineBankingScheduledThreadPool;
	private ScheduledExecutorService onlineBankingUsersInfoScheduledPool;
	private boolean useFastUpdateOB;
	private boolean isObHandlerStarted;

	private ScheduledExecutorService syncReceiptsScheduledThreadPool;
	private boolean useFastUpdateSyncReceipts;
	private boolean isSyncReceiptsHandlerStarted;

	private Runnable onOnlineBankAccountsHandlerTimer;
	private Runnable onOnlineBankUsersInfoHandlerTimer;
	private Runnable onSyncReceiptsHandlerTimer;

	public DataAccessor dataAccessor;
	private SearchThreadsManager searchThreadsManager;

	public void startOnlineBankAccountHandler(final boolean useFastUpdate) {
		// The pools are rebuilt only when the speed changes or they have not yet started; repeat
		// calls with the same mode are ignored.
		if (useFastUpdateOB == useFastUpdate && isObHandlerStarted)
			return;

		// users
		if (onlineBankingUsersInfoScheduledPool != null) {
			// shutdown() stops future runs but lets a task already in progress finish.
			onlineBankingUsersInfoScheduledPool.shutdown();
		}
		onlineBankingUsersInfoScheduledPool = null;
		onlineBankingUsersInfoScheduledPool = Executors.newSingleThreadScheduledExecutor();
		// User info refreshes 3 s after start and then every 300 s (5 min), whatever the speed
		// mode.
		onlineBankingUsersInfoScheduledPool.scheduleAtFixedRate(onOnlineBankUsersInfoHandlerTimer, 3, (5 * 60), TimeUnit.SECONDS);

		// accounts
		if (onlineBankingScheduledThreadPool != null) {
			onlineBankingScheduledThreadPool.shutdown();
		}
		onlineBankingScheduledThreadPool = null;
		onlineBankingScheduledThreadPool = Executors.newScheduledThreadPool(1, new ThreadFactory() {
			@Override
			public Thread newThread(@NonNull Runnable r) {
				Thread thread = Executors.defaultThreadFactory().newThread(r);
				// Polling threads run at minimum priority to stay behind UI work.
				thread.setPriority(Thread.MIN_PRIORITY);
				return thread;
			}
		});

		if (useFastUpdate) {
			// Fast mode polls every 15 s. Slow mode starts after 10 s and then runs every 900 s
			// (15 min).
			onlineBankingScheduledThreadPool.scheduleAtFixedRate(onOnlineBankAccountsHandlerTimer, 15, 15, TimeUnit.SECONDS);
		} else {
			onlineBankingScheduledThreadPool.scheduleAtFixedRate(onOnlineBankAccountsHandlerTimer, 10, (15 * 60), TimeUnit.SECONDS);
		}
		useFastUpdateOB = useFastUpdate;
		isObHandlerStarted = true;
	}

	public void startSearchThreadForAccountTransactions(Account account, int transactionsCount, int pageNumber, String searchString, String fieldName, boolean isAscending, Object delegate) {
		// The delegate is cast without a check, so anything other than a SearchThreadDelegate
		// throws ClassCastException.
		searchThreadsManager.startSearchThreadForAccountTransactions(account, transactionsCount, pageNumber, searchString, fieldName, isAscending, (SearchThreadDelegate) delegate, true);
	}

	public void startSearchThreadForAccountTransactionsV2(Account account, int transactionsCount, int pageNumber, String searchString, String fieldName, boolean isAscending, Object delegate, int pageCount) {
		// The V2 call passes pageCount ahead of fieldName, an argument order that differs from
		// this method's parameters.
		searchThreadsManager.startSearchThreadForAccountTransactionsV2(account, transactionsCount, pageNumber, searchString, pageCount, fieldName, isAscending, (SearchThreadDelegate) delegate, true);
	}

	public void startSearchThreadForAllAccountsTransactions(java.util.List<Account> accounts, int transactionsCount, int pageNumber, String searchString, String fieldName, boolean isAscending, Object delegate) {
		searchThreadsManager.startSearchThreadForAllAccountsTransactions(accounts, transactionsCount, pageNumber, searchString, fieldName, isAscending, (SearchThreadDelegate) delegate, true);
	}

	public void startSearchThreadForAllAccountsTransactionsV2(java.util.List<Account> accounts, int transactionsCount, int pageNumber, String searchString, String fieldName, boolean isAscending, Object delegate, int pageCount) {
		searchThreadsManager.startSearchThreadForAllAccountsTransactionsV2(accounts, transactionsCount, pageNumber, searchString, pageCount, fieldName, isAscending, (SearchThreadDelegate) delegate, true);
	}

	public void startSearchThreadForBudgetTransactions(Budget budget, int transactionsCount, int pageNumber, String searchString, String fieldName, boolean isAscending, Object delegate) {
		searchThreadsManager.startSearchThreadForBudgetTransactions(budget, transactionsCount, pageNumber, searchString, fieldName, isAscending, (SearchThreadDelegate) delegate, true);
	}

	public void startSearchThreadForScheduledTransactionsType(int scheduledTransactionType, String searchString, String fieldName, boolean isAscending, Object delegate) {
		// A null period means the search is not limited to a date range.
		searchThreadsManager.startSearchThreadForScheduledTransactionsType(scheduledTransactionType, null, searchString, fieldName, isAscending, (SearchThreadDelegate) delegate, true);
	}

	public void startSearchThreadForScheduledTransactionsType(int scheduledTransactionType, Date selectedPeriodToLimit, String searchString, String fieldName, boolean isAscending, Object delegate) {
		searchThreadsManager.startSearchThreadForScheduledTransactionsType(scheduledTransactionType, selectedPeriodToLimit, searchString, fieldName, isAscending, (SearchThreadDelegate) delegate, true);
	}

	public void startSyncReceiptsHandler(final boolean useFastUpdate) {
		if (useFastUpdateSyncReceipts == useFastUpdate && isSyncReceiptsHandlerStarted)
			return;

		// receipts
		if (syncReceiptsScheduledThreadPool != null) {
			syncReceiptsScheduledThreadPool.shutdown();
		}
		syncReceiptsScheduledThreadPool = null;
		syncReceiptsScheduledThreadPool = Executors.newScheduledThreadPool(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = Executors.defaultThreadFactory().newThread(r);
				thread.setPriority(Thread.MIN_PRIORITY);
				return thread;
			}
		});

		if (useFastUpdate) {
			// Both modes repeat every 30 s; only the first delay differs, 2 s versus 5 s.
			syncReceiptsScheduledThreadPool.scheduleAtFixedRate(this.onSyncReceiptsHandlerTimer, 2, 30, TimeUnit.SECONDS);
		} else {
			syncReceiptsScheduledThreadPool.scheduleAtFixedRate(this.onSyncReceiptsHandlerTimer, 5, 30, TimeUnit.SECONDS);
		}
		useFastUpdateSyncReceipts = useFastUpdate;
		isSyncReceiptsHandlerStarted = true;
	}

}

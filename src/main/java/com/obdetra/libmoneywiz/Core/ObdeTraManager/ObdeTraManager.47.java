package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.content.Context;
import android.content.SharedPreferences;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankServicesFactory;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankUserInfo;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ObdeTraManager implements NotificationObserver {

    public DataAccessor dataAccessor;

    /**
     * Sync payloads encode a missing number as the string "(null)". That string, null, or text
     * that does not parse all give null. A non-String object also yields null, because the
     * ClassCastException is caught inside the try.
     */
    public Integer parseSyncInteger(Object obj){
        String objNumber = (String)obj;
        try {
            if (objNumber != null && objNumber.equals("(null)")) {
                return null;
            }
            return Integer.parseInt(objNumber);
        } catch (Exception e) {
            return null;
        }
    }
    public Long parseSyncLong(Object obj){
        String objNumber = (String)obj;
        try {
            if (objNumber != null && objNumber.equals("(null)")) {
                return null;
            }
            return Long.parseLong(objNumber);
        } catch (Exception e) {
            return null;
        }
    }

    public void postNotificationName(String notificationName, Object notificationObject) {
        postNotificationName(notificationName, notificationObject, null);
    }

    public void postNotificationSyncMigrationCompleted() {
        // Data is saved before observers are told the migration ended, so they read the persisted
        // state.
        saveData();
        postNotificationName("MWM_EVENT_SYNC_MIGRATION_ENDED", null);
    }
    public boolean processUpdateCommandCreditCard(SyncCommandDTO commandDTO)
    {
        boolean result = false;

        // disable sync command tracking while applying command changes on data layer.
        this.disableSyncCommandsTracking();

        CreditCard creditCard = (CreditCard)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(commandDTO.objectGID);

        switch (commandDTO.commandId)
        {
            // Commands 1 and 0 are handled the same way: the card is created when its GID is
            // unknown locally and edited otherwise, so a command can arrive for a card never seen
            // before.
            case 1:
                if(creditCard == null){
                    if(this.createSyncCreditCardWithSyncCommand(commandDTO)) {
                        result = true;
                    }
                } else {
                    if(this.editSyncCreditCardWithSyncCommand(commandDTO)){
                        result = true;
                    }
                }
                break;
            case 0:
                if(creditCard == null){
                    if(this.createSyncCreditCardWithSyncCommand(commandDTO)) {
                        result = true;
                    }
                } else {
                    if(this.editSyncCreditCardWithSyncCommand(commandDTO)){
                        result = true;
                    }
                }
                break;
            // Deleting an unknown card is a no-op and returns false, but the command is still
            // committed below.
            case 2: // delete credit card
                if(creditCard != null){
                    this.deleteCreditCard(creditCard);
                    result = true;
                }
                break;
            default:
                break;
        }

        this.updateCommitCommandsQueueWithSyncCommand(commandDTO);
        this.enableSyncCommandsTracking();

        return result;
    }

    public void refreshOnlineBankAccount(Account acct, final OnlineBankService.OnlineBankServiceDelegate completionBlockDelegate) {
        final OnlineBankAccount onlAcct = acct.getOnlineBankAccount();
        if(onlAcct == null){
            if (completionBlockDelegate != null) {
                completionBlockDelegate.completeBlockError(-1, new NSError("Already refreshing or not online account.", 3));
            }
            return;
        }
        final OnlineBankUser bankUser = onlAcct.getOnlineUser();
        OnlineBankService bankService;

        // A bank user that is already refreshing is rejected with error code 3, so at most one
        // refresh runs per bank user.
        if (acct.isOnlineAccount() && bankUser != null && !bankUser.isRefreshing()) {


            // The service is built from the bank's own user when one exists, and falls back to the
            // current user otherwise.
            bankService = OnlineBankServicesFactory.serviceByBankUser((bankUser != null && bankUser.getOnlineBank() != null && bankUser.getOnlineBank().getUser() != null) ? bankUser.getOnlineBank().getUser() : getUser(), bankUser);
            // When no service exists for this bank user, this returns before the refreshing flag
            // is set, and the caller is never called back.
            if (bankService == null) return;

            bankUser.setIsRefreshing(true);
            updateEntity(bankUser);
            notifyBankUserRefreshStarted(bankUser);

            // This shared success path stores the refresh outcome, clears the refreshing flag and
            // then re-syncs every linked account. It always returns false after notifying the
            // caller with (-1, null).
            OnlineBankService.OnlineBankServiceDelegate localRefreshSuccessBlock = new OnlineBankService.OnlineBankServiceDelegate() {
                @Override
                public boolean completeBlock(int requestId, Object object) {



                    OnlineBankUserInfo info = (OnlineBankUserInfo) object;

                    bankUser.saveObjectDataXML();
                    bankUser.setLastRefreshDate(info.getLastSuccessRefreshDate());
                    bankUser.setLastRefreshError(info.getLastRefreshAttemptError());
                    // A partial fetch with no reported error is still recorded as error 2002, so
                    // the user does not see a clean refresh.
                    if (bankUser.getLastRefreshError() == null && info.isPartialDataFetched()) {
                        NSError error = new NSError("OnlineBankErrorDomain", 2002);
                        error.localizedDescription = LSTR("LBL_LOGIN_ERROR_UNEXPECTED");
                        bankUser.setLastRefreshError(error);
                    }
                    bankUser.setIsRefreshing(false);
                    bankUser.setNextPossibleRefreshDate(info.getNextPossibleRefreshDate());
                    updateEntity(bankUser);



                    postNotificationName("MWM_EVENT_ONLINE_BANK_USER_CHANGED", bankUser);
                    notifyBankUserRefreshEnded(bankUser);

                    for (OnlineBankAccount oba : bankUser.getOnlineAccounts()) {
                        Account acc = oba.getAccount();

                        // Online accounts not linked to a local Account are skipped rather than
                        // synced.
                        if (acc == null) {

                            continue;
                        }
                        syncOnlineBankAccount(acc);
                    }
                    if(completionBlockDelegate!=null){
                        completionBlockDelegate.completeBlock(-1,null);
                    }
                    return false;
                }

                @Override
                public void completeBlockError(int requestId, NSError error) {
                    // Unlike the other error paths, this call does not check the delegate for
                    // null.
                    completionBlockDelegate.completeBlockError(requestId, error);
                }
            };

            // The refreshing flag is set, stored and announced a second time here. Removing either
            // block changes how many refresh-started notifications observers receive.
            bankUser.setIsRefreshing(true);
            updateEntity(bankUser);
            notifyBankUserRefreshStarted(bankUser);

            bankService.fetchBankUserComplete(-1,  new OnlineBankService.OnlineBankServiceDelegate() {
                @Override
                public boolean completeBlock(int requestId, Object object) {

                    OnlineBankUserInfo bankUserInfo = (OnlineBankUserInfo)object;



                    // Uses the bank's own refresh result only when it is strictly newer than what
                    // we stored; a null stored date also counts as newer. Otherwise a fresh
                    // refresh is requested, so an equal date never skips the new refresh.
                    if (bankUserInfo.getLastSuccessRefreshDate() != null && (bankUser.getLastRefreshDate() == null || DateHelper.isDateLaterThanDate(bankUserInfo.getLastSuccessRefreshDate(), bankUser.getLastRefreshDate()))) {
                        localRefreshSuccessBlock.completeBlock(-1, bankUserInfo);
                    } else {

                        bankService.refreshBankUserData( bankUser, new OnlineBankService.OnlineBankServiceDelegate() {
                            @Override
                            public boolean completeBlock(int requestId, Object object) {
                                localRefreshSuccessBlock.completeBlock(-1, object);
                                return true;
                            }
                            @Override
                            public void completeBlockError(int requestId, final NSError error) {


                                bankUser.saveObjectDataXML();
                                bankUser.setIsRefreshing(false);
                                HashMap<String, Object> dict = null;
                                if (error!=null) {
                                    dict = error.dict;
                                }


                                // Error code 2 that carries "next_refresh_date" uses the bank's
                                // own earliest retry time. Code 0 waits for the service's refresh
                                // timeout, and anything else waits 30 minutes (1800000 ms).
                                if (
                                        (error != null && error.code == 2) &&
                                                dict != null && dict.containsKey("next_refresh_date")
                                        ) {
                                    bankUser.setNextPossibleRefreshDate((Date) error.dict.get("next_refresh_date"));
                                } else if(error != null && error.code == 0) {
                                    bankUser.setNextPossibleRefreshDate(new Date(new Date().getTime()+bankService.getBankUserDataRefreshTimeout()));
                                } else {
                                    NSError newError = error;
                                    NSError otherOriginalError = null;
                                    // A wrapped "OnlineBankRefreshErrorOtherOriginalErrorKey"
                                    // error keeps the outer domain and dict but takes the inner
                                    // error's code. That code is what gets stored on the bank
                                    // user.
                                    if (error != null && error.dict != null && error.dict.containsKey("OnlineBankRefreshErrorOtherOriginalErrorKey") && newError.dict.get("OnlineBankRefreshErrorOtherOriginalErrorKey") instanceof  NSError) {
                                        otherOriginalError = (NSError) error.dict.get("OnlineBankRefreshErrorOtherOriginalErrorKey");
                                    }
                                    if (otherOriginalError != null) {
                                        newError = new NSError(error.domain, otherOriginalError.code, error.dict);
                                    }
                                    // This is reached with a null error only when no error came
                                    // back at all. A partial fetch is then still recorded as error
                                    // 2002, so the user is not shown a clean refresh.
                                    if (newError == null && bankUserInfo.isPartialDataFetched()) {
                                        newError = new NSError("OnlineBankErrorDomain", 2002);
                                        newError.localizedDescription = LSTR("LBL_LOGIN_ERROR_UNEXPECTED");

                                    }
                                    bankUser.setLastRefreshError(newError);
                                    bankUser.setNextPossibleRefreshDate(new Date((new Date()).getTime()+1800000L));
                                }
                                updateEntity(bankUser);

                                postNotificationName("MWM_EVENT_ONLINE_BANK_USER_CHANGED", bankUser);
                                notifyBankUserRefreshEnded(bankUser);
                                if(completionBlockDelegate != null){
                                    // The caller receives the raw error passed in, not the
                                    // rewritten one stored on the bank user.
                                    completionBlockDelegate.completeBlockError(-1,error);
                                }
                            }
                        });
                    }
                    return false;
                }

                // When the status fetch fails, the caller gets a generic error instead of the
                // service's error. Code 6 in "OnlineBankErrorDomain" maps to 5, and every other
                // error maps to 1000. The real error is still stored on the bank user.
                @Override
                public void completeBlockError(int requestId, NSError error) {

                    bankUser.saveObjectDataXML();
                    bankUser.setIsRefreshing(false);
                    bankUser.setLastRefreshError(error);
                    bankUser.setNextPossibleRefreshDate(new Date((new Date()).getTime()+1800000L));
                    updateEntity(bankUser);

                    postNotificationName("MWM_EVENT_ONLINE_BANK_USER_CHANGED", bankUser);
                    notifyBankUserRefreshEnded(bankUser);
                    if(completionBlockDelegate != null){
                        if(error.domain != null && error.domain.equals("OnlineBankErrorDomain") && error.code == 6) {
                            NSError error1 = new NSError("OnlineBankErrorDomain", 5);
                            error1.localizedDescription = "Can't fetch bank user info.";
                            completionBlockDelegate.completeBlockError(-1,error1);
                        } else {
                            NSError error1 = new NSError("OnlineBankErrorDomain", 1000);
                            error1.localizedDescription = "Can't fetch bank user info to check lastSuccessRefreshDate.";
                            completionBlockDelegate.completeBlockError(-1,error1);
                        }
                    }
                }
            }); // checking bank refresh status

        } else {
            if(completionBlockDelegate != null){
                completionBlockDelegate.completeBlockError(-1,new NSError("Already refreshing or not online account.",3));
            }
        }
    }

    public List<Account> quickExpenseTransactionAccounts() {
        Context context = AppDelegate.getContext();
        SharedPreferences preferences = context.getSharedPreferences("LibraryPreferences", Context.MODE_PRIVATE);
        String accountGIDs = preferences.getString("QUICK_EXPENSE_TRANSACTION_ACCOUNTS_ARRAY", "");
        String[] accountGIDsArray = StringsHelper.customSplitFromString(accountGIDs, ",");
        List<Account> accounts = new ArrayList<Account>();
        User main = getUser();
        // A single stale GID, or an account belonging to another user, makes the whole list null
        // rather than being dropped. An empty preference is handled by customSplitFromString.
        for(String accountGID: accountGIDsArray){
            Account account = dataAccessor.fetchAccountSyncObjectWithGID(accountGID);
            if(account != null && main.getId().longValue() == account.getUserId().longValue()){
                accounts.add(account);
            }else {
                return null;
            }
        }
        return accounts;
    }
    public int protectionTimeout() {
        return getUser().getAppSettings().getProtectionTimeout();
    }
    public void reSubmitSubscriptionInfoToSilverWizIfNeeded() {
        String date_key = "yodlee-expiredate-";
        Date last_expire_date;
        User user = getUser();
        StringBuilder username = new StringBuilder();
        StringBuilder password = new StringBuilder();
        _getYodleeServiceConsumerCredentials(user, username, password);
        // No stored credentials means nothing is submitted. The last known expiry is stored per
        // username under "yodlee-expiredate-" plus the username.
        if (username.length() > 0) {
            date_key += username.toString();
            SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
            if (prefs.contains(date_key)) {
                final long value  = prefs.getLong(date_key, 0l);
                last_expire_date = new Date(value);
            } else
                last_expire_date = null;
            Date premium_subscription_date = BillingManager.sharedInstance().premiumSubscriptionExpireDate();

            // we know how much subscription time left for user
            // if the date has changed or no record of last expiration date, resubmit to silver wiz
            if (premium_subscription_date != null)
                if (last_expire_date == null || premium_subscription_date.getTime() - last_expire_date.getTime() > 0)
                    submitSubscriptionInfoToSilverWiz(null);
        }
    }
    public void removeCategoryFromCategoriesReports(Category category){
    }


    public void  removeCurrencyFromDisplayList(String currencyCode) {
        User user = this.getUser();
        AppSettings appSettings = user.getAppSettings();

        // The settings entity is updated before the converter drops the currency, and observers
        // hear of it before the save.
        appSettings.removeCurrencyFromDisplayList(currencyCode);
        this.updateEntity(appSettings);
        CurrencyConverter.sharedCurrencyConverter().removeCurrency(currencyCode);


        this.postNotificationName("MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED", currencyCode);
        saveData();
    }


    public void renameCategoryWhenLanguageChangedForUser(User user, String firstRunFilesLocalizationKey, String newName, String categoryGID) {
        Category category = dataAccessor.getCategoryWithGID(categoryGID);
        if (category == null)  return;


        // detect if user changed category name to custom value

        Boolean nameChanged = true;
        List<String> langs = LanguageSwitcherManager.sharedManager().getCurrentCodesTitles();
        String tmpCategoryName = null;
        // Null language codes are skipped. If the current name matches the key's localized text in
        // any listed language, it is treated as the default name and gets renamed.
        for (String lang: langs) {
            if (lang == null ) continue;
            tmpCategoryName = LanguageSwitcherManager.LSTRLANG(firstRunFilesLocalizationKey, lang);
            if (category.getName().equals(tmpCategoryName)) {
                nameChanged = false;
                break;
            }
        }

        // A name that matches none of the localized defaults is treated as user-chosen and left as
        // is.
        if (nameChanged) {
            category.setName(newName);
            updateEntity(category);

            postNotificationName("MWM_EVENT_CATEGORY_UPDATED", category);
            saveData();
        }

    }
}

package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankServicesFactory;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia.GalleTiaPartnerBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YIBankConnectionInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YodleeBankService;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.Lock;

public class ObdeTraManager implements NotificationObserver
{
    private Integer dataSavingDisablesCount = 0;
    private final Lock saveDataLock;
    private Handler handler = null;
    public DataAccessor dataAccessor;

    public void renameInitialCategoriesNames()
    {
        List<User> usersToProcess = this.dataAccessor.getAllUsers();
        if (usersToProcess == null)
        {
            return;
        }
        // Saving is suspended for the whole loop so the many renames below are written in one save
        // at the end instead of one per category; it must be paired with the enableDataSaving call
        // after the loop.
        disableDataSaving();
        for (User u : usersToProcess)
        {
            for (Account account : u.getAccounts())
            {
                // Called for each account before any renaming; the returned value is not used.
                this.dataAccessor.fetchAccountsHaveTransactions(account);
            }

            String iPrefix = "";
            // The prefix is built from the sync identity: the raw login when the sync user id is
            // -1, otherwise the numeric id plus "_", for example id 42 gives "42_".
            if (u.getSyncEnabled() && u.getSyncLogin() != null && !u.getSyncLogin().equals(""))
            {
                if (u.getSyncUserId() == -1)
                {
                    iPrefix = u.getSyncLogin();
                }
                else
                {
                    iPrefix = u.getSyncUserId() + "_";
                }
            }
            // getSyncLogin is called without a null check here, although the prefix block above
            // tolerates null, so a user with a null sync login throws at this point. Only users
            // with an empty login get their categories renamed, which means iPrefix is always ""
            // inside this block.
            if (u.getSyncLogin().equals(""))
            {
                // childSupport
                Context context = AppDelegate.getContext();
                // Each default category is matched by its position code "000".."064" through
                // catGID together with the prefix. The codes must stay in this order and must not
                // be reused, because several entries share the same name key (CATEGORY_NAME_Other,
                // Accessories, Maintenance) and only the code tells them apart.
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Child_Support", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Child_Support), this.catGID(iPrefix, "000"));
                /* Incomes */
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Investment", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Investment), this.catGID(iPrefix, "001"));
                // This is the income "Other"; the later CATEGORY_NAME_Other calls are the "other"
                // subcategories of each expense group, told apart only by their codes.
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Other", context.getResources().getString(
                        R.string.CATEGORY_NAME_Other), this.catGID(iPrefix, "002"));
                // rental
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Rental", context.getResources().getString(
                        R.string.CATEGORY_NAME_Rental), this.catGID(iPrefix, "003"));
                // socialSecurity
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Social_Security", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Social_Security), this.catGID(iPrefix, "004"));
                // salaryWages
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Salary_Wages", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Salary_Wages), this.catGID(iPrefix, "005"));
                /* Expenses */
                // mainCategory automobile
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Automobile", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Automobile), this.catGID(iPrefix, "006"));
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Accessories", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Accessories), this.catGID(iPrefix, "007"));
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Gas_Fuel", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Gas_Fuel), this.catGID(iPrefix, "008"));
                // subCategory insurance
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Car_Insurance", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Car_Insurance), this.catGID(iPrefix, "009"));
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Lease", context.getResources().getString(
                        R.string.CATEGORY_NAME_Lease), this.catGID(iPrefix, "010"));
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Maintenance", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Maintenance), this.catGID(iPrefix, "011"));
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Parking", context.getResources().getString(
                        R.string.CATEGORY_NAME_Parking), this.catGID(iPrefix, "012"));
                // subCategory other
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Other", context.getResources().getString(
                        R.string.CATEGORY_NAME_Other), this.catGID(iPrefix, "013"));
                // mainCategory bills
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Bills", context.getResources().getString(
                        R.string.CATEGORY_NAME_Bills), this.catGID(iPrefix, "014"));
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Cable", context.getResources().getString(
                        R.string.CATEGORY_NAME_Cable), this.catGID(iPrefix, "015"));
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Electricity", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Electricity), this.catGID(iPrefix, "016"));
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Gas", context.getResources().getString(
                        R.string.CATEGORY_NAME_Gas), this.catGID(iPrefix, "017"));
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Internet_Broadban", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Internet_Broadban), this.catGID(iPrefix, "018"));
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Mobile_Phone", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Mobile_Phone), this.catGID(iPrefix, "019"));
                // subCategory phone
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Phone", context.getResources().getString(
                        R.string.CATEGORY_NAME_Phone), this.catGID(iPrefix, "020"));
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Water", context.getResources().getString(
                        R.string.CATEGORY_NAME_Water), this.catGID(iPrefix, "021"));
                // subCategory other
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Other", context.getResources().getString(
                        R.string.CATEGORY_NAME_Other), this.catGID(iPrefix, "022"));
                // mainCategory clothing
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Clothing", context.getResources().getString(
                        R.string.CATEGORY_NAME_Clothing), this.catGID(iPrefix, "023"));
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Accessories", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Accessories), this.catGID(iPrefix, "024"));
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Clothes", context.getResources().getString(
                        R.string.CATEGORY_NAME_Clothes), this.catGID(iPrefix, "025"));
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Jewelry", context.getResources().getString(
                        R.string.CATEGORY_NAME_Jewelry), this.catGID(iPrefix, "026"));
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Shoes", context.getResources().getString(
                        R.string.CATEGORY_NAME_Shoes), this.catGID(iPrefix, "027"));
                // subCategory other
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Other", context.getResources().getString(
                        R.string.CATEGORY_NAME_Other), this.catGID(iPrefix, "028"));
                // mainCategory food
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Food_Dining", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Food_Dining), this.catGID(iPrefix, "029"));
                // subCategory diningOut
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Dining_Eating_Out", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Dining_Eating_Out), this.catGID(iPrefix, "030"));
                // subCategory groceries
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Groceries", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Groceries), this.catGID(iPrefix, "031"));
                // subCategory other
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Other", context.getResources().getString(
                        R.string.CATEGORY_NAME_Other), this.catGID(iPrefix, "032"));
                // mainCategory health
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Health_Care", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Health_Care), this.catGID(iPrefix, "033"));
                // subCategory dental
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Dental", context.getResources().getString(
                        R.string.CATEGORY_NAME_Dental), this.catGID(iPrefix, "034"));
                // subCategory eyeCare
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Eye_Care", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Eye_Care), this.catGID(iPrefix, "035"));
                // subCategory insurance
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Health_Insurance", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Health_Insurance), this.catGID(iPrefix, "036"));
                // subCategory medical
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Medical", context.getResources().getString(
                        R.string.CATEGORY_NAME_Medical), this.catGID(iPrefix, "037"));
                // subCategory pharmacy
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Pharmacy", context.getResources().getString(
                        R.string.CATEGORY_NAME_Pharmacy), this.catGID(iPrefix, "038"));
                // subCategory other
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Other", context.getResources().getString(
                        R.string.CATEGORY_NAME_Other), this.catGID(iPrefix, "039"));
                // mainCategory home
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Housing", context.getResources().getString(
                        R.string.CATEGORY_NAME_Housing), this.catGID(iPrefix, "040"));
                // subCategory furniture
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Furniture_Accessories", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Furniture_Accessories), this.catGID(iPrefix, "041"));
                // subCategory insurance
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Home_Insurance", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Home_Insurance), this.catGID(iPrefix, "042"));
                // subCategory maintenance
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Maintenance", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Maintenance), this.catGID(iPrefix, "043"));
                // subCategory mortgage
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Mortgage", context.getResources().getString(
                        R.string.CATEGORY_NAME_Mortgage), this.catGID(iPrefix, "044"));
                // subCategory rent
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Rent", context.getResources().getString(
                        R.string.CATEGORY_NAME_Rent), this.catGID(iPrefix, "045"));
                // subCategory other
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Other", context.getResources().getString(
                        R.string.CATEGORY_NAME_Other), this.catGID(iPrefix, "046"));
                // mainCategory iTunes
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_iTunes", context.getResources().getString(
                        R.string.CATEGORY_NAME_iTunes), this.catGID(iPrefix, "047"));
                // subCategory apps
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Apps", context.getResources().getString(
                        R.string.CATEGORY_NAME_Apps), this.catGID(iPrefix, "048"));
                // subCategory books
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Books", context.getResources().getString(
                        R.string.CATEGORY_NAME_Books), this.catGID(iPrefix, "049"));
                // subCategory movies
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Movies", context.getResources().getString(
                        R.string.CATEGORY_NAME_Movies), this.catGID(iPrefix, "050"));
                // subCategory music
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Music", context.getResources().getString(
                        R.string.CATEGORY_NAME_Music), this.catGID(iPrefix, "051"));
                // subCategory shows
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_TV_Shows", context.getResources().getString(
                        R.string.CATEGORY_NAME_TV_Shows), this.catGID(iPrefix, "052"));
                // subCategory podcasts
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Podcasts", context.getResources().getString(
                        R.string.CATEGORY_NAME_Podcasts), this.catGID(iPrefix, "053"));
                // subCategory other
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Other", context.getResources().getString(
                        R.string.CATEGORY_NAME_Other), this.catGID(iPrefix, "054"));
                // mainCategory pleasure
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Leisure", context.getResources().getString(
                        R.string.CATEGORY_NAME_Leisure), this.catGID(iPrefix, "055"));
                // subCategory entertainment
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Entertainment", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Entertainment), this.catGID(iPrefix, "056"));
                // subCategory fitness
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Fitness_Sport", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Fitness_Sport), this.catGID(iPrefix, "057"));
                // subCategory personalCare
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Personal_Care", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Personal_Care), this.catGID(iPrefix, "058"));
                // subCategory other
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Other", context.getResources().getString(
                        R.string.CATEGORY_NAME_Other), this.catGID(iPrefix, "059"));
                // Codes 060 to 064 continue the same numbering, so a new default category must
                // take the next free code, 065, rather than fill a gap.
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Loans", context.getResources().getString(
                        R.string.CATEGORY_NAME_Loans), this.catGID(iPrefix, "060"));
                // subCategory taxes
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Taxes", context.getResources().getString(
                        R.string.CATEGORY_NAME_Taxes), this.catGID(iPrefix, "061"));
                // subCategory transportation
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Transportation", context.getResources()
                        .getString(R.string.CATEGORY_NAME_Transportation), this.catGID(iPrefix, "062"));
                // subCategory travel
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Travel", context.getResources().getString(
                        R.string.CATEGORY_NAME_Travel), this.catGID(iPrefix, "063"));
                // subCategory other
                this.renameCategoryWhenLanguageChangedForUser(u, "CATEGORY_NAME_Other", context.getResources().getString(
                        R.string.CATEGORY_NAME_Other), this.catGID(iPrefix, "064"));
            }
        }
        // Re-enable before saving; saveData does nothing while the disable count is above zero.
        enableDataSaving();
        this.saveData();
    }

    public void replaceBudgetsCategory(Category oldCategory, Category newCategory)
    {
        for (Budget budget : this.getUser().getBudgets())
        {
            if (budget.categoriesToMonitor().contains(oldCategory))
            {
                // This changes the list returned by categoriesToMonitor directly. If the budget
                // returns its own live list, the budget is altered here, before the background
                // setter below runs.
                List<Category> newCategoriesToMonitor = budget.categoriesToMonitor();
                newCategoriesToMonitor.remove(oldCategory);
                // Adding the new category only when it is missing keeps the list free of
                // duplicates when a budget already watched both categories.
                if (!newCategoriesToMonitor.contains(newCategory))
                {
                    newCategoriesToMonitor.add(newCategory);
                }

                // Repeatable budgets are restarted. Other budgets have their transactions cleared
                // and processed again against the new category list, and the clear must come
                // before the processing or old matches would remain.
                if (budget.getIsRepeatable())
                {
                    // This work runs asynchronously on an io thread once the shared manager is
                    // available, so the method returns before any budget is updated. Errors are
                    // only printed.
                    AppDelegate.getInstance().addDisposable(sharedManagerObserver().subscribeOn(Schedulers.io()).subscribe(manager ->
                    {
                        budget.setCategoriesToMonitor_(newCategoriesToMonitor);
                        budget.restart();
                    }, e -> { e.printStackTrace();}));
                }
                else
                {
                    AppDelegate.getInstance().addDisposable(sharedManagerObserver().subscribeOn(Schedulers.io()).subscribe(manager ->
                    {
                        budget.setCategoriesToMonitor_(newCategoriesToMonitor);
                        budget.clearBudgetTransactions();
                        budget.processTransactions();
                    }, e -> { e.printStackTrace();}));
                }
            }
        }
    }

    public boolean replaceBudgetsCategory(Category mainCategory)
    {
        // Budgets that watch only this category are deleted first, so none is left monitoring a
        // deleted category. After that the category itself is deleted and everything is saved
        // once.
        for (Budget budget : this.budgetsMonitoredOnlyCategory(mainCategory))
        {
            this.deleteBudget(budget);
        }
        this.deleteCategory(mainCategory);
        return this.saveData();
    }

    public String reportInfoForOnlinBankAccount(OnlineBankAccount obAcc)
    {
        // A null account gives an empty report. An account with no online user also gives "",
        // because nothing is appended in that case.
        if (obAcc == null)
        {
            return "";
        }
        OnlineBankUser onlineBankUser = obAcc.getOnlineUser();
        String reportString = "";
        if (onlineBankUser != null)
        {
            OnlineBank onlineBank = onlineBankUser.getOnlineBank();

            // The report line reads like "Acc #: <account> / <user> / <bank>\n", followed by one
            // service-specific id when the bank's service is recognized.
            reportString += String.format(Locale.getDefault(), "Acc #: %s", obAcc.getAccountId_onlineBank());
            reportString += String.format(Locale.getDefault(), " / %s", onlineBankUser.getUserId());
            if (onlineBank != null)
            {
                reportString += String.format(Locale.getDefault(), " / %s\n", onlineBank.getBankId());
                // getServiceId is compared without a null check, so a bank with a null service id
                // throws here.
                if (onlineBank.getServiceId().equals(YodleeBankService.serviceId()))
                {
                    User bankOwner = null;
                    if (obAcc != null && obAcc.getOnlineUser() != null && obAcc.getOnlineUser().getOnlineBank() != null)
                    {
                        bankOwner = obAcc.getOnlineUser().getOnlineBank().getUser();
                    }
                    YodleeBankService bankingService = (YodleeBankService) OnlineBankServicesFactory.serviceByBankUser(
                            bankOwner == null ? this.getUser() : bankOwner, onlineBankUser);
                    YIBankConnectionInfo connInfo = (YIBankConnectionInfo) bankingService
                            .connectionInfoFromBankUser(onlineBankUser);
                    reportString += "Yodlee #: " + connInfo.getConsLogin();
                }
                else if (onlineBank.getServiceId().equals(GalleTiaBankService.serviceId()))
                {
                    // For Salt Edge, the reported id comes from the first online user of the bank
                    // stored under bank id "-1" for that service, not from this account's own
                    // user.
                    OnlineBank superBank = this.onlineBankForOnlineBankingServiceId(GalleTiaBankService.serviceId(), "-1");
                    if (superBank != null)
                    {
                        List<OnlineBankUser> superUsers = superBank.getOnlineUsers();
                        if (!superUsers.isEmpty())
                        {
                            OnlineBankUser superUser = superUsers.get(0);
                            reportString += String.format(Locale.getDefault(), "GalleTia #: %s", superUser.getUserId());
                        }
                    }
                }
                else if (onlineBank.getServiceId().equals(GalleTiaPartnerBankService.serviceId()))
                {
                    // Same lookup as the Salt Edge branch, but for the partner service's "-1"
                    // bank.
                    OnlineBank superBank = this.onlineBankForOnlineBankingServiceId(GalleTiaPartnerBankService.serviceId(), "-1");
                    if (superBank != null)
                    {
                        List<OnlineBankUser> superUsers = superBank.getOnlineUsers();
                        if (!superUsers.isEmpty())
                        {
                            OnlineBankUser superUser = superUsers.get(0);
                            reportString += String.format(Locale.getDefault(), "GalleTiaPartner #: %s", superUser.getUserId());
                        }
                    }
                }
            }
        }
        return reportString;
    }

    public void resetWrongPasswordAttemptCountLeft()
    {
        // Resets the remaining wrong-password attempts to 10.
        setWrongPasswordAttemptCountLeft(10);
    }

    public void resyncMissingObjectsForUser(User user)
    {
        // Users without a sync login are ignored, because the login is the key stored in the
        // resync set.
        if (user == null || user.getSyncLogin() == null || user.getSyncLogin().length() <= 0)
        {
            return;
        }

        Context appContext = AppDelegate.getContext();
        SharedPreferences globalDefaults = appContext.getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);
        // The set returned by getStringSet must not be modified in place according to the Android
        // SharedPreferences contract. Adding to it directly, as done below, risks the change not
        // being persisted reliably.
        Set<String> usersToResync = globalDefaults.getStringSet("USERS_TO_RESYNC_MISSING_OBJECTS_PATH", null);
        if (usersToResync == null)
        {
            usersToResync = new HashSet<>();
        }
        // A Set is used, so marking the same login twice keeps a single entry.
        usersToResync.add(user.getSyncLogin());

        SharedPreferences.Editor editor = globalDefaults.edit();
        editor.putStringSet("USERS_TO_RESYNC_MISSING_OBJECTS_PATH", usersToResync);
        // commit writes synchronously on the calling thread and reports success; its result is
        // ignored here.
        editor.commit();
    }

    public boolean saveCustomReport(CustomReport report, String reportName)
    {
        // The saved flag and the name are set before the update and the notification, so observers
        // of MWM_EVENT_REPORT_SAVED see the final state. The return value reflects only the save,
        // which reports true while saving is disabled.
        report.setReportSaved(true);
        report.setName(reportName);
        this.updateEntity(report);
        this.postNotificationName("MWM_EVENT_REPORT_SAVED", report);
        return this.saveData();
    }

    public boolean saveData()
    {
        // The lock is taken on the Integer object held in dataSavingDisablesCount at this moment.
        // If disable/enable replace that field with a new boxed value, two callers can hold
        // different monitors, so this block does not by itself exclude concurrent saves;
        // saveDataLock is what serializes the actual write.
        synchronized (this.dataSavingDisablesCount)
        {
            boolean saved = true;
            // Saving is skipped, not queued, while any caller has disabled it, and true is still
            // returned. A caller that re-enables saving must call saveData itself, as
            // renameInitialCategoriesNames does, or the pending changes stay unsaved.
            if (this.dataSavingDisablesCount == 0)
            {
                this.saveDataLock.lock();
                saved = this.dataAccessor.saveData();
                // The unlock is not in a finally block, so if dataAccessor.saveData throws,
                // saveDataLock stays held and every later save blocks.
                this.saveDataLock.unlock();
            }
            return saved;
        }
    }

    public List<ScheduledTransactionHandler> scheduledTransactionsHandlersArray()
    {
        ArrayList<ScheduledTransactionHandler> array = new ArrayList<ScheduledTransactionHandler>();
        for (Account a : this.getUser().getAccounts())
        {
            // The result gathers the scheduled transactions of every account of the current user,
            // in account order.
            array.addAll(a.scheduledTransactions());
        }
        return array;
    }

    public List<ScheduledTransactionHandler> scheduledTransactionsHandlersArrayForDate(Date date)
    {
        return this.sheduledTransactionsScheculedForDate(date);
    }

    public int scheduledTransactionsWaitingToExecuteTotalCount()
    {
        int result = 0;
        for (ScheduledTransactionHandler sch : this.scheduledTransactionsHandlersArray())
        {
            // The total counts pending executions, not handlers, so one handler can contribute
            // more than one.
            result += sch.getWaitingExecutesCount();
        }
        return result;
    }
}

package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.os.Handler;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.AuxFiles.TagsPredicate;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlanItem;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Reachability;
import com.obdetra.libmoneywiz.Utils.URLHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ObdeTraManager implements NotificationObserver {

    private Handler handler;

    public  DataAccessor dataAccessor;

    private List<String> allGIDsForUser(User user){
        List<Object> objects = DatabaseLayer.getSharedLayer().fetchAllObjects();

        Set<String> gids = new HashSet<String>();
        for (Object obj : objects){

            String currentGID = null;
            if (obj instanceof PaymentPlanItem)
            {
                continue;
            }
            else if (obj instanceof CustomReport) {
                CustomReport report = ((CustomReport)obj);
                if (report.isReportSaved()) {
                    if (report.getUserId().longValue() == user.getId().longValue()) {
                        currentGID = report.getGID();
                    }
                }
            }
            else if (obj instanceof Account) {
                Account acc = (Account)obj;

                if(acc.getUserId().longValue() == user.getId().longValue()){
                    currentGID = acc.getGID();
                }
            }
            else if (obj instanceof AccountGroup) {
                AccountGroup group = (AccountGroup)obj;

                if(group.getUserId().longValue() == user.getId().longValue()){
                    currentGID = group.getGID();
                }
            }
            else if (obj instanceof AppSettings) {
                AppSettings settings = (AppSettings)obj;

                if(settings.getUserId().longValue() == user.getId().longValue()){
                    currentGID = settings.getGID();
                }
            }
            else if (obj instanceof Budget) {
                Budget budget = (Budget)obj;

                if(budget.getUserId().longValue() == user.getId().longValue()){
                    currentGID = budget.getGID();
                }
            }
           else if (obj instanceof Category) {
                Category cat = (Category)obj;

                if(cat.getUserId().longValue() == user.getId().longValue()){
                    currentGID = cat.getGID();
                }
            }
            else if (obj instanceof OnlineBank) {
                OnlineBank bank = (OnlineBank)obj;

                if(bank.getUserId().longValue() == user.getId().longValue()){
                    currentGID = bank.getGID();
                }
            }
            else if (obj instanceof Payee) {
                Payee payee = (Payee)obj;

                if(payee.getUserId().longValue() == user.getId().longValue()){
                    currentGID = payee.getGID();
                }
            }
            else if (obj instanceof Transaction) {
                Transaction trans = (Transaction)obj;

                Account account = trans.getAccount();
                if (account != null && account.getUserId().longValue() == user.getId().longValue()){
                    currentGID = trans.getGID();
                }
            }
            else if (obj instanceof ScheduledTransactionHandler) {
                ScheduledTransactionHandler transHandler = (ScheduledTransactionHandler)obj;

                Account account = transHandler.getAccount();
                if (account != null && account.getUserId().longValue() == user.getId().longValue()){
                    currentGID = transHandler.getGID();
                }
            }
            else if (obj instanceof InvestmentHolding) {
                InvestmentHolding holding = (InvestmentHolding)obj;

                if (holding.getAccount().getUser().equals(user)) {
                    currentGID = holding.getGID();
                }
            }
            else if (obj instanceof CreditCard) {
                CreditCard card = (CreditCard)obj;
                Account account = card.getAccount();

                if (account != null && account.getUserId().longValue() == user.getId().longValue()) {
                    currentGID = card.getGID();
                }
            }
            else if (obj instanceof OnlineBankAccount) {
                OnlineBankAccount obAcc = (OnlineBankAccount)obj;
                Account account = obAcc.getAccount();
                OnlineBankUser obUser = obAcc.getOnlineUser();
                OnlineBank bank = null;
                if (obUser != null) {
                    bank = obUser.getOnlineBank();
                }

                if ((account != null && account.getUserId().longValue() == user.getId().longValue()) || (bank != null && bank.getUserId().longValue() == user.getId().longValue())) {
                    currentGID = obAcc.getGID();
                }
            }
            else if (obj instanceof OnlineBankUser) {
                OnlineBankUser obUser = (OnlineBankUser)obj;
                OnlineBank bank = obUser.getOnlineBank();
                if (bank != null && bank.getUserId().longValue() == user.getId().longValue()) {
                    currentGID = obUser.getGID();
                }
            }
           else if (obj instanceof PaymentPlan) {
                PaymentPlan plan = (PaymentPlan)obj;
                Account account = plan.getLoanAccount();

                if (account != null && account.getUserId().longValue() == user.getId().longValue()) {
                    currentGID = plan.getGID();
                }
            }

            if (currentGID != null) {
                gids.add(currentGID);
            }
        }

        if (user.protectinoPasswordSettingsGID() != null && user.protectinoPasswordSettingsGID().length()>0) {
            gids.add(user.protectinoPasswordSettingsGID());
        }

        List<String> values = new ArrayList<String>(gids);

        return values;
    }

    // Turns HTTPS for sync off when the device's IP address is located in China
    private void applyHTTPForChina(){
        String ipAddr = URLHelper.getLocalIpAddress();

        SyncService.httpsEnabled = true;

        if (ipAddr != null && ipAddr.length()>5) {

            if (Reachability.reachabilityForInternetConnection(AppDelegate.getContext())) {
                String returnValue = URLHelper.stringWithContentsOfURL("http://ip-api.com/csv/"+ipAddr,10);

                if (returnValue != null && returnValue.length()>10) {
                    String[] splitString = returnValue.split(",");

                    if (splitString.length>1) {
                        if (splitString[1].trim().equals("China")) {
                            SyncService.httpsEnabled = false;
                        }else {
                            SyncService.httpsEnabled = true;
                        }
                    }
                }
            }

        }
    }

    private boolean assignTransactionsTagsNamesBasedPredicate(String tagsNamesBasedPredicate, Budget budget){
        TagsPredicate tpredicate = TagsPredicate.predicateWithTagNameBasedPredicateString(tagsNamesBasedPredicate);

        if (tpredicate != null) {
            List<String> predicateTagNames = tpredicate.getPredicateTagsNames();
            User user = getUser();

            for (String name : predicateTagNames) {
                if (tagWithName(name) == null) {
                    createTagForUser(user, name);
                }
            }

            if (!tagsNamesBasedPredicate.equals(budget.getTagsPredicateToMonitor()) &&
                    (!(budget.getTagsPredicateToMonitor() != null && budget.getTagsPredicateToMonitor().equals(tagsNamesBasedPredicate)) &&
                            !(budget.getTagsPredicateToMonitor() == null && tagsNamesBasedPredicate == null))) {
                budget.setTagsPredicateToMonitor(tagsNamesBasedPredicate);
            }
        } else {
            budget.setTagsPredicateToMonitor(null);
        }

        updateEntity(budget);

        if (tagsNamesBasedPredicate != null && tagsNamesBasedPredicate.length() > 0 && tpredicate == null){
            return false;
        } else {
            return true;
        }
    }

    private boolean atLeastOneOfTransactionsOfCurrentUserIs_14_DaysOld() {
        Date currentDate = new Date();
        currentDate.setTime(currentDate.getTime()-2*7*24*60*60*1000);

        List<Account > userAccounts = ObdeTraManager.sharedManager().getUser().getAccounts();
        boolean atLeastOneOfTransactionsOlderThanSomeDate = false;
        for (Account acc : userAccounts) {
            List<Transaction> transactions = acc.transactionsHistory();

            for (Transaction currentTransaction : transactions) {

                if (DateHelper.isDateEarlierThanDate(currentTransaction.getDate(), currentDate)) {
                    atLeastOneOfTransactionsOlderThanSomeDate = true;
                    break;
                }
            }

        }

        return  atLeastOneOfTransactionsOlderThanSomeDate;
    }

    private void backupUser(User user){
        Random random = new Random();
        String resultSyncLogin=null;

        String dateString;
        do {
            SimpleDateFormat iosFormater = new SimpleDateFormat("dd MMM, yyyy hh:mm a", Locale.US);
            Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();

            dateString = iosFormater.format(date);

            if (user.getSyncLogin() != null && user.getSyncLogin().equals("") == false) {
                resultSyncLogin = user.getSyncLogin()+"_backup"+"_"+random.nextInt(1000)+"_"+dateString;
            } else{
                resultSyncLogin = "backup"+"_"+random.nextInt(1000)+"_"+dateString;
            }

        } while(getUserWithSyncLogin(resultSyncLogin)!=null);

        user.setSyncLogin(resultSyncLogin);

        AppSettings settings = user.getAppSettings();
        settings.setGID(settings.getGID()+dateString);
        updateEntity(settings);

        blockChangeGID(dataAccessor.getCategories(user),dateString);
        blockChangeGID(dataAccessor.getPayees(user),dateString);
        blockChangeGID(dataAccessor.getAccounts(user),dateString);

        List<Account> accounts = user.getAccounts();

        for (Account acc : accounts) {
            blockChangeGID(acc.transactionsHistory(),dateString);
            blockChangeGID(acc.scheduledTransactions(),dateString);
        }

        blockChangeGID(dataAccessor.getBudgets(user),dateString);
        blockChangeGID(dataAccessor.getReports(user),dateString);
    }

    private void blockChangeGID(List<?> array,String fixedGID){

        for (Object obj : array) {
            if (obj instanceof  SyncObject){
                SyncObject syncObject = (SyncObject)obj;
                syncObject.setGID(syncObject.getGID()+fixedGID);
                updateEntity(syncObject);
            }
        }
    }

    private List<Budget> budgetsForTransaction(Transaction transaction){
        Set<Budget> budgetSet = new HashSet<Budget>();
        List<Budget> userBudgets = getUser().getBudgets();

        if (transaction.getStatus().intValue() != 2){
            List<Budget> values = new ArrayList<Budget>(budgetSet);
            return values;
        }

        if (transaction.getTransactionType().equals("TransferBudgetTransaction")){
            budgetSet.add(transaction.getBudgetFrom());
            budgetSet.add(transaction.getBudgetTo());

            List<Budget> values = new ArrayList<Budget>(budgetSet);
            return values;
        }

        for (Budget bgt : userBudgets){
            if (bgt.isTransactionAcceptedByAccount(transaction) && bgt.isTransactionAcceptedByTags(transaction) && bgt.isTransactionAcceptedByCategories(transaction)) {
                budgetSet.add(bgt);
            }
        }


        List<Budget> values = new ArrayList<Budget>(budgetSet);
        return values;
    }

    private double calculateTransactionExpenses(Transaction transaction, Budget budget){

        // Type 16: transfer between budgets
        if (transaction.transactionType() == 16){
            if (budget.equals(transaction.getBudgetFrom())){
                return transaction.getAmount();
            } else if (budget.equals(transaction.getBudgetTo())){
                return -transaction.getAmount()*transaction.getCurrencyExchangeRate();
            }
        }

        double result = 0.0;
        List<CategoryAssigment> assignments = transaction.categoriesAssigments();
        List<Category> categoriesToMonitor = budget.categoriesToMonitor();

        for (CategoryAssigment ca : assignments) {
            if (categoriesToMonitor.contains(ca.getCategory())) {
                result -= ca.getAmount();
            }
        }

        return result;

    }

    private String catGID(String type, String parentGID){

        return type+parentGID;
    }

    private int categorySortedDisplayOrder(Category category){
        User user = category.getUser();
        Category parentCategory = category.getParentCategory();

        int searchIndex = parentCategory != null ? parentCategory.getNumberOfChildCategories() : user.getRootCategories().size();

        List<Category> categoriesList = parentCategory != null ? parentCategory.subcategriesSortedByDisplayOrder() : user.getTopCategories();

        for (int i = 0;i<categoriesList.size();i++){
            Category current = categoriesList.get(i);

            int result = current.getName().compareToIgnoreCase(category.getName());
            if (ArrayHelper.NSOrderedDescending(result)){
               if (current.getType() == category.getType() && !category.equals(current)){
                searchIndex = current.getDisplayOrder();
                break;
               }
            }
        }

        return searchIndex;
    }

    private void checkLowAndExceededBudget(Budget masterBudget) {

        if (getUser().getBudgetsCount() <= 0) {
            return;
        }

        AppSettings settings = getUser().getAppSettings();
        boolean lowEnabled = settings.getIsBudgetLowWarningEnabled();
        boolean excideEnabled = settings.getIsBudgetExcideWarningEnabled();
        double lowPercent = settings.getBudgetLowWarningPercent();

        if (lowEnabled || excideEnabled) {

            ArrayList<Budget> exceedBudgetsArray = new ArrayList<Budget>();
            ArrayList<Budget> lowPercentBudgetsArray = new ArrayList<Budget>();

            int currentPeriod = masterBudget.currentPeriodNumber();
            double currentExpences = masterBudget.budgetExpensesForPeriodIndex(currentPeriod);
            double budgetAmount = masterBudget.getStartBalanceForPeriod(currentPeriod);

            if (excideEnabled && currentExpences > budgetAmount ) {
                exceedBudgetsArray.add(masterBudget);
            } else if (lowEnabled && currentExpences > budgetAmount*(lowPercent/100)) {
                lowPercentBudgetsArray.add(masterBudget);
            }

            if (exceedBudgetsArray.size() > 0 || lowPercentBudgetsArray.size() > 0) {
                List objectList = new ArrayList();
                List<Budget> objectListBudgets = new ArrayList<Budget>();
                if (lowPercentBudgetsArray.size() > 0) {
                    objectListBudgets.addAll(lowPercentBudgetsArray);
                }
                if (exceedBudgetsArray.size() > 0) {
                    objectListBudgets.addAll(exceedBudgetsArray);
                }
                objectList.add(objectListBudgets);
                postNotificationName("MWM_EVENT_BUDGETS_WARNING", objectList);
            }
        }
    }

    private void checkLowAndExceededBudgetsForTransaction(Transaction transaction){
        if (getUser().getBudgetsCount()<=0){
            return;
        }

        AppSettings settings = getUser().getAppSettings();
        boolean lowEnabled = settings.getIsBudgetLowWarningEnabled();
        boolean excideEnabled = settings.getIsBudgetExcideWarningEnabled();
        double lowPercent = settings.getBudgetLowWarningPercent();

        if (lowEnabled || excideEnabled) {

            ArrayList<Budget> exceedBudgetsArray = new ArrayList<Budget>();
            ArrayList<Budget> lowPercentBudgetsArray = new ArrayList<Budget>();
            List<Budget> budgets = budgetsForTransaction(transaction);

            for (Budget currentBudget : budgets) {
                double transExpenses = currentBudget.expensesOnTransaction(transaction);

                int currentPeriod = currentBudget.currentPeriodNumber();
                double currentExpences = currentBudget.budgetExpensesForPeriodIndex(currentPeriod);
                double budgetAmount = currentBudget.getStartBalanceForPeriod(currentPeriod);

                boolean amountExceededBeforeTransaction = (budgetAmount - currentExpences) < -0.0010000000474974513;
                boolean amountExceededAfterTransaction = (budgetAmount - currentExpences + transExpenses) < -0.0010000000474974513;
                boolean amountLowBeforeTransaction = (budgetAmount*(lowPercent/100) - currentExpences < -0.0010000000474974513);
                boolean amountLowAfterTransaction = (budgetAmount*(lowPercent/100) - currentExpences + transExpenses < -0.0010000000474974513);

                if (excideEnabled && amountExceededBeforeTransaction && (!amountExceededAfterTransaction)){
                    exceedBudgetsArray.add(currentBudget);
                } else if (lowEnabled && amountLowBeforeTransaction && (!amountLowAfterTransaction)) {
                    lowPercentBudgetsArray.add(currentBudget);
                }

            }

            if (exceedBudgetsArray.size() > 0 || lowPercentBudgetsArray.size() > 0) {
                List objectList = new ArrayList();
                objectList.add(lowPercentBudgetsArray);
                objectList.add(exceedBudgetsArray);
                postNotificationName("MWM_EVENT_BUDGETS_WARNING", objectList);
            }
        }
    }

    private void clearAndRecalculateBudgetTransactionsAndPeriods(Budget budget) {

        DatabaseLayer.getSharedLayer().deleteBudgetTransactionsLinks(budget);
        DatabaseLayer.getSharedLayer().deleteBudgetPastPeriodsTransactionsLinks(budget);
        populateCreatedBudgetWithTransactions(budget);

    }

    private void clearTransferDepositTransaction(Transaction trans ){

        Account accFrom = trans.getAccount();
        Account accTo = trans.getSenderAccount();

        accFrom.saveObjectDataXML();
        accTo.saveObjectDataXML();
        trans.saveObjectDataXML();

        boolean isNew =  false;
        Transaction withdrawTransaction = trans.getSenderTransaction();

        if (withdrawTransaction != null){
            withdrawTransaction.saveObjectDataXML();

        }

        if (withdrawTransaction == null) {
            isNew = true;
            withdrawTransaction = dataAccessor.createTransferWithdrawTransactionForAccount(accTo,
                    accFrom,
                    trans.getDesc(),
                    trans.getNotes(),
                    -trans.getAmount()/trans.getCurrencyExchangeRate(),
                    trans.getCurrencyExchangeRate(),
                    0.0,
                    trans.getDate());
        }

        if (trans.getFlags() != null && ((trans.getFlags().intValue()) & 1) != 0) {
            withdrawTransaction.setFlags(1);
        }


        String currentDescription = trans.getDesc();
        String localizableTransferBetweenString = AppDelegate.getContext().getResources().getString(R.string.TRANSFER_BETWEEN_A_B);
        String localizableTransferBetweenFormatString = String.format(localizableTransferBetweenString,
                accTo.getName(),
                accFrom.getName());
        if (localizableTransferBetweenFormatString.equals(currentDescription) ) {
            String localizableTransferFromString = AppDelegate.getContext().getResources().getString(R.string.TRANSFER_FROM_A);
            String localizableTransferFormatStringFrom = String.format(localizableTransferFromString, accTo.getName());
            withdrawTransaction.setDesc(localizableTransferFormatStringFrom);

            String localizableTransferToString = AppDelegate.getContext().getResources().getString(R.string.TRANSFER_TO_A);
            String localizableTransferFormatString = String.format(localizableTransferToString, accFrom.getName());
            trans.setDesc(localizableTransferFormatString);
        }

        Integer isOldTransPending = trans.getStatus();

        trans.setStatus(2);

        accTo.invalidateBalanceCache();
        accFrom.invalidateBalanceCache();
        accTo.setLastUsedWithdrawFee(trans.getFee());

        updateEntity(accTo);
        updateEntity(accFrom);

        withdrawTransaction.setRecipientTransaction(trans);
        trans.setSenderTransaction(withdrawTransaction);

        updateEntity(trans);
        updateEntity(withdrawTransaction);

        Map<String,Object> userInfoUpd = new HashMap<String,Object>();
        userInfoUpd.put("statusBeforeChange",isOldTransPending);
        postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", trans, userInfoUpd);
        onTransactionStatusChanged(trans, isOldTransPending);
        postNotificationName(isNew?"MWM_EVENT_TRANSACTION_CREATED": "MWM_EVENT_TRANSACTION_CHANGED", withdrawTransaction);

        boolean userNotificationForNegativeBalanceRecieved = false;
        double balanceDiff = withdrawTransaction.getAmount()*trans.getCurrencyExchangeRate();

        if (accFrom.getBallance().doubleValue() >= -0.0010000000474974513 && accFrom.getBallance()-balanceDiff < -0.0010000000474974513){
            userNotificationForNegativeBalanceRecieved = true;
        }

        postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", accFrom);

        if (userNotificationForNegativeBalanceRecieved) {
            postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", accFrom);
        }

    }

    private void clearTransferTransaction(Transaction trans ){

        Account accFrom = trans.getAccount();
        Account accTo = trans.getRecipientAccount();

        accTo.saveObjectDataXML();
        accFrom.saveObjectDataXML();
        trans.saveObjectDataXML();

        boolean isNew =  false;

        Transaction depositTransaction = trans.getRecipientTransaction();

        if (depositTransaction != null){
            depositTransaction.saveObjectDataXML();

        }

        if (depositTransaction == null) {
            isNew = true;
            depositTransaction = dataAccessor.createTransferDepositTransactionForAccount(accTo,
                    accFrom,
                    trans.getDesc(),
                    trans.getNotes(),
                    -trans.getAmount()*trans.getCurrencyExchangeRate(),
                    0.0,
                    trans.getDate());
        }

        depositTransaction.setCurrencyExchangeRate(trans.getCurrencyExchangeRate());

        if (trans.getFlags() != null && (trans.getFlags().intValue() & 1) != 0) {
            depositTransaction.setFlags(1);
        }

        String currentDescription = trans.getDesc();
        String localizableTransferBetweenString = AppDelegate.getContext().getResources().getString(R.string.TRANSFER_BETWEEN_A_B);
        String localizableTransferBetweenFormatString = String.format(localizableTransferBetweenString,
                accFrom.getName(),
                accTo.getName());
        if (localizableTransferBetweenFormatString.equals(currentDescription)) {
            String localizableTransferFromString = AppDelegate.getContext().getResources().getString(R.string.TRANSFER_FROM_A);
            String localizableTransferFormatStringFrom = String.format(localizableTransferFromString, accFrom.getName());
            depositTransaction.setDesc(localizableTransferFormatStringFrom);

            String localizableTransferToString = AppDelegate.getContext().getResources().getString(R.string.TRANSFER_TO_A);
            String localizableTransferFormatString = String.format(localizableTransferToString, accTo.getName());
            trans.setDesc(localizableTransferFormatString);
        }

        Integer isOldTransPending = trans.getStatus();

        trans.setStatus(2);

        accFrom.invalidateBalanceCache();
        accTo.invalidateBalanceCache();
        accFrom.setLastUsedWithdrawFee(trans.getFee());

        updateEntity(accFrom);
        updateEntity(accTo);

        depositTransaction.setSenderTransaction(trans);
        trans.setRecipientTransaction(depositTransaction);

        updateEntity(depositTransaction);
        updateEntity(trans);

        Map<String,Object> userInfoUpd = new HashMap<String,Object>();
        userInfoUpd.put("statusBeforeChange", isOldTransPending);
        postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", trans, userInfoUpd);
        onTransactionStatusChanged(trans, isOldTransPending);
        postNotificationName(isNew?"MWM_EVENT_TRANSACTION_CREATED": "MWM_EVENT_TRANSACTION_CHANGED", depositTransaction);

        boolean userNotificationForNegativeBalanceRecieved = false;
        double balanceDiff = trans.getAmount() - trans.getFee();

        if (accFrom.getBallance().doubleValue() >= -0.0010000000474974513 && accFrom.getBallance()+balanceDiff < -0.0010000000474974513) {
            userNotificationForNegativeBalanceRecieved = true;
        }

        postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", accFrom);

        if (userNotificationForNegativeBalanceRecieved) {
            postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", accFrom);
        }

    }

}

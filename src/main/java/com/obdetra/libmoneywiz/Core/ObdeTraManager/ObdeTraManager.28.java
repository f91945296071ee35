package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.os.Handler;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.NSThread;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;

public class ObdeTraManager implements NotificationObserver
{
    public DataAccessor dataAccessor;
    private Handler handler;
    private boolean initWithoutCoreData;

    private final Lock reportGenerateThreadLock;
    private List<Long> auxReportBudgetTransactionLinks;
    private List<String> auxReportObjectsGIDs;
    private List<ScheduledTransactionHandler> auxReportsScheduledTransactions;

    public void calculateDataForReportAsync(final CustomReport reportInThread, CustomReport.MWReportStateDelegate stateDelegate)
    {
        reportInThread.setState(2);
        reportInThread.setOnMWReportStateDelegate(stateDelegate);

        updateEntity(reportInThread);
        saveData();

        NSThread thread =  new NSThread()
        {
            public void run()
            {
                initWithoutCoreData = true;

                reportGenerateThreadLock.tryLock();
                try
                {
                    disableExternalNotifications();
                    disableDataSaving();

                    CustomReport newReport = null;
                    try
                    {
                        newReport = createReportForUser(reportInThread.getUser(),
                                                reportInThread.getPredefinedReportType(),
                                                reportInThread.getMainDataType(),
                                                (reportInThread.getFiltersArray() == null) ? new ArrayList() : reportInThread.convertByteArrayToArrayList(reportInThread.getFiltersArray()),
                                                reportInThread.getChartType(),
                                                reportInThread.getChartOptions(),
                                                reportInThread.getBreakdownPeriod(),
                                                reportInThread.getPredefinedDatesPeriod(),
                                                reportInThread.getFromDate(),
                                                reportInThread.getToDate(),
                                                true,
                                                reportInThread.isIncludeSheduledTransactions());

                    } catch (Exception e)
                    {
                        Log.e("customReportThreadFunc", "error generating report", e);
                    }

                    enableExternalNotifications();
                    enableDataSaving();

                    if (newReport != null)
                    {
                        reportInThread.setFromDate(newReport.getFromDate());
                        reportInThread.setToDate(newReport.getToDate());

                        if(newReport.getState() != 4)
                            newReport.setState(3);

                        updateEntity(newReport);
                        saveData();
                    }

                    if (newReport != null)
                    {
                        reportInThread.chartViewData = newReport.chartViewData;
                        reportInThread.transactionsRootGroup = newReport.transactionsRootGroup;
                        reportInThread.setState(newReport.getState());
                        reportInThread.currencyName = newReport.currencyName;

                        updateEntity(reportInThread);
                    }

                    initWithoutCoreData = false;

                    for (String gid : auxReportObjectsGIDs)
                    {
                        Object object = DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(gid);
                        if (object != null)
                            dataAccessor.deleteManagedObject(object);
                    }

                    for (Long linkID : auxReportBudgetTransactionLinks)
                    {
                        TransactionBudgetLink tbl = DatabaseLayer.getSharedLayer().getTransactionBudgetLink(linkID);
                        dataAccessor.deleteManagedObject(tbl);
                    }

                    for (ScheduledTransactionHandler handler : auxReportsScheduledTransactions)
                        updateEntity(handler);

                    dataAccessor.deleteManagedObject(newReport);
                    saveData();

                    auxReportsScheduledTransactions.clear();
                    auxReportObjectsGIDs.clear();
                    auxReportObjectsGIDs = new ArrayList<String>();
                    auxReportsScheduledTransactions = new ArrayList<ScheduledTransactionHandler>();
                }
                catch (Exception e)
                {
                    Log.e("mwm", "calculateDataForReportAsync, Exception: " + e.getMessage());
                }
                finally
                {
                    try {
                        reportGenerateThreadLock.unlock();
                    }catch (Exception ex)
                    {
                        Log.e("mwm", "calculateDataForReportAsync, Exception: " + ex.getMessage());
                    }
                }
            }
        };

        thread.setPriority(Thread.NORM_PRIORITY);
        thread.setName("[ObdeTra] Custom report");
        thread.start();
    }

    public void calculateForecastForDate(Date toDate, List<Account> forAccounts, List<Number> outIncome, List<Number> outExpence, List<Number> outNet)
    {
        String defaultCurrencyName = getUser().getAppSettings().getDefaultCurrency();

        if (forAccounts == null)
            return;

        ArrayList<Number> resultNet = new ArrayList<>(forAccounts.size());
        ArrayList<Number> resultIncome = new ArrayList<>(forAccounts.size());
        ArrayList<Number> resultExpence = new ArrayList<>(forAccounts.size());
        ArrayList<Number> transferExpence = new ArrayList<>(forAccounts.size());
        ArrayList<Number> transactionIncome = new ArrayList<>(forAccounts.size());
        ArrayList<Number> transactionsOut = new ArrayList<>(forAccounts.size());

        for (int i = 0; i < forAccounts.size(); i++)
        {
            resultIncome.add(NumberHelper.intNumber(0));
            resultExpence.add(NumberHelper.intNumber(0));
            transferExpence.add(NumberHelper.intNumber(0));
            transactionIncome.add(NumberHelper.intNumber(0));
            transactionsOut.add(NumberHelper.intNumber(0));
        }

        for (Account account : forAccounts)
        {
            int index = forAccounts.indexOf(account);
            double endDateAmount = 0;
            for (Transaction trn : account.transactionsHistory())
            {
                if (trn.getStatus().intValue() != 1)
                    continue;
                long diff = trn.getDate().getTime() - toDate.getTime();
                if (diff < (1000 * 60 * 60 * 24))
                {
                    endDateAmount += trn.getAmount();
                    if (trn.getTransactionType().equals("TransferWithdrawTransaction"))
                    {
                        if (trn.getRecipientTransaction() == null)
                        {
                            int recipientIndex = forAccounts.indexOf(trn.getRecipientAccount());
                            Number procvalue = transferExpence.get(recipientIndex);

                            Number amountVal = CurrencyConverter.convertCurrency(trn.getRecipientAccount().getCurrencyName(),
                                                                            trn.getAccount().getCurrencyName(),
                                                                            trn.getAmount());
                            procvalue = NumberHelper.doubleNumber(procvalue.doubleValue() + Math.abs(amountVal.doubleValue()));
                            transferExpence.set(recipientIndex, procvalue);
                        }
                    }
                    else if (trn.getTransactionType().equals("TransferDepositTransaction"))
                    {
                        if (trn.getSenderTransaction() == null)
                        {
                            int senderIndex = forAccounts.indexOf(trn.getSenderAccount());

                            Number procvalue = transferExpence.get(senderIndex);

                            Number amountVal = CurrencyConverter.convertCurrency(trn.getSenderAccount().getCurrencyName(),
                                                                            trn.getAccount().getCurrencyName(),
                                                                            trn.getAmount());
                            procvalue = NumberHelper.doubleNumber(procvalue.doubleValue() - Math.abs(amountVal.doubleValue()));

                            transferExpence.set(senderIndex, procvalue);
                        }
                    }
                }
            }
            transferExpence.set(index, NumberHelper.doubleNumber(endDateAmount));

            double income = resultIncome.get(index).doubleValue();
            double expence = resultExpence.get(index).doubleValue();

            Date today = new Date();
            Date toDateTimeless = DateHelper.timelessDateFromDate(toDate);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(toDateTimeless);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            Date nextDayDate = calendar.getTime();

            for (ScheduledTransactionHandler handler : account.scheduledTransactions())
            {
                int firsDate = handler.firstExecuteDateNumFromDate(today, nextDayDate);
                int lastExecuteDate = handler.lastExecuteDateNumFromDate(today, nextDayDate);

                if (!(firsDate != -1 && lastExecuteDate != -1) && handler.getWaitingExecutesCount().intValue() == 0)
                    continue;

                int executesCount;
                executesCount = handler.getExecutesCount().intValue() - 1;

                if (firsDate != -1)
                {
                    // all executions up to the last one in range are already done
                    if (executesCount >= lastExecuteDate)
                        continue;

                    if (executesCount >= 0 && executesCount >= firsDate)
                        firsDate = executesCount + 1;

                    if (firsDate > lastExecuteDate)
                        continue;
                }


                double ratio = Math.abs(CurrencyConverter.convertCurrency(account.getCurrencyName(),
                                                    handler.getCurrencyName(), 1).doubleValue());

                if (handler.getTransactionHandlerType().equals("ScheduledWithdrawTransactionHandler"))
                {
                    if (firsDate != -1 && lastExecuteDate != -1)
                    {
                        double amount = handler.getAmount() * (lastExecuteDate - firsDate + 1 + handler.getWaitingExecutesCount().intValue());
                        expence += ratio * Math.abs(amount);
                    }
                    else
                    {
                        double amount = handler.getAmount() * handler.getWaitingExecutesCount().intValue();
                        expence += ratio * Math.abs(amount);
                    }
                }
                else if (handler.getTransactionHandlerType().equals("ScheduledDepositTransactionHandler"))
                {
                    if (firsDate != -1 && lastExecuteDate != -1)
                    {
                        double amount = handler.getAmount() * (lastExecuteDate - firsDate + 1 + handler.getWaitingExecutesCount().intValue());
                        income += ratio * amount;
                    }
                    else
                    {
                        double amount = handler.getAmount() * handler.getWaitingExecutesCount().intValue();
                        income += ratio * amount;
                    }
                }
                else if (handler.getTransactionHandlerType().equals("ScheduledTransferTransactionHandler"))
                {
                    double handlerResult;
                    if (firsDate != -1 && lastExecuteDate != -1)
                    {
                        double amount = handler.getAmount() * (lastExecuteDate - firsDate + 1 + handler.getWaitingExecutesCount().intValue());
                        handlerResult = ratio * Math.abs(amount);
                    }
                    else
                    {
                        double amount = handler.getAmount() * handler.getWaitingExecutesCount().intValue();
                        handlerResult = ratio * Math.abs(amount);
                    }
                    expence += handlerResult;
                    transactionsOut.set(index, transactionsOut.get(index).doubleValue() - handlerResult);

                    int recipientIndex = forAccounts.indexOf(handler.getRecipientAccount());

                    if (recipientIndex != -1)
                    {
                        Number accCurrentValue = resultIncome.get(recipientIndex);
                        if (accCurrentValue != null)
                        {
                            Number calculatedInc = CurrencyConverter.convertCurrency(handler.getRecipientAccount().getCurrencyName(),
                                account.getCurrencyName(),
                                NumberHelper.doubleNumber(handlerResult).doubleValue());


                            double convertedResult = calculatedInc.doubleValue();
                            double newIncome = convertedResult + accCurrentValue.doubleValue();
                            resultIncome.set(recipientIndex, NumberHelper.doubleNumber(newIncome));

                            transactionIncome.set(recipientIndex, transactionIncome.get(recipientIndex).doubleValue() + convertedResult);
                        }
                    }
                }
            }

            resultIncome.set(index, NumberHelper.doubleNumber(income));
            resultExpence.set(index, NumberHelper.doubleNumber(expence));
        }

        double incomeSum = 0;
        double expenceSum = 0;
        double netSum = 0;

        for (Account account : forAccounts)
        {
            int index = forAccounts.indexOf(account);
            double income = resultIncome.get(index).doubleValue();
            double expence = resultExpence.get(index).doubleValue();
            double thisTrInc = transactionIncome.get(index).doubleValue();
            double thisTrOut = transactionsOut.get(index).doubleValue();
            double passiveIncome = transferExpence.get(index).doubleValue();

            double net = account.getBallance() - expence + income + passiveIncome;

            resultNet.add(NumberHelper.doubleNumber(net));

            netSum += CurrencyConverter.convertCurrency(defaultCurrencyName, account.getCurrencyName(),
                NumberHelper.doubleNumber(net).doubleValue());

            incomeSum += CurrencyConverter.convertCurrency(defaultCurrencyName, account.getCurrencyName(),
                NumberHelper.doubleNumber(income).doubleValue());

            expenceSum += CurrencyConverter.convertCurrency(defaultCurrencyName, account.getCurrencyName(),
                NumberHelper.doubleNumber(expence).doubleValue());
            expenceSum += CurrencyConverter.convertCurrency(defaultCurrencyName, account.getCurrencyName(),
                NumberHelper.doubleNumber(thisTrOut).doubleValue());

            incomeSum -= CurrencyConverter.convertCurrency(defaultCurrencyName, account.getCurrencyName(),
                NumberHelper.doubleNumber(thisTrInc).doubleValue());
        }

        resultExpence.add(NumberHelper.doubleNumber(expenceSum));
        resultIncome.add(NumberHelper.doubleNumber(incomeSum));
        resultNet.add(NumberHelper.doubleNumber(netSum));

        if (outNet != null)
        {
            outNet.clear();
            outNet.addAll(resultNet);
        }

        if (outIncome != null)
        {
            outIncome.clear();
            outIncome.addAll(resultIncome);
        }

        if (outExpence != null)
        {
            outExpence.clear();
            outExpence.addAll(resultExpence);
        }
    }

    public Double calculateLiabilitiesForAccountsByAccount(ArrayList<Account> accounts)
    {
        // here we return all amounts in default currency
        // for accounts that has negative (liabilities) balance
        String defaultCurrencyName = getUser().getAppSettings().getDefaultCurrency();
        double liabilities  = 0;

        for (Account account : accounts)
        {
            double amount;

            amount = account.balanceDisplayNumber();

            if (amount >= 0)
                amount = 0;

            amount = CurrencyConverter.convertCurrency(defaultCurrencyName, account.getCurrencyName(), amount);

            liabilities += amount;
        }

        return Math.abs(liabilities);
    }

    public double calculateNetWorthNew()
    {
        User user = getUser();
        String defaultCurrencyName = user.getAppSettings().getDefaultCurrency();

        double netWorth = 0;
        for (Account account : user.getAccounts())
        {
            if (account.getIncludeInNetworth())
            {
                double amount = account.getBallance();

                int _bdm = account.getBalanceDisplayMode().intValue();
                if ((_bdm & 1) != 0)
                {
                    double penTransSum = 0;
                    for(Transaction trn : account.transactionsHistory())
                        if (trn.getStatus().intValue() == 1)
                            penTransSum += trn.getAmount();

                    amount += penTransSum;
                }

                Number amountLaC = CurrencyConverter.convertCurrency(defaultCurrencyName, account.getCurrencyName(),  amount);
                if (amountLaC != null)
                    amount = amountLaC.doubleValue();

                netWorth += amount;
            }
        }

        return netWorth;
    }

    public double calculateNetWorthNewForAccounts(List<Object> accsGIDs)
    {
        User user = getUser();
        String defaultCurrencyName = user.getAppSettings().getDefaultCurrency();

        double netWorth = 0;
        for (Account account : user.getAccounts())
        {
            if (account.getIncludeInNetworth() == false)
                continue;

            if (accsGIDs.contains(account.getGID()) == false)
                continue;

            double amount = account.getBallance();

            int _bdm = account.getBalanceDisplayMode().intValue();
            if ((_bdm & 1) != 0)
            {
                double penTransSum = 0;
                for(Transaction trn : account.transactionsHistory())
                    if (trn.getStatus().intValue() == 1)
                        penTransSum += trn.getAmount();

                amount += penTransSum;
            }

            netWorth += CurrencyConverter.convertCurrency(defaultCurrencyName, account.getCurrencyName(),  amount);
        }

        return netWorth;

    }

    public Double calculateNetWorthWithAccounts(ArrayList<Account> relAccounts, String currencyName)
    {
        User user = getUser();
        if (currencyName == null || currencyName.length() <= 0)
            currencyName = user.getAppSettings().getDefaultCurrency();

        double netSum = 0;

        if (relAccounts == null)
        {
            relAccounts = new ArrayList<Account>(user.getAccounts());
        }

        Collections.sort(relAccounts, Account.comparatorByName);

        for (Account account : relAccounts)
        {
            if (account.getIncludeInNetworth() == false)
                continue;

            double net;
            if (!account.isInvestmentAccount() && !account.isForexAccount())
            {
                net = account.getOpeningBalance();

                int _bdm = account.getBalanceDisplayMode().intValue();
                if ((_bdm & 2) != 0)
                    net += (account.getBallance() - account.getOpeningBalance());

                if ((_bdm & 1) != 0)
                    net += account.transactionsRealAmountPending();

                if ((_bdm & 4) != 0)
                    for(TransactionDTO trn : account.forecastedTransactionsDTO())
                        net += trn.getAmount();
            }
            else
                net = account.totalAmount();

            netSum += CurrencyConverter.convertCurrency(currencyName, account.getCurrencyName(), net);
        }

        return netSum;
    }

    public NSError canLogInToSyncAccountEmail(String email, String password, StringBuilder out_userStatus, User out_user)
    {
        email = email.toLowerCase();


        User user = getUserWithSyncLogin(email);

        String uLang = (user != null) ? user.getAppSettings().getCurrentSelectedLanguage() : getUser().getAppSettings().getCurrentSelectedLanguage();

        SyncService syncService = SyncService.syncServiceWithVersion(1, uLang);

        StringBuilder accountExists = new StringBuilder("0");

        syncService.checkAccountExistanceLogin(email, accountExists);

        NSError error = syncService.checkUserAuthorityWithLogin(email, password);

        int userStatus;

        if (error == null || accountExists.equals(("1")))
            userStatus = 1;
        else
            userStatus = -1;

        if (out_userStatus != null)
        {
            out_userStatus.delete(0, out_userStatus.length());
            out_userStatus.append("" + userStatus);
        }

        if (out_user != null)
        {
           out_user.assignByReference(user);
        }

        if (userStatus != -1)
        {
            if (user != null)
            {
                boolean needsMigration = user.getSyncMigrationState().intValue() == 0
                                            || user.getSyncMigrationState().intValue() == 2;

                if (needsMigration && userStatus != 0)
                {
                    if (out_user != null)
                        out_user.makeNullByReference();
                }
                else if (needsMigration == false && userStatus != 1)
                {
                    if (out_user != null)
                        out_user.makeNullByReference();
                }
                else if (needsMigration == false)
                {
                    StringBuilder serverSyncID = new StringBuilder("-1");
                    error = SyncService.sharedSyncService().getUserSyncIdLogin(email, password, serverSyncID);

                    if (error != null)
                        return error;

                    int sUI = Integer.parseInt(serverSyncID.toString());
                    if (sUI != user.getSyncUserId() && out_user != null)
                    {
                        deleteUser(out_user);
                        out_user.makeNullByReference();
                    }
                }
            }
        }

        return error;
    }

    public List<CategoryAssigment> categoryAssigments(Category category)
    {
        return dataAccessor.getCategoryAssigments(category);
    }

    public int categorySortedDisplayOrder(String name, Category parentCategory, int type, User user)
    {
        List<Category> subcategories;
        int order = 0;
        if (parentCategory != null)
        {
            order = parentCategory.getNumberOfChildCategories();
            subcategories = parentCategory.subcategriesSortedByDisplayOrder();
        }
        else
        {
            order = user.getRootCategories().size();
            subcategories = user.getTopCategories();
        }

        for (int i = 0; i < subcategories.size(); i++)
        {
            Category iCategory = subcategories.get(i);
            if (ArrayHelper.NSOrderedDescending(iCategory.getName().compareToIgnoreCase(name)) && iCategory.getType().intValue() == type)
            {
                order = iCategory.getDisplayOrder();
                break;
            }
        }
        return order;
    }
}

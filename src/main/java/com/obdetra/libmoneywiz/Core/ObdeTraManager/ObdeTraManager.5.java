package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.content.Context;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Core.Reports.TransactionsFilter.TransactionsFilter;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObdeTraManager implements NotificationObserver {

    //region Private vars
    private List<String> objectsGIDsToForceResyncArray;
    public DataAccessor dataAccessor;
    //endregion

    //region SERVICE CALLS

    private boolean createSyncCategoryWithSyncCommand(SyncCommandDTO syncCommand) {

        if (syncCommand.objectDataDictValid == false) {
            syncCommand.parseObjectDataXML();
        }

        HashMap hmapDict = (HashMap)syncCommand.objectDataDict;
        String objectGID = (String) hmapDict.get("objectGID");
        String name = (String) hmapDict.get("name");
        String imageFileName = (String) hmapDict.get("imageFilename");
        String parentCategoryGID = (String) hmapDict.get("parentCategoryGID");
        Integer displayOrder = parseSyncInteger(hmapDict.get("displayOrder"));
        Integer type = parseSyncInteger(hmapDict.get("type"));
        Integer deleted = parseSyncInteger(hmapDict.get("deleted"));
        Integer color = parseSyncInteger(hmapDict.get("color"));

        if (displayOrder == null) {
            displayOrder = 0;
        }

        if (type == null) {
            type = 0;
        }

        if (deleted == null) {
            deleted = 0;
        }

        if (color == null) {
            color = -1;
        }

        boolean success = false;
        Category cat = (Category)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(objectGID);

        Category parent = null;
        if (parentCategoryGID != null && parentCategoryGID.length() > 0) {
            parent = (Category)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(parentCategoryGID);
        }

        User user = (User) syncCommand.userData;
        int syncServisVersionLocal = 0;
        if (SyncService.sharedSyncService().syncServiceVersion == 1) {
            syncServisVersionLocal = 1;
        }


        if (cat == null) {

            // A new subcategory under a parent that already holds transactions: those transactions
            // are first moved to the parent's "others" child, so the parent holds none of its own
            // once it has children.
            if (parent != null && parent.transactionsArray().size() > 0) {

                // Tracking is on so these edits produce sync commands of their own; it is switched
                // off again right after the loop.
                this.enableSyncCommandsTracking();

                Category othersCategory = sharedManager().getOthersCategoryInCategory(parent);
                if (othersCategory == null) {
                    othersCategory = sharedManager().createOthersCategoryInCategory(parent);
                }

                List<Transaction> transArray = parent.transactionsArray();
                Iterator iter = transArray.iterator();
                while (iter.hasNext()) {
                    Transaction trans = (Transaction) iter.next();

                    List<Category> categoriesArrayTmp = new ArrayList<Category>(trans.categoriesArray());
                    // Replaces the parent in place, keeping each category aligned with its amount
                    // in categoriesMoneyArray by index.
                    int index = categoriesArrayTmp.indexOf(parent);
                    categoriesArrayTmp.set(index, othersCategory);

                    String payeeName = null;
                    Payee payee = trans.getPayee();
                    if (payee != null) {
                        payeeName = payee.getName();
                    }

                    if (trans.getTransactionType().equals("WithdrawTransaction")) {

                        // Withdraw amounts are passed to the edit call with their sign flipped,
                        // including each split amount, e.g. a stored -25.0 split goes in as 25.0.
                        List<Double> categoriesMoneyArrayTmp = new ArrayList<Double>(trans.categoriesMoneyArray());
                        for (int i = 0; i < categoriesMoneyArrayTmp.size(); i++) {
                            Double moneyIndex = categoriesMoneyArrayTmp.get(i);
                            categoriesMoneyArrayTmp.set(i, -moneyIndex);
                        }

                        sharedManager().editWithdrawTransaction(
                                trans,
                                trans.getAccount(),
                                trans.getDesc(),
                                payeeName,
                                trans.getOriginalCurrency(),
                                trans.getOriginalExchangeRate(),
                                Math.abs(trans.getOriginalAmount()),
                                -trans.getAmount(),
                                null,
                                null,
                                trans.getDate(),
                                categoriesArrayTmp,
                                categoriesMoneyArrayTmp,
                                trans.getCheckbookChartNumber(),
                                trans.images(),
                                trans.getNotes(),
                                trans.tagsNames(),
                                trans.getInvestmentSymbol());
                    }
                    else {

                        // Only withdraw and deposit transactions are rewritten; any other type
                        // keeps the parent category as it is.
                        if (trans.getTransactionType().equals("DepositTransaction")) {
                            sharedManager().editDepositTransaction(
                                    trans,
                                    trans.getAccount(),
                                    trans.getDesc(),
                                    payeeName,
                                    trans.getOriginalCurrency(),
                                    trans.getOriginalExchangeRate(),
                                    trans.getOriginalAmount(),
                                    trans.getAmount(),
                                    null,
                                    trans.getDate(),
                                    categoriesArrayTmp,
                                    trans.categoriesMoneyArray(),
                                    trans.getCheckbookChartNumber(),
                                    trans.images(),
                                    trans.getNotes(),
                                    trans.tagsNames(),
                                    trans.getInvestmentSymbol());
                        }
                    }
                }

                this.disableSyncCommandsTracking();
            }

            List<Category> categoryArray = user.categoriesFlatArray();

            Iterator iter2 = categoryArray.iterator();
            while (iter2.hasNext()) {
                Category catTmp = (Category) iter2.next();
                // Names are compared after trimming, so "Food " and "Food" clash; a clash only
                // counts when both share the same non-null parent.
                if (catTmp.getName().trim().equals(name.trim())) {
                    if ((parent != null && parent.equals((Object) catTmp.getParentCategory()))) {
                        Context context = AppDelegate.getContext();
                        // Renamed through a localized format string, and the scan stops at the
                        // first clash.
                        name = context.getResources().getString(R.string.TEXT_FORMAT_DUPLICATE_ENTRY, name);
                        break;
                    }
                }
            }

            // Version 0 of the sync service goes through createCategoryForUser; version 1 builds
            // the category directly and sets the display order afterwards.
            if (syncServisVersionLocal == 0) {

                cat = createCategoryForUser(user, name, imageFileName, parent, type, objectGID, true, color != null ? color : Category.getRandomColor());
            }
            else {

                cat = dataAccessor.createCategoryWithNameColor(name, imageFileName, parent, displayOrder, type, color != null ? color : Category.getRandomColor());
                cat.setGID(objectGID);
                cat.setUser(user);
                if (color == null || color == -1) {
                    cat.setColor(null);
                }
                this.updateEntity(cat);

                this.postNotificationName("MWM_EVENT_CATEGORY_CREATED", cat);
            }
        }
        else {

            // An existing category is updated in place; display order is applied here only for
            // version 0, and further down for version 1.
            updateCategory(cat, name, imageFileName, color, parent, true);

            if (syncServisVersionLocal == 0) {
                updateCategory(cat, displayOrder);
            }
        }

        // Any non-zero "deleted" value moves the category into the deleted container, with sync
        // tracking on for that move.
        if (deleted != 0) {

            this.enableSyncCommandsTracking();
            this.moveDeletedCategoryToDeletedParentCategoryContainer(cat);
            this.disableSyncCommandsTracking();
        }

        if (syncServisVersionLocal != 0) {

            cat.setDisplayOrder(displayOrder);
            this.updateEntity(cat);
        }

        if (cat != null) {
            success = true;
        }

        return success;
    }
    /**
     * Builds a credit card from a sync command and links it to the account found by account_gid. A
     * new card is always created, whatever the GID lookup returned.
     */
    private boolean createSyncCreditCardWithSyncCommand(SyncCommandDTO syncCommand) {

        if (syncCommand.objectDataDictValid == false) {
            syncCommand.parseObjectDataXML();
        }

        Map<String, Object> hmapDict = syncCommand.objectDataDict;
        String objectGID = (String) hmapDict.get("objectGID");
        String account_gid = (String) hmapDict.get("account_gid");
        Integer crType = parseSyncInteger(hmapDict.get("type"));
        String crNumber = (String) hmapDict.get("number");
        String crCcv = (String) hmapDict.get("ccv_code");
        Date expDate = DateHelper.dateFromString((String) hmapDict.get("expire_date"), "yyyy-MM-dd HH:mm:ss Z");
        String holderName = (String) hmapDict.get("holder_name");
        // Unboxed into an int, so a missing display_order fails here.
        int displayOrder = parseSyncInteger(hmapDict.get("display_order"));
        String imgUrl = (String)hmapDict.get("image_url");

        CreditCard creditCard = (CreditCard)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(objectGID);
        Account account = (Account)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(account_gid);

        creditCard = dataAccessor.createCreditCard(crType, account, crNumber, holderName, expDate, crCcv, imgUrl);
        creditCard.setGID(objectGID);
        creditCard.setDisplayOrder(displayOrder);

        this.postNotificationName("MWM_EVENT_CREDIT_CARD_CREATED", creditCard, null);

        boolean success = false;

        if (creditCard != null) {
            success = true;
        }

        return success;
    }

    /**
     * Builds a saved custom report from a sync command. A new report is always created and given
     * the command's GID.
     */
    private boolean createSyncCustomReportWithSyncCommand(SyncCommandDTO syncCommand) {

        if (syncCommand.objectDataDictValid == false) {
            syncCommand.parseObjectDataXML();
        }

        User user = (User) syncCommand.userData;

        Map<String, Object> hmapDict = syncCommand.objectDataDict;

        String objectGID = (String) hmapDict.get("objectGID");
        String name = (String) hmapDict.get("name");
        Integer predefinedReportType = parseSyncInteger(hmapDict.get("predefinedReportType"));

        for (Map.Entry<String, Object> entry : hmapDict.entrySet()) {
            String key          = entry.getKey();
            Object value_before = entry.getValue();
            Object value_after  = entry.getValue();
        }


        Date creationDate = DateHelper.dateFromString((String) hmapDict.get("creationDate"), "yyyy-MM-dd HH:mm:ss Z");
        String currencyName = (String) hmapDict.get("currencyName");
        Integer mainDataType = parseSyncInteger(hmapDict.get("mainDataType"));

        Integer chartType = parseSyncInteger(hmapDict.get("chartType"));
        Integer chartOptions = parseSyncInteger(hmapDict.get("chartOptions"));
        Integer predefinedDatesPeriod = parseSyncInteger(hmapDict.get("predefinedDatesPeriod"));

        Date fromDate = DateHelper.dateFromString((String) hmapDict.get("fromDate"), "yyyy-MM-dd HH:mm:ss Z");
        Date toDate = DateHelper.dateFromString((String) hmapDict.get("toDate"), "yyyy-MM-dd HH:mm:ss Z");


        Integer breakdownPeriod = parseSyncInteger(hmapDict.get("breakdownPeriod"));
        String reportSortingType = (String) hmapDict.get("reportSortingType");

        // A missing breakdown period becomes 0; a present one is converted from the iOS unit to
        // the Android unit.
        if (breakdownPeriod == null) {
            breakdownPeriod = 0;
        }
        else {
            breakdownPeriod = DateHelper.convertIOSUnitToAndroidUnit(breakdownPeriod);
        }

        Integer includeSheduledTransactions = parseSyncInteger(hmapDict.get("includeSheduledTransactions"));

        List<TransactionsFilter> filterArray = CustomReport.parseFiltersFromReportXML(syncCommand.objectDataXML);

        // Type 10 is stored as type 7 with chart type 2, and its GID is queued so the report is
        // sent back out again in this form.
        if (predefinedReportType == 10) {

            predefinedReportType = 7;
            chartType = 2;

            objectsGIDsToForceResyncArray.add(objectGID);
        }

        CustomReport customReport = (CustomReport)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(objectGID);
        customReport = dataAccessor.createCustomReport();
        customReport.setUser(user);

        customReport.setCreationDate(creationDate);
        customReport.setName(name);
        customReport.currencyName = currencyName;
        customReport.setPredefinedReportType(predefinedReportType);
        customReport.setMainDataType(mainDataType);
        customReport.setFiltersArray(customReport.convertArrayListToByteArray(filterArray));
        customReport.setChartType(chartType);
        customReport.setChartOptions(chartOptions);
        customReport.setPredefinedDatesPeriod(predefinedDatesPeriod);

        customReport.setBreakdownPeriod(breakdownPeriod);
        customReport.setFromDate(fromDate);
        customReport.setToDate(toDate);

        customReport.setIncludeSheduledTransactions((NumberHelper.boolNumber(includeSheduledTransactions)));

        customReport.setReportSortingType(reportSortingType);

        customReport.setReportSaved(true);

        customReport.setGID(objectGID);

        this.updateEntity(customReport);
        this.postNotificationName("MWM_EVENT_REPORT_SAVED", customReport);

        boolean success = false;

        if (customReport != null) {
            success = true;
        }

        return success;
    }

    /**
     * Builds an investment holding from a sync command. Notifications stay off while fields are
     * set, so only one creation event is posted once the holding is complete.
     */
    private InvestmentHolding createSyncInvestmentHoldingWithSyncCommand(SyncCommandDTO syncCommand) {

        if (syncCommand.objectDataDictValid == false) {
            syncCommand.parseObjectDataXML();
        }

        HashMap objectDataDict = syncCommand.objectDataDict;

        String gid = (String) syncCommand.objectDataDict.get("objectGID");

        // disabling notifications
        disableNotifications();

        Account account = (Account) getObjectWithGID((String) objectDataDict.get("accountGID"));
        int investmentObjectType = 0;
        if (objectDataDict.containsKey("investmentObjectType")) {
            // Unboxed into an int, so a present but unparsable value fails here.
            investmentObjectType = parseSyncInteger(objectDataDict.get("investmentObjectType"));
        }

        InvestmentHolding holding = createInvestmentHoldingForAccount(
                account,
                investmentObjectType,
                (String)objectDataDict.get("assetClass"),
                (String)objectDataDict.get("holdingType"),
                (String)objectDataDict.get("desc"),
                (String)objectDataDict.get("cusip"),
                (String)objectDataDict.get("symbol"),
                parseSyncDouble(objectDataDict.get("numberOfShares")),
                parseSyncDouble(objectDataDict.get("pricePerShare")));

        holding.setGID(gid);
        // A missing cost basis for missing shares counts as 0.
        holding.setCostBasisOfMissingOBShares(objectDataDict.containsKey("costBasisOfMissingOBShares") ? parseSyncDouble(objectDataDict.get("costBasisOfMissingOBShares")) : 0.00);

        // Patching price per share available online fields if sync service has sent something different...
        if (!holding.isPricePerShareAvailableOnline()) {
            holding.setIsPricePerShareAvailableOnline(objectDataDict.containsKey("isPricePerShareAvailableOnline") ? parseSyncBoolean(objectDataDict.get("isPricePerShareAvailableOnline")) : false);
        }

        // The flag may arrive either as a number ("1"/"0") or as "true"/"false".
        holding.setFromOnlineBanking(false);
        // An empty string leaves the default of false.
        if (objectDataDict.containsKey("isFromOnlineBanking") && !objectDataDict.get("isFromOnlineBanking").equals("")) {
            Integer flag = parseSyncInteger(objectDataDict.get("isFromOnlineBanking"));
            if (flag != null) {
                holding.setFromOnlineBanking(flag.intValue() == 1);
            }
            else {
                holding.setFromOnlineBanking(((String)objectDataDict.get("isFromOnlineBanking")).equalsIgnoreCase("true"));
            }
        }

        List historicalPerShareArray = syncCommand.propertiesDictsArrayForPath("manualHistoricalPricesPerShare.pricePerShare");
        if (historicalPerShareArray != null && !historicalPerShareArray.isEmpty()) {

            // Maps each parsed date to its price; two entries with the same date keep the later
            // one.
            HashMap historicalPerShareDict = new HashMap();
            for (Iterator iterator = historicalPerShareArray.iterator(); iterator.hasNext();) {
                HashMap priceDict = (HashMap)iterator.next();
                historicalPerShareDict.put(
                        DateHelper.dateFromString((String)priceDict.get("date"), "yyyy-MM-dd HH:mm:ss Z"),
                        parseSyncDouble(priceDict.get("price")));
            }

            holding.setManualHistoricalPricesPerShare(historicalPerShareDict);
        }

        updateEntity(holding);

        // enabling notifications
        enableNotifications();

        postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CREATED", holding);

        saveData();

        return holding;
    }

    /**
     * Builds an online bank account from a sync command under the bank user found by
     * onlineUserGID.
     */
    private OnlineBankAccount createSyncOnlineBankAccountWithSyncCommand (SyncCommandDTO syncCommand) {

        if (syncCommand.objectDataDictValid == false) {
            syncCommand.parseObjectDataXML();
        }

        HashMap<String, Object> hmapDict = syncCommand.objectDataDict;
        String objectGID = (String) hmapDict.get("objectGID");
        String onlineUserGID = (String) hmapDict.get("onlineUserGID");
        String accountId = (String) hmapDict.get("accountId");
        Date lastFetchDate = DateHelper.dateFromString((String) hmapDict.get("lastFetchDate"), "yyyy-MM-dd HH:mm:ss Z");
        Date lastSuccessFetchDate = DateHelper.dateFromString((String) hmapDict.get("lastSuccessFetchDate"), "yyyy-MM-dd HH:mm:ss Z");
        String onlineDataFetchInfo = (String) hmapDict.get("onlineDataFetchInfo");
        Integer openingBalanceValid = parseSyncInteger(syncCommand.objectDataDict.get("openingBalanceValid"));
        Integer flags = parseSyncInteger(syncCommand.objectDataDict.get("flags"));

        boolean lastFetchBalanceCheckFailed = false;
        if (hmapDict.containsKey("lastFetchBalanceCheckFailed")) {

            // Only the value 1 counts as a failed check.
            lastFetchBalanceCheckFailed = parseSyncInteger(hmapDict.get("lastFetchBalanceCheckFailed")) == 1;
        }
        List propertiesArray = syncCommand.propertiesDictsArrayForPath("deletedOBTransactionsIDs.deletedOBTransaction");
        Set deletedOBTransactionsIDsSet = null;

        // Collected in a set, so repeated IDs are stored once; entries without an ID are skipped.
        if (propertiesArray != null && !propertiesArray.isEmpty()) {
            deletedOBTransactionsIDsSet = new HashSet();
            for (Iterator iterator = propertiesArray.iterator(); iterator.hasNext(); ) {
                HashMap dict = (HashMap)iterator.next();
                if (dict.containsKey("ID")) {
                    String transID = (String) dict.get("ID");
                    if (transID != null) {
                        deletedOBTransactionsIDsSet.add(transID);
                    }
                }
            }
        }

        OnlineBankUser onlineUser = (OnlineBankUser)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(onlineUserGID);

        OnlineBankAccount onlineAcc = createOnlineBankAccountForBankUser(onlineUser);
        onlineAcc.setGID(objectGID);
        onlineAcc.setAccountId_onlineBank(accountId);
        onlineAcc.setLastFetchDate(lastFetchDate);
        onlineAcc.setLastSuccessFetchDate(lastSuccessFetchDate);
        onlineAcc.setOnlineDataFetchInfo(onlineDataFetchInfo);
        // Unboxed for the comparison, so a missing openingBalanceValid fails here.
        onlineAcc.setOpeningBalanceValid(openingBalanceValid == 1);
        onlineAcc.setLastFetchBalanceCheckFailed(lastFetchBalanceCheckFailed);
        onlineAcc.setFlags(flags);

        if (deletedOBTransactionsIDsSet != null) {
            onlineAcc.setDeletedOBTransactionsIDsArray(new ArrayList<String>(deletedOBTransactionsIDsSet));
        }

        // The user ID is only set when the bank user was found; the account is still created
        // otherwise.
        if (onlineUser != null) {
            onlineAcc.setOnlineBankUserId(onlineUser.getId());
        }

        this.updateEntity(onlineAcc);
        this.saveData();

        return onlineAcc;
    }


    /**
     * Builds an online bank user from a sync command and adds it to the bank found by
     * onlineBankGID; the bank is saved, which covers the new user.
     */
    private OnlineBankUser createSyncOnlineBankUserWithSyncCommand (SyncCommandDTO syncCommand) {

        if (syncCommand.objectDataDictValid == false) {
            syncCommand.parseObjectDataXML();
        }

        HashMap<String, Object> hmapDict = syncCommand.objectDataDict;
        String objectGID = (String) hmapDict.get("objectGID");
        String userIdLocal = (String) hmapDict.get("userId");
        Integer status = parseSyncInteger(hmapDict.get("status"));
        String bankGID = (String) hmapDict.get("onlineBankGID");
        String onlineDataFetchInfo = (String) hmapDict.get("onlineDataFetchInfo");
        String loginHash = (String) hmapDict.get("loginHash");

        boolean fetchRequareUserInteraction = false;
        if (hmapDict.containsKey("fetchRequareUserInteraction")) {

            int fetchRequareUserInteractionBool = parseSyncInteger((String) hmapDict.get("fetchRequareUserInteraction"));
            // Only the value 1 means user interaction is required.
            fetchRequareUserInteraction = fetchRequareUserInteractionBool == 1;
        }

        OnlineBank bank = (OnlineBank) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(bankGID);
        OnlineBankUser onlineUser = createOnlineBankUserForBank(bank, userIdLocal, loginHash);
        onlineUser.setGID(objectGID);
        onlineUser.setStatus(status);
        // The bank must already exist locally; a null bank fails here.
        onlineUser.setOnlineBankId(bank.getId());
        onlineUser.setOnlineDataFetchInfo(onlineDataFetchInfo);
        onlineUser.setFetchRequareUserInteraction(fetchRequareUserInteraction);

        bank.addOnlineUsersObject(onlineUser);

        this.updateEntity(bank);
        this.saveData();

        return onlineUser;
    }

    /**
     * Creates an online bank for the current user and gives it the command's GID.
     */
    private OnlineBank createSyncOnlineBankWithSyncCommand (SyncCommandDTO syncCommand) {

        if (syncCommand.objectDataDictValid == false) {
            syncCommand.parseObjectDataXML();
        }

        HashMap<String, Object> hmapDict = syncCommand.objectDataDict;
        String objectGID = (String) hmapDict.get("objectGID");
        String serviceId = (String) hmapDict.get("serviceId");
        String bankId = (String) hmapDict.get("bankId");
        String bankName = (String) hmapDict.get("bankName");

        User user = this.getUser();

        OnlineBank onlineBank = this.createOnlineBankForUser(user, serviceId, bankId, bankName);

        onlineBank.setGID(objectGID);

        this.updateEntity(onlineBank);
        this.saveData();

        return onlineBank;
    }

    /**
     * Applies a payee sync command. An empty or missing name does nothing and still reports
     * success; an existing payee with the same name is reused and takes the incoming GID instead
     * of a duplicate being created.
     */
    private boolean createSyncPayeeWithSyncCommand(SyncCommandDTO syncCommand) {

        if (syncCommand.objectDataDictValid == false) {
            syncCommand.parseObjectDataXML();
        }

        User user = (User) syncCommand.userData;

        Map<String, Object> hmapDict = syncCommand.objectDataDict;
        String objectGID = (String) hmapDict.get("objectGID");
        String name = (String) hmapDict.get("name");

        boolean success = true;

        if (name != null && !name.isEmpty()) {

            Log.e("Syncbits", "Create payee with sync command:name='"+name+"', gid='"+objectGID+"'");

            Payee payee = dataAccessor.getPayeeWithName(user, name);

            if (payee != null) {

                Log.e("Syncbits", "\tPayee already exist. Update payee name to be '"+name+"'");

                payee.setName(name);
            }
            else {
                payee = createPayeeForUser(user, name);
            }

            payee.setGID(objectGID);

            success = payee != null;
            if (success) {
                this.updateEntity(payee);
            }
        }

        return success;
    }

    //endregion
}

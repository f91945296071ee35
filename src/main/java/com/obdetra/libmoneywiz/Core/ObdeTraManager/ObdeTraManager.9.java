package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ObdeTraManager implements NotificationObserver
{
    private List<String> objectsGIDsToForceResyncArray ;

    /**
     * Applies an incoming sync "edit account" command to the local account with the same GID. It
     * returns false when the payload has no "type" or no local account matches that GID. Values
     * are read from the parsed payload, normalised and then dispatched on the account type. Shared
     * fields such as icon, alerts, group, balance and display order are written afterwards,
     * whatever the type.
     */
    private boolean editSyncAccountWithSyncCommand(SyncCommandDTO cmdData){
        // The payload is parsed lazily, only once. Every read below relies on objectDataDict being
        // filled at this point.
        if (cmdData.objectDataDictValid == false)
            cmdData.parseObjectDataXML();

        HashMap<String,Object> dict = cmdData.objectDataDict;

        User user = (User)cmdData.userData;
        boolean isForceHiddenAccountResync = false;
        // A payload that carries "hidden" but no "groupID" triggers the forced resync path. The
        // account is later moved into the hidden group and its GID is queued for a resync.
        if (cmdData.objectDataDict.containsKey("hidden")){
            if (!cmdData.objectDataDict.containsKey("groupID") ){
                isForceHiddenAccountResync = true;
            }
        }
        String objecGiD = (String)cmdData.objectDataDict.get("objectGID");

        String type = (String)cmdData.objectDataDict.get("type");
        String name = (String)cmdData.objectDataDict.get("name");
        String info = (String)cmdData.objectDataDict.get("info");
        Double openingBalanceVal  = parseSyncDouble(cmdData.objectDataDict.get("opening_balance"));
        Double ballanceVal = parseSyncDouble(cmdData.objectDataDict.get("balance"));
        Integer balanceDisplayMode = parseSyncInteger(cmdData.objectDataDict.get("balanceDisplayMode"));
        String currencyISO = (String)cmdData.objectDataDict.get("currency");
        String clearTransactions = (String)cmdData.objectDataDict.get("clearTransactionOnCreation");
        String hiddenString = (String)cmdData.objectDataDict.get("hidden");
        String iconFileName = (String)cmdData.objectDataDict.get("iconFileName");
        // Stored icon names drop the ".png" suffix, so "bank.png" is saved as "bank".
        if (iconFileName != null)
            iconFileName = iconFileName.replace(".png","");
        String displayOrderString = (String)cmdData.objectDataDict.get("display_order");
        String enableCheckbookRegisterString = (String)cmdData.objectDataDict.get("enableCheckbookRegister");
        // Only an exact "1" enables the checkbook register. A missing key or any other value
        // leaves it false.
        boolean isCheckbookRegisterFormat = enableCheckbookRegisterString != null && enableCheckbookRegisterString.equals("1"); // what is default?
        String groupId = (String)cmdData.objectDataDict.get("groupID");

        long groupIdDb = 0;
        // A missing or unparsable groupID is swallowed and leaves groupIdDb at 0.
        try {
            groupIdDb = parseSyncLong(groupId);
        } catch(Exception e){}

        String onlineBankAccountGID = null;
        if (dict.containsKey("onlineBankAccountGID"))
            onlineBankAccountGID =(String)dict.get("onlineBankAccountGID");

        String autoCategorizeOBTransactionsStr = null;
        // Both online-banking flags default to true. They become false only when their key is
        // present with a value other than "1".
        boolean autoCategorizeOBTransactions = true;
        if (dict.containsKey("autoCategorizeOBTransactions"))
            autoCategorizeOBTransactionsStr = (String)dict.get("autoCategorizeOBTransactions");

        if (autoCategorizeOBTransactionsStr!=null){
            autoCategorizeOBTransactions = autoCategorizeOBTransactionsStr.equals("1");
        }

        String autoCreateNewOBCategoriesStr = null;
        boolean autoCreateNewOBCategories = true;
        if (dict.containsKey("autoCreateNewOBCategories"))
            autoCreateNewOBCategoriesStr = (String)dict.get("autoCreateNewOBCategories");

        if (autoCreateNewOBCategoriesStr!=null){
            autoCreateNewOBCategories = autoCreateNewOBCategoriesStr.equals("1");
        }

        Date lastViewedByUserDateVal = null;
        if (cmdData.objectDataDict.containsKey("lastViewedByUserDate")){
            lastViewedByUserDateVal = DateHelper.dateFromString((String)cmdData.objectDataDict.get("lastViewedByUserDate"),"yyyy-MM-dd HH:mm:ss Z");
        }

        // This check sits after the payload reads, so a command without "type" is rejected only
        // once those reads have run. No entity has been touched at that point.
        if (type==null) return false;

        // Transaction clearing defaults to true when the key is absent. This differs from the
        // checkbook flag, which defaults to false.
        boolean clearTransactionsBol = true;
        if (clearTransactions!=null)
            clearTransactionsBol = clearTransactions.equals("1");

        // -1 means "no display order sent", and the display order step further down is then
        // skipped. Integer.parseInt throws on a non-numeric string.
        int displayOrder = -1;
        if (displayOrderString != null)
            displayOrder = Integer.parseInt(displayOrderString);

        boolean hidden  = false;
        if (hiddenString!=null )
            hidden = hiddenString.equals("1");

        // A hidden account without a group is put into the hidden group, which is created for the
        // command's user if none exists yet. This overrides the 0 that a missing groupID produced.
        if (isForceHiddenAccountResync && hidden){
            AccountGroup eventualHiddenGroup = hiddenGroup();
            eventualHiddenGroup = eventualHiddenGroup!=null?eventualHiddenGroup:createHiddenGroupForUser(user);
            groupIdDb = eventualHiddenGroup.getId();
        }

        Double alertBalanceFallUnderAmount = parseSyncDouble(cmdData.objectDataDict.get("alertBalanceFallUnderAmount"));

        String alertCreditCardsExpireString = (String)cmdData.objectDataDict.get("alertCreditCardsExpire");
        // Both strings are dereferenced without a null check, so these keys must be present in the
        // payload.
        boolean alertCreditCardsExpire = alertCreditCardsExpireString.equals("1");

        String includeInNetworthString = (String)dict.get("includeInNetworth");
        boolean includeInNetWorth = includeInNetworthString.equals("1");



        ArrayList<Budget> budgetsArray = new ArrayList<Budget>();
        ArrayList<CreditCard> creditCardsArray = new ArrayList<CreditCard>();

        Account accountEdited = null;

        // The account is looked up by GID. The balance display mode and both online-banking flags
        // are applied before the type-specific edit runs.
        if ((accountEdited=(Account)getObjectWithGID(objecGiD))==null) return false;
        accountEdited.setBalanceDisplayMode(balanceDisplayMode);
        accountEdited.setAutoCategorizeOBTransactions(autoCategorizeOBTransactions);
        accountEdited.setAutoCreateNewOBCategories(autoCreateNewOBCategories);


        List<Object> budgetsData = cmdData.propertiesDictsArrayForPath("budgets.budget");
        // Budget references whose GID has no local object are left out, so only existing budgets
        // are linked to the account.
        for (Object custBudg : budgetsData) {
            HashMap<String,Object> budgetData = (HashMap<String,Object>)custBudg;
            Budget budgetOld = (Budget) this.getObjectWithGID((String) budgetData.get("GID"));
            if (budgetOld != null)
                budgetsArray.add(budgetOld);
        }

        if (type.equals("Cash")){

            // Cash and saving accounts receive a missing balance as 0.0. Cheque and credit
            // accounts receive the nullable value as it is.
            accountEdited = editCashAccount(accountEdited,name,info,ballanceVal!=null?ballanceVal.doubleValue():0.0,currencyISO,clearTransactionsBol,budgetsArray,includeInNetWorth);

        }else if (type.equals("Bank saving")){

            accountEdited = editBankSavingAccount(accountEdited,name,info,ballanceVal!=null?ballanceVal.doubleValue():0.0,currencyISO,clearTransactionsBol,isCheckbookRegisterFormat,budgetsArray,includeInNetWorth);

        }else if (type.equals("Bank cheque")){
            String  card_PIN = (String)cmdData.objectDataDict.get("card_PIN");
            String  card_owner_name = (String)cmdData.objectDataDict.get("card_owner_name");
            String  card_expiration_date = (String)cmdData.objectDataDict.get("card_expiration_date");
            String  card_CCV = (String)cmdData.objectDataDict.get("card_CCV");
            String  card_number = (String)cmdData.objectDataDict.get("card_number");
            Integer cardType = parseSyncInteger(cmdData.objectDataDict.get("cardType"));
            Date    expirationDate = DateHelper.dateFromString(card_expiration_date,"yyyy-MM-dd HH:mm:ss Z");
            String autoclear_transactions = (String)cmdData.objectDataDict.get("autoclear_transactions");
            boolean autoClearTransactions=true;
            if (autoclear_transactions != null)
                autoClearTransactions = autoclear_transactions.equals("1");

            // A missing card type is stored as 0.
            if (cardType==null) cardType = 0;

            accountEdited = editBankChequeAccount(accountEdited,name,info,ballanceVal,0.0,currencyISO,autoClearTransactions,isCheckbookRegisterFormat,cardType,card_number,card_PIN,card_CCV,card_owner_name,expirationDate,budgetsArray,hidden,includeInNetWorth);

        }else if (type.equals("Credit")){

                String card_PIN = (String)cmdData.objectDataDict.get("card_PIN");
                String card_owner_name = (String)cmdData.objectDataDict.get("card_owner_name");
                String card_expiration_date = (String)cmdData.objectDataDict.get("card_expiration_date");
                String card_CCV = (String)cmdData.objectDataDict.get("card_CCV");
                String card_number = (String)cmdData.objectDataDict.get("card_number");
                Integer cardType = parseSyncInteger(cmdData.objectDataDict.get("cardType"));
                Date expirationDate = DateHelper.dateFromString(card_expiration_date,"yyyy-MM-dd HH:mm:ss Z");


                Double creditLimit = parseSyncDouble(cmdData.objectDataDict.get("credit_limit"));

                String info_panel_mode = (String)cmdData.objectDataDict.get("info_panel_mode");
                int creditCardsShowMode = 0;
                if (info_panel_mode != null)
                    creditCardsShowMode = Integer.valueOf(info_panel_mode);
                if (cardType==null) cardType = 0;
                accountEdited = editCreditCardAccount(accountEdited,name,info,creditLimit,currencyISO,creditCardsShowMode,ballanceVal,cardType,card_number,card_PIN,card_CCV,card_owner_name,expirationDate,clearTransactionsBol,isCheckbookRegisterFormat,budgetsArray,includeInNetWorth);

        }else if (type.equals("Loan")){
            // The payload carries no loan plan for this call, so the current payment plan is read
            // back and passed on unchanged. Only the credit limit and the general account fields
            // come from the payload.
            Double creditLimitLoan = parseSyncDouble(dict.get("credit_limit"));
            PaymentPlan payPlan = accountEdited.getPaymentPlan();
            Account accountPayments = payPlan.getAccountPayments();
            Category categoryPrincipal = payPlan.getCategoryPrincipal();
            Category categoryInterest = payPlan.getCategoryInterest();
            double apr = payPlan.getApr();
            int durationMonths = payPlan.getDurationMonths();
            Date startDate = payPlan.getStartDate();
            Date firstDueDate = payPlan.getFirstDueDate();
            Integer planType = payPlan.getPlanType();
            Payee tempPayee = payPlan.getPayee();
            String tempPayeeName = tempPayee!=null?tempPayee.getName():null;

            accountEdited = editLoanAccount(accountEdited, name,info,
                    creditLimitLoan,currencyISO,
                    balanceDisplayMode,groupIdDb,
                    clearTransactionsBol,isCheckbookRegisterFormat,
                    budgetsArray,includeInNetWorth,iconFileName,
                    creditCardsArray, alertBalanceFallUnderAmount,alertCreditCardsExpire,
                    apr, durationMonths, startDate,  firstDueDate,
                    accountPayments,  categoryPrincipal,  categoryInterest,
                    tempPayeeName,   planType,
                    null, autoCategorizeOBTransactions, autoCreateNewOBCategories);

        }else if (type.equals("Investment")){
            Date cashAsOfDate = DateHelper.dateFromString((String)cmdData.objectDataDict.get("cashAsOfDate"),"yyyy-MM-dd HH:mm:ss Z");

            accountEdited = editInvestmentAccount(accountEdited,name,info,
                    openingBalanceVal,cashAsOfDate,currencyISO,
                    groupIdDb,
                    clearTransactionsBol,isCheckbookRegisterFormat,
                    includeInNetWorth,iconFileName, autoCategorizeOBTransactions, autoCreateNewOBCategories);
            // Investment and Forex accounts also take invType and lastUpdated from the payload.
            // They are saved here, and then saved again by the shared steps below.
            String invType = (String)cmdData.objectDataDict.get("invType");
            accountEdited.setType(invType);
            Date lastUpDateVal = DateHelper.dateFromSyncString((String)cmdData.objectDataDict.get("lastUpdated"));
            accountEdited.setLastUpdated(lastUpDateVal);
            this.updateEntity(accountEdited);

        } else if (type.equals("Forex")){
            Date cashAsOfDate = DateHelper.dateFromString((String)cmdData.objectDataDict.get("cashAsOfDate"),"yyyy-MM-dd HH:mm:ss Z");
            accountEdited = editForexAccount(accountEdited, name, info, currencyISO,
                    groupIdDb, clearTransactionsBol, isCheckbookRegisterFormat,
                    includeInNetWorth, iconFileName, autoCategorizeOBTransactions, autoCreateNewOBCategories);
            String invType = (String)cmdData.objectDataDict.get("invType");
            accountEdited.setType(invType);
            Date lastUpDateVal = DateHelper.dateFromSyncString((String)cmdData.objectDataDict.get("lastUpdated"));
            accountEdited.setLastUpdated(lastUpDateVal);
            this.updateEntity(accountEdited);
        }

        // An empty onlineBankAccountGID is treated as absent. The fetched object is dereferenced
        // directly, so the GID must resolve to a local online bank account.
        if (onlineBankAccountGID!=null && onlineBankAccountGID.length()>0){
            OnlineBankAccount onlineBankAccount = (OnlineBankAccount) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(onlineBankAccountGID);
            accountEdited.setOnlineBankAccountId(onlineBankAccount.getId());
            this.updateEntity(accountEdited);
            postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", accountEdited);
        }

        accountEdited.setIconFileName(iconFileName);
        accountEdited.setAlertBalanceFallUnderAmount(alertBalanceFallUnderAmount);
        accountEdited.setAlertCreditCardsExpire(alertCreditCardsExpire);
        accountEdited.setLastViewedByUserDate(lastViewedByUserDateVal);

        // Group, icon and alerts are written for every type, after the type-specific edit. A value
        // the edit set for these fields is therefore replaced here.
        accountEdited.setGroupId(groupIdDb);
        if (accountEdited != null)   {
            // Only sync service version 1 copies balance and opening balance straight from the
            // payload. Other versions leave the balances as the type-specific edit set them.
            if (SyncService.sharedSyncService().syncServiceVersion ==1){
                Log.e("Syncbits", "Setup account balance/opening_balance in sync new: "+ballanceVal+"/"+openingBalanceVal);
                accountEdited.setBallance(ballanceVal);
                accountEdited.setOpeningBalance(openingBalanceVal);
                this.updateEntity(accountEdited);
                postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", accountEdited);
            }else{
                this.updateEntity(accountEdited);
            }
        }else{
            this.updateEntity(accountEdited);
        }


        // The display order is updated and announced only when the payload carried one.
        if (displayOrder != -1){
            accountEdited.setDisplayOrder(displayOrder);
            this.updateEntity(accountEdited);
            postNotificationName("MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED", accountEdited);
        }

        // The GID is queued so the account is sent again with its new hidden group. This only
        // happens on the forced path.
        if (isForceHiddenAccountResync){
            objectsGIDsToForceResyncArray.add(accountEdited.getGID());
        }

        return !(accountEdited==null);
    }

    /**
     * Applies a sync "edit budget" command to the local budget with the given GID. It returns
     * false if no such budget exists. A budget with isRepeatable 1 goes through the repeatable
     * update; any other value uses the dated update with an end date.
     */
    private boolean editSyncBudgetWithSyncCommand(SyncCommandDTO cmdData){
        if (cmdData.objectDataDictValid == false)
            cmdData.parseObjectDataXML();

        String objectGID = (String)cmdData.objectDataDict.get("objectGID");
        String name = (String)cmdData.objectDataDict.get("name");
        String desc = (String)cmdData.objectDataDict.get("desc");
        String notes = (String)cmdData.objectDataDict.get("notes");
        Double balanceVal =  parseSyncDouble(cmdData.objectDataDict.get("balance"));
        Double openingBalanceVal =  parseSyncDouble(cmdData.objectDataDict.get("openingBalance"));
        Double carriedBalanceVal =  parseSyncDouble(cmdData.objectDataDict.get("carriedBalance"));
        Integer balanceDisplayMode =  parseSyncInteger(cmdData.objectDataDict.get("balanceDisplayMode"));
        String currencyISO = (String)cmdData.objectDataDict.get("currencyName");


        String tagsPredicateToMonitor = (String)cmdData.objectDataDict.get("tagsPredicateToMonitor");
        // The text "(null)" or "null" counts as no tag predicate, so a serialised null is not
        // stored as a literal string.
        if (tagsPredicateToMonitor!=null && (tagsPredicateToMonitor.equals("(null)") || tagsPredicateToMonitor.equals("null")))tagsPredicateToMonitor = null;

        Integer isRepeatable = parseSyncInteger(cmdData.objectDataDict.get("isRepeatable"));

        Integer duration = parseSyncInteger(cmdData.objectDataDict.get("duration"));
        Integer durationUnits = parseSyncInteger(cmdData.objectDataDict.get("durationUnits"));
        Integer transferUnusedMoney = parseSyncInteger(cmdData.objectDataDict.get("transferUnusedMoney"));
        String iconFileName = null;
        if (cmdData.objectDataDict.containsKey("iconFileName"))
            iconFileName = (String)cmdData.objectDataDict.get("iconFileName");

        if (duration==null) {
            duration=0;
        }
        // Duration units arrive in the sender's unit numbering and are converted to the local unit
        // before use. A missing value becomes 0 without conversion.
        if (durationUnits==null){
            durationUnits = 0;
        }else{
            durationUnits =  Integer.valueOf(DateHelper.convertIOSUnitToAndroidUnit(durationUnits.intValue()));
        }
        // Missing numeric fields default to 0 so the unboxing below cannot fail.
        if (transferUnusedMoney==null) {
            transferUnusedMoney = 0;
        }
        if (isRepeatable==null) {
            isRepeatable = 0;
        }
        if (openingBalanceVal==null) {
            openingBalanceVal = 0.0;
        }
        if (carriedBalanceVal==null) {
            carriedBalanceVal = 0.0;
        }
        if (balanceVal==null) {
            balanceVal = 0.0;
        }


        String strStartDate = (String)cmdData.objectDataDict.get("startDate");
        String strEndDate = (String)cmdData.objectDataDict.get("endDate");
        Date startDate = DateHelper.dateFromString(strStartDate,"yyyy-MM-dd HH:mm:ss Z");
        Date endDate = DateHelper.dateFromString(strEndDate,"yyyy-MM-dd HH:mm:ss Z");
        // Accounts and categories are resolved to objects from the payload's GID lists. An entry
        // that stays null is still added to the arrays.
        List<Object> accountsData = objectsArrayForPath("accounts.account",cmdData.objectDataDict, true);
        List<Object> categoryNamesData = objectsArrayForPath("categories.category",cmdData.objectDataDict);

        ArrayList<Account> accountsArray = new ArrayList<Account>();
        for (Object acctData : accountsData) {
            Account account = null;
            if (acctData!=null)
                account = (Account)acctData;
            accountsArray.add(account);
        }

        ArrayList<Category> categoryNamesArray = new ArrayList<Category>();
        for (Object catData : categoryNamesData) {
            Category category = null;
            if (catData!=null)
                category = (Category)catData;
            categoryNamesArray.add(category);
        }

        Budget budget = (Budget)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(objectGID);
        if (budget!=null){
            Budget modifiedBudget = null;
            if (isRepeatable == 1){

                modifiedBudget = updateRepeatableBudget(budget,name,notes,desc,
                        openingBalanceVal.doubleValue(),carriedBalanceVal.doubleValue(),balanceDisplayMode,currencyISO,
                        accountsArray,categoryNamesArray,tagsPredicateToMonitor,
                        startDate,
                        duration,durationUnits,(transferUnusedMoney!=0),true,iconFileName);

            }else{
                // Only the opening balance is passed here. The carried and current balances are
                // used on the repeatable path only.
                modifiedBudget = updateBudget(budget,name,notes,desc,
                        openingBalanceVal,balanceDisplayMode,currencyISO,
                        accountsArray,categoryNamesArray,tagsPredicateToMonitor,
                        startDate,endDate,iconFileName);
            }
            return !(modifiedBudget==null);
         }

        return false;
    }

    /**
     * Applies a sync "edit category" command. An empty parentCategoryGID leaves the category
     * without a parent. On sync version 1 the fields are set directly and the notifications are
     * posted here; other versions go through updateCategory.
     */
    private boolean editSyncCategoryWithSyncCommand(SyncCommandDTO cmdData)
    {
        if (cmdData.objectDataDictValid == false)
            cmdData.parseObjectDataXML();

        String objectGID = (String)cmdData.objectDataDict.get("objectGID");
        String name = (String)cmdData.objectDataDict.get("name");
        String imageFilename = (String)cmdData.objectDataDict.get("imageFilename");

        String parentCategoryGID = (String)cmdData.objectDataDict.get("parentCategoryGID");
        Integer displayOrder =  parseSyncInteger(cmdData.objectDataDict.get("displayOrder"));
        Integer color =  parseSyncInteger(cmdData.objectDataDict.get("color"));

        // A missing display order is compared as 0, so a stored non-zero order is reset to 0.
        if (displayOrder ==null) displayOrder=0;

        Integer deleted =  parseSyncInteger(cmdData.objectDataDict.get("deleted"));
        if (deleted==null) deleted =0;

        // -1 stands for a missing color.
        if (color==null) {
            color = -1;
        }
        Category parentCategory = null;
        Category category = (Category)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(objectGID);
        if (parentCategoryGID!=null && parentCategoryGID.length()>0)
            parentCategory = (Category)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(parentCategoryGID);

        if (category==null) return false;

        boolean isSyncVersion1 = (SyncService.sharedSyncService().syncServiceVersion ==1);

        if (!isSyncVersion1){
            category = updateCategory(category, name,imageFilename,color,parentCategory,true);
            // The display order is rewritten only when it differs, which avoids an extra update
            // and notification.
            if (category.getDisplayOrder().intValue() != displayOrder.intValue())   {
                if (!isSyncVersion1)
                    updateCategory(category, displayOrder);
            }
        }else{//categories updates logic for AppSyncVersionFrameworkVersion1
            category.setParentCategory(parentCategory);
            category.setName(name);
            category.setImageFileName(imageFilename);
            category.setColor(color);
            if (category.getDisplayOrder().intValue() != displayOrder.intValue())   {
                category.setDisplayOrder(displayOrder);
                updateEntity(category);
                postNotificationName("MWM_EVENT_CATEGORY_DISPLAY_ORDER_CHANGED", category);
            }
            postNotificationName("MWM_EVENT_CATEGORY_UPDATED", category);
        }

        // Moving a deleted category runs with sync command tracking enabled. The move is therefore
        // recorded for sync, and tracking is switched off again afterwards.
        if (deleted != 0){
            enableSyncCommandsTracking();
            moveDeletedCategoryToDeletedParentCategoryContainer(category);
            disableSyncCommandsTracking();
        }

        // The payload GID is written back so the category keeps its sync identity after the update
        // calls.
        category.setGID(objectGID);
        updateEntity(category);
        return !(category==null);
    }

    /**
     * Applies a sync "edit credit card" command. It returns false only when no local card has the
     * GID. account_gid must resolve to a local account, and display_order must be present, because
     * both are dereferenced without a check.
     */
    private boolean editSyncCreditCardWithSyncCommand(SyncCommandDTO cmdData){
            if (cmdData.objectDataDictValid == false)
                cmdData.parseObjectDataXML();

            String objectGID = (String)cmdData.objectDataDict.get("objectGID");
            String account_gid = (String)cmdData.objectDataDict.get("account_gid");
            Integer type = parseSyncInteger(cmdData.objectDataDict.get("type"));
            String number = (String)cmdData.objectDataDict.get("number");
            String ccv_code = (String)cmdData.objectDataDict.get("ccv_code");
            String expire_date_str = (String)cmdData.objectDataDict.get("expire_date");
            Date expire_date = DateHelper.dateFromString(expire_date_str,"yyyy-MM-dd HH:mm:ss Z");
            String holder_name = (String)cmdData.objectDataDict.get("holder_name");
            int display_order = parseSyncInteger(cmdData.objectDataDict.get("display_order")).intValue();
            String image_url = (String)cmdData.objectDataDict.get("image_url");

            CreditCard creditCard = (CreditCard)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(objectGID);
            if ( creditCard==null)return false;

            Account account  = (Account)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(account_gid);
            creditCard.setAccountId(account.getId());

            creditCard.setType(type);
            creditCard.setNumber(number);
            creditCard.setHolderName(holder_name);
            creditCard.setExpireDate(expire_date);
            creditCard.setCcvCode(ccv_code);
            creditCard.setImageURL(image_url);
            creditCard.setDisplayOrder(display_order);

            this.updateEntity(creditCard);

            ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_CREDIT_CARD_CHANGED",creditCard);

            return !(creditCard==null);
    }

    /**
     * Applies a sync "edit investment holding" command and saves the data at once. The holding
     * must exist locally, because the lookup result is used without a check.
     */
    private void editSyncInvestmentHoldingWithSyncCommand(SyncCommandDTO cmdData){
        if (cmdData.objectDataDictValid == false)
            cmdData.parseObjectDataXML();


        HashMap<String,Object> dict = cmdData.objectDataDict;


        InvestmentHolding holding = (InvestmentHolding)this.getObjectWithGID((String) dict.get("objectGID"));
        holding.setAssetClass((String) dict.get("assetClass"));
        holding.setHoldingType((String)dict.get("holdingType"));
        holding.setDesc((String)dict.get("desc"));
        holding.setCusip((String) dict.get("cusip"));
        holding.setSymbol((String)dict.get("symbol"));
        holding.setNumberOfShares(parseSyncDouble(dict.get("numberOfShares")));
        holding.setPricePerShare(parseSyncDouble(dict.get("pricePerShare")));
        // A missing cost basis for shares not supplied by online banking is stored as 0.
        holding.setCostBasisOfMissingOBShares(dict.containsKey("costBasisOfMissingOBShares")?parseSyncDouble(dict.get("costBasisOfMissingOBShares")):0);
        Integer isFromOnlineBanking =  parseSyncInteger(dict.get("isFromOnlineBanking"));
        holding.setFromOnlineBanking(isFromOnlineBanking != null && isFromOnlineBanking == 1);
        // Once the price is marked as available online it stays marked. The payload can only turn
        // the flag on here, never off.
        if (!holding.isPricePerShareAvailableOnline())
            holding.setIsPricePerShareAvailableOnline(dict.containsKey("isPricePerShareAvailableOnline") ? parseSyncBoolean(dict.get("isPricePerShareAvailableOnline")):false);

        List<Object> manualCostHistory = cmdData.propertiesDictsArrayForPath("manualHistoricalPricesPerShare.pricePerShare");

        // The manual price history is replaced only when the payload has entries. An empty list
        // keeps the existing history. Entries with the same date collapse, and the last one wins.
        if (manualCostHistory!=null && !manualCostHistory.isEmpty()){
            HashMap<Date,Double> manualCostHistoryMap = new HashMap<Date,Double>();
            for (Object initem : manualCostHistory) {
                HashMap<String,Object> obj = (HashMap<String,Object>)initem;
                manualCostHistoryMap.put(DateHelper.dateFromString((String) obj.get("date"), "yyyy-MM-dd HH:mm:ss Z"), parseSyncDouble(obj.get("price")));
            }

            holding.setManualHistoricalPricesPerShare(manualCostHistoryMap);
        }

        this.updateEntity(holding);
        this.postNotificationName("MWM_EVENT_INVESTMENT_HOLDING_CHANGED", holding);
        this.saveData();

    }

}

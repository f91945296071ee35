package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.os.Handler;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import com.obdetra.libmoneywiz.libSyncEverything.SyncService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ObdeTraManager implements NotificationObserver {

	private Handler handler;
	
	private List<String> objectsGIDsToForceResyncArray;
    
    /* Create, Update */
    private AccountGroup createSyncAccountGroupWithSyncCommand(SyncCommandDTO command){
        if(!command.objectDataDictValid){
            command.parseObjectDataXML();
        }
        
        HashMap<String, Object> objectDataDict = command.objectDataDict;
    	String objectGID = (String)objectDataDict.get("objectGID");
    	String name = (String)objectDataDict.get("name");
    	
    	Long groupID = parseSyncLong(objectDataDict.get("groupId"));
    	
    	String isCollapsedString = (String)objectDataDict.get("isCollapsed");
    	Integer displayOrder = parseSyncInteger(objectDataDict.get("displayOrder"));
    	String groupCurrencyName = (String)objectDataDict.get("groupCurrency");
    	
    	boolean isCollapsed = false;
    	// Only the exact string "1" means collapsed; null or any other value leaves the group
    	// expanded.
    	if(isCollapsedString != null && isCollapsedString.equals("1")){
    		isCollapsed = true;
    	}
    	
    	// The lookup uses the command's GID and user. A new group is created with the current
    	// user, not the command's user.
    	AccountGroup group = DatabaseLayer.getSharedLayer().getAccountGroupWithGID(command.objectGID, (User)command.userData);
        boolean groupAlreadyExisted = (group != null);
    	if(!groupAlreadyExisted){        
            group = createAccountGroupWithName(name, getUser(), groupCurrencyName);
        }


        //Parse and initialize group
        group.setGID(objectGID);
        // The account list is read before the group's fields are changed. It is only used when the
        // group already existed.
        List<Account> accounts = group.getAccounts();
        group.setName(name);
        group.setIsCollapsed(isCollapsed);
        group.setDisplayOrder(displayOrder);
        updateEntityId(group, groupID);

        //Prepare accounts for further saving
        if(groupAlreadyExisted){
            // Tracking is on only while existing accounts are moved to the synced group id. Each
            // account's change then becomes an outgoing sync command, snapshotted by
            // saveObjectDataXML before the edit.
            enableSyncCommandsTracking();
            for (Account account:accounts) {
                account.saveObjectDataXML();
                account.setGroupId(groupID);
                updateEntity(account);
                postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", account);
            }
            disableSyncCommandsTracking();
        }

    	saveData();
        postNotificationName("MWM_EVENT_ACCOUNTGROUP_CREATED", group);
    	return group;
    }
    
    private boolean createSyncAccountWithSyncCommand(SyncCommandDTO command){
    	User user = (User)command.userData;
    	
        // Legacy account payloads either carry "hidden" or lack "groupID"; either case marks the
        // account for a forced resync after it is created, so the converted data is pushed back
        // out in the current layout.
        boolean shouldForceResync = command.objectDataDict.containsKey("hidden") || !command.objectDataDict.containsKey("groupID");
        
        HashMap<String, Object> objectDataDict = command.objectDataDict;
    	
        String objectGID            = (String)command.objectDataDict.get("objectGID");
        String accountTypeString    = (String)command.objectDataDict.get("type");
        String name                 = (String)command.objectDataDict.get("name");
        String info                 = (String)command.objectDataDict.get("info");
        String currencyName         = (String)command.objectDataDict.get("currency");
        String clearTransOnCreateS  = (String)command.objectDataDict.get("clearTransactionOnCreation");
        String displayOrderS        = (String)command.objectDataDict.get("display_order");
        String hiddenS              = (String)command.objectDataDict.get("hidden");
        String enableCheckbookRegisterS = (String)command.objectDataDict.get("enableCheckbookRegister");
        
        String groupIDS = (String)command.objectDataDict.get("groupID");
        long groupID = 0;
        try{
            // A missing or unparsable groupID falls back to 0.
            groupID = parseSyncLong(groupIDS);
        }
        catch (Exception ex){
            groupID = 0;
        }
        
        boolean hidden = false;
        try{
            if(hiddenS != null){
                // Only a numeric value of exactly 1 hides the account. A non-numeric string is
                // treated as not hidden.
                Integer hiddenI = Integer.parseInt(hiddenS);
                if(hiddenI != null && hiddenI == 1){
                    hidden = true;
                }
            }
        }
        catch (Exception e){
            hidden = false;
        }

        if(shouldForceResync && hidden){
            AccountGroup hiddenGroup = hiddenGroup();
            if(hiddenGroup == null){
                hiddenGroup = createHiddenGroupForUser(user);
            }
            // A hidden account from a legacy payload is moved into the hidden group, created on
            // first use, and whatever groupID was parsed is discarded.
            long gid = hiddenGroup.getId();
            groupID = gid;
        }

        int displayOrder = -1;
        Account newAccount = null;
        
        // A payload with no type is rejected before any parsing of budgets or type-specific
        // fields.
        if(accountTypeString == null){
            return false;
        }
        
        if(displayOrderS != null){
            displayOrder = parseSyncInteger(displayOrderS);
        }
        
        String onlineBankAccountGID = null;
        if(objectDataDict.containsKey("onlineBankAccountGID")){
            onlineBankAccountGID = (String)objectDataDict.get("onlineBankAccountGID");
        }
                
        String autoCategorizeOBTransactionsS = null;
        if(objectDataDict.containsKey("autoCategorizeOBTransactions")){
            autoCategorizeOBTransactionsS = (String)objectDataDict.get("autoCategorizeOBTransactions");
        }        
        // Both online-banking flags default to true when absent; when present, only "1" enables
        // them.
        boolean autoCategorizeOBTransactions = (autoCategorizeOBTransactionsS != null)?(autoCategorizeOBTransactionsS.equals("1")):(true);
        
        String autoCreateNewOBCategoriesS = null;
        if(objectDataDict.containsKey("autoCreateNewOBCategories")){
            autoCreateNewOBCategoriesS = (String)objectDataDict.get("autoCreateNewOBCategories");
        }        
        boolean autoCreateNewOBCategories = (autoCreateNewOBCategoriesS != null)?(autoCreateNewOBCategoriesS.equals("1")):(true);
        
        Date lastViewedByUserDate = null;
        if(command.objectDataDict.containsKey("lastViewedByUserDate")){
            String lastViewedByUserDateS = (String)command.objectDataDict.get("lastViewedByUserDate");
            lastViewedByUserDate = DateHelper.dateFromString(lastViewedByUserDateS, "yyyy-MM-dd HH:mm:ss Z");
        }       
        
        Double openingBalance = parseSyncDouble(command.objectDataDict.get("opening_balance"));
        Double balance = parseSyncDouble(command.objectDataDict.get("balance"));
        
        Integer balanceDisplayModeI = parseSyncInteger(command.objectDataDict.get("balanceDisplayMode"));
        
        
        boolean clearTransOnCreate = true;
        // Clearing transactions on creation defaults to true; any value present other than "1"
        // turns it off.
        if (clearTransOnCreateS != null && !clearTransOnCreateS.equals("1")) {
            clearTransOnCreate = false;
        }        
               
        boolean enableCheckbookRegister = false;
        if(enableCheckbookRegisterS != null && enableCheckbookRegisterS.equals("1")){
            enableCheckbookRegister = true;
        }     
        
        
        String iconFileName = (String)command.objectDataDict.get("iconFileName");
        if(iconFileName != null){
            // The ".png" extension is stripped so the stored icon name is the bare resource name.
            iconFileName = iconFileName.replace(".png", "");
        }
   
        String includeInNetworthS = (String)command.objectDataDict.get("includeInNetworth");
        boolean includeInNetworth = true;
        // An account counts toward net worth unless the value is exactly "0".
        if(includeInNetworthS != null && includeInNetworthS.equals("0")){
            includeInNetworth = false;
        }        
        
        Double alertBalanceFallUnderAmount = parseSyncDouble(command.objectDataDict.get("alertBalanceFallUnderAmount"));
        
        String alertCreditCardsExpireS = (String)command.objectDataDict.get("alertCreditCardsExpire");    
        boolean alertCreditCardsExpire = false;
        if(alertCreditCardsExpireS != null && alertCreditCardsExpireS.equals("1")){
            alertCreditCardsExpire = true;
        }      
        
        ArrayList<HashMap> budgetsArray = (ArrayList<HashMap>)(ArrayList)command.propertiesDictsArrayForPath("budgets.budget");
        
        ArrayList<Budget> budgets = new ArrayList<Budget>();
        ArrayList<CreditCard> creditCards = new ArrayList<CreditCard>();
        
        //Prepare budgets
        for (HashMap budgetDict:budgetsArray) {
            String budgetGID = (String)budgetDict.get("GID");
            Budget budget = (Budget)getObjectWithGID(budgetGID);
            if(budget != null){
                budgets.add(budget);
            }
        }
        
        //Parse specified account
        
        if(accountTypeString.equals("Cash")){
            newAccount = createCashAccountForUser(user, name, info, openingBalance!=null? openingBalance.doubleValue():0.0, currencyName, clearTransOnCreate, budgets, groupID, includeInNetworth);
        }
        else if(accountTypeString.equals("Bank saving")){
            newAccount = createBankSavingAccountForUser(user, name, info, openingBalance!=null? openingBalance.doubleValue():0.0, currencyName, clearTransOnCreate, enableCheckbookRegister, budgets, groupID, includeInNetworth);
        }
        else if(accountTypeString.equals("Bank cheque")){
            String cardPIN = (String)command.objectDataDict.get("card_PIN");
            String cardOwnerName = (String)command.objectDataDict.get("card_owner_name");
            String cardExpirationDateS = (String)command.objectDataDict.get("card_expiration_date");
            String cardCCV = (String)command.objectDataDict.get("card_CCV");
            String cardNumber = (String)command.objectDataDict.get("card_number");
            Integer cardTypeI = parseSyncInteger(command.objectDataDict.get("cardType"));
            
            Date cardExpirationDate = DateHelper.dateFromString(cardExpirationDateS, "yyyy-MM-dd HH:mm:ss Z");
            
            if(cardTypeI == null){
                cardTypeI = 0;
            }
            
            newAccount = createBankChequeAccountForUser(user, name, info, openingBalance!=null? openingBalance.doubleValue():0.0, 0.0, currencyName, clearTransOnCreate, enableCheckbookRegister, cardTypeI, cardNumber, cardPIN, cardCCV, cardOwnerName, cardExpirationDate, budgets, groupID, includeInNetworth);
        }
        else if(accountTypeString.equals("Credit")){
            String cardPIN = (String)command.objectDataDict.get("card_PIN");
            String cardOwnerName = (String)command.objectDataDict.get("card_owner_name");
            String cardExpirationDateS = (String)command.objectDataDict.get("card_expiration_date");
            String cardCCV = (String)command.objectDataDict.get("card_CCV");
            String cardNumber = (String)command.objectDataDict.get("card_number");
            Integer cardTypeI = parseSyncInteger(command.objectDataDict.get("cardType"));
            
            Date cardExpirationDate = DateHelper.dateFromString(cardExpirationDateS, "yyyy-MM-dd HH:mm:ss Z");

            Double creditLimit = parseSyncDouble(command.objectDataDict.get("credit_limit"));
            
            String info_panel_mode_S = (String)command.objectDataDict.get("info_panel_mode");
            
            if(cardTypeI == null){
                cardTypeI = 0;
            }
            
            if(shouldForceResync){
                // For a force-resynced credit account, the opening balance is shifted down by the
                // credit limit before creation. For example, opening 500 with limit 2000 becomes
                // -1500. Either value being null here throws, because both are unboxed before the
                // later null checks run.
                openingBalance = openingBalance - creditLimit;
            }
            
            // Integer.valueOf throws on a non-numeric info_panel_mode; null maps to 0.
            int info_panel_mode = info_panel_mode_S == null?0:Integer.valueOf(info_panel_mode_S);
            
            newAccount = createCreditCardAccountForUser(
                    user, name, info, creditLimit!=null? creditLimit.doubleValue(): 0.0,
                    openingBalance!=null?openingBalance.doubleValue():0.0, currencyName, info_panel_mode, cardTypeI, cardNumber,
                    cardPIN, cardCCV, cardOwnerName, cardExpirationDate, clearTransOnCreate, enableCheckbookRegister,                     
                    budgets, groupID, includeInNetworth);
        }
        else if(accountTypeString.equals("Loan")){
            Double creditLimit = parseSyncDouble(objectDataDict.get("credit_limit"));
            Double apr = parseSyncDouble(objectDataDict.get("apr"));
            Integer termMonths = 0;
            if(objectDataDict.containsKey("duration_months"))
                termMonths = parseSyncInteger(objectDataDict.get("duration_months"));
            Integer planType = 0;
            if(objectDataDict.containsKey("plan_type"))
                planType = parseSyncInteger(objectDataDict.get("plan_type"));

            Account accountForPayment = (Account)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID((String)objectDataDict.get("account_for_payment_GID"));
            Category principalCategory = (Category)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID((String)objectDataDict.get("category_principal_GID"));
            Category interestCategory = (Category)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID((String)objectDataDict.get("category_interest_GID"));
            PaymentPlan paymentPlan = (PaymentPlan)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID((String)objectDataDict.get("paymentPlanId"));
            ScheduledTransactionHandler scheduledTransaction = (ScheduledTransactionHandler)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID((String)objectDataDict.get("scheduledTransferTransactionHandlerId"));
            Payee payee = (Payee)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID((String)objectDataDict.get("payee_GID"));
            String payeeName = payee!=null?payee.getName():null;
            String paymentPlanGID = paymentPlan!=null?paymentPlan.getGID():null;

            // The creditCards list is always empty at this point, so the loop after the type
            // branches has nothing to reassign.
            newAccount = createLoanAccountForUser(user, name, info, creditLimit, currencyName, balanceDisplayModeI, groupID, clearTransOnCreate, enableCheckbookRegister, budgets, includeInNetworth, iconFileName, creditCards, alertBalanceFallUnderAmount, alertCreditCardsExpire, apr, termMonths, DateHelper.dateFromString((String)objectDataDict.get("start_date"), "yyyy-MM-dd HH:mm:ss Z"), DateHelper.dateFromString((String)objectDataDict.get("first_due_date"), "yyyy-MM-dd HH:mm:ss Z"), accountForPayment, principalCategory, interestCategory, payeeName, planType, paymentPlanGID, null, scheduledTransaction, false);

        }
        else if(accountTypeString.equals("Investment")){
            newAccount = createInvestmentAccountForUser(user, name, info, openingBalance, DateHelper.dateFromSyncString((String)command.objectDataDict.get("cashAsOfDate")), currencyName, groupID, clearTransOnCreate, enableCheckbookRegister, includeInNetworth, iconFileName, null);
            // Investment and forex accounts are saved once here so their type and last-updated
            // date are stored. They are saved again after the common fields are applied.
            newAccount.setType((String)command.objectDataDict.get("invType"));
            newAccount.setLastUpdated(DateHelper.dateFromSyncString((String)command.objectDataDict.get("lastUpdated")));
            updateEntity(newAccount);
        }
        else if(accountTypeString.equals("Forex")){
            newAccount = createForexAccountForUser(user, name, info, currencyName, groupID, clearTransOnCreate, enableCheckbookRegister, includeInNetworth, iconFileName, null);
            newAccount.setType((String) command.objectDataDict.get("invType"));
            newAccount.setLastUpdated(DateHelper.dateFromSyncString((String) command.objectDataDict.get("lastUpdated")));
            updateEntity(newAccount);
        }


        for(CreditCard creditCard:creditCards){
            creditCard.setAccountId(newAccount.getId());
            updateEntity(creditCard);
        }

        // Unknown account type
        if(newAccount == null){
            return false;
        }

        // Balance recalculation is turned off before the synced fields are applied, so the setters
        // and saves below do not recompute the balance from transactions.
        newAccount.disableBalanceRecalculate();
        
        newAccount.setIconFileName(iconFileName);
        
        newAccount.setGID(objectGID);
        newAccount.setBalanceDisplayMode(balanceDisplayModeI);
        newAccount.setAutoCategorizeOBTransactions(autoCategorizeOBTransactions);
        newAccount.setAutoCreateNewOBCategories(autoCreateNewOBCategories);
        newAccount.setLastViewedByUserDate(lastViewedByUserDate);
        newAccount.setAlertCreditCardsExpire(alertCreditCardsExpire);
        newAccount.setAlertBalanceFallUnderAmount(alertBalanceFallUnderAmount);
        
        // Cash accounts never get a checkbook register, whatever the payload says.
        if(!accountTypeString.equals("Cash")){
            newAccount.setEnableCheckbookRegister(enableCheckbookRegister);
        }
        else{
            newAccount.setEnableCheckbookRegister(false);
        }
        
        
        // Only under sync service version 1 are balance and opening balance taken verbatim from
        // the payload. Otherwise they stay as computed by the create call.
        if(newAccount != null && SyncService.sharedSyncService().syncServiceVersion == 1){
            Log.e("Syncbits", "Setup account balance/opening_balance in sync new: " + balance + "/" + openingBalance);
            newAccount.setBallance(balance);
            newAccount.setOpeningBalance(openingBalance);
            updateEntity(newAccount);
            postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", newAccount);
        }
        else{
            updateEntity(newAccount);
        }
              
        // A display order of -1 means none was sent, and the order assigned at creation is kept.
        if(displayOrder != -1){
            newAccount.setDisplayOrder(displayOrder);
            updateEntity(newAccount);
            postNotificationName("MWM_EVENT_ACCOUNT_DISPLAY_ORDER_CHANGED", newAccount);
        }
        
        Account duplicate = null;
        for (Account acc :user.getAccounts()) {
            // Names are compared after trimming, so "Cash" and "Cash " count as duplicates. An
            // account with a null name would throw here.
            if(!acc.equals(newAccount) && acc.getName().trim().equals(name.trim())){
                duplicate = acc;
                break;
            }
        }
        
        // An empty or unknown online bank account GID leaves the link unset. The changed event is
        // still posted whenever a non-empty GID was sent.
        if(onlineBankAccountGID != null && onlineBankAccountGID.length() > 0){
            OnlineBankAccount obAccount = (OnlineBankAccount)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(onlineBankAccountGID);
            if(obAccount != null){
                newAccount.setOnlineBankAccountId(obAccount.getId());
                updateEntity(newAccount);
            }
            postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", newAccount);
        }
        
        
        if(duplicate != null){
            // Of the two accounts with the same trimmed name, the one with the greater GID is
            // renamed. If the new account's GID sorts after the existing one, the new account gets
            // the duplicate suffix instead. For example, existing "B..." against new "A..."
            // renames the existing one.
            if(duplicate.getGID().compareTo(newAccount.getGID()) >0){
                duplicate = newAccount;
            }
            // The rename is recorded as a sync command, so the other devices get the changed name
            // too. saveObjectDataXML runs before the change so the pre-edit state is captured.
            enableSyncCommandsTracking();
            
            duplicate.saveObjectDataXML();
            duplicate.setName(AppDelegate.getContext().getResources().getString(R.string.TEXT_FORMAT_DUPLICATE_ENTRY, duplicate.getName()));
            updateEntity(duplicate);
            //posting account edited mwm notification
            postNotificationName("MWM_EVENT_ACCOUNT_CHANGED", duplicate);

            disableSyncCommandsTracking();
        }
        
        // The GID is queued here, after the duplicate handling, so it is the final synced GID that
        // gets resent.
        if(shouldForceResync){
            objectsGIDsToForceResyncArray.add(newAccount.getGID());
        }
        
        return newAccount!=null;
    }
            
    private boolean createSyncBudgetWithSyncCommand(SyncCommandDTO command){
        if(!command.objectDataDictValid){
            command.parseObjectDataXML();
        }
        
        User user = (User)command.userData;
        
        String objectGID = (String)command.objectDataDict.get("objectGID");
        String name = (String)command.objectDataDict.get("name");
        String desc = (String)command.objectDataDict.get("desc");        
        String notes = (String)command.objectDataDict.get("notes");
        
        Double openingBalance = parseSyncDouble(command.objectDataDict.get("openingBalance"));
        
        String currencyName = (String)command.objectDataDict.get("currencyName");
        
        Integer balanceDisplayMode = parseSyncInteger(command.objectDataDict.get("balanceDisplayMode"));
        
        if(balanceDisplayMode == null){
            // A missing display mode defaults to 0x7.
            balanceDisplayMode = 0x7;
        }
        
        Double carriedBalance = parseSyncDouble(command.objectDataDict.get("carriedBalance"));
        Integer isRepeatable = parseSyncInteger(command.objectDataDict.get("isRepeatable"));
        Integer duration = parseSyncInteger(command.objectDataDict.get("duration"));        
        Integer durationUnitiOS = parseSyncInteger(command.objectDataDict.get("durationUnits"));
        Integer transferUnusedMoneyI = parseSyncInteger(command.objectDataDict.get("transferUnusedMoney"));
        
        if(duration == null){
            duration = 0;
        }
        
        if(openingBalance == null){
            openingBalance = 0.0d;
        }
        if(carriedBalance == null){
            carriedBalance = 0.0d;
        }
        
        Integer durationUnit = durationUnitiOS;
        if(durationUnit == null){
            durationUnit = 0;
        }
        else{
            // Duration units arrive in the iOS encoding and are converted. Absent units map to 0
            // without conversion.
            durationUnit = DateHelper.convertIOSUnitToAndroidUnit(durationUnit);
        }
        
        
        Boolean transferUnusedMoney = false;
        if(transferUnusedMoneyI == null){
            transferUnusedMoneyI = 0;
        }
        if(transferUnusedMoneyI.intValue() != 0){
            transferUnusedMoney = true;
        }

        if(isRepeatable == null){
            isRepeatable = 0;
        }
        
        String startDateString = (String)command.objectDataDict.get("startDate");
        String endDateString = (String)command.objectDataDict.get("endDate");
        Date startDate = DateHelper.dateFromString(startDateString, "yyyy-MM-dd HH:mm:ss Z");
        Date endDate = DateHelper.dateFromString(endDateString, "yyyy-MM-dd HH:mm:ss Z");
        String iconFileName = null;
        if(command.objectDataDict.containsKey("iconFileName")){
            iconFileName = (String)command.objectDataDict.get("iconFileName");
        }
        String tagsPredicateToMonitor = null;
        if(command.objectDataDict.containsKey("tagsPredicateToMonitor")){
            tagsPredicateToMonitor = (String)command.objectDataDict.get("tagsPredicateToMonitor");
        }
        
        // The literal strings "(null)" and "null" mean no tag predicate.
        if(tagsPredicateToMonitor != null && (tagsPredicateToMonitor.equals("(null)") || tagsPredicateToMonitor.equals("null"))){
            tagsPredicateToMonitor = null;
        }
        
        //accounts
        List<Object> accountsObjects = objectsArrayForPath("accounts.account", command.objectDataDict);
        
        //categories
        List<Object> categoriesObjects = objectsArrayForPath("categories.category", command.objectDataDict);
        
        List<Account> accountsList = new ArrayList<Account>();
        
        // Unresolved entries are kept as nulls, so the list length and order match the synced
        // array.
        for (Object acc1 : accountsObjects)
        	if(acc1 != null)
        		accountsList.add((Account) acc1);
        	else
        		accountsList.add(null);
        
        List<Category> categoriesList = new ArrayList<Category>();
        
        for (Object cat : categoriesObjects)
        	if(cat != null)
        		categoriesList.add((Category) cat);
        	else
        		categoriesList.add(null);
        
        
        //Check if budget already exists
        Budget budget = (Budget)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(objectGID);
        // A budget whose GID already exists is not recreated, and the method reports false.
        if(budget != null){
            return false;
        }
        
        // Only an isRepeatable value of 1 creates a repeatable budget. A repeatable budget ignores
        // endDate and uses the start date plus the duration.
        if(isRepeatable.intValue() == 1){
            budget = createRepeatableBudgetForUser(user, name, notes, desc, openingBalance, carriedBalance, currencyName, accountsList, categoriesList, tagsPredicateToMonitor, startDate, duration, durationUnit, transferUnusedMoney, true, iconFileName);
        }
        else{
            budget = createBudgetForUser(user, name, notes, desc, openingBalance, currencyName, accountsList, categoriesList, tagsPredicateToMonitor, startDate, endDate, iconFileName);
        }
        
        budget.setGID(objectGID);
        budget.setBalanceDisplayMode(balanceDisplayMode);
        
        updateEntity(budget);
        
        
        return budget!=null;
    }
}

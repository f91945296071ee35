package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import android.content.SharedPreferences;

import com.android.vending.billing.util.IabHelper;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CommonSettings;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankServicesFactory;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YIBankConnectionInfo;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YodleeBankService;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class ObdeTraManager implements NotificationObserver {

    public DataAccessor dataAccessor;

    private String syncLanguage;

    /* PDF report generation structures */
    private List<String> auxReportObjectsGIDs;
    private List<Long> auxReportBudgetTransactionLinks;

    private boolean isSyncCommandsTrackingEnabled;

    public String LSTR(String key) {
        if ((key == null) || (key.length() == 0)) {
            return "";
        }

        String stringValue = key;

        try {
            Field field = R.string.class.getField(key);
            stringValue = AppDelegate.getContext().getResources().getString(field.getInt(null));
        } catch (Exception e) {
            // unknown string key: the key itself is returned
        }

        return stringValue;
    }

    public void _getYodleeServiceConsumerCredentials(User user, StringBuilder username, StringBuilder password) {
        String consumerUsername = null;
        String consumerPassword = null;
        OnlineBank contentForRegistrationBank = onlineBankForOnlineBankingServiceId(YodleeBankService.serviceId(), "-1");
        if(contentForRegistrationBank != null) {
            OnlineBankUser bankUser = null;
            ArrayList<OnlineBankUser> onlineBankUsers = contentForRegistrationBank.getOnlineUsers();
            if(onlineBankUsers.size() > 0)
                bankUser = onlineBankUsers.get(0);

            if (bankUser != null) {
                try {
                    JSONObject fetchInfo = new JSONObject(bankUser.getOnlineDataFetchInfo());
                    consumerUsername = fetchInfo.getString("loginName");
                    consumerPassword = fetchInfo.getString("passwordHash");
                } catch (Exception e) {
                    Log.e("mwm", "Exception: " + e.getMessage(), e);
                }
            }
        }

        if(consumerUsername == null || consumerUsername.length() <= 0) {
            List<OnlineBank> onlineBanks = user.getOnlineBanks();
            for (OnlineBank onlineBank : onlineBanks) {
                if (onlineBank.getServiceId().equals(YodleeBankService.serviceId())) {
                    List<OnlineBankUser> onlineBankUsers = onlineBank.getOnlineUsers();
                    for (OnlineBankUser bankUser : onlineBankUsers) {
                        if(!onlineBank.getBankId().equals("-1")) {
                            YIBankConnectionInfo connInfo = (YIBankConnectionInfo) (OnlineBankServicesFactory.serviceByBankUser(user, bankUser).getConnectionInfo());
                            consumerUsername = connInfo.getConsLogin();
                            consumerPassword = connInfo.getConsPassword();
                        }
                        if (consumerUsername != null && consumerUsername.length() > 0) {
                            break;
                        }
                    }
                }
            }
        }

        if ((username != null) && (consumerUsername != null)) { username.append(consumerUsername); }
        if ((password != null) && (consumerPassword != null)) { password.append(consumerPassword); }
    }

    private boolean updateSyncAppSettingsWithSyncCommand(SyncCommandDTO command) {
        if (!command.objectDataDictValid) {
            command.parseObjectDataXML();
        }

        ArrayList<Object> dicts = command.propertiesDictsArrayForPath("promo");
        if ((dicts != null) && !dicts.isEmpty()) {
            Map<String, Object> dict = (Map<String, Object>) dicts.get(0);
            String source = (String) dict.get("source");
            String coupon = (String) dict.get("coupon");
            SharedPreferences prefs = AppDelegate.getContext().getSharedPreferences("MW_PREFFS", 0);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("PROMO_SOURCE", source);
            ed.putString("PROMO_COUPON", coupon);
            ed.apply();
        }

        boolean formOptionsReordering = true;
        if (!command.objectDataDict.containsKey("transactionDescriptionDisplayMode") && command.objectDataDict.containsKey("customFormOptions")) {
            formOptionsReordering = false;
        }

        String objectGID = (String) command.objectDataDict.get("objectGID");
        String currenciesToDisplay = (String) command.objectDataDict.get("currenciesToDisplay");

        Integer clearTransactionOnCreation = parseSyncInteger(command.objectDataDict.get("clearTransactionOnCreation"));
        Integer isAccountExcideWarningEnabled = parseSyncInteger(command.objectDataDict.get("isAccountExcideWarningEnabled"));
        if(isAccountExcideWarningEnabled == null)
            isAccountExcideWarningEnabled = 0;
        Integer isBudgetExcideWarningEnabled = parseSyncInteger(command.objectDataDict.get("isBudgetExcideWarningEnabled"));
        if(isBudgetExcideWarningEnabled == null)
            isBudgetExcideWarningEnabled = 0;
        Integer isBudgetLowWarningEnabled = parseSyncInteger(command.objectDataDict.get("isBudgetLowWarningEnabled"));
        if(isBudgetLowWarningEnabled == null)
            isBudgetLowWarningEnabled = 0;

        Integer investmentAccountPanel1Mode = 1;
        if (command.objectDataDict.containsKey("investmentAccountPanel1Mode")) {
            investmentAccountPanel1Mode = parseSyncInteger(command.objectDataDict.get("investmentAccountPanel1Mode"));
        }

        Integer investmentAccountPanel2Mode = 1;
        if (command.objectDataDict.containsKey("investmentAccountPanel2Mode")) {
            investmentAccountPanel2Mode = parseSyncInteger(command.objectDataDict.get("investmentAccountPanel2Mode"));
        }

        Integer showRunningBalance = 0;
        Integer showCurrencySymbol = 0;
        Integer showMinusSignForNegative = 0;

        Double budgetLowWarningPercent = parseSyncDouble(command.objectDataDict.get("budgetLowWarningPercent"));
        String defaultCurrency = (String) command.objectDataDict.get("defaultCurrency");
        Integer isDeleteDataOn10PasswordRetries = parseSyncInteger(command.objectDataDict.get("isDeleteDataOn10PasswordRetries"));
        Integer scheduledTransactionsPanel1TimePeriod = parseSyncInteger(command.objectDataDict.get("scheduledTransactionsPanel1TimePeriod"));
        Integer scheduledTransactionsPanel2TimePeriod = parseSyncInteger(command.objectDataDict.get("scheduledTransactionsPanel2TimePeriod"));

        Integer budgetTransactionsPanel1Mode = parseSyncInteger(command.objectDataDict.get("budgetTransactionsPanel1Mode"));
        Integer budgetTransactionsPanel2Mode = parseSyncInteger(command.objectDataDict.get("budgetTransactionsPanel2Mode"));
        Integer protectionTimeout = parseSyncInteger(command.objectDataDict.get("protectionTimeout"));

        if (command.objectDataDict.get("showRunningBalance") != null) {
            showRunningBalance = parseSyncInteger(command.objectDataDict.get("showRunningBalance"));
        }
        if (command.objectDataDict.get("showCurrencySymbol") != null) {
            showCurrencySymbol = parseSyncInteger(command.objectDataDict.get("showCurrencySymbol"));
        }
        if (command.objectDataDict.get("showMinusSignForNegative") != null) {
            showMinusSignForNegative = parseSyncInteger(command.objectDataDict.get("showMinusSignForNegative"));
        }

        String currentSelectedLanguage = (String) command.objectDataDict.get("currentSelectedLanguage");
        if (currentSelectedLanguage != null && (currentSelectedLanguage.equals("(null)") || currentSelectedLanguage.equals("null") || currentSelectedLanguage.length() <= 0)) {
            currentSelectedLanguage = null;
        } else {
            currentSelectedLanguage = LanguageSwitcherManager.sharedManager().iOSToAndroidFormattedLanguageCode(currentSelectedLanguage);
        }

        AppSettings settings = getUser().getAppSettings();
        settings.configure();
        DatabaseLayer.getSharedLayer().saveData();

        if (formOptionsReordering) {
            boolean usesDescription = false;
            Object transactionDescriptionDisplayMode = command.objectDataDict.get("transactionDescriptionDisplayMode");
            if (transactionDescriptionDisplayMode.equals("1")) {
                usesDescription = true;
            }

            CustomFormsOption customFormsOptionDescription = settings.useDescriptionInFormOption();
            CustomFormsOption customFormsOptionCategory = settings.useCategoryInFormOption();
            CustomFormsOption customFormsOptionPayee = settings.usePayeeInFormOption();

            if (!usesDescription) {
                customFormsOptionDescription.setPosition(2);
                customFormsOptionPayee.setPosition(3);
                customFormsOptionCategory.setPosition(4);
            } else {
                customFormsOptionPayee.setPosition(2);
                customFormsOptionDescription.setPosition(3);
                customFormsOptionCategory.setPosition(4);
            }

            updateEntity(customFormsOptionDescription);
            updateEntity(customFormsOptionPayee);
            updateEntity(customFormsOptionCategory);

            ArrayList<CustomFormsOption> listOfOptions = DatabaseLayer.getSharedLayer().getAllCustomFormOptions(settings);
            listOfOptions.remove(customFormsOptionDescription);
            listOfOptions.remove(customFormsOptionPayee);
            listOfOptions.remove(customFormsOptionCategory);
            for (CustomFormsOption option : listOfOptions) {
                updateEntity(option);
            }
        }

        settings.setGID(objectGID);
        settings.setCurrenciesToDisplay(currenciesToDisplay);
        updateEntity(settings);

        postNotificationName("MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED", currenciesToDisplay);

        settings.setDefaultCurrency(defaultCurrency);
        updateEntity(settings);

        postNotificationName("MWM_EVENT_CURRENCY_LOCAL_CURRENCY_CHANGED", defaultCurrency);

        for (String currencyString : settings.currenciesToDisplayArray()) {
            CurrencyConverter.sharedCurrencyConverter().updateCurrency(currencyString);
        }

        settings.setClearTransactionOnCreation(clearTransactionOnCreation == 1);

        settings.setIsAccountExcideWarningEnabled(isAccountExcideWarningEnabled == 1);
        settings.setIsBudgetExcideWarningEnabled(isBudgetExcideWarningEnabled == 1);
        settings.setIsBudgetLowWarningEnabled(isBudgetLowWarningEnabled == 1);

        settings.setShowRunningBalance(showRunningBalance == 1);
        settings.setShowCurrencySymbol(showCurrencySymbol == 1);
        settings.setShowMinusSignForNegative(showMinusSignForNegative == 1);

        settings.setBudgetLowWarningPercent(budgetLowWarningPercent);

        settings.setIsDeleteDataOn10PasswordRetries(isDeleteDataOn10PasswordRetries == 1);
        settings.setScheduledTransactionsPanel1TimePeriod(scheduledTransactionsPanel1TimePeriod);
        settings.setScheduledTransactionsPanel2TimePeriod(scheduledTransactionsPanel2TimePeriod);
        settings.setProtectionTimeout(protectionTimeout);

        settings.setBudgetTransactionsPanel1Mode(budgetTransactionsPanel1Mode);
        settings.setBudgetTransactionsPanel2Mode(budgetTransactionsPanel2Mode);

        settings.setInvestmentAccountPanel1Mode(investmentAccountPanel1Mode);
        settings.setInvestmentAccountPanel2Mode(investmentAccountPanel2Mode);

        if (currentSelectedLanguage == null) {
            currentSelectedLanguage = "";
        }

        if (!currentSelectedLanguage.equals(settings.getCurrentSelectedLanguage())) {
            syncLanguage = currentSelectedLanguage;
        }
        if (budgetTransactionsPanel1Mode != null && budgetTransactionsPanel2Mode != null && budgetTransactionsPanel1Mode == budgetTransactionsPanel2Mode
                && budgetTransactionsPanel1Mode != 0) {
            settings.setBudgetTransactionsPanel2Mode(0);
        }
        updateEntity(settings);
        postNotificationName("MWM_EVENT_SYNC_UPDATE_SCHEDULED_INFO_PANEL_CHANGED", null);

        ArrayList<Object> budgetsDicsArray = command.propertiesDictsArrayForPath("budgetsOrder.budget");
        for (HashMap budgetDic : (ArrayList<HashMap>) (ArrayList) budgetsDicsArray) {
            String budgetGID = (String) budgetDic.get("objectGID");
            Budget budget = (Budget) DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(budgetGID);

            if (budget != null) {
                try {
                    int order = Integer.parseInt((String) budgetDic.get("order"));
                    budget.setDisplayOrder(order);
                    updateEntity(budget);
                } catch (Exception e) {
                    Log.e("mwm", "updateSyncAppSettingsWithSyncCommand, invalid budget order value");
                }
            }
        }

        List<Budget> budgetsArray = ArrayHelper.sortBudgetArray(getUser().getBudgets(), "displayOrder", true);
        for (int i = 0; i < budgetsArray.size(); i++) {
            Budget budget = budgetsArray.get(i);
            budget.setDisplayOrder(i);
            updateEntity(budget);
        }

        postNotificationName("MWM_EVENT_SYNC_UPDATE_BUDGETS_DISPLAY_ORDER_CHANGED", null);

        if (command.objectDataDict.containsKey("customFormOptions")) {
            ArrayList<Object> formOptionDicsArray = command.propertiesDictsArrayForPath("customFormOptions.option");

            for (HashMap formOptionDic : (ArrayList<HashMap>) (ArrayList) formOptionDicsArray) {
                String optionName = (String) formOptionDic.get("optionName");
                CustomFormsOption option = settings.getCustomFormsOptionForOption(optionName);
                if (option != null) {
                    option.setPosition(parseSyncInteger(formOptionDic.get("position")));
                    if (formOptionDic.containsKey("page")) {
                        option.setPage(parseSyncInteger(formOptionDic.get("page")));
                    }
                    option.setValue((String) formOptionDic.get("value"));

                    try {
                        if (formOptionDic.containsKey("suboptions")) {
                            HashMap subformsOptions = (HashMap) formOptionDic.get("suboptions");
                            for (Object key : subformsOptions.entrySet()) {
                                if (((Map.Entry) key).getValue() instanceof HashMap) {
                                    HashMap suboptionFormDic = (HashMap) ((Map.Entry) key).getValue();
                                    optionName = (String) suboptionFormDic.get("optionName");
                                    CustomFormsOption subOption = settings.getCustomFormsOptionForOption(optionName);
                                    if (subOption != null) {
                                        subOption.setValue((String) suboptionFormDic.get("value"));
                                        updateEntity(subOption);
                                    }
                                } else if (((Map.Entry) key).getValue() instanceof ArrayList) {
                                    ArrayList<HashMap> suboptionFormDicsArray = (ArrayList<HashMap>) ((Map.Entry) key).getValue();
                                    for (HashMap suboptionFormDic : suboptionFormDicsArray) {
                                        optionName = (String) suboptionFormDic.get("optionName");
                                        CustomFormsOption subOption = settings.getCustomFormsOptionForOption(optionName);
                                        if (subOption != null) {
                                            subOption.setValue((String) suboptionFormDic.get("value"));
                                            updateEntity(subOption);
                                        }
                                    }
                                }
                            }
                        } else {
                            // set default suboption values if suboptions not found
                            if (option.getOptionName().equals("useCategoryInForm")) {
                                CustomFormsOption suboption = option.suboptionWithNameIfExist("categoryIconColorStyle");
                                if (suboption != null) {
                                    suboption.setValue(String.valueOf(0));
                                    DatabaseLayer.getSharedLayer().updateEntity(suboption);
                                }
                            }

                            String languageCode = LanguageSwitcherManager.sharedManager().getCurrentLanguage();
                            boolean isRuUaLangEnabled = languageCode.equals("ru") || languageCode.equals("ua") || languageCode.equals("bg");
                            if (isRuUaLangEnabled) {
                                if (option.getOptionName().equals("usePayeeInForm")) {
                                    CustomFormsOption suboption = option.suboptionWithNameIfExist("payeeInFormCapitalization");
                                    if (suboption != null) {
                                        suboption.setValue(String.valueOf(1));
                                        DatabaseLayer.getSharedLayer().updateEntity(suboption);
                                    }
                                }
                                if (option.getOptionName().equals("useDescriptionInForm")) {
                                    CustomFormsOption suboption = option.suboptionWithNameIfExist("descriptionCapitalization");
                                    if (suboption != null) {
                                        suboption.setValue(String.valueOf(1));
                                        DatabaseLayer.getSharedLayer().updateEntity(suboption);
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        Log.e("mwm", "updateSyncAppSettingsWithSyncCommand error parsing suboptions: " + e.getMessage(), e);
                    }

                    updateEntity(option);
                }
            }
        }

        CommonSettings commonSettings = getCommonSettings();
        ArrayList<String> paidSubscriptionIds = commonSettings.getSyncedPaidSubscriptions();
        ArrayList<Date> paidSubscriptionExpireDates = commonSettings.syncedPaidSubscriptionsExpireDates(true);

        boolean paidSubscriptionInfoChanged = false;

        ArrayList<Object> paidSubscriptionsDicsArray = command.propertiesDictsArrayForPath("subscriptions.subscription");

        for (HashMap paidSubscriptionDic : (ArrayList<HashMap>) (ArrayList) paidSubscriptionsDicsArray) {

            String paidSubscriptionId = (String) paidSubscriptionDic.get("id");
            String dateString = (String) paidSubscriptionDic.get("expireDate");

            Date expireDate = DateHelper.dateFromString(dateString, "yyyy-MM-dd HH:mm:ss Z");
            if (expireDate == null) {
                // 72 hours from now
                expireDate = new Date(new Date().getTime() + 259200000L);
                paidSubscriptionInfoChanged = true;
            }

            int idx = paidSubscriptionIds.indexOf(paidSubscriptionId);
            if (idx == -1) {
                /* add new paidSubscription */
                paidSubscriptionIds.add(paidSubscriptionId);
                paidSubscriptionExpireDates.add(expireDate);
            } else {
                IabHelper googlePurchasesClient = BillingManager.sharedInstance().getPlayStoreClient();
                Date googlePurchasesDate = null;
                if (googlePurchasesClient != null) {
                    googlePurchasesDate = googlePurchasesClient.expiryDateForProduct(paidSubscriptionId);
                }

                Date iCloudExpireDate  = paidSubscriptionExpireDates.get(idx);

                if (googlePurchasesDate != null) {
                    if (DateHelper.isDateLaterThanDate(googlePurchasesDate, iCloudExpireDate)) {
                        iCloudExpireDate = googlePurchasesDate;
                    }
                }

		        if (DateHelper.isDateLaterThanDate(expireDate, iCloudExpireDate)) {
                    paidSubscriptionExpireDates.set(idx, expireDate);
                } else if (DateHelper.isDateEarlierThanDate(expireDate, iCloudExpireDate)) {
                    paidSubscriptionExpireDates.set(idx, iCloudExpireDate);
			        paidSubscriptionInfoChanged = true;
                }
            }
        }

        commonSettings.setSyncedPaidSubscriptions(paidSubscriptionIds);
        commonSettings.setSyncedPaidSubscriptionsExpireDates(paidSubscriptionExpireDates);
        updateEntity(commonSettings);

        boolean isCurrentlyTracking = isSyncCommandsTrackingEnabled();

        if (paidSubscriptionInfoChanged) {
            enableSyncCommandsTracking();
        }

        postNotificationName("MWM_EVENT_USER_SETTINGS_CHANGED", settings);
        if (paidSubscriptionInfoChanged && !isCurrentlyTracking) {
            disableSyncCommandsTracking();
        }

        return true;
    }

    public List<Account> accountsFromGroup(AccountGroup group) {
        return accountsFromGroupById(group.getId().longValue());
    }

    public List<Account> accountsFromGroupById(Long groupId) {
        if (groupId == null)
            groupId = -1l;

        ArrayList<Account> accounts = new ArrayList<Account>();
        User user = getUser();

        for (Account account: user.getAccounts()) {
            if ((account.getGroupId() != null) && (account.getGroupId().longValue() ==  groupId.longValue())) {
                accounts.add(account);
            }
        }
        Collections.sort(accounts, Account.comparatorByDisplayOrderAndName);
        return accounts;
    }

    public void addAuxiliaryGIDToReportGeneration(String gid) {
        if (gid != null) {
            auxReportObjectsGIDs.add(gid);
        }
    }

    public void addAuxiliaryIdBudgetTransactionLink(Long budgetTransactionLinkId) {
        if (budgetTransactionLinkId != null) {
            auxReportBudgetTransactionLinks.add(budgetTransactionLinkId);
        }
    }

    public void addCategoriesAssigmentsForTransactionDescHistoryItem(StringHistoryItem transactionDescHistoryItem, List<Category> categories) {
        if (categories == null)
            return;
        for (Category category : categories) {
            if ((category == null) || (transactionDescHistoryItem == null))  { continue; }
            CategoryAssigment categoryAssigment = new CategoryAssigment();
            categoryAssigment.setCategory(category);
            categoryAssigment.setAssigmentNumber(transactionDescHistoryItem.categoriesAssigmentsCount());
            categoryAssigment.setStringHistoryItem(transactionDescHistoryItem);
            DatabaseLayer.getSharedLayer().insertCategoryAssigment(categoryAssigment);
        }
    }

    public void addCurrencyToDisplayList(String currencyString) {
        AppSettings appSettings = this.getUser().getAppSettings();
        appSettings.addCurrencyToDisplayList(currencyString);
        updateEntity(appSettings);
        CurrencyConverter.sharedCurrencyConverter().updateCurrency(currencyString);
        postNotificationName("MWM_EVENT_CURRENCY_DISPLAY_LIST_CHANGED", currencyString);
        saveData();
    }

    public void addDepositeTransactionDescToHistory(String description, Account account, Date date, List<Category> categories, Payee payee) {
        StringHistoryItem generalTransactionDescriptionHistoryItem = account.findDuplicateHistoryStringForDeposit(description, payee, account);
        StringHistoryItem transactionDescriptionHistoryItem;
        if (generalTransactionDescriptionHistoryItem != null) {
            transactionDescriptionHistoryItem = generalTransactionDescriptionHistoryItem;
            transactionDescriptionHistoryItem.setDate(date);
            transactionDescriptionHistoryItem.setPayee(payee);
        } else {
            transactionDescriptionHistoryItem = dataAccessor.createStringHistoryItem(description, date);
            transactionDescriptionHistoryItem.setPayee(payee);
            account.addLastUsedDepositDescsHistoryObject(transactionDescriptionHistoryItem);
        }

        updateEntity(transactionDescriptionHistoryItem);

        deleteAllCategoriesAssigmentsFromTransactionDescHistoryItem(transactionDescriptionHistoryItem);
        addCategoriesAssigmentsForTransactionDescHistoryItem(transactionDescriptionHistoryItem, categories);
        saveData();
    }

}

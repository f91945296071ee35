package com.obdetra.libmoneywiz.Core;

import android.content.ContentValues;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;

/**
 * Builds ContentValues rows from core data objects, one method per entity; keys are the column
 * names the values are written under, so renaming a key here changes which column is filled.
 */
public class DatabaseLayer {

    /**
     * Every column except "id" is always present in the result, either with the field's value or
     * as an explicit SQL NULL, so an update built from this row clears columns whose field is null
     * instead of leaving their old contents in place.
     */
    private ContentValues parseAccount(Account account) {
        ContentValues values = new ContentValues();

        // The id is added only when it is set, so a new account with no id yet leaves the key out
        // and the row can be inserted without an id value; an existing account carries its id so
        // the row can be matched on it.
        if (account.getId() != null)
            values.put("id", account.getId());

        if (account.getGID() == null)
            values.putNull("GID");
        else
            values.put("GID", account.getGID());

        if (account.getBalanceDisplayMode() == null)
            values.putNull("balanceDisplayMode");
        else
            values.put("balanceDisplayMode", account.getBalanceDisplayMode());

        if (account.getBallance() == null)
            values.putNull("ballance");
        else
            values.put("ballance", account.getBallance());

        if (account.getClearTransactionOnCreation() == null)
            values.putNull("clearTransactionOnCreation");
        else
            values.put("clearTransactionOnCreation", account.getClearTransactionOnCreation());

        if (account.getCurrencyName() == null)
            values.putNull("currencyName");
        else
            values.put("currencyName", account.getCurrencyName());

        if (account.getDisplayOrder() == null)
            values.putNull("displayOrder");
        else
            values.put("displayOrder", account.getDisplayOrder());

        if (account.getEnableCheckbookRegister() == null)
            values.putNull("enableCheckbookRegister");
        else
            values.put("enableCheckbookRegister", account.getEnableCheckbookRegister());

        if (account.getFee() == null)
            values.putNull("fee");
        else
            values.put("fee", account.getFee());

        // Dates are stored as their getTime() value, milliseconds since the epoch, so a reader
        // must rebuild the Date from a long; for example a Date at 1,000 milliseconds after the
        // epoch is stored as 1000.
        if(account.getFeePeriod() == null)
            values.putNull("feePeriod");
        else
            values.put("feePeriod", account.getFeePeriod().getTime());

        if (account.getGroupId() == null)
            values.putNull("groupId");
        else
            values.put("groupId", account.getGroupId());

        if (account.getImportLinkIDArray() == null)
            values.putNull("importLinkIDArray");
        else
            values.put("importLinkIDArray", account.getImportLinkIDArray());

        if (account.getInfo() == null)
            values.putNull("info");
        else
            values.put("info", account.getInfo());

        if (account.getInterest() == null)
            values.putNull("interest");
        else
            values.put("interest", account.getInterest());

        // Unlike feePeriod, interestPeriod is put as it is returned with no getTime() call, so the
        // two period columns are not written in the same form.
        if (account.getInterestPeriod() == null)
            values.putNull("interestPeriod");
        else
            values.put("interestPeriod", account.getInterestPeriod());

        if (account.getLastUsedDepositFee() == null)
            values.putNull("lastUsedDepositFee");
        else
            values.put("lastUsedDepositFee", account.getLastUsedDepositFee());

        if (account.getLastUsedTransferFee() == null)
            values.putNull("lastUsedTransferFee");
        else
            values.put("lastUsedTransferFee", account.getLastUsedTransferFee());

        if (account.getLastUsedWithdrawFee() == null)
            values.putNull("lastUsedWithdrawFee");
        else
            values.put("lastUsedWithdrawFee", account.getLastUsedWithdrawFee());

        if (account.getName() == null)
            values.putNull("name");
        else
            values.put("name", account.getName());

        if (account.getOpeningBalance() == null)
            values.putNull("openingBalance");
        else
            values.put("openingBalance", account.getOpeningBalance());

        if (account.getTransactionsHistorySortAsc() == null)
            values.putNull("transactionsHistorySortAsc");
        else
            values.put("transactionsHistorySortAsc", account.getTransactionsHistorySortAsc());

        if (account.getTransactionsHistorySortAttr() == null)
            values.putNull("transactionsHistorySortAttr");
        else
            values.put("transactionsHistorySortAttr", account.getTransactionsHistorySortAttr());

        if (account.getAccountType() == null)
            values.putNull("accountType");
        else
            values.put("accountType", account.getAccountType());

        if (account.getCardCCV() == null)
            values.putNull("cardCCV");
        else
            values.put("cardCCV", account.getCardCCV());

        // The expiration date goes through getTime() like the other date fields and is stored as
        // milliseconds, not as a formatted month and year.
        if(account.getCardExpirationDate() == null)
            values.putNull("cardExpirationDate");
        else
            values.put("cardExpirationDate", account.getCardExpirationDate().getTime());

        if (account.getCardNumber() == null)
            values.putNull("cardNumber");
        else
            values.put("cardNumber", account.getCardNumber());

        if (account.getCardOwnerName() == null)
            values.putNull("cardOwnerName");
        else
            values.put("cardOwnerName", account.getCardOwnerName());

        if (account.getCardPIN() == null)
            values.putNull("cardPIN");
        else
            values.put("cardPIN", account.getCardPIN());

        if (account.getCardType() == null)
            values.putNull("cardType");
        else
            values.put("cardType", account.getCardType());

        if (account.getStartChequeNumber() == null)
            values.putNull("startChequeNumber");
        else
            values.put("startChequeNumber", account.getStartChequeNumber());

        // depositDuration is read with getTime() as well, so it is stored as an epoch millisecond
        // value and not as a count of days or months.
        if(account.getDepositDuration() == null)
            values.putNull("depositDuration");
        else
            values.put("depositDuration", account.getDepositDuration().getTime());

        if (account.getCreditLimit() == null)
            values.putNull("creditLimit");
        else
            values.put("creditLimit", account.getCreditLimit());

        if (account.getInfoDisplayMode() == null)
            values.putNull("infoDisplayMode");
        else
            values.put("infoDisplayMode", account.getInfoDisplayMode());

        // The user id is written under the column "user", not "userId"; the key must match the
        // column name, not the getter name.
        if (account.getUserId() == null)
            values.putNull("user");
        else
            values.put("user", account.getUserId());

        if (account.getIncludeInNetworth() == null)
            values.putNull("includeInNetworth");
        else
            values.put("includeInNetworth", account.getIncludeInNetworth());

        if (account.getIconFileName() == null)
            values.putNull("iconFileName");
        else
            values.put("iconFileName", account.getIconFileName());

        if (account.getAlertBalanceFallUnderAmount() == null)
            values.putNull("alertBalanceFallUnderAmount");
        else
            values.put("alertBalanceFallUnderAmount", account.getAlertBalanceFallUnderAmount());

        if (account.getAlertCreditCardsExpire() == null)
            values.putNull("alertCreditCardsExpire");
        else
            values.put("alertCreditCardsExpire", account.getAlertCreditCardsExpire());

        if (account.getOnlineBankAccountId() == null)
            values.putNull("onlineBankAccountId");
        else
            values.put("onlineBankAccountId", account.getOnlineBankAccountId());

        if (account.getPaymentPlanId() == null)
            values.putNull("paymentPlanId");
        else
            values.put("paymentPlanId", account.getPaymentPlanId());

        if (account.getScheduledTransferTransactionHandlerId() == null)
            values.putNull("scheduledTransferTransactionHandlerId");
        else
            values.put("scheduledTransferTransactionHandlerId", account.getScheduledTransferTransactionHandlerId());

        if (account.getAutoCategorizeOBTransactions() == null)
            values.putNull("autoCategorizeOBTransactions");
        else
            values.put("autoCategorizeOBTransactions", account.getAutoCategorizeOBTransactions());

        if (account.getAutoCreateNewOBCategories() == null)
            values.putNull("autoCreateNewOBCategories");
        else
            values.put("autoCreateNewOBCategories", account.getAutoCreateNewOBCategories());

        if (account.getType() == null)
            values.putNull("type");
        else
            values.put("type", account.getType());

        // lastUpdated, cashAsOfDate and lastViewedByUserDate follow the same pattern: null becomes
        // SQL NULL, any other Date becomes its epoch milliseconds.
        if(account.getLastUpdated() == null)
            values.putNull("lastUpdated");
        else
            values.put("lastUpdated", account.getLastUpdated().getTime());

        if(account.getCashAsOfDate() == null)
            values.putNull("cashAsOfDate");
        else
            values.put("cashAsOfDate", account.getCashAsOfDate().getTime());

        if(account.getLastViewedByUserDate() == null)
            values.putNull("lastViewedByUserDate");
        else
            values.put("lastViewedByUserDate", account.getLastViewedByUserDate().getTime());

        return values;
    }

    /**
     * Maps a link between one account and one budget; the foreign keys go under "account" and
     * "budget", and a missing side is written as SQL NULL rather than being left out.
     */
    private ContentValues parseAccountBudgetLink(AccountBudgetLink link) {
        ContentValues values = new ContentValues();

        // As with accounts, the id key is present only when the link already has an id.
        if (link.getId() != null)
            values.put("id", link.getId());

        if (link.getAccountId() == null)
            values.putNull("account");
        else
            values.put("account", link.getAccountId());

        if (link.getBudgetId() == null)
            values.putNull("budget");
        else
            values.put("budget", link.getBudgetId());

        return values;
    }

    /**
     * Maps an account group to its row, using the same rule: "id" only when set, every other
     * column either filled or explicitly NULL.
     */
    private ContentValues parseAccountGroup(AccountGroup group) {
        ContentValues values = new ContentValues();

        if (group.getId() != null)
            values.put("id", group.getId());

        if (group.getGID() == null)
            values.putNull("GID");
        else
            values.put("GID", group.getGID());

        if (group.getDisplayOrder() == null)
            values.putNull("displayOrder");
        else
            values.put("displayOrder", group.getDisplayOrder());

        if (group.getGroupCurrency() == null)
            values.putNull("groupCurrency");
        else
            values.put("groupCurrency", group.getGroupCurrency());

        // isCollapsed is turned into 1 or 0 by hand, so the column always holds an integer flag
        // when the field is set; null still becomes SQL NULL rather than 0.
        if (group.getIsCollapsed() == null)
            values.putNull("isCollapsed");
        else
            values.put("isCollapsed", (group.getIsCollapsed() == true) ? 1 : 0);

        if (group.getName() == null)
            values.putNull("name");
        else
            values.put("name", group.getName());

        // The owning user id is stored under "user", the same key the account and settings rows
        // use.
        if (group.getUserId() == null)
            values.putNull("user");
        else
            values.put("user", group.getUserId());

        return values;
    }

    /**
     * Maps the settings object to its row; all columns except "id" are always present, so saving
     * these values overwrites every stored setting, and a null field clears its column.
     */
    private ContentValues parseAppSettings(AppSettings settings) {
        ContentValues values = new ContentValues();

        if (settings.getId() != null)
            values.put("id", settings.getId());

        if (settings.getGID() == null)
            values.putNull("GID");
        else
            values.put("GID", settings.getGID());

        // dateGID is a Date and is stored as epoch milliseconds through getTime().
        if (settings.getDateGID() == null)
            values.putNull("dateGID");
        else
            values.put("dateGID", settings.getDateGID().getTime());

        if (settings.getAppMode() == null)
            values.putNull("appMode");
        else
            values.put("appMode", settings.getAppMode());

        if (settings.getBudgetLowWarningPercent() == null)
            values.putNull("budgetLowWarningPercent");
        else
            values.put("budgetLowWarningPercent", settings.getBudgetLowWarningPercent());

        if (settings.getBudgetTransactionsPanel1Mode() == null)
            values.putNull("budgetTransactionsPanel1Mode");
        else
            values.put("budgetTransactionsPanel1Mode", settings.getBudgetTransactionsPanel1Mode());

        if (settings.getBudgetTransactionsPanel2Mode() == null)
            values.putNull("budgetTransactionsPanel2Mode");
        else
            values.put("budgetTransactionsPanel2Mode", settings.getBudgetTransactionsPanel2Mode());

        if (settings.getClearTransactionOnCreation() == null)
            values.putNull("clearTransactionOnCreation");
        else
            values.put("clearTransactionOnCreation", settings.getClearTransactionOnCreation());

        if (settings.getCurrenciesToDisplay() == null)
            values.putNull("currenciesToDisplay");
        else
            values.put("currenciesToDisplay", settings.getCurrenciesToDisplay());

        if (settings.getCurrentSelectedLanguage() == null)
            values.putNull("currentSelectedLanguage");
        else
            values.put("currentSelectedLanguage", settings.getCurrentSelectedLanguage());

        if (settings.getDefaultCurrency() == null)
            values.putNull("defaultCurrency");
        else
            values.put("defaultCurrency", settings.getDefaultCurrency());

        if (settings.getIsAccountExcideWarningEnabled() == null)
            values.putNull("isAccountExcideWarningEnabled");
        else
            values.put("isAccountExcideWarningEnabled", settings.getIsAccountExcideWarningEnabled());

        if (settings.getIsBudgetExcideWarningEnabled() == null)
            values.putNull("isBudgetExcideWarningEnabled");
        else
            values.put("isBudgetExcideWarningEnabled", settings.getIsBudgetExcideWarningEnabled());

        if (settings.getIsBudgetLowWarningEnabled() == null)
            values.putNull("isBudgetLowWarningEnabled");
        else
            values.put("isBudgetLowWarningEnabled", settings.getIsBudgetLowWarningEnabled());

        if (settings.getIsDeleteDataOn10PasswordRetries() == null)
            values.putNull("isDeleteDataOn10PasswordRetries");
        else
            values.put("isDeleteDataOn10PasswordRetries", settings.getIsDeleteDataOn10PasswordRetries());

        if (settings.getIsPushNotificationsEnabled() == null)
            values.putNull("isPushNotificationsEnabled");
        else
            values.put("isPushNotificationsEnabled", settings.getIsPushNotificationsEnabled());

        if (settings.getLastUsedDestCurrency() == null)
            values.putNull("lastUsedDestCurrency");
        else
            values.put("lastUsedDestCurrency", settings.getLastUsedDestCurrency());

        if (settings.getLastUsedSourceCurrency() == null)
            values.putNull("lastUsedSourceCurrency");
        else
            values.put("lastUsedSourceCurrency", settings.getLastUsedSourceCurrency());

        if (settings.getProtectionTimeout() == null)
            values.putNull("protectionTimeout");
        else
            values.put("protectionTimeout", settings.getProtectionTimeout());

        if (settings.getScheduledTransactionsHistorySortAsc() == null)
            values.putNull("scheduledTransactionsHistorySortAsc");
        else
            values.put("scheduledTransactionsHistorySortAsc", settings.getScheduledTransactionsHistorySortAsc());

        if (settings.getScheduledTransactionsHistorySortAttr() == null)
            values.putNull("scheduledTransactionsHistorySortAttr");
        else
            values.put("scheduledTransactionsHistorySortAttr", settings.getScheduledTransactionsHistorySortAttr());

        if (settings.getScheduledTransactionsPanel1TimePeriod() == null)
            values.putNull("scheduledTransactionsPanel1TimePeriod");
        else
            values.put("scheduledTransactionsPanel1TimePeriod", settings.getScheduledTransactionsPanel1TimePeriod());

        if (settings.getScheduledTransactionsPanel2TimePeriod() == null)
            values.putNull("scheduledTransactionsPanel2TimePeriod");
        else
            values.put("scheduledTransactionsPanel2TimePeriod", settings.getScheduledTransactionsPanel2TimePeriod());

        if (settings.getShowCurrencySymbol() == null)
            values.putNull("showCurrencySymbol");
        else
            values.put("showCurrencySymbol", settings.getShowCurrencySymbol());

        if (settings.getShowMinusSignForNegative() == null)
            values.putNull("showMinusSignForNegative");
        else
            values.put("showMinusSignForNegative", settings.getShowMinusSignForNegative());

        if (settings.getShowRunningBalance() == null)
            values.putNull("showRunningBalance");
        else
            values.put("showRunningBalance", settings.getShowRunningBalance());

        if (settings.getThemeNumber() == null)
            values.putNull("themeNumber");
        else
            values.put("themeNumber", settings.getThemeNumber());

        if (settings.getTransactionDescriptionDisplayMode() == null)
            values.putNull("transactionDescriptionDisplayMode");
        else
            values.put("transactionDescriptionDisplayMode", settings.getTransactionDescriptionDisplayMode());

        if (settings.getUserId() == null)
            values.putNull("user");
        else
            values.put("user", settings.getUserId());

        // The getter is getAccountId but the column is "selectedAccount"; keep this key if the
        // getter is renamed.
        if (settings.getAccountId() == null)
            values.putNull("selectedAccount");
        else
            values.put("selectedAccount", settings.getAccountId());

        // Likewise the budget id goes under "selectedBudget", not "budget".
        if (settings.getBudgetId() == null)
            values.putNull("selectedBudget");
        else
            values.put("selectedBudget", settings.getBudgetId());

        if (settings.getShouldCombineNotifications() == null)
            values.putNull("shouldCombineNotifications");
        else
            values.put("shouldCombineNotifications", settings.getShouldCombineNotifications());

        if (settings.getShouldShowSeparateDepositWithdrawals() == null)
            values.putNull("shouldShowSeparateDepositWithdrawals");
        else
            values.put("shouldShowSeparateDepositWithdrawals", settings.getShouldShowSeparateDepositWithdrawals());

        if (settings.getInvestmentAccountPanel1Mode() == null)
            values.putNull("investmentAccountPanel1Mode");
        else
            values.put("investmentAccountPanel1Mode", settings.getInvestmentAccountPanel1Mode());

        if (settings.getInvestmentAccountPanel2Mode() == null)
            values.putNull("investmentAccountPanel2Mode");
        else
            values.put("investmentAccountPanel2Mode", settings.getInvestmentAccountPanel2Mode());

        if (settings.getForexAccountPanel1Mode() == null)
            values.putNull("forexAccountPanel1Mode");
        else
            values.put("forexAccountPanel1Mode", settings.getForexAccountPanel1Mode());

        if (settings.getForexAccountPanel2Mode() == null)
            values.putNull("forexAccountPanel2Mode");
        else
            values.put("forexAccountPanel2Mode", settings.getForexAccountPanel2Mode());

        return values;
    }

}

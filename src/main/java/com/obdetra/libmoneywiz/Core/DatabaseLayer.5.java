package com.obdetra.libmoneywiz.Core;

import android.content.ContentValues;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CommonSettings;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentAccountTotalValue;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Utils.BytesUtil;

/**
 * Maps each model object to the ContentValues row written to its table. Keys are table column
 * names, so they must match the schema exactly, including spellings such as "gid",
 * "transactionid", "assigmentNumber" and "includeSheduledTransactions", and the differing user
 * columns "user", "userId" and "currentUser".
 */
public class DatabaseLayer {

    private ContentValues parseBudget(Budget value) {
        ContentValues values = new ContentValues();

        // The id goes in only when the object has one. On insert this lets the database assign the
        // key, and on update it leaves the key column alone. Every other field below is written
        // even when null, so an update clears that column instead of keeping the old value.
        if (value.getId() != null)
            values.put("id", value.getId());
        if (value.getGID() == null)
            values.putNull("GID");
        else
            values.put("GID", value.getGID());
        // Dates here and in the other mappers are stored as epoch milliseconds from Date.getTime.
        if (value.getDateGID() == null)
            values.putNull("dateGID");
        else
            values.put("dateGID", value.getDateGID().getTime());
        if (value.getBalance() == null)
            values.putNull("balance");
        else
            values.put("balance", value.getBalance());
        if (value.getBalanceDisplayMode() == null)
            values.putNull("balanceDisplayMode");
        else
            values.put("balanceDisplayMode", value.getBalanceDisplayMode());
        if (value.getCarriedBalance() == null)
            values.putNull("carriedBalance");
        else
            values.put("carriedBalance", value.getCarriedBalance());
        if (value.getCurrencyName() == null)
            values.putNull("currencyName");
        else
            values.put("currencyName", value.getCurrencyName());
        if (value.getDisplayOrder() == null)
            values.putNull("displayOrder");
        else
            values.put("displayOrder", value.getDisplayOrder());
        if (value.getDuration() == null)
            values.putNull("duration");
        else
            values.put("duration", value.getDuration());
        if (value.getDurationUnits() == null)
            values.putNull("durationUnits");
        else
            values.put("durationUnits", value.getDurationUnits());
        if (value.getEndDate() == null)
            values.putNull("endDate");
        else
            values.put("endDate", value.getEndDate().getTime());
        if (value.getIsPeriodMoneyTransferEnabled() == null)
            values.putNull("isPeriodMoneyTransferEnabled");
        else
            values.put("isPeriodMoneyTransferEnabled", value.getIsPeriodMoneyTransferEnabled());
        if (value.getIsRepeatable() == null)
            values.putNull("isRepeatable");
        else
            values.put("isRepeatable", value.getIsRepeatable());
        if (value.getLastPeriodCheckDate() == null)
            values.putNull("lastPeriodCheckDate");
        else
            values.put("lastPeriodCheckDate", value.getLastPeriodCheckDate().getTime());
        if (value.getName() == null)
            values.putNull("name");
        else
            values.put("name", value.getName());
        if (value.getNotes() == null)
            values.putNull("notes");
        else
            values.put("notes", value.getNotes());
        if (value.getOpeningBalance() == null)
            values.putNull("openingBalance");
        else
            values.put("openingBalance", value.getOpeningBalance());
        // Both expense history lists are stored as blobs of doubles by BytesUtil. Reading them
        // back must use the matching decoding in the same order.
        if (value.getPastPeriodsClearedOnlyExpensesArray() == null)
            values.putNull("pastPeriodsClearedOnlyExpensesArray");
        else
            values.put("pastPeriodsClearedOnlyExpensesArray", BytesUtil.convertArrayListToByteArrayOfDouble(value.getPastPeriodsClearedOnlyExpensesArray()));
        if (value.getPastPeriodsExpensesArray() == null)
            values.putNull("pastPeriodsExpensesArray");
        else
            values.put("pastPeriodsExpensesArray", BytesUtil.convertArrayListToByteArrayOfDouble(value.getPastPeriodsExpensesArray()));
        if (value.getStartDate() == null)
            values.putNull("startDate");
        else
            values.put("startDate", value.getStartDate().getTime());
        if (value.getTransactionsHistorySortAsc() == null)
            values.putNull("transactionsHistorySortAsc");
        else
            values.put("transactionsHistorySortAsc", value.getTransactionsHistorySortAsc());
        if (value.getTransactionsHistorySortAttr() == null)
            values.putNull("transactionsHistorySortAttr");
        else
            values.put("transactionsHistorySortAttr", value.getTransactionsHistorySortAttr());
        // The user reference is stored in the "user" column as the user's id, not as the object.
        if (value.getUserId() == null)
            values.putNull("user");
        else
            values.put("user", value.getUserId());
        if (value.getIconFileName() == null)
            values.putNull("iconFileName");
        else
            values.put("iconFileName", value.getIconFileName());
        if (value.getTagsPredicateToMonitor() == null)
            values.putNull("tagsPredicateToMonitor");
        else
            values.put("tagsPredicateToMonitor", value.getTagsPredicateToMonitor());

        return values;
    }

    private ContentValues parseCategory(Category value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());
        if (value.getGID() == null)
            values.putNull("GID");
        else
            values.put("GID", value.getGID());
        if (value.getDateGID() == null)
            values.putNull("dateGID");
        else
            values.put("dateGID", value.getDateGID().getTime());
        if (value.getDisplayOrder() == null)
            values.putNull("displayOrder");
        else
            values.put("displayOrder", value.getDisplayOrder());
        if (value.getImageFileName() == null)
            values.putNull("imageFileName");
        else
            values.put("imageFileName", value.getImageFileName());
        // The import link IDs are passed as returned, with no encoding here.
        if (value.getImportLinkIDArray() == null)
            values.putNull("importLinkIDArray");
        else
            values.put("importLinkIDArray", value.getImportLinkIDArray());
        if (value.getName() == null)
            values.putNull("name");
        else
            values.put("name", value.getName());
        if (value.getType() == null)
            values.putNull("type");
        else
            values.put("type", value.getType());
        if (value.getUserId() == null)
            values.putNull("user");
        else
            values.put("user", value.getUserId());
        // The parent link is stored as the parent's id. A null id makes this a top-level category.
        if (value.getParentId() == null)
            values.putNull("parentCategory");
        else
            values.put("parentCategory", value.getParentId());

        if (value.getColor() == null)
            values.putNull("color");
        else {
            // An invalid color is never stored as it is. A random valid color is saved instead, so
            // the row can differ from the object. Saving the same invalid object twice can also
            // give two different colors.
            int colorInt = value.getColor();
            // an invalid stored color is replaced with a random one
            if (Category.isValidColor(colorInt)) {
                values.put("color", colorInt);
            } else {
                values.put("color", Category.getRandomColor());
            }
        }
        return values;
    }

    private ContentValues parseCategoryAssigment(CategoryAssigment value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());
        if (value.getAmount() == null)
            values.putNull("amount");
        else
            values.put("amount", value.getAmount());
        if (value.getAssigmentNumber() == null)
            values.putNull("assigmentNumber");
        else
            values.put("assigmentNumber", value.getAssigmentNumber());
        // Each assignment column holds the id of a related row. Columns that do not apply are
        // written as NULL, so updating to a different owner clears the old link.
        if (value.getCategoryId() == null)
            values.putNull("category");
        else
            values.put("category", value.getCategoryId());
        if (value.getBudgetId() == null)
            values.putNull("budget");
        else
            values.put("budget", value.getBudgetId());
        if (value.getReportTransactionId() == null)
            values.putNull("reportTransaction");
        else
            values.put("reportTransaction", value.getReportTransactionId());
        if (value.getScheduledTransactionId() == null)
            values.putNull("scheduledTransaction");
        else
            values.put("scheduledTransaction", value.getScheduledTransactionId());
        if (value.getStringHistoryItemId() == null)
            values.putNull("stringHistoryItem");
        else
            values.put("stringHistoryItem", value.getStringHistoryItemId());
        if (value.getTransactionId() == null)
            values.putNull("transactionid");
        else
            values.put("transactionid", value.getTransactionId());

        return values;
    }

    private ContentValues parseCommonSettings(CommonSettings value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());
        if (value.getNeedMigrationDecision() == null)
            values.putNull("needMigrationDecision");
        else
            values.put("needMigrationDecision", value.getNeedMigrationDecision());
        // Common settings keep the active user in "currentUser".
        if (value.getUserId() == null)
            values.putNull("currentUser");
        else
            values.put("currentUser", value.getUserId());
        if (value.getSyncedPaidSubscriptions() == null)
            values.putNull("syncedPaidSubscriptions");
        else
            values.put("syncedPaidSubscriptions", BytesUtil.toByteArray(value.getSyncedPaidSubscriptions()));

        return values;
    }

    private ContentValues parseCreditCard(CreditCard value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());
        if (value.getAccountId() == null)
            values.putNull("account");
        else
            values.put("account", value.getAccountId());
        if (value.getCcvCode() == null)
            values.putNull("ccvCode");
        else
            values.put("ccvCode", value.getCcvCode());
        if (value.getDisplayOrder() == null)
            values.putNull("displayOrder");
        else
            values.put("displayOrder", value.getDisplayOrder());
        if (value.getExpiryDate() == null)
            values.putNull("expiryDate");
        else
            values.put("expiryDate", value.getExpiryDate().getTime());
        // This table's key column is lowercase "gid", unlike the "GID" used by the other tables
        // here.
        if (value.getGID() == null)
            values.putNull("gid");
        else
            values.put("gid", value.getGID());
        if (value.getDateGID() == null)
            values.putNull("dateGID");
        else
            values.put("dateGID", value.getDateGID().getTime());
        if (value.getImageURL() == null)
            values.putNull("imageUrl");
        else
            values.put("imageUrl", value.getImageURL());
        if (value.getNumber() == null)
            values.putNull("number");
        else
            values.put("number", value.getNumber());
        if (value.getType() == null)
            values.putNull("type");
        else
            values.put("type", value.getType());
        if (value.getHolderName() == null)
            values.putNull("holderName");
        else
            values.put("holderName", value.getHolderName());

        return values;
    }

    private ContentValues parseCustomFormsOption(CustomFormsOption value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());
        // Option fields are copied as they are, apart from possibleValues. Null values are written
        // as NULL so updates clear them.
        if (value.getCellType() == null)
            values.putNull("cellType");
        else
            values.put("cellType", value.getCellType());
        // The localized title is stored as returned, with no further localization here.
        if (value.getLocalizedTitle() == null)
            values.putNull("localizedTitle");
        else
            values.put("localizedTitle", value.getLocalizedTitle());
        if (value.getOptionName() == null)
            values.putNull("optionName");
        else
            values.put("optionName", value.getOptionName());
        if (value.getPage() == null)
            values.putNull("page");
        else
            values.put("page", value.getPage());
        if (value.getPosition() == null)
            values.putNull("position");
        else
            values.put("position", value.getPosition());
        if (value.getValue() == null)
            values.putNull("value");
        else
            values.put("value", value.getValue());
        if (value.getParentId() == null)
            values.putNull("parent");
        else
            values.put("parent", value.getParentId());
        // The null check is on getPossibleValues, but the stored text comes from
        // getPossibleValuesForSavingInDB, so both must agree on whether a list exists.
        if (value.getPossibleValues() == null)
            values.putNull("possibleValues");
        else
            // stored as a comma-separated list without brackets or spaces
            values.put("possibleValues", value
                    .getPossibleValuesForSavingInDB()
                    .toString()
                    .replace("[", "")
                    .replace("]", "")
                    .replace(" ", ""));
        if (value.getAppSettingsId() == null)
            values.putNull("appSettingsId");
        else
            values.put("appSettingsId", value.getAppSettingsId());

        return values;
    }

    private ContentValues parseCustomReport(CustomReport value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());
        if (value.getGID() == null)
            values.putNull("GID");
        else
            values.put("GID", value.getGID());
        if (value.getDateGID() == null)
            values.putNull("dateGID");
        else
            values.put("dateGID", value.getDateGID().getTime());
        if (value.getBreakdownPeriod() == null)
            values.putNull("breakdownPeriod");
        else
            values.put("breakdownPeriod", value.getBreakdownPeriod());
        if (value.getChartOptions() == null)
            values.putNull("chartOptions");
        else
            values.put("chartOptions", value.getChartOptions());
        if (value.getChartType() == null)
            values.putNull("chartType");
        else
            values.put("chartType", value.getChartType());
        if (value.getCreationDate() == null)
            values.putNull("creationDate");
        else
            values.put("creationDate", value.getCreationDate().getTime());
        // An empty filters array is stored as NULL, the same as a missing one. Reading the row
        // back gives no array, not an empty one.
        if (value.getFiltersArray() == null || value.getFiltersArray().length == 0)
            values.putNull("filtersArray");
        else
            values.put("filtersArray", value.getFiltersArray());
        if (value.getFromDate() == null)
            values.putNull("fromDate");
        else
            values.put("fromDate", value.getFromDate().getTime());
        if (value.isIncludeSheduledTransactions() == null)
            values.putNull("includeSheduledTransactions");
        else
            values.put("includeSheduledTransactions", value.isIncludeSheduledTransactions());
        if (value.isReportSaved() == null)
            values.putNull("isReportSaved");
        else
            values.put("isReportSaved", value.isReportSaved());
        if (value.getMainDataType() == null)
            values.putNull("mainDataType");
        else
            values.put("mainDataType", value.getMainDataType());
        if (value.getName() == null)
            values.putNull("name");
        else
            values.put("name", value.getName());
        if (value.getPredefinedDatesPeriod() == null)
            values.putNull("predefinedDatesPeriod");
        else
            values.put("predefinedDatesPeriod", value.getPredefinedDatesPeriod());
        if (value.getPredefinedReportType() == null)
            values.putNull("predefinedReportType");
        else
            values.put("predefinedReportType", value.getPredefinedReportType());
        if (value.getToDate() == null)
            values.putNull("toDate");
        else
            values.put("toDate", value.getToDate().getTime());
        if (value.getUserId() == null)
            values.putNull("user");
        else
            values.put("user", value.getUserId());
        if (value.getReportSortingType() == null)
            values.putNull("reportSortingType");
        else
            values.put("reportSortingType", value.getReportSortingType());

        return values;
    }

    /**
     * Null becomes the empty string and anything else is trimmed. A caller cannot tell a null
     * column from a blank one.
     */
    private String parseDBStringField(String string) {
        if (string == null)
            return "";
        else
            return string.trim();
    }

    private ContentValues parseImage(Image value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());
        if (value.getImageUrlStr() == null)
            values.putNull("imageUrlStr");
        else
            values.put("imageUrlStr", value.getImageUrlStr());
        // An image can be linked to a transaction, a report transaction, or both. Each link is
        // stored as an id and cleared when null.
        if (value.getTransactionId() == null)
            values.putNull("transactionid");
        else
            values.put("transactionid", value.getTransactionId());
        if (value.getReportTransactionId() == null)
            values.putNull("reportTransaction");
        else
            values.put("reportTransaction", value.getReportTransactionId());

        return values;
    }

    private ContentValues parseInvestmentAccountTotalValue(InvestmentAccountTotalValue value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());
        if (value.getDate() == null)
            values.putNull("date");
        else
            values.put("date", value.getDate().getTime());
        // Cash and holdings values are stored as separate columns, not as one total. Each can be
        // null on its own.
        if (value.getCashValue() == null)
            values.putNull("cashValue");
        else
            values.put("cashValue", value.getCashValue());

        if (value.getHoldingsValue() == null)
            values.putNull("holdingsValue");
        else
            values.put("holdingsValue", value.getHoldingsValue());

        // The owning investment account is linked by its id.
        if (value.getInvestmentAccountId() == null)
            values.putNull("investmentAccountId");
        else
            values.put("investmentAccountId", value.getInvestmentAccountId());

        return values;
    }

    private ContentValues parseInvestmentHolding(InvestmentHolding value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());

        if (value.getGID() == null)
            values.putNull("GID");
        else
            values.put("GID", value.getGID());

        if (value.getAssetClass() == null)
            values.putNull("assetClass");
        else
            values.put("assetClass", value.getAssetClass());

        if (value.getCusip() == null)
            values.putNull("cusip");
        else
            values.put("cusip", value.getCusip());

        if (value.getDesc() == null)
            values.putNull("desc");
        else
            values.put("desc", value.getDesc());

        if (value.getHoldingType() == null)
            values.putNull("holdingType");
        else
            values.put("holdingType", value.getHoldingType());

        if (value.isFromOnlineBanking() == null)
            values.putNull("isFromOnlineBanking");
        else
            values.put("isFromOnlineBanking", value.isFromOnlineBanking());

        if (value.getNumberOfShares() == null)
            values.putNull("numberOfShares");
        else
            values.put("numberOfShares", value.getNumberOfShares());

        if (value.getPricePerShare() == null)
            values.putNull("pricePerShare");
        else
            values.put("pricePerShare", value.getPricePerShare());

        if (value.getSymbol() == null)
            values.putNull("symbol");
        else
            values.put("symbol", value.getSymbol());

        // The holding is linked to its investment account by id. A null id clears the link on
        // update.
        if (value.getInvestmentAccountId() == null)
            values.putNull("investmentAccountId");
        else
            values.put("investmentAccountId", value.getInvestmentAccountId());

        // From here on, fields are put without a null check. Whatever the getters return goes
        // straight into the row.
        values.put("costBasisOfMissingOBShares", value.getCostBasisOfMissingOBShares());

        values.put("isPricePerShareAvailableOnline", value.isPricePerShareAvailableOnline());

        // The historical prices are already encoded as a blob by the holding. A null blob clears
        // the column.
        final byte[] data = value.getManualHistoricalPricesPerShareAsBlob();
        if (data == null) {
            values.putNull("manualHistoricalPricesPerShare");
        } else {
            values.put("manualHistoricalPricesPerShare", data);
        }

        // The object type is written on every save, so an update always rewrites it.
        values.put("investmentObjectType", value.getInvestmentObjectType());

        return values;
    }

    private ContentValues parseOnlineBank(OnlineBank value) {
        ContentValues values = new ContentValues();

        if (value.getId() != null)
            values.put("id", value.getId());
        if (value.getGID() == null)
            values.putNull("GID");
        else
            values.put("GID", value.getGID());
        if (value.getDateGID() == null)
            values.putNull("dateGID");
        else
            values.put("dateGID", value.getDateGID().getTime());
        // Online banks use "userId" as the user column, unlike the "user" column in budgets,
        // categories and reports.
        if (value.getUserId() == null)
            values.putNull("userId");
        else
            values.put("userId", value.getUserId());
        if (value.getServiceId() == null)
            values.putNull("serviceId");
        else
            values.put("serviceId", value.getServiceId());
        if (value.getBankName() == null)
            values.putNull("bankName");
        else
            values.put("bankName", value.getBankName());
        if (value.getBankId() == null)
            values.putNull("bankId");
        else
            values.put("bankId", value.getBankId());

        return values;
    }

}

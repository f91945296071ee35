package com.obdetra.libmoneywiz.Core;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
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
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagSTHandlerLink;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagTransactionLink;
import com.obdetra.libmoneywiz.Utils.BytesUtil;
import com.obdetra.libmoneywiz.Utils.Log;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseLayer {
    public DatabaseCache dbCache = new DatabaseCache();
    private Integer changesCounter = 0;

    private DataBaseHelper dbh = DataBaseHelper.getInstance(); // DataBaseHelper singleton

    private List<TagSTHandlerLink> getAllTagSTHandlerLinks()
    {
        // A cached list, even an empty one, is returned as is without touching the database. Only
        // a null cache triggers a load.
        if (dbCache.arrayCachedTagSTHandlerLinks != null)
            return dbCache.arrayCachedTagSTHandlerLinks;

        Cursor cur = null;
        ArrayList<TagSTHandlerLink> tagSTHandlerLinks = new ArrayList<>();
        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);
            cur = customQuery(db, "TagSTHandlerLink", null, null, null, null, null, "id asc");

            while (cur.moveToNext()) {
                tagSTHandlerLinks.add(getTagSTHandlerLinkFromCursor(cur));
            }

            // The cache is filled only after every row has been read. If reading fails, the cache
            // stays unset, the next call retries, and this call returns the rows gathered before
            // the failure.
            dbCache.addAllTagSTHandlerLinks(tagSTHandlerLinks);

        } catch (Exception e) {
            // Errors are logged and swallowed, so callers cannot tell a failed read from an empty
            // table.
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            // This runs even when getCurrentDatabaseHandler or the query threw, so the unlock
            // matches the lock taken in getCurrentDatabaseHandler(false).
            unlockDatabase(false);
        }

        return tagSTHandlerLinks;
    }

    private List<TagTransactionLink> getAllTagTransactionLinks()
    {
        if (dbCache.arrayCachedTagTransactionLinks != null)
            return dbCache.arrayCachedTagTransactionLinks;

        Cursor cur = null;
        ArrayList<TagTransactionLink> tagTransactionLinks = new ArrayList<>();
        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);
            cur = customQuery(db, "TagTransactionLink", null, null, null, null, null, "id asc");

            while (cur.moveToNext()) {
                tagTransactionLinks.add(getTagTransactionLinkFromCursor(cur));
            }

            // The cache is filled only after a full read. On failure the partial list is still
            // returned, but it is not cached.
            dbCache.addAllTagTransactionLinks(tagTransactionLinks);

        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }

            unlockDatabase(false);
        }

        return tagTransactionLinks;
    }

    private List<Tag> getAllTags()
    {
        if (dbCache.arrayCachedTags != null)
            return dbCache.arrayCachedTags;

        Cursor cur = null;
        ArrayList<Tag> tags = new ArrayList<>();
        try {
            SQLiteDatabase db = getCurrentDatabaseHandler(false);
            cur = customQuery(db, "Tag", null, null, null, null, null, "id asc");

            while (cur.moveToNext()) {
                tags.add(getTagFromCursor(cur));
            }
            // The cache is filled only after a full read. On failure the partial list is still
            // returned, but it is not cached.
            dbCache.addAllTags(tags);

        } catch (Exception e) {
            Log.e("DBLayer", e.getMessage(), e);
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            unlockDatabase(false);
        }

        return tags;
    }

    /**
     * Columns are read by position, so this method depends on the exact column order of the query
     * that produced the cursor. Adding or reordering columns means updating every index here.
     */
    private com.obdetra.libmoneywiz.Core.CoreData.AppSettings getAppSettingsFromCursor(Cursor c)
    {
        AppSettings appSettings = new AppSettings();
        appSettings.setId((long) c.getInt(0));
        appSettings.setGID(parseDBStringField((c.getString(1))));
        appSettings.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        appSettings.setAppMode(c.getInt(3));
        appSettings.setBudgetLowWarningPercent(c.getDouble(4));
        appSettings.setBudgetTransactionsPanel1Mode(c.getInt(5));
        appSettings.setBudgetTransactionsPanel2Mode(c.getInt(6));
        appSettings.setClearTransactionOnCreation((c.getInt(7)) == 1);
        appSettings.setCurrenciesToDisplay(parseDBStringField((c.getString(8))));
        appSettings.setCurrentSelectedLanguage(parseDBStringField((c.getString(9))));
        appSettings.setDefaultCurrency(parseDBStringField((c.getString(10))));
        appSettings.setIsAccountExcideWarningEnabled((c.getInt(11)) == 1);
        appSettings.setIsBudgetExcideWarningEnabled((c.getInt(12)) == 1);
        appSettings.setIsBudgetLowWarningEnabled((c.getInt(13)) == 1);
        appSettings.setIsDeleteDataOn10PasswordRetries((c.getInt(14)) == 1);
        appSettings.setIsPushNotificationsEnabled((c.getInt(15)) == 1);
        appSettings.setLastUsedDestCurrency(parseDBStringField((c.getString(16))));
        appSettings.setLastUsedSourceCurrency(parseDBStringField((c.getString(17))));
        appSettings.setProtectionTimeout(c.getInt(18));

        appSettings.setScheduledTransactionsHistorySortAsc((c.getInt(19)) == 1);
        appSettings.setScheduledTransactionsHistorySortAttr(parseDBStringField((c.getString(20))));
        appSettings.setScheduledTransactionsPanel1TimePeriod(c.getInt(21));
        appSettings.setScheduledTransactionsPanel2TimePeriod(c.getInt(22));
        appSettings.setShowCurrencySymbol((c.getInt(23)) == 1);
        appSettings.setShowMinusSignForNegative((c.getInt(24)) == 1);
        appSettings.setShowRunningBalance((c.getInt(25)) == 1);
        appSettings.setThemeNumber(c.getInt(26));
        appSettings.setTransactionDescriptionDisplayMode(c.getInt(27));
        // The id columns are read as int and widened to long, so ids above Integer.MAX_VALUE would
        // not survive this read.
        appSettings.setUserId((long) c.getInt(28));
        appSettings.setAccountId((long)c.getInt(29));
        appSettings.setBudgetId((long)c.getInt(30));
        // These columns may be NULL in rows that predate them. A NULL value reads as false here
        // and for the next flag.
        appSettings.setShouldCombineNotifications(!c.isNull(31) && c.getInt(31) == 1);
        appSettings.setShouldShowSeparateDepositWithdrawals(!c.isNull(32) && (c.getInt(32) == 1));
        // NULL panel modes fall back to defaults: 1 for the first three panels and 4 for the forex
        // second panel.
        appSettings.setInvestmentAccountPanel1Mode(!c.isNull(33) ? c.getInt(33) : 1);
        appSettings.setInvestmentAccountPanel2Mode(!c.isNull(34) ? c.getInt(34) : 1);
        appSettings.setForexAccountPanel1Mode(!c.isNull(35) ? c.getInt(35) : 1);
        appSettings.setForexAccountPanel2Mode(!c.isNull(36) ? c.getInt(36) : 4);
        return appSettings;
    }

    /**
     * Dates are stored as epoch milliseconds, and a NULL date column becomes a null Date. The same
     * rule applies in every reader below.
     */
    private Budget getBudgetFromCursor(Cursor c)
    {
        Budget budget = new Budget();

        budget.setId((long) c.getInt(0));
        budget.setGID(parseDBStringField(c.getString(1)));
        budget.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        budget.setBalance(c.getDouble(3));
        budget.setCurrencyName(parseDBStringField(c.getString(4)));
        budget.setDisplayOrder(c.getInt(5));
        budget.setDuration(c.getInt(6));
        budget.setDurationUnits(c.getInt(7));
        budget.setEndDate(c.isNull(8) ? null : new Date(c.getLong(8)));
        budget.setIsPeriodMoneyTransferEnabled((c.getInt(9)) == 1);
        budget.setIsRepeatable((c.getInt(10)) == 1);
        budget.setLastPeriodCheckDate(c.isNull(11) ? null : new Date(c.getLong(11)));
        budget.setName(parseDBStringField(c.getString(12)));
        budget.setNotes(parseDBStringField(c.getString(13)));
        budget.setOpeningBalance(c.getDouble(14));

        // These blobs hold serialized double lists, decoded by BytesUtil.
        budget.setPastPeriodsClearedOnlyExpensesArray(BytesUtil.convertByteArrayToArrayListOfDouble(c.getBlob(15)));
        budget.setPastPeriodsExpensesArray(BytesUtil.convertByteArrayToArrayListOfDouble(c.getBlob(16)));
        budget.setStartDate(c.isNull(17) ? null : new Date(c.getLong(17)));
        budget.setTransactionsHistorySortAsc((c.getInt(18) == 1));
        budget.setTransactionsHistorySortAttr(parseDBStringField(c.getString(19)));
        budget.setUserId((long) c.getInt(20));
        budget.setBalanceDisplayMode(c.getInt(21));
        budget.setCarriedBalance(c.getDouble(22));
        // Unlike the other text fields, the icon file name is taken raw without
        // parseDBStringField.
        budget.setIconFileName(c.getString(23));
        budget.setTagsPredicateToMonitor(parseDBStringField(c.getString(24)));

        return budget;
    }

    private CategoryAssigment getCategoryAssigmentFromCursor(Cursor c)
    {
        CategoryAssigment categoryAssigment = new CategoryAssigment();
        categoryAssigment.setId((long) c.getInt(0));
        categoryAssigment.setAmount(c.getDouble(1));
        categoryAssigment.setAssigmentNumber(c.getInt(2));
        categoryAssigment.setCategoryId(c.getLong(3));

        // The owner ids are optional. A NULL column leaves the field at the object's default
        // rather than setting 0.
        if (!c.isNull(4))
            categoryAssigment.setBudgetId(c.getLong(4));
        if (!c.isNull(5))
            categoryAssigment.setReportTransactionId(c.getLong(5));
        if (!c.isNull(6))
            categoryAssigment.setScheduledTransactionId(c.getLong(6));
        if (!c.isNull(7))
            categoryAssigment.setStringHistoryItemId(c.getLong(7));
        if (!c.isNull(8))
            categoryAssigment.setTransactionId(c.getLong(8));

        return categoryAssigment;
    }

    private Category getCategoryFromCursor(Cursor c)
    {
        Category category = new Category();

        category.setId((long) c.getInt(0));
        category.setGID(parseDBStringField(c.getString(1)));
        category.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        category.setDisplayOrder(c.getInt(3));
        category.setImageFileName(parseDBStringField(c.getString(4)));
        category.setImportLinkIDArray(c.getBlob(5));
        category.setName(c.getString(6));
        category.setType(c.getInt(7));
        category.setUserId(c.getLong(8));
        category.setParentId((long) c.getInt(9));
        category.setColor(c.getInt(10));

        return category;
    }

    private CommonSettings getCommonSettingsFromCursor(Cursor c)
    {
        CommonSettings commonSettings = new CommonSettings();
        commonSettings.setId((long) c.getInt(0));
        commonSettings.setNeedMigrationDecisiong((c.getInt(1)) == 1);
        commonSettings.setUserId((long) c.getInt(2));
        // The blob is deserialized as an object and cast to ArrayList. A blob holding a different
        // type throws ClassCastException here.
        commonSettings.setSyncedPaidSubscriptions((ArrayList) BytesUtil.toObject(c.getBlob(3)));

        return  commonSettings;
    }

    private CreditCard getCreditCardFromCursor(Cursor c)
    {
        CreditCard creditCard = new CreditCard();

        creditCard.setId((long) c.getInt(0));
        creditCard.setGID(parseDBStringField(c.getString(1)));
        creditCard.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        creditCard.setType(c.getInt(3));
        creditCard.setNumber(parseDBStringField(c.getString(4)));
        creditCard.setHolderName(parseDBStringField(c.getString(5)));
        creditCard.setExpireDate(c.isNull(6) ? null : new Date(c.getLong(6)));
        creditCard.setCcvCode(parseDBStringField(c.getString(7)));
        creditCard.setImageURL(parseDBStringField(c.getString(8)));
        creditCard.setAccountId(c.getLong(9));
        creditCard.setDisplayOrder(c.getInt(10));

        return creditCard;
    }

    private SQLiteDatabase getCurrentDatabaseHandler(boolean asWritable)
    {
        synchronized (this)
        {
           // Only writable requests increase changesCounter, but both modes lock through
           // lockDatabase(asWritable) and return the same readable handle from dbh.
           if(asWritable) {
               // count write accesses, guarded by a lock on the counter
               synchronized (changesCounter) {
                   changesCounter = changesCounter + 1;
               }
           }
           // Every call locks the database. Each caller must call unlockDatabase with the same
           // flag once it is done, which is why the getAll methods unlock in their finally blocks.
           lockDatabase(asWritable);

           SQLiteDatabase readableDatabase = dbh.getReadableDatabase();

           return readableDatabase;
        }
    }

    private CustomFormsOption getCustomFormsOptionFromCursor(Cursor c)
    {
        CustomFormsOption customFormsOption = new CustomFormsOption();

        customFormsOption.setId((long) c.getInt(0));
        customFormsOption.setCellType(c.getInt(1));
        customFormsOption.setLocalizedTitle(parseDBStringField(c.getString(2)));
        customFormsOption.setOptionName(parseDBStringField(c.getString(3)));
        customFormsOption.setPage(c.getInt(4));
        customFormsOption.setPosition(c.getInt(5));
        customFormsOption.setValue(parseDBStringField(c.getString(6)));

        if (!c.isNull(7))
            customFormsOption.setParentId(c.getLong(7));

        // Possible values are stored as a comma-separated string. Each entry that parses as an
        // integer is kept as an Integer and every other entry as its String. For example,
        // "1,2,abc" becomes [1, 2, "abc"].
        if(!c.isNull(8))
        {
            String[] possibleValuesArray = c.getString(8).split(",");
            ArrayList<Object> possibleValues = new ArrayList<>();

            for (String val : possibleValuesArray)
            {
                try {
                    possibleValues.add(Integer.parseInt(val));// if parse to int is ok
                } catch (Exception e) {
                    possibleValues.add(val);
                    Log.d("DBLayer", "error parsing possible values from cursor: " + e.toString());
                }
            }
            customFormsOption.setPossibleValues(possibleValues);
        }

        customFormsOption.setAppSettingsId(c.getLong(9));

        return customFormsOption;
    }

    private CustomReport getCustomReportFromCursor(Cursor c)
    {
        CustomReport customReport = new CustomReport();

        customReport.setId((long) c.getInt(0));
        customReport.setGID(parseDBStringField(c.getString(1)));
        customReport.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));
        // These optional report settings stay null when the column is NULL, instead of defaulting
        // to 0.
        customReport.setBreakdownPeriod(c.isNull(3) ? null : c.getInt(3));
        customReport.setChartOptions(c.isNull(4) ? null : c.getInt(4));
        customReport.setChartType(c.isNull(5) ? null : c.getInt(5));
        customReport.setCreationDate(c.isNull(6) ? null : new Date(c.getLong(6)));
        customReport.setFiltersArray(c.getBlob(7));
        customReport.setFromDate(c.isNull(8) ? null : new Date(c.getLong(8)));
        customReport.setIncludeSheduledTransactions((c.getInt(9)) == 1);
        customReport.setReportSaved((c.getInt(10)) == 1);
        customReport.setMainDataType(c.isNull(11) ? null : c.getInt(11));
        customReport.setName(parseDBStringField(c.getString(12)));
        customReport.setPredefinedDatesPeriod(c.isNull(13) ? null : c.getInt(13));

        customReport.setPredefinedReportType(c.isNull(14) ? null : c.getInt(14));
        customReport.setToDate(c.isNull(15) ? null : new Date(c.getLong(15)));
        customReport.setUserId(c.getLong(16));
        customReport.setReportSortingType(parseDBStringField(c.getString(17)));

        return customReport;
    }

    private Image getImageFromCursor(Cursor c)
    {
        Image image = new Image();
        image.setId((long) c.getInt(0));
        image.setImageUrlStr(parseDBStringField(c.getString(1)));
        image.setTransactionId(c.getLong(2));
        image.setReportTransactionId(c.getLong(3));

        return image;
    }

    private InvestmentAccountTotalValue getInvestmentAccountTotalValueFromCursor(Cursor c)
    {
        InvestmentAccountTotalValue iatv = new InvestmentAccountTotalValue();

        iatv.setId(c.getLong(0));
        // There is no null check here, so a NULL date column becomes the epoch (0 ms), not null.
        iatv.setDate(new Date(c.getLong(1)));

        iatv.setCashValue(c.getDouble(2));
        iatv.setHoldingsValue(c.getDouble(3));
        iatv.setInvestmentAccountId(c.getLong(4));

        return iatv;
    }

    private InvestmentHolding getInvestmentHoldingFromCursor(Cursor c)
    {
        InvestmentHolding investmentHolding = new InvestmentHolding();
        investmentHolding.setId((long) c.getInt(0));
        investmentHolding.setGID(parseDBStringField(c.getString(1)));
        // Column 14 is read out of order. Indices still map by position, not by the order of the
        // calls.
        investmentHolding.setInvestmentObjectType(c.getInt(14));
        investmentHolding.setAssetClass(parseDBStringField(c.getString(2)));
        investmentHolding.setCusip(c.getString(3));
        investmentHolding.setDesc(c.getString(4));
        investmentHolding.setHoldingType(c.getString(5));
        investmentHolding.setFromOnlineBanking((c.getInt(6)) == 1);
        investmentHolding.setNumberOfShares(c.getDouble(7));
        investmentHolding.setPricePerShare(c.getDouble(8));
        investmentHolding.setSymbol(c.getString(9));
        investmentHolding.setInvestmentAccountId(c.getLong(10));

        // A NULL cost basis is treated as 0.
        investmentHolding.setCostBasisOfMissingOBShares(c.isNull(11) ? 0 : c.getDouble(11));
        // The historical-prices blob is read only when the column is not stored as an integer. Any
        // other type, NULL included, is passed to getBlob.
        if(c.getType(12) != Cursor.FIELD_TYPE_INTEGER)
        {
            investmentHolding.setManualHistoricalPricesPerShare(c.getBlob(12));
        }

        investmentHolding.setIsPricePerShareAvailableOnline((c.getInt(13)) == 1);

        return investmentHolding;
    }

    /**
     * Columns 6 and 11 are skipped. The listed indices match the getters below.
     */
    private OnlineBankAccount getOnlineBankAccountFromCursor(Cursor c)
    {
        //0 - id
        //1 - gid
        //2 - date_gid
        //3 account_id_online_bank
        //4 -last success fetch date
        //5 -last fetch date
        //7 -account online data info
        //8 - opening balance valid
        //9 - flags
        //10 - online bank user id
        //12 - syncing
        //13 - wants manual sync
        //14 - deleted ob transactions ids array
        //15 - last fetch balance check failed

        OnlineBankAccount onlineBankAccount = new OnlineBankAccount();

        onlineBankAccount.setId((long) c.getInt(0));
        onlineBankAccount.setGID(parseDBStringField(c.getString(1)));
        onlineBankAccount.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));

        onlineBankAccount.setAccountId_onlineBank(c.getString(3));

        onlineBankAccount.setLastSuccessFetchDate(c.isNull(4) ? null : new Date(c.getLong(4)));
        onlineBankAccount.setLastFetchDate(c.isNull(5) ? null : new Date(c.getLong(5)));

        onlineBankAccount.setOnlineDataFetchInfo(c.getString(7));
        onlineBankAccount.setOpeningBalanceValid((c.getInt(8) == 1));
        onlineBankAccount.setFlags(c.getInt(9));
        onlineBankAccount.setOnlineBankUserId(c.getLong(10));
        onlineBankAccount.setSyncing(c.getInt(12) == 1);

        onlineBankAccount.setWantManualSync(c.getInt(13) == 1);
        onlineBankAccount.setDeletedOBTransactionsIDsArray(c.getBlob(14));

        onlineBankAccount.setLastFetchBalanceCheckFailed((c.getInt(15)) == 1);

        return onlineBankAccount;
    }

    private OnlineBank getOnlineBankFromCursor(Cursor c)
    {
        OnlineBank onlineBank = new OnlineBank();
        onlineBank.setId(c.getLong(0));
        // Here the GID is read raw, not through parseDBStringField as the other readers do.
        onlineBank.setGID(c.getString(1));
        onlineBank.setDateGID(c.isNull(2) ? null : new Date(c.getLong(2)));

        onlineBank.setUserId(c.getLong(3));
        onlineBank.setServiceId(c.getString(4));
        onlineBank.setBankName(c.getString(5));
        onlineBank.setBankId(c.getString(6));

        return onlineBank;
    }

}

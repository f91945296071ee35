/*
 * Models a spending budget over either one fixed date range or a period that repeats every
 * duration from startDate. Its monitored categories, monitored accounts and transaction links are
 * not held in fields; each call fetches them through DatabaseLayer. Spending for the active period
 * comes from the linked transactions and, when the Scheduled display bit is set, from forecast
 * copies of scheduled transactions. getStartBalanceForPeriod combines openingBalance,
 * carriedBalance, stored per-period expenses and budget-to-budget transfers, and remainingAmount,
 * isLow and isExceeded build on that result. Tag filtering keeps a parsed TagsPredicate in step
 * with its string form, and objectDataXML writes the record for sync.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.CoreData.AuxFiles.TagsPredicate;
import com.obdetra.libmoneywiz.Core.CoreData.AuxFiles.TagsPredicateToken;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.CategoryDTO;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Persistent budget record; because relationship getters query the data layer on every call, two
 * calls can return different lists if links change between them, and nothing here caches results.
 */
public class Budget extends SyncObject implements Serializable{


    private static final long serialVersionUID = -3756051018916437691L;
    public boolean objectWasUpdated = false;

    /**
     * Database key; equals, hashCode, arrayContainsObject and the transfer filters compare budgets
     * only by this value, so it must be set before a budget is compared, searched for or put in a
     * hashed collection.
     */
    private Long id;

    private Date dateGID = new Date();

    private Double balance = 0.0d;

    /**
     * Added to every period's start balance in getStartBalanceForPeriod, with null treated as zero
     * there.
     */
    private Double carriedBalance = 0.0d;

    private String currencyName = "";

    private Integer displayOrder = 0;

    /**
     * Period length, counted in durationUnits; activeStartDate, activeEndDate and the
     * period-number helpers all step by multiples of this value.
     */
    private Integer duration = 0;

    /**
     * Passed straight to Calendar.add as the field argument, so it must hold a Calendar field
     * constant; objectDataXML converts it with DateHelper.convertAndroidUnitToIOSUnit before
     * writing it.
     */
    private Integer durationUnits = 0;

    /**
     * When true, each period adds another openingBalance and subtracts the expenses of earlier
     * periods, and totalExpenses includes past periods; it is written to sync XML as
     * transferUnusedMoney.
     */
    private Boolean isPeriodMoneyTransferEnabled = false;

    /**
     * False means a single startDate..endDate range; true makes activeStartDate and activeEndDate
     * roll forward by whole durations and endDate is then ignored by activeEndDate.
     */
    private Boolean isRepeatable = false;

    private String name = "";

    private String notes = "";

    /**
     * Amount granted for one period; getStartBalanceForPeriod multiplies it by the period count
     * when money transfer between periods is enabled.
     */
    private Double openingBalance = 0.0d;

    /**
     * Stored expenses per period, indexed by period number; budgetExpensesForPeriodIndex reads
     * index i for period i, and getStartBalanceForPeriod uses the list size as the number of
     * periods that have a start balance.
     */
    private ArrayList<Double> pastPeriodsExpensesArray = new ArrayList<Double>();

    /**
     * Same indexing as pastPeriodsExpensesArray, but read instead of it when the display mode has
     * the Cleared bit without the Pending bit.
     */
    private ArrayList<Double> pastPeriodsClearedOnlyExpensesArray = new ArrayList<Double>();

    /**
     * Bit flags from Account.BalanceDisplayModeEnum, tested with & against transaction status and
     * against the Pending, Cleared and Scheduled flags; the getter and the setter both turn null
     * or any value other than Cleared, CP or CPS into CP.
     */
    private Integer balanceDisplayMode;

    private Boolean transactionsHistorySortAsc = false;

    private String transactionsHistorySortAttr = "date";

    private String iconFileName = "";

    private Date lastPeriodCheckDate;

    private Date startDate;

    private Date endDate;

    private Long userId;

    /**
     * String form of the tag filter; an empty or null string means transactions are accepted
     * regardless of tags.
     */
    private String tagsPredicateToMonitor = "";

    /**
     * Parsed form of tagsPredicateToMonitor, rebuilt by setTagsPredicateToMonitor; the rename and
     * delete methods edit its tokens and then write the regenerated string back through that
     * setter.
     */
    private TagsPredicate tagsPredicate;


    @Override
    public int syncObjectType() {
        // Constant type code that identifies budget records to the sync layer.
        return 2;
    }

    @Override
    public String entityName() {
        return "Budget";
    }

    @Override
    public String objectDataXML() {
        // setIconFileName strips ".png" before storing the name, so the extension is added back
        // here for the XML; an empty name stays empty.
        String fileName = getIconFileName();
        if(fileName != null && fileName.length() > 0) {
            fileName = fileName + ".png";

        }
        // Locale.US keeps numbers and digits in a fixed format, text fields are XML-escaped,
        // amounts go through formatDoubleForSync, the three dates share one pattern with a zone
        // offset, and the two booleans are written as 1 or 0.
        String xml = String.format(Locale.US, "<objectData objectGID='%s' name='%s' balance='%s' carriedBalance='%s' openingBalance='%s' currencyName='%s' notes='%s' isRepeatable='%d' balanceDisplayMode='%d' duration='%d' durationUnits='%d' lastPeriodCheckDate='%s' startDate='%s' endDate='%s' transferUnusedMoney='%d' iconFileName='%s' tagsPredicateToMonitor='%s'>",
                        this.getGID(),
                        URLHelper.addXMLSpecialChars(this.getName()),
                        NumberHelper.formatDoubleForSync(this.getBalance()),
                        NumberHelper.formatDoubleForSync(this.getCarriedBalance()),
                        NumberHelper.formatDoubleForSync(this.getOpeningBalance()),
                        URLHelper.addXMLSpecialChars(this.getCurrencyName()),
                        URLHelper.addXMLSpecialChars(this.getNotes()),
                        this.getIsRepeatable() ? 1 : 0,
                        this.balanceDisplayMode,
                        this.getDuration(),
                        DateHelper.convertAndroidUnitToIOSUnit(this.getDurationUnits()),
                        DateHelper.dateToString(this.getLastPeriodCheckDate(), "yyyy-MM-dd HH:mm:ss Z"),
                        DateHelper.dateToString(this.getStartDate(), "yyyy-MM-dd HH:mm:ss Z"),
                        DateHelper.dateToString(this.getEndDate(), "yyyy-MM-dd HH:mm:ss Z"),
                        this.getIsPeriodMoneyTransferEnabled() ? 1 : 0,
                        xmlValue(fileName),
                        xmlValue(this.getTagsPredicateToMonitor())
        );

        // Child elements follow the opening tag: one category element per monitored category, then
        // one account element per monitored account, each carrying only the GID, and finally the
        // closing objectData tag.
        StringBuilder stringBuilder = new StringBuilder(xml);
        stringBuilder.append("<categories>");

        for (Category category: categoriesToMonitor())
        {
            if(category != null) {
                stringBuilder.append(String.format(Locale.US, "<category objectGID='%s'></category>", URLHelper.addXMLSpecialChars(category.getGID())));
            }
        }

        stringBuilder.append("</categories>");
        stringBuilder.append("<accounts>");

        for (Account account:accountsToMonitor())
        {
            stringBuilder.append(String.format(Locale.US, "<account objectGID='%s'></account>", account.getGID()));
        }


        stringBuilder.append("</accounts>");
        stringBuilder.append("</objectData>");

        return stringBuilder.toString();
    }

    /**
     * Keeps only this budget's transactions whose sender budget id equals this id; transactions
     * with no sender budget are skipped, and the result is a new list.
     */
    public List<Transaction> getTransferBudgetTransactionFrom() {
        ArrayList<Transaction> transfers = new ArrayList();

        for (Transaction trn : getTransactions()){
            if(trn.getSenderBudgetId() != null && trn.getSenderBudgetId().longValue() == id.longValue()) {
                transfers.add(trn);
            }
        }
        return transfers;
    }

    /**
     * Mirror of getTransferBudgetTransactionFrom that matches on the recipient budget id instead
     * of the sender.
     */
    public List<Transaction> getTransferBudgetTransactionTo() {
        ArrayList<Transaction> transfers = new ArrayList();

        for (Transaction trn : getTransactions()){
            if(trn.getRecipientBudgetId() != null && trn.getRecipientBudgetId().longValue() == id.longValue()) {
                transfers.add(trn);
            }
        }
        return transfers;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Budget)) {
            return false;
        }

        Budget budgetObjectToCompare = (Budget) obj;
        return (budgetObjectToCompare.getId().longValue() == getId().longValue());
    }

    @Override
    public int hashCode() {
        // Result is 41 plus the id's hash, or just 41 when id is null.
        int hash = 41;
        hash = hash + (id != null ? id.hashCode() : 0);
        return hash;
    }


    @Override
    public String toString() {
        return "Budget: " + name;
    }

    /**
     * Linear scan that returns the index of the first budget with the same id, or -1 when either
     * argument is null or nothing matches.
     */
    public static int arrayContainsObject(List<Budget> array, Budget object) {
        if(array == null || object == null) return -1;

        for (int i = 0; i < array.size();i++) {
            Budget obj = array.get(i);
            if(obj.getId().longValue() == object.getId().longValue()) return i;
        }
        return -1;
    }

    /**
     * Sorts the given list in place and returns that same list; ascending is final so the
     * anonymous comparators can read it, and the name comparison ignores case, so ascending order
     * puts "apple" before "Bills".
     */
    public static List<Budget> sortBudgets(List<Budget> array, String sortAttr, final boolean ascending)
    {
        // Display-order sorting is used when sortAttr is "displayOrder"; any other sortAttr
        // sorts by name.
        if (ObdeTraManager.safeEquals(sortAttr, "displayOrder")) {
            Collections.sort(array, new Comparator<Budget>() {
                public int compare(Budget c1, Budget c2) {
                    if (ascending)
                        return c1.getDisplayOrder().compareTo(c2.getDisplayOrder());
                    else
                        return c2.getDisplayOrder().compareTo(c1.getDisplayOrder());

                }
            });
        } else {

        Collections.sort(array, new Comparator<Budget>() {
            public int compare(Budget c1, Budget c2) {
                if (ascending)
                    return c1.getName().compareToIgnoreCase(c2.getName());
                else
                    return c2.getName().compareToIgnoreCase(c1.getName());

            }
        });
        }

        return array;
    }

    public List<TransactionBudgetLink> transactionsLinks()
    {
        // Links whose budget id is this budget, meaning the transactions counted in the active
        // period by activePeriodExpenses.
        return DatabaseLayer.getSharedLayer().getTransactionBudgetLinkByBudget(this);
    }

    public List<TransactionBudgetLink> pastPeriodsTransactionsLinks()
    {
        // Links assigned to this budget's past periods; getStartBalanceForPeriod scans them
        // together with the active links for transfers.
        return DatabaseLayer.getSharedLayer().getPastPeriodsTransactionsLinksByBudget(this);
    }

    public void removeTransactionsLinksObject(TransactionBudgetLink value)
    {
        // The link is detached rather than deleted: its budget id is cleared and the row is saved,
        // so its past-period budget id and its transaction are left as they were.
        value.setBudgetId(null);
        DatabaseLayer.getSharedLayer().updateEntity(value);
    }

    public void removePastPeriodsTransactionsLinksObject(TransactionBudgetLink value)
    {
        // Counterpart of removeTransactionsLinksObject that clears only the past-period budget id
        // and saves the link.
        value.setPastPeriodsBudgetId(null);
        DatabaseLayer.getSharedLayer().updateEntity(value);
    }

    public void removeTransactionsLinks(List<TransactionBudgetLink> values)
    {
    }

    public void removePastPeriodsTransactionsLinks(List<TransactionBudgetLink> values)
    {
    }

    public List<AccountBudgetLink> accountsLinksToMonitor()
    {
        return DatabaseLayer.getSharedLayer().getAccountBudgetLinkByBudget(this);
    }

    public void addAccountsLinksToMonitorObject(AccountBudgetLink value)
    {
    }

    public void removeAccountsLinksToMonitorObject(AccountBudgetLink value)
    {
    }

    public void removeAccountsLinksToMonitor(List<AccountBudgetLink> values)
    {
        // Unlike the transaction-link removals, each account link row is deleted outright.
        for (AccountBudgetLink value:values) {
            DatabaseLayer.getSharedLayer().deleteManagedObject(value);
        }
    }

    public boolean isMonitoringAccount(Long accountId)
    {
        return DatabaseLayer.getSharedLayer().isAccountMonitoredByBudget(this, accountId);
    }

    public List<CategoryAssigment> categoriesAssigmentsToMonitor()
    {
        return DatabaseLayer.getSharedLayer().getCategoryAssigmentForBudget(this);
    }

    public void addCategoriesAssigmentsToMonitorObject(CategoryAssigment value)
    {
        // Attaches the assignment by pointing it at this budget and saving it, which makes it
        // visible to every category query in this class.
        value.setBudget(this);
        DatabaseLayer.getSharedLayer().updateEntity(value);
    }

    public void removeCategoriesAssigmentsToMonitor(List<CategoryAssigment> values)
    {
        for (CategoryAssigment value:values) {
            DatabaseLayer.getSharedLayer().deleteManagedObject(value);
        }
    }

    /**
     * Turns each category assignment of this budget into its Category and drops assignments with
     * no category, so the list can be shorter than categoriesAssigmentsToMonitor.
     */
    public List<Category> categoriesToMonitor() {
        List<Category> categories = new ArrayList<>();
        for (CategoryAssigment categoryAssigment: DatabaseLayer.getSharedLayer().getCategoryAssigmentForBudget(this)){
            Category category = categoryAssigment.getCategory();
            if(category != null) {
                categories.add(category);
            }
        }
        return categories;
    }

    /**
     * Same mapping for account links: each link gives its Account, and links without one are left
     * out.
     */
    public List<Account> accountsToMonitor()
    {
        List<Account> accounts = new ArrayList<>();
        for (AccountBudgetLink budgetLink: accountsLinksToMonitor()){
            Account account = budgetLink.getAccount();
            if(account != null) {
                 accounts.add(account);
            }
        }
        return accounts;
    }

    public void addPastExpenses(double pastExpenses)
    {
        List<Double> pastPeriodsExpenses = getPastPeriodsExpensesArray();
        // The getter returns the live field, so the value is appended in place; the setter then
        // replaces the field with a copy holding the same values, and the cast works because the
        // field is always an ArrayList.
        pastPeriodsExpenses.add(pastExpenses);

        setPastPeriodsExpensesArray((ArrayList<Double>) pastPeriodsExpenses);

    }

    public void addPastClearedOnlyExpenses(double pastClearedOnlyExpenses)
    {
        List<Double> pastPeriodsClearedOnlyExpenses = getPastPeriodsClearedOnlyExpensesArray();
        pastPeriodsClearedOnlyExpenses.add(pastClearedOnlyExpenses);
        setPastPeriodsClearedOnlyExpensesArray((ArrayList<Double>) pastPeriodsClearedOnlyExpenses);
    }

    /**
     * Picks the list by display mode: Cleared reads the cleared-only list, CP and CPS read the
     * full list, and any other mode adds nothing. With stored values 10, 20 and 5 the result is
     * 30, and an empty list gives 0 because the loop bound is -1.
     */
    private Double pastPeriodsExpenses()
    {
        List<Double> pastExpenses = null;
        if (balanceDisplayMode != null) {
            switch (balanceDisplayMode) {
                case Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared:
                    pastExpenses = getPastPeriodsClearedOnlyExpensesArray();
                    break;
                case Account.BalanceDisplayModeEnum.BalanceDisplayModeCP:
                case Account.BalanceDisplayModeEnum.BalanceDisplayModeCPS:
                    pastExpenses = getPastPeriodsExpensesArray();
                    break;
                default:
                    break;
            }
        }

        double totalPastExpenses = 0;
        if (pastExpenses != null) {
            // the last stored period is not summed
            for (int i = 0; i < pastExpenses.size() - 1; i++) {
                totalPastExpenses += pastExpenses.get(i);
            }
        }
        return totalPastExpenses;
    }

    public Double totalExpenses()
    {
        double activeExpenses = activePeriodExpenses();
        // Active-period spending, plus the sum of earlier periods only when unused money moves
        // between periods.
        return (isPeriodMoneyTransferEnabled ? pastPeriodsExpenses() : 0.0) + activeExpenses;
    }


    public List<StringHistoryItem> lastUsedTransferDescsHistory(Budget toBudget)
    {
       // History entries are looked up under a fixed settings key by this budget's id and,
       // optionally, the target budget's id; a null toBudget passes null as that filter.
       return DatabaseLayer.getSharedLayer().getStringHistoryItemsByAccountAndFilter(getId(), (toBudget != null ? toBudget.getId() : null), "appSettingsLastUsedBudgetTransferHistoryString");
    }

    public List<StringHistoryItem> lastUsedTransferDescsArray()
    {
        // Same as the overload below with no target budget: the entries are sorted by
        // sortedHistoryTransactionDescArrayFromSet and then entries with empty strings are
        // removed.
        return StringHistoryItem.removeEmptyStringItems(StringHistoryItem.sortedHistoryTransactionDescArrayFromSet(lastUsedTransferDescsHistory(null), true));
    }

    public List<StringHistoryItem> lastUsedTransferDescsArray(Budget toBudget)
    {
        return StringHistoryItem.removeEmptyStringItems(StringHistoryItem.sortedHistoryTransactionDescArrayFromSet(lastUsedTransferDescsHistory(toBudget), true));
    }

    public void addLastUsedTransferDescsHistoryObject(StringHistoryItem value)
    {
        // Ties the entry to this budget by storing this id as its foreign key, then saves it.
        value.setAppSettingsLastUsedBudgetTransferHistoryStringId(getId());
        DatabaseLayer.getSharedLayer().updateEntity(value);
    }

    public List<Transaction> getTransactions()
    {
        return DatabaseLayer.getSharedLayer().getBudgetTransactions(this);
    }

    public void addLastUsedDepositDescsHistoryObject(StringHistoryItem value)
    {
        value.setAppSettingsLastUsedDepositHistoryStringId(getId());
        DatabaseLayer.getSharedLayer().updateEntity(value);
    }

    public void recalculatePastPeriodsClearedOnlyExpensesArray()
    {
        // Recalculation is entirely delegated to ObdeTraManager.updateChangedBudgetTransactions
        // with this budget.
        ObdeTraManager.sharedManager().updateChangedBudgetTransactions(this);
    }

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getGID() {
        return GID;
    }

    @Override
    public void setGID(String GID) {
        this.GID = GID;
    }

    public Date getDateGID() {
        return dateGID;
    }

    public void setDateGID(Date dateGID) {
        this.dateGID = dateGID;
    }

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public Double getCarriedBalance() {
        return carriedBalance;
    }

    public void setCarriedBalance(Double carriedBalance) {
        this.carriedBalance = carriedBalance;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Integer getDurationUnits() {
        return durationUnits;
    }

    public void setDurationUnits(Integer durationUnits) {
        this.durationUnits = durationUnits;
    }

    public Boolean getIsPeriodMoneyTransferEnabled() {
        return isPeriodMoneyTransferEnabled;
    }

    public void setIsPeriodMoneyTransferEnabled(Boolean isPeriodMoneyTransferEnabled) {
        this.isPeriodMoneyTransferEnabled = isPeriodMoneyTransferEnabled;
    }

    public Boolean getIsRepeatable() {
        return isRepeatable;
    }

    public void setIsRepeatable(Boolean isRepeatable) {
        this.isRepeatable = isRepeatable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Double getOpeningBalance() {
        return openingBalance;
    }

    public void setOpeningBalance(Double openingBalance) {
        this.openingBalance = openingBalance;
    }

    public ArrayList<Double> getPastPeriodsExpensesArray() {
        return pastPeriodsExpensesArray;
    }

    public void setPastPeriodsExpensesArray(ArrayList<Double> pastPeriodsExpensesArray) {
        // Stores a copy, so later changes to the caller's list do not reach the budget, and a null
        // argument throws NullPointerException; the getter, however, hands out the live list.
        this.pastPeriodsExpensesArray = new ArrayList<>(pastPeriodsExpensesArray);
    }

    public ArrayList<Double> getPastPeriodsClearedOnlyExpensesArray() {
        return pastPeriodsClearedOnlyExpensesArray;
    }

    public void setPastPeriodsClearedOnlyExpensesArray(ArrayList<Double> pastPeriodsClearedOnlyExpensesArray) {
        this.pastPeriodsClearedOnlyExpensesArray = new ArrayList<>(pastPeriodsClearedOnlyExpensesArray);
    }

    public Integer getBalanceDisplayMode() {
        // Reading can change state: a null or unsupported stored mode is replaced with CP through
        // the setter before it is returned.
        if(balanceDisplayMode == null || !(balanceDisplayMode == Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared || balanceDisplayMode == Account.BalanceDisplayModeEnum.BalanceDisplayModeCP || balanceDisplayMode == Account.BalanceDisplayModeEnum.BalanceDisplayModeCPS)) {
            setBalanceDisplayMode(Account.BalanceDisplayModeEnum.BalanceDisplayModeCP);
        }
        return balanceDisplayMode;
    }

    public void setBalanceDisplayMode(Integer balanceDisplayMode) {
        if(balanceDisplayMode == null || !(balanceDisplayMode == Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared || balanceDisplayMode == Account.BalanceDisplayModeEnum.BalanceDisplayModeCP || balanceDisplayMode == Account.BalanceDisplayModeEnum.BalanceDisplayModeCPS)) {
            balanceDisplayMode = Account.BalanceDisplayModeEnum.BalanceDisplayModeCP;
        }
        this.balanceDisplayMode = balanceDisplayMode;

    }

    public Boolean getTransactionsHistorySortAsc() {
        return transactionsHistorySortAsc;
    }

    public void setTransactionsHistorySortAsc(Boolean transactionsHistorySortAsc) {
        this.transactionsHistorySortAsc = transactionsHistorySortAsc;
    }

    public String getTransactionsHistorySortAttr() {
        return transactionsHistorySortAttr;
    }

    public void setTransactionsHistorySortAttr(String transactionsHistorySortAttr) {
        this.transactionsHistorySortAttr = transactionsHistorySortAttr;
    }

    public String getIconFileName() {
        return iconFileName;
    }

    public void setIconFileName(String iconFileName) {
        // A null or empty name becomes the fixed default name, and every ".png" occurrence is
        // removed, so "food.png" is stored as "food".
        this.iconFileName = (iconFileName == null || iconFileName.length() == 0 ? "mw2_category_icon_260" : iconFileName).replace(".png", "");
    }

    public Date getLastPeriodCheckDate() {
        return lastPeriodCheckDate;
    }

    public void setLastPeriodCheckDate(Date lastPeriodCheckDate) {
        this.lastPeriodCheckDate = lastPeriodCheckDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        // A null start date is replaced by the current time, so once this setter has run the date
        // arithmetic below never sees a null start.
        if (startDate != null) {
            this.startDate = startDate;
        } else {
            this.startDate = new Date();
        }
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUser(User user) {
        // Only the user's id is kept; a null user clears it, and getUser looks the user up again
        // by this id.
        userId = null;
        if (user != null) {
            userId = user.getId();
        }
    }

    public String getTagsPredicateToMonitor() {
        return tagsPredicateToMonitor;
    }

    public void setTagsPredicateToMonitor(String tagsPredicateToMonitor) {
        // Parses before storing the string so the parsed predicate and its text never disagree
        // after this call.
        tagsPredicate = TagsPredicate.predicateWithTagNameBasedPredicateString(tagsPredicateToMonitor);
        this.tagsPredicateToMonitor = tagsPredicateToMonitor;
    }


    /**
     * Matching is a case-insensitive substring test done by upper-casing both sides, so the filter
     * "shop" keeps "Coffee Shop". A null or empty filter keeps every item, and the result is
     * always a new list.
     */
    public List<StringHistoryItem> filteredHistoryStringsArray(String filter, List<StringHistoryItem> historyStringItems)
    {
        if(filter == null) {
            filter = "";
        }
        ArrayList<StringHistoryItem> allStringItems = new ArrayList();

        filter = filter.toUpperCase();
        if(filter.length() > 0)
        {
            for (StringHistoryItem historyItem: historyStringItems){
                String itemString = historyItem.getString().toUpperCase();
                int containCount = itemString.indexOf(filter);
                if(containCount != -1) {
                    allStringItems.add(historyItem);
                }
            }
        }
        else
        {
            allStringItems.addAll(historyStringItems);
        }

        return allStringItems;
    }



    /**
     * Returns the first item whose payee equals the given payee and whose string matches exactly,
     * with case counting; a null list or a null payee gives null.
     */
    public StringHistoryItem findDuplicateHistoryString(String str, Payee payee, List<StringHistoryItem> allStringItems)
    {
        if(allStringItems != null && payee != null) {
            for (StringHistoryItem stringHistoryItem: allStringItems){
                if(payee.equals(stringHistoryItem.getPayee()) == true && stringHistoryItem.getString().equals(str)){
                    return stringHistoryItem;
                }
            }
        }
        return null;
    }

    public StringHistoryItem findDuplicateHistoryStringForTransfer(String str, Payee payee, Budget toAccount)
    {
        // The lookup uses the target budget's id, not this budget's, under the transfer-history
        // key, so toAccount must not be null.
        return DatabaseLayer.getSharedLayer().findDuplicateHistoryStringForAccount(toAccount.getId(), "appSettingsLastUsedBudgetTransferHistoryString", str, payee);
    }


    /**
     * Once the active period has started, the count runs from now to the active end; before that
     * it is the full active period. Milliseconds are divided by a day and rounded up, so 36 hours
     * left gives 1.5 and then 2.
     */
    public int budgetDaysLeft()
    {
        Date currentDate = new Date();
        double diff = 0;

        if (DateHelper.isPastDate(activeStartDate())) {
            diff = (double) activeEndDate().getTime() - currentDate.getTime();
        } else {
            diff = (double) activeEndDate().getTime() - activeStartDate().getTime();
        }
        return (int) Math.ceil(diff / (24 * 60 * 60 * 1000));
    }

    public int totalBudgetDays()
    {
        // Length of the active period in days, rounded up; a span of 29.2 days gives 30.
        double diff = (double) activeEndDate().getTime() - activeStartDate().getTime() ;
        return (int) Math.ceil(diff / (24 * 60 * 60 * 1000));
    }

    /**
     * Expenses are summed over active links, skipping missing or void transactions and
     * transactions whose status shares no bit with the display mode. For each category assignment
     * in a monitored category, the amount times the link's exchange rate is added with its sign
     * flipped, so -50 at rate 1.2 adds 60. The transaction fee is added once for every counted
     * transaction. With the Scheduled bit set, monitored category amounts of forecast copies are
     * added as well, with the sign flipped and no exchange rate.
     */
    public double activePeriodExpenses()
    {
        double totalExpenses = 0;
        List<Long> cats = new ArrayList<>();
        List<Category> array = categoriesToMonitor();
        for (Category category: array){
            // Ids are collected once so the per-assignment check is a list lookup instead of
            // another database query.
            cats.add(category.getId());
        }

        for (TransactionBudgetLink transactionBudgetLink: transactionsLinks()) {
            Transaction transaction = transactionBudgetLink.getTransaction();
            if (transaction != null && !transaction.isVoidCheque()) {
                List<CategoryAssigment> addedCats = transactionBudgetLink.getTransactionCategoriesAssigments();
                if((balanceDisplayMode & transaction.getStatus()) != 0)
                {
                    for (CategoryAssigment trnsCat:addedCats) {
                        if(cats.contains(trnsCat.getCategoryId())) {
                            double categoryExpense = -trnsCat.getAmount() * transactionBudgetLink.getExchangeRate();
                            totalExpenses += categoryExpense;
                        }
                    }
                    totalExpenses += transaction.getFee();
                }
            }
        }

        if((balanceDisplayMode & Account.BalanceDisplayModeEnum.BalanceDisplayModeScheduled) != 0)
        {
            List<TransactionDTO> transactionsArray = forecastedTransactionsDTO();
            for (TransactionDTO trn:transactionsArray){
                for (CategoryDTO trnsCat: trn.getCategoriesArray()) {
                    if(cats.contains(trnsCat.getManagedObjectID())) {
                        totalExpenses += -trnsCat.getAmount().doubleValue();
                    }
                }
            }
        }

        return totalExpenses;
    }

    public double expensesOnTransaction(Transaction transaction) {
        double totalExpenses = 0;

        // Null, void-cheque transactions, and pending transactions when the display mode is zero
        // all contribute nothing.
        if(transaction == null) {
            return totalExpenses;
        }

        if(transaction.isVoidCheque()) {
            return totalExpenses;
        }
        if (transaction.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusPending && balanceDisplayMode == 0)
        {
            return totalExpenses;
        }

        int transactionType = transaction.transactionType();

        // For a budget-to-budget transfer, the sending budget adds the raw amount, while any other
        // budget adds the amount negated and multiplied by the transaction's currency exchange
        // rate; no category check is applied.
        if(transactionType == Transaction.TransactionTypeEnum.TransactionTypeTransferBudget) {
            if(getId().equals(transaction.getSenderBudgetId())) {
                totalExpenses += transaction.getAmount();

            } else {
                totalExpenses += (-transaction.getAmount() * transaction.getCurrencyExchangeRate());

            }
            return totalExpenses;
        }
        if(transactionType != Transaction.TransactionTypeEnum.TransactionTypeExpense && transactionType != Transaction.TransactionTypeEnum.TransactionTypeRefund
                && transactionType != Transaction.TransactionTypeEnum.TransactionTypeTransfer && transactionType != Transaction.TransactionTypeEnum.TransactionTypeTransferBudget) {
            return totalExpenses;
        }
        // Forecast copies carry their budget directly, so only copies made for this budget count,
        // as their negated budget-currency amount.
        if(transaction instanceof TransactionDTO) {
            TransactionDTO trnDTO = (TransactionDTO) transaction;
            if(trnDTO.getBudget().equals(this))
            {
                double trnsExpence = -trnDTO.getBudgetCurrencyAmount();
                totalExpenses += trnsExpence;
            }
            return totalExpenses;
        }
        TransactionBudgetLink transactionBudgetLink = null;
        List<TransactionBudgetLink> transBudgetlinks = transaction.budgetsLinks();
        // The first link naming this budget either as its active budget or as its past-period
        // budget is used; a transaction with no such link contributes zero.
        for (TransactionBudgetLink transactionBudgetLink2 : transBudgetlinks) {
            if((transactionBudgetLink2.getBudgetId() != null && transactionBudgetLink2.getBudgetId().longValue() == getId().longValue())||(transactionBudgetLink2.getPastPeriodsBudgetId() != null && transactionBudgetLink2.getPastPeriodsBudgetId().longValue() == getId().longValue())){
                transactionBudgetLink = transactionBudgetLink2;
                break;
            }
        }
        if(transactionBudgetLink == null) {
            return totalExpenses;
        }

        // The link computes the category share of the transaction, which is then scaled by the
        // link's exchange rate.
        double trnsExpence = transactionBudgetLink.getCategoriesExpenses(transaction) * transactionBudgetLink.getExchangeRate();
        totalExpenses += trnsExpence;

        return totalExpenses;
    }


    /**
     * Builds forecast copies of scheduled transactions from every monitored account. A repeating
     * schedule is used when it has never run or its next execute date is not after its last
     * execute date; a one-off schedule only when it has never run. Schedules that fail the
     * category or tag filters are skipped.
     */
    public List<TransactionDTO> forecastedTransactionsDTO() {
        List<TransactionDTO> forecastedTransactions = new ArrayList<>();
            for (Account accountForecast:accountsToMonitor()){
                List<ScheduledTransactionHandler> schedTrns = accountForecast.scheduledTransactions();
                for (ScheduledTransactionHandler scheduledTransaction : schedTrns) {
                    ScheduledTransactionHandler handler = null;
                    if (scheduledTransaction.getIsRepeatable()) {
                        if (scheduledTransaction.getLastExecuteDate() == null || DateHelper.isDateEarlierOrSameAsDate(scheduledTransaction.getExecuteDate(), scheduledTransaction.getLastExecuteDate())) {
                            handler = scheduledTransaction;
                        }
                    } else {
                        if (scheduledTransaction.getExecutesCount() <= 0) {
                            handler = scheduledTransaction;
                        }
                    }
                    if (handler == null) {
                        continue;
                    }
                   if(isTransactionAcceptedByCategories(handler) == false)
                    {
                        continue;
                    }
                    List<Tag> tagsArray = handler.getTags();

                    if(isTransactionAcceptedByTags(tagsArray) == false)
                    {
                        continue;
                    }
                    // Occurrences are searched from the budget's first start date, not the active
                    // start, up to the end of the active period.
                    Date startDate = this.startDate;
                    Date endDate = activeEndDate();

                    int totalExecutesCount = handler.getExecutesCount();

                    int numStartExecuteDate = handler.firstExecuteDateNumFromDate(startDate, endDate);
                    int numEndExecuteDate = handler.lastExecuteDateNumFromDate(startDate, endDate);


                    // Raising the first occurrence number to the count of executions already done
                    // keeps occurrences that have already run from being forecast again.
                    if (numStartExecuteDate < totalExecutesCount) {
                        numStartExecuteDate = totalExecutesCount;
                    }

                    // A -1 from either lookup is treated as no occurrence in the range, and the
                    // schedule is skipped.
                    if (numStartExecuteDate == -1 || numEndExecuteDate == -1) {
                        continue;
                    }

                    for (int i = numStartExecuteDate; i <= numEndExecuteDate; i++) {
                        TransactionDTO trnDTO = new TransactionDTO();
                        trnDTO.copyDataFromScheduledTransaction(handler);
                        // Each occurrence gets its own GID by adding "-" and its number, so
                        // occurrence 3 ends in "-3"; its date comes from the handler for that
                        // occurrence number.
                        String gid = handler.nextTransactionGID();
                        gid += String.format("-%d", i);

                        trnDTO.setGID(gid);
                        Date nextDate = handler.nextExecuteDateAfterFirstExecuteDate(i);
                        trnDTO.setDate(nextDate);

                        trnDTO.setBudget(this);

                        double budgetAmount = 0.d;
                        // Monitored category ids are rebuilt for each occurrence; only category
                        // amounts in monitored categories make up the amount the budget sees.
                        List<Long> cats = new ArrayList();

                        if(categoriesToMonitor() != null)
                        {
                            for (Category catg: categoriesToMonitor()){
                                cats.add(catg.getId());
                            }
                        }
                        for (CategoryDTO catg: trnDTO.getCategoriesArray()){
                            if(cats.contains(catg.getManagedObjectID())) {
                                budgetAmount += catg.getAmount().doubleValue();
                            }
                        }
                        // The summed category amount is converted by CurrencyConverter between the
                        // schedule's currency and this budget's currency before being stored on
                        // the copy.
                        double budgetCurrencyAmount = CurrencyConverter.convertCurrency(this.getCurrencyName(),handler.getCurrencyName(),budgetAmount);
                        trnDTO.setBudgetCurrencyAmount(budgetCurrencyAmount);
                        forecastedTransactions.add(trnDTO);

                    }
                }
            }


        return forecastedTransactions;
    }

    /**
     * For a repeating budget, the whole number of durationUnits between startDate and now is
     * divided by duration and truncated, and the start moves forward by that many full durations.
     * If the helper reports 5 units and duration is 3, then 5/3 gives 1 and the start moves
     * forward by 3 units.
     */
    public Date activeStartDate()
    {
        if(!isRepeatable) {
            return startDate;
        }



        // startDate is returned unchanged when ArrayHelper.NSOrderedDescending accepts the
        // comparison of startDate with now.
        if (ArrayHelper.NSOrderedDescending(startDate.compareTo(new Date())))
        {
            return startDate;
        }

        int durationUnits = this.durationUnits;
        double diff = 0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);

        diff = DateHelper.getDifferenceUnitCountsBetweenDates(startDate, new Date(), durationUnits);
        diff = diff / ((double)duration * 1);
        calendar.add(durationUnits, ((int) diff) * duration);

        return calendar.getTime();
    }

    /**
     * A fixed budget ends at endDate; a repeating one ends one duration after activeStartDate, so
     * a monthly period starting on the 10th ends on the 10th of the next month.
     */
    public Date activeEndDate()
    {
        if(!isRepeatable) {
            return endDate;
        }
        Date startDate = activeStartDate();
        int durationUnits = this.durationUnits;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);

        calendar.add(durationUnits, duration);

        return calendar.getTime();
    }

    /**
     * For a repeating budget, period n ends (n+1) durations after startDate, which is the same
     * instant period n+1 starts; for a fixed budget every period number gives endDate.
     */
    public Date endDateForPeriodNum(int periodNum)
    {
        int durationUnits = this.durationUnits;

        Date endDayDate = endDate;
        if(getIsRepeatable()) {
            endDayDate = DateHelper.dateWithStartDate(startDate, durationUnits, (periodNum+1) * duration);
        }

        return endDayDate;
    }

    public Date startDateForPeriodNum(int periodNum)
    {
        int durationUnits = this.durationUnits;

        // Period n starts n durations after startDate, so with monthly periods from the 10th of
        // one month, period 2 starts on the 10th two months later.
        return DateHelper.dateWithStartDate(startDate, durationUnits, periodNum * duration);
    }

    /**
     * Keeps the given categories whose id has an assignment to this budget, in input order; an
     * empty input returns at once without a database query.
     */
    public List<Category> monitoredCategoriesFromArray(List<Category> categoryArray)
    {
        List<Category> filteredValues = new ArrayList<>();

        if(categoryArray.isEmpty())
        {
            return filteredValues;
        }

        List<CategoryAssigment> monitoredCategories = DatabaseLayer.getSharedLayer().getCategoryAssigmentForBudget(this);

        for (Category category: categoryArray){
            for (CategoryAssigment monitoredCategory: monitoredCategories){
                if(monitoredCategory != null && monitoredCategory.getCategoryId() != null && monitoredCategory.getCategoryId().longValue() == category.getId().longValue()) {
                    filteredValues.add(category);
                    break;
                }
            }
        }

        return filteredValues;
    }

    public boolean isTransactionAcceptedByCategories(Transaction transaction)
    {
        List<CategoryAssigment> targetCategories = transaction.categoriesAssigments();

        return isTransactionAcceptedByCategories(targetCategories);
    }

    public boolean isTransactionAcceptedByCategories(ScheduledTransactionHandler handler) {

        List<CategoryAssigment> targetCategories = handler.categoriesAssigments();

        return isTransactionAcceptedByCategories(targetCategories);
    }

    /**
     * Accepts when any category id of the transaction matches any monitored category id; an empty
     * list is rejected before the database is queried, and assignments with null category ids
     * never match.
     */
    public boolean isTransactionAcceptedByCategories(List<CategoryAssigment> targetCategories)
    {
        if(targetCategories.isEmpty()){
            return false;
        }
        boolean isAcceptedByCategories = false;
        List<CategoryAssigment> monitoredCategories = DatabaseLayer.getSharedLayer().getCategoryAssigmentForBudget(this);

        for (CategoryAssigment targetCategory: targetCategories){
            for (CategoryAssigment monitoredCategory: monitoredCategories){
                if(monitoredCategory != null && monitoredCategory.getCategoryId() != null && targetCategory.getCategoryId() != null && monitoredCategory.getCategoryId().longValue() == targetCategory.getCategoryId().longValue() ){
                    isAcceptedByCategories = true;
                    // This break leaves only the inner loop; later target categories are still
                    // checked, but the result can no longer turn back to false.
                    break;
                }
            }
        }
        return isAcceptedByCategories;
    }

    /**
     * Accepts only when the transaction's account id equals the account id of one of this budget's
     * account links; a transaction without an account is rejected.
     */
    public boolean isTransactionAcceptedByAccount(Transaction transaction)
    {
        boolean isAcceptedByAccount = false;
        if(transaction.getAccountId() == null){
            return false;
        }

        for (AccountBudgetLink accountBudgetLink: accountsLinksToMonitor()){
            if(accountBudgetLink.getAccountId() != null && accountBudgetLink.getAccountId().longValue() == transaction.getAccountId().longValue() ){
                isAcceptedByAccount = true;
                break;
            }
        }

        return isAcceptedByAccount;
    }

    public boolean isTransactionAcceptedByTags(List<Tag> tags)
    {

        // With no tag filter every tag list is accepted; with a filter string but no parsed
        // predicate the list is rejected.
        if(tagsPredicateToMonitor != null && tagsPredicateToMonitor.length() > 0)
        {
            return tagsPredicate != null && tagsPredicate.evaluateUsingTags(tags);
        }

        return true;
    }

    public boolean isTransactionAcceptedByTagsNames(List<String> tags)
    {
        // Same rule as isTransactionAcceptedByTags, but the parsed predicate is evaluated against
        // tag names.
        if(tagsPredicateToMonitor != null && tagsPredicateToMonitor.length() > 0)
        {
            return tagsPredicate != null && tagsPredicate.evaluateUsingTagsNames(tags);
        }

        return true;
    }

    public boolean isTransactionAcceptedByTags(Transaction transaction)
    {

        // Evaluates the transaction's own tags against the parsed predicate whenever a filter
        // string is set.
        if(tagsPredicateToMonitor != null && tagsPredicateToMonitor.length() > 0)
        {
            return tagsPredicate.evaluateUsingTags(transaction.getTags());
        }

        return true;
    }

    public boolean updateTransactionsTagsPredicateForChangedTagName(String oldTagName, String newTagName) {
        // The parsed predicate's tokens are edited in place; matching on the old tag name ignores
        // case.
        List<TagsPredicateToken> tagPredicateTokens = tagsPredicate.getPredicateTokensArray();
        boolean isUpdated = false;
        if(tagPredicateTokens != null) {
            for (TagsPredicateToken tagPredicateToken: tagPredicateTokens){
                // token type 7 is a tag name token
                if(tagPredicateToken.getTokenType() == TagsPredicate.TagsPredicateTokensTypesEnum.TagsPredicateTokenTagName && tagPredicateToken.getTokenValue().equalsIgnoreCase(oldTagName)) {
                    tagPredicateToken.setTokenValue(newTagName);
                    isUpdated = true;
                }
            }
        }
        if(isUpdated)
        {
            // When anything changed, the string is regenerated from the edited tokens, parsed
            // again through the setter and the budget is saved through ObdeTraManager, so the
            // stored text follows the rename.
            setTagsPredicateToMonitor(tagsPredicate.tagsNamesBasedPredicateString());
            ObdeTraManager.sharedManager().updateEntity(this);
        }
        return isUpdated;
    }


    public boolean updateTransactionsTagsPredicateForDeletedTagName(String tagName) {

        // A non-empty list back from removeTokenWithTagName is taken as a change, which triggers
        // the same regenerate-and-save step as a rename.
        List<TagsPredicateToken> tagPredicateTokens = tagsPredicate.removeTokenWithTagName(tagName);
        if (tagPredicateTokens.size() > 0) {
            setTagsPredicateToMonitor(tagsPredicate.tagsNamesBasedPredicateString());
            ObdeTraManager.sharedManager().updateEntity(this);
        }
        return tagPredicateTokens.size() > 0;
    }

    public int periodNumberForDate(Date date){
        // Period numbers are counted from the first startDate in steps of duration durationUnits,
        // the same way currentPeriodNumber counts them for now.
        return DateHelper.numberOfPeriodsFromStartDate(startDate, date, durationUnits, duration);
    }

    public Double getStartBalanceForPeriod(int periodNum)
    {
        // A period has a start balance only once pastPeriodsExpensesArray holds an entry at its
        // index; with three entries, periods 0 to 2 get a value and period 3 returns 0.
        if (periodNum >= getPastPeriodsExpensesArray().size()) {
            return 0.d;
        }
        // With transfer enabled, opening 100, no carried balance, period 2 and earlier period
        // expenses of 30 and 50, the balance is 300 - 80 = 220 before transfers; with transfer
        // disabled it stays 100 for every period.
        double budgetActivePeriodBalance = openingBalance * (getIsPeriodMoneyTransferEnabled() ? periodNum + 1 : 1);
        budgetActivePeriodBalance += carriedBalance != null ? carriedBalance : 0.0;
        double totalPeriodsExpenses = 0;
        if (isPeriodMoneyTransferEnabled == true) {
            for (int i = 0; i < periodNum; i++) {
                totalPeriodsExpenses += budgetExpensesForPeriodIndex(i);
            }
            budgetActivePeriodBalance = budgetActivePeriodBalance - totalPeriodsExpenses ;
        }

        // Transactions from both past and active links are gathered, including nulls from links
        // without a transaction; budgetTransfersForPeriodIndex skips those.
        List<Transaction> pastTransactionsLinks = new ArrayList<>();
        for (TransactionBudgetLink transactionBudgetLink: pastPeriodsTransactionsLinks()){
            pastTransactionsLinks.add(transactionBudgetLink.getTransaction());
        }
        List<Transaction> transactionsLinks = new ArrayList<>();
        for (TransactionBudgetLink transactionBudgetLink: transactionsLinks()){
            transactionsLinks.add(transactionBudgetLink.getTransaction());
        }

        // Transfers dated in this period are subtracted, using the signs from
        // expensesOnTransaction.
        double transRangeBudget = budgetTransfersForPeriodIndex(periodNum, pastTransactionsLinks,transactionsLinks);
        budgetActivePeriodBalance = budgetActivePeriodBalance - transRangeBudget ;


        return budgetActivePeriodBalance ;
    }

    /**
     * The stored value for a period comes from the full list when both the Pending and Cleared
     * bits are set, from the cleared-only list when only Cleared is set, and is 0 otherwise or
     * when the index is past the end of the list.
     */
    public double budgetExpensesForPeriodIndex(int periodIndex) {

        boolean isAccountDisplayModeAll = (balanceDisplayMode & Account.BalanceDisplayModeEnum.BalanceDisplayModePending) != 0;//!= 0 for support 7 case
        boolean isAccountDisplayModeCleared = (balanceDisplayMode & Account.BalanceDisplayModeEnum.BalanceDisplayModeCleared) != 0;//!= 0 for support 7 case
        boolean isAccountDisplayModePlusScheduled = (balanceDisplayMode & Account.BalanceDisplayModeEnum.BalanceDisplayModeScheduled) != 0;

        double pastTransactionsPeriodsExpenses = 0;

        if (isAccountDisplayModeAll == true && isAccountDisplayModeCleared == true) {
            if (periodIndex < pastPeriodsExpensesArray.size()) {
                pastTransactionsPeriodsExpenses = pastPeriodsExpensesArray.get(periodIndex);
            } else {
                pastTransactionsPeriodsExpenses = 0;
            }
        } else if (isAccountDisplayModeCleared == true) {
            if (periodIndex < pastPeriodsClearedOnlyExpensesArray.size()) {
                pastTransactionsPeriodsExpenses = pastPeriodsClearedOnlyExpensesArray.get(periodIndex);
            } else {
                pastTransactionsPeriodsExpenses = 0;
            }
        }
        // Forecast amounts are added only for the current period; each forecast copy adds its
        // getAmount.
        if (isAccountDisplayModePlusScheduled == true) {
            if (periodIndex == currentPeriodNumber()) {
                // when budget display mode is forecasted, we modify it using its forecasted transactions
                List<TransactionDTO> forecastedTransactions = forecastedTransactionsDTO();
                    double forecastedTransactionsAmount = 0;
                    for (TransactionDTO transactionDTO: forecastedTransactions){
                        forecastedTransactionsAmount += transactionDTO.getAmount();
                    }
                    pastTransactionsPeriodsExpenses += forecastedTransactionsAmount;
            }
        }
        return pastTransactionsPeriodsExpenses;
    }

    /**
     * From the first start date, inclusive, to the end of the active period, exclusive, so a date
     * exactly at the active end is outside.
     */
    public boolean isDateInBudgetRange(Date date) {
        return DateHelper.isDateLaterOrSameAsDate(date, startDate) &&  DateHelper.isDateEarlierThanDate(date, activeEndDate());
    }

    /**
     * Covers the completed periods: from the first start date, inclusive, up to the active start,
     * exclusive.
     */
    public boolean isDateInBudgetPastRange(Date date) {
        return startDate.compareTo(date) <=0 &&  activeStartDate().compareTo(date) >0;
    }

    /**
     * Unlike isDateInBudgetRange, both ends are inclusive here, so the active end date itself
     * counts as inside.
     */
    public boolean isDateInBudgetActiveRange(Date date) {
        Date startDate = activeStartDate();
        Date endDate = activeEndDate();
        return startDate.compareTo(date) <=0 &&  endDate.compareTo(date) >=0;
    }

    public int currentPeriodNumber()
    {
        Date currentDate = new Date();
        // Period number of the current time, which decides which period
        // budgetExpensesForPeriodIndex forecasts and which start balance is active.
        return DateHelper.numberOfPeriodsFromStartDate(startDate, currentDate, durationUnits, duration);
    }

    public boolean isExceeded() {
        String currencyName = this.currencyName;

        // The sign is decided by NumberFormatHelper with the budget currency instead of a plain
        // less-than-zero test.
        return NumberFormatHelper.isCurrencyNumberNegative(remainingAmount(),currencyName);
    }

    public boolean isLow() {
        // The user's warning percent is turned into a fraction; with 20 and a period balance of
        // 500 the threshold is 400, so a remaining 350 counts as low. getUser must find a user for
        // userId.
        double budgetLowWarningPercent = (getUser().getAppSettings().getBudgetLowWarningPercent()) / 100.d;

        double remainingAmount = remainingAmount();

        return remainingAmount < (activePeriodBalanceWithTransfers() * (1.0 - budgetLowWarningPercent));
    }

    public User getUser()
    {
        DatabaseLayer sharedDataLayer = DatabaseLayer.getSharedLayer();
        return sharedDataLayer.getUserWithId(userId);
    }

    public double activePeriodBalanceWithTransfers()
    {

        // Start balance of the current period, which already includes carried money and transfers.
        return getStartBalanceForPeriod(currentPeriodNumber());
    }

    public Double remainingAmount() {

        // Start balance minus active-period expenses; a start of 220 with 60 spent leaves 160.
        return activePeriodBalanceWithTransfers() - activePeriodExpenses();
    }

    /**
     * Sums expensesOnTransaction over both lists for transactions whose type string is
     * "TransferBudgetTransaction" and whose date falls within the period, inclusive at both ends.
     */
    private double budgetTransfersForPeriodIndex(int periodIndex, List<Transaction> pastTrs,List<Transaction> newTrs)
    {
        double budgetTransfersBalance = 0;

        // Boundaries come from the period-number helpers, so for a fixed budget the end is always
        // endDate.
        Date startDayDate = startDateForPeriodNum(periodIndex);
        Date endDayDate = endDateForPeriodNum(periodIndex);

        for (Transaction transaction:pastTrs)
        {
            if (transaction == null) {
                continue;
            }
            if(transaction.getTransactionType().equals("TransferBudgetTransaction"))
            {
                if(DateHelper.isDateLaterOrSameAsDate(transaction.getDate(), startDayDate)
                   && DateHelper.isDateEarlierOrSameAsDate(transaction.getDate(), endDayDate))
                {

                    budgetTransfersBalance += expensesOnTransaction(transaction);
                }
            }
        }

        for (Transaction transaction:newTrs)
        {
            if (transaction == null) {
                continue;
            }
            if(transaction.getTransactionType().equals("TransferBudgetTransaction"))
            {
                if(DateHelper.isDateLaterOrSameAsDate(transaction.getDate(), startDayDate)
                        && DateHelper.isDateEarlierOrSameAsDate(transaction.getDate(), endDayDate))
                {

                    budgetTransfersBalance += expensesOnTransaction(transaction);
                }
            }
        }



        return budgetTransfersBalance;
    }
}

/*
 * Turns application-level requests into CoreData entities and persists, updates, queries or
 * deletes them through the shared DatabaseLayer singleton. Most create methods fill a new entity,
 * insert it, and return the object that the insert call hands back. Transaction and budget
 * creation insert the parent first, then attach category assignments, images and account links to
 * that persisted parent. Some transactions are then added to an account's history. The only shared
 * state is a static CommonSettings cache, which getCommonSettings fills lazily and
 * invalidateCommonSettings clears. Image deletion and investment transaction creation post
 * ObdeTraManager notifications, and each created receipt image triggers receipt sync.
 */
package com.obdetra.libmoneywiz.Core;

import android.graphics.Bitmap;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryFake;
import com.obdetra.libmoneywiz.Core.CoreData.CommonSettings;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagSTHandlerLink;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagTransactionLink;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Apart from the static cache, no state is held, so separate instances behave the same.
 */
public class DataAccessor
{
    /**
     * One CommonSettings row cached for the whole process, shared by every instance. Null means
     * not loaded: the next getCommonSettings call reads or creates the row, and
     * invalidateCommonSettings puts it back to null.
     */
    private static CommonSettings sCommonSettings = null;

    /**
     * Builds the Image row for an in-memory bitmap. The row is inserted first, and the bitmap is
     * then set on whatever insertImage returned, so the returned object is the one that carries
     * the data.
     */
    private Image createImage(Bitmap image, Transaction transaction)
    {
        Image newImage = new Image();
        newImage.setTransaction(transaction);

        newImage = DatabaseLayer.getSharedLayer().insertImage(newImage);
        newImage.setImageData(image);

        return newImage;
    }

    /**
     * Builds an Image row that refers to an already stored image file by name and links it to the
     * transaction. The result of insertImage is returned directly.
     */
    private Image createImage(String imageUrlStr, Transaction transaction)
    {
        Image newImage = new Image();
        newImage.setImageUrlStr(imageUrlStr);
        newImage.setTransaction(transaction);

        return DatabaseLayer.getSharedLayer().insertImage(newImage);
    }

    /**
     * The deletion event is posted before the row is removed, so listeners are notified while the
     * row still exists. Only the database row is removed here; deleteImages calls
     * image.deleteImage() before this for the stored image itself.
     */
    private void deleteImage(Image imageObject)
    {
        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_IMAGE_DELETED", imageObject);

        deleteManagedObject(imageObject);
    }

    /**
     * Replaces a scheduled handler's assignments with the given categories, giving each an amount
     * of 0.0. For example, [A, B] becomes amounts [0.0, 0.0] and assignments numbered 0 and 1.
     * Existing assignments are deleted here first. With a null category list the amounts list
     * stays empty, and the overload then returns false without inserting anything, so the handler
     * is left with no assignments.
     */
    public boolean addCategories(List<Category> categoryArray, ScheduledTransactionHandler transactionHandler)
    {
        DatabaseLayer.getSharedLayer().deleteAllCategoryAssigmentsFromScheduledTransactionHandler(transactionHandler);

        List<Double> defaultAmounts = new ArrayList<Double>();
        if (categoryArray != null) {
            for (int i = 0; i < categoryArray.size(); i++) {
                defaultAmounts.add(0.0);
            }
        }

        return this.addCategories(categoryArray, defaultAmounts, transactionHandler);
    }

    /**
     * A null transaction is a no-op that reports success. Otherwise every existing assignment of
     * the transaction is removed and each category gets a new one, with no amount and numbered by
     * its list position. A null list therefore just clears the assignments. Every path returns
     * true.
     */
    public boolean addCategories(List<Category> categoryArray, Transaction transaction)
    {
        if (transaction == null) return true;

        DatabaseLayer.getSharedLayer().deleteAllCategoryAssigmentsFromTransaction(transaction);

        // Assignment numbers start at 0 and rise by one per category, so they follow list order
        // with no gaps.
        int assigmentNumber = 0;

        if (categoryArray != null)
            for (Category category : categoryArray) {
                this.createCategoryAssigmentForCategory(category, assigmentNumber, transaction);
                assigmentNumber++;
            }

        return true;
    }

    /**
     * Both lists must be non-null. Otherwise it returns false and the existing assignments are
     * kept, because the delete happens only inside the check. amountsArray is read with the same
     * index as categoryArray, so it must be at least as long. Null categories are not skipped
     * here. The handler's id is used, so the handler must already be inserted, which the scheduled
     * create methods ensure.
     */
    public boolean addCategories(List<Category> categoryArray, List<Double> amountsArray, ScheduledTransactionHandler scheduledTransactionHandler)
    {
        if (categoryArray != null && amountsArray != null) {
            DatabaseLayer.getSharedLayer().deleteAllCategoryAssigmentsFromScheduledTransactionHandler(scheduledTransactionHandler);

            int assigmentNumber = 0;
            for (int i = 0; i < categoryArray.size(); i++) {
                this.createCategoryAssigmentForCategory(categoryArray.get(i), amountsArray.get(i), assigmentNumber, scheduledTransactionHandler.getId());
                assigmentNumber++;
            }
        }
        else {
            return false;
        }

        return true;
    }

    /**
     * Null categories are skipped and use no assignment number, and null amounts become 0.0. For
     * example, categories [A, null, B] with amounts [5.0, 7.0, null] give A with 5.0 as #0 and B
     * with 0.0 as #1. If either list is null, nothing is deleted or inserted. It returns true on
     * every path.
     */
    public boolean addCategories(List<Category> categoryArray, List<Double> amountsArray, Transaction transaction)
    {
        if (categoryArray != null && amountsArray != null) {
            DatabaseLayer.getSharedLayer().deleteAllCategoryAssigmentsFromTransaction(transaction);

            int assigmentNumber = 0;
            for (int i = 0; i < categoryArray.size(); i++) {
                Category category = categoryArray.get(i);
                Double amount = amountsArray.get(i);
                if (category != null)
                {
                    if (amount == null) amount = 0.0;

                    CategoryAssigment categoryAssigment = new CategoryAssigment();
                    categoryAssigment.setCategory(category);
                    categoryAssigment.setAmount(amount);
                    categoryAssigment.setAssigmentNumber(assigmentNumber);
                    categoryAssigment.setTransaction(transaction);

                    DatabaseLayer.getSharedLayer().insertCategoryAssigment(categoryAssigment);
                    // The counter moves only when a row is inserted, so skipped nulls leave no gap
                    // in the numbering.
                    assigmentNumber++;
                }
            }
        }

        return true;
    }

    /**
     * Images with no id are new. A non-empty URL string makes a row that points at that file, and
     * otherwise a row is made from the bitmap. An image that already has an id and bitmap data is
     * written to a newly named file and gets a new row pointing there. An image with an id but no
     * data is skipped. Every new row is handed to receipt sync. Elements must be non-null, while a
     * null list is a no-op.
     */
    public boolean addImages(List<Image> imagesList, Transaction transaction)
    {
        if (imagesList != null)
        {
            for (int i = 0; i < imagesList.size(); i++)
            {
                Image image = imagesList.get(i);
                if(image.getId() == null)
                {
                    Image newImage;
                    // Both null and "" count as having no URL, so such images fall through to the
                    // bitmap variant.
                    if(image.getImageUrlStr() != null && image.getImageUrlStr().length() != 0) {
                        newImage = this.createImage(image.getImageUrlStr(), transaction);
                    }
                    else
                    {
                        newImage = this.createImage(image.imageData(), transaction);
                    }
                    ObdeTraManager.sharedManager().syncReceiptsImageCreated(newImage);
                }
                else
                {
                    if(image.imageData() != null)
                    {
                        // The data is saved under a newly generated file name, and the new row
                        // references that name, not the existing image's file.
                        String urlStr = Image.generateUniqueImageFileName();

                        Image.saveImage(image.imageData(), urlStr);

                        Image newImage = this.createImage(urlStr, transaction);

                        ObdeTraManager.sharedManager().syncReceiptsImageCreated(newImage);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Looks up the account-budget link rows for the given account, which say which budgets monitor
     * it. The call passes straight through to DatabaseLayer.
     */
    public List<AccountBudgetLink> budgetsLinksMonitorydBy(Account account)
    {
        return DatabaseLayer.getSharedLayer().getAccountBudgetLinkByAccount(account);
    }

    /**
     * The three categoriesAssigmentsToMonitor overloads only pick the owner the DatabaseLayer
     * lookup filters by: a budget, a scheduled handler, or a transaction id.
     */
    public List<CategoryAssigment> categoriesAssigmentsToMonitor(Budget budget)
    {
        return DatabaseLayer.getSharedLayer().getCategoryAssigmentForBudget(budget);
    }

    public List<CategoryAssigment> categoriesAssigmentsToMonitor(ScheduledTransactionHandler scheduledTransactionHandler)
    {
        return DatabaseLayer.getSharedLayer().getCategoryAssigmentForScheduledTransactionHandler(scheduledTransactionHandler);
    }

    public List<CategoryAssigment> categoriesAssigmentsToMonitor(Long transactionId)
    {
        return DatabaseLayer.getSharedLayer().getCategoryAssigmentForTransaction(transactionId);
    }

    /**
     * Joins one account to one budget. Budget create and update methods call this for each
     * monitored account after the budget has been inserted or updated.
     */
    public AccountBudgetLink createAccountBudgetLinkWithAccount(Account account, Budget budget)
    {
        AccountBudgetLink accountBudgetLink = new AccountBudgetLink();
        accountBudgetLink.setAccount(account);
        accountBudgetLink.setBudget(budget);

        return DatabaseLayer.getSharedLayer().insertAccountBudgetLink(accountBudgetLink);
    }

    /**
     * An accountGroupId of -1 means no explicit id, and the id field is left for the insert to
     * fill. Any other value is stored as the id before inserting. user must be non-null because
     * its id is read.
     */
    public AccountGroup createAccountGroup(String gid, long accountGroupId, String name, String groupCurrency, User user, Integer displayOrder, boolean isCollapsed)
    {
        AccountGroup accountGroup = new AccountGroup();

        if (accountGroupId != -1)
            accountGroup.setId(accountGroupId);

        accountGroup.setGID(gid);
        accountGroup.setName(name);
        accountGroup.setGroupCurrency(groupCurrency);
        accountGroup.setDisplayOrder(displayOrder);
        accountGroup.setIsCollapsed(isCollapsed);
        accountGroup.setUserId(user.getId());

        return DatabaseLayer.getSharedLayer().insertAccountGroup(accountGroup);
    }

    /**
     * className is stored as the account type string. The name is trimmed, so it must be non-null.
     * The balance starts at openingBallance. History sorting defaults to the "date" attribute with
     * ascending off. Credit limit and info display mode are stored only for "CreditCardAccount",
     * and other types keep the Account defaults for them.
     */
    public Account createAccountOfClass(String className, User user, String name, String info, Double openingBallance, Double creditLimit, Double ballance, int infoDisplayMode, Integer colorId, String currencyName, int balanceDisplayMode, boolean clearTransactionOnCreation, boolean autoAdjustExchangeRate, boolean includeInNetworth, Long accountGroupId, String accountIconId, List<CreditCard> creditCards, Double alertBalanceFallUnderAmount, boolean alertCreditCardsExpire, Integer displayOrder)
    {
        Account account = new Account();

        account.setName(name.trim());
        account.setInfo(info);
        account.setOpeningBalance(openingBallance);
        account.setBallance(openingBallance);
        account.setBalanceDisplayMode(balanceDisplayMode);
        account.setCurrencyName(currencyName);
        account.setDisplayOrder(displayOrder);
        account.setTransactionsHistorySortAsc(false);
        account.setTransactionsHistorySortAttr("date");
        account.setEnableCheckbookRegister(autoAdjustExchangeRate);
        account.setIncludeInNetworth(includeInNetworth);
        account.setIconFileName(accountIconId);
        account.setClearTransactionOnCreation(clearTransactionOnCreation);
        account.setGroupId(accountGroupId);
        account.setAlertBalanceFallUnderAmount(alertBalanceFallUnderAmount);
        account.setAlertCreditCardsExpire(alertCreditCardsExpire);

        account.setAccountType(className);

        // The check reads the type back after it was set, so it matches the className argument
        // exactly and is case-sensitive.
        if (account.getAccountType().equals("CreditCardAccount"))
        {
            account.setCreditLimit(creditLimit);
            account.setInfoDisplayMode(infoDisplayMode);
        }

        account.setUser(user);

        return DatabaseLayer.getSharedLayer().insertAccount(account);
    }

    /**
     * Makes a minimal account of a fixed type with only name, user and type set. The cash, saving
     * and credit card variants below differ only in the type string. No trimming is done here,
     * unlike createAccountOfClass.
     */
    public Account createBankChequeAccountForUser(User user, String accountName)
    {
        Account account = new Account();
        account.setName(accountName);
        account.setUser(user);
        account.setAccountType("BankChequeAccount");

        return DatabaseLayer.getSharedLayer().insertAccount(account);
    }

    public Account createBankSavingAccountForUser(User user, String accountName)
    {
        Account account = new Account();
        account.setName(accountName);
        account.setUser(user);
        account.setAccountType("BankSavingAccount");

        return DatabaseLayer.getSharedLayer().insertAccount(account);
    }

    /**
     * Creates a non-repeatable budget whose balance and opening balance both come from
     * openingBallance. The last period check starts at startDate. openingBallance and
     * carriedBalance must be non-null because doubleValue() is called on them, and accounts and
     * categories must be non-null lists. The budget is returned; the collected assignment list is
     * not.
     */
    public Budget createBudgetForUser(User user, String budgetName, String budgetInfo, String budgetIcon, Number openingBallance, Number carriedBalance, String budgetCurrency, List<Account> accounts, List<Category> categories, Date startDate, Date endDate, int displayOrder, String iconFileName)
    {
        Budget budget = new Budget();
        budget.setUser(user);
        budget.setIsRepeatable(false);
        budget.setName(budgetName);
        budget.setNotes(budgetInfo);
        budget.setBalance(openingBallance.doubleValue());
        budget.setCarriedBalance(carriedBalance.doubleValue());
        budget.setOpeningBalance(openingBallance.doubleValue());
        budget.setCurrencyName(budgetCurrency);
        budget.setStartDate(startDate);
        budget.setEndDate(endDate);
        budget.setLastPeriodCheckDate(startDate);
        budget.setDisplayOrder(displayOrder);
        budget.setBalanceDisplayMode(Account.BalanceDisplayModeEnum.BalanceDisplayModeCPS);
        budget.setIconFileName(iconFileName);
        // The budget is inserted before linking, so links and assignments are built on the object
        // the insert returned.
        budget = DatabaseLayer.getSharedLayer().insertBudget(budget);

        if (accounts.size() > 0)
        {
            for (Account account : accounts)
            {
                this.createAccountBudgetLinkWithAccount(account, budget);
            }
        }

        // Budget category assignments get no amount and are numbered 0, 1, 2 in list order. For
        // example, [Food, Rent] gives Food #0 and Rent #1.
        int assigmentNumber = 0;
        List<CategoryAssigment> array = new ArrayList<CategoryAssigment>();
        for (Category category : categories)
        {
            array.add(this.createCategoryAssigmentForCategory(category, assigmentNumber, budget));
            assigmentNumber++;
        }

        return budget;
    }

    public Account createCashAccountForUser(User user, String accountName)
    {
        Account account = new Account();
        account.setName(accountName);
        account.setUser(user);
        account.setAccountType("CashAccount");

        return DatabaseLayer.getSharedLayer().insertAccount(account);
    }

    /**
     * Budget-owned assignment: category and number only, with no amount and no transaction.
     */
    public CategoryAssigment createCategoryAssigmentForCategory(Category category, int assigmentNumber, Budget budget)
    {
        CategoryAssigment categoryAssigment = new CategoryAssigment();
        categoryAssigment.setCategory(category);
        categoryAssigment.setAssigmentNumber(assigmentNumber);
        categoryAssigment.setBudget(budget);

        return DatabaseLayer.getSharedLayer().insertCategoryAssigment(categoryAssigment);
    }

    /**
     * Transaction-owned assignment without an amount. The no-amount addCategories overload uses it
     * for each category.
     */
    public CategoryAssigment createCategoryAssigmentForCategory(Category category, int assigmentNumber, Transaction transaction)
    {
        CategoryAssigment categoryAssigment = new CategoryAssigment();
        categoryAssigment.setCategory(category);
        categoryAssigment.setAssigmentNumber(assigmentNumber);
        categoryAssigment.setTransaction(transaction);

        return DatabaseLayer.getSharedLayer().insertCategoryAssigment(categoryAssigment);
    }

    /**
     * Same as the variant above but also stores an amount; a null amount is stored as given, with
     * no 0.0 default.
     */
    public CategoryAssigment createCategoryAssigmentForCategory(Category category, Double amount, int assigmentNumber, Transaction transaction)
    {
        CategoryAssigment categoryAssigment = new CategoryAssigment();
        categoryAssigment.setCategory(category);
        categoryAssigment.setAssigmentNumber(assigmentNumber);
        categoryAssigment.setAmount(amount);
        categoryAssigment.setTransaction(transaction);

        return DatabaseLayer.getSharedLayer().insertCategoryAssigment(categoryAssigment);
    }

    /**
     * This assignment has no transaction, budget or handler set, so it is not linked to any owner
     * when inserted.
     */
    public CategoryAssigment createCategoryAssigmentForCategory(Category category, Double amount, Integer assigmentNumber)
    {
        CategoryAssigment categoryAssigment = new CategoryAssigment();
        categoryAssigment.setCategory(category);
        categoryAssigment.setAssigmentNumber(assigmentNumber);
        categoryAssigment.setAmount(amount);

        return DatabaseLayer.getSharedLayer().insertCategoryAssigment(categoryAssigment);
    }

    /**
     * Links the assignment to a scheduled handler through its id. The scheduled addCategories
     * overload passes the handler's id here.
     */
    public CategoryAssigment createCategoryAssigmentForCategory(Category category, Double amount, Integer assigmentNumber, Long scheduledTransactionId)
    {
        CategoryAssigment categoryAssigment = new CategoryAssigment();
        categoryAssigment.setCategory(category);
        categoryAssigment.setAssigmentNumber(assigmentNumber);
        categoryAssigment.setAmount(amount);
        categoryAssigment.setScheduledTransactionId(scheduledTransactionId);

        return DatabaseLayer.getSharedLayer().insertCategoryAssigment(categoryAssigment);
    }

    /**
     * Picks a random color through Category.getRandomColor, so two calls with the same name will
     * usually get different colors.
     */
    public Category createCategoryWithName(String name,String imageName, Category parent, int order, int type)
    {
        return this.createCategoryWithNameColor(name, imageName, parent, order, type, Category.getRandomColor());
    }

    /**
     * A null imageName is stored as "". If the name equals the localized
     * uncategorized-transactions label, a CategoryFake is built and returned without being
     * inserted, so it has no database row. Any other name gives an inserted Category. The check
     * uses the current resources, so the match depends on the active locale.
     */
    public Category createCategoryWithNameColor(String name,String imageName, Category parent, int order, int type, int color)
    {
        if (imageName == null) imageName = "";

        Category category;
        if (name.equals(AppDelegate.getContext().getResources().getString(R.string.LBL_UNCAT_TRANSACTIONS))) {
            category = new CategoryFake();
        }
        else {
            category = new Category();
        }

        category.setName(name);
        category.setImageFileName(imageName);
        category.setDisplayOrder(order);
        category.setType(type);
        category.setColor(color);

        if (parent != null)
        {
            category.setParentCategory(parent);
        }

        Category result;
        // The instanceof check mirrors the name check above and keeps the placeholder category out
        // of the database.
        if (!(category instanceof CategoryFake)) {
            result = DatabaseLayer.getSharedLayer().insertCategory(category);
        } else {
            result = category;
        }

        return result;
    }

    /**
     * A null account leaves accountId null. The other fields are stored exactly as given, with no
     * formatting or checks.
     */
    public CreditCard createCreditCard(int type, Account account, String number, String holderName, Date expireDate, String ccv, String imageURLStr)
    {
        CreditCard result = new CreditCard();
        result.setType(type);
        result.setAccountId(account != null ? account.getId() : null);
        result.setNumber(number);
        result.setHolderName(holderName);
        result.setExpireDate(expireDate);
        result.setCcvCode(ccv);
        result.setImageURL(imageURLStr);

        return DatabaseLayer.getSharedLayer().insertCreditCard(result);
    }

    public Account createCreditCardAccountForUser(User user, String accountName)
    {
        Account account = new Account();
        account.setName(accountName);
        account.setUser(user);
        account.setAccountType("CreditCardAccount");

        return DatabaseLayer.getSharedLayer().insertAccount(account);
    }

    /**
     * Inserts a CustomFormsOption with its constructor defaults and returns the result of the
     * insert.
     */
    public CustomFormsOption createCustomFormsOption()
    {
        return DatabaseLayer.getSharedLayer().insertCustomFormsOption(new CustomFormsOption());
    }

    /**
     * A new report is stamped with the current time and marked as not saved. Its chart, data type,
     * period and report-type fields get fixed initial integers through NumberHelper.
     */
    public CustomReport createCustomReport()
    {
        CustomReport customReport = new CustomReport();
        customReport.setCreationDate(new Date());
        customReport.setReportSaved(false);
        customReport.setChartType(NumberHelper.intNumber(0));
        customReport.setMainDataType(NumberHelper.intNumber(0));
        customReport.setPredefinedDatesPeriod(NumberHelper.intNumber(13));
        customReport.setPredefinedReportType(NumberHelper.intNumber(0));

        return DatabaseLayer.getSharedLayer().insertCustomReport(customReport);
    }

    /**
     * The deposit starts as pending, with amounts and currency data stored as given. It is
     * inserted before categories and images so they can attach to the persisted transaction. It is
     * then added to the account's history, so account must be non-null. Null category or amount
     * lists simply leave it without assignments.
     */
    public Transaction createDepositTransactionForAccount(Account account, String desc, String notes, String originalCurrency, Double originalExchangeRate, Double originalAmount, Double amount, Double fee, Date date, List<Category> categories, List<Double> amounts, List<Image> images)
    {
        Transaction transaction = new Transaction();
        transaction.setTransactionType("DepositTransaction");
        transaction.setDesc(desc);
        transaction.setNotes(notes);
        transaction.setOriginalCurrency(originalCurrency);
        transaction.setOriginalExchangeRate(originalExchangeRate);
        transaction.setOriginalAmount(originalAmount);
        transaction.setAmount(amount);
        transaction.setFee(fee);
        transaction.setDate(date);
        transaction.setStatus(Transaction.TransactionStatusEnum.TransactionStatusPending);

        transaction = DatabaseLayer.getSharedLayer().insertTransaction(transaction);

        this.addCategories(categories, amounts, transaction);
        this.addImages(images, transaction);

        account.addTransactionsHistoryObject(transaction);

        return transaction;
    }

    /**
     * The buy amount is the negative cost including the fee: -(shares × price) − fee. For example,
     * 10 shares at 25.0 with a fee of 5.0 gives -255.0. A null fee counts as 0.0, while shares and
     * price must be non-null for the arithmetic. It is cleared at once, tied through setAccount
     * rather than the history list, and announced with MWM_EVENT_TRANSACTION_CREATED.
     */
    public Transaction createInvestmentBuyTransactionForInvestmentWithGID(String gid, Account account, InvestmentHolding investmentHolding, String symbol, String desc, Date date, Double numberOfShares, Double pricePerShare, Double fee)
    {
        Transaction transaction = new Transaction();
        transaction.setTransactionType("InvestmentBuyTransaction");

        if (fee == null)
        {
            fee = 0.0;
        }

        // A GID is set only when it is non-empty; otherwise the field is left as the new
        // Transaction has it.
        if (gid != null && gid.length() > 0)
        {
            transaction.setGID(gid);
        }

        transaction.setSymbol(symbol);
        transaction.setDate(date);
        transaction.setDesc(desc);
        transaction.setNumberOfShares(numberOfShares);
        transaction.setPricePerShare(pricePerShare);
        transaction.setFee(fee);
        // Unary minus applies to numberOfShares before the multiplication, which gives the same
        // value as negating the whole product.
        transaction.setAmount(-numberOfShares * pricePerShare - fee);
        // The original amount mirrors the computed amount, and the original currency is taken from
        // the account, so the account must be non-null.
        transaction.setOriginalAmount(transaction.getAmount());
        transaction.setOriginalCurrency(account.getCurrencyName());
        transaction.setInvestmentHolding(investmentHolding);
        transaction.setStatus(Transaction.TransactionStatusEnum.TransactionStatusCleared);
        transaction.setAccount(account);
        transaction = DatabaseLayer.getSharedLayer().insertTransaction(transaction);

        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_TRANSACTION_CREATED", transaction);

        return transaction;
    }

    /**
     * Unlike buy and sell, the amount is taken as given rather than computed from shares. A null
     * fee becomes 0.0, but originalFee and its currency are stored unchanged, even when null. Both
     * holdings are referenced, and the transaction is cleared, linked to the account and announced
     * after the insert.
     */
    public Transaction createInvestmentExchangeTransactionWithGID(String gid, Account account, Double amount, Double fee, Double originalFee, String originalFeeCurrency, Date date, String desc, String fromSymbol, Double fromNumberOfShares, InvestmentHolding fromInvestments, String toSymbol, Double toNumberOfShares, InvestmentHolding toInvestments)
    {
        Transaction transaction = new Transaction();
        transaction.setTransactionType("InvestmentExchangeTransaction");

        if (fee == null)
        {
            fee = 0.0;
        }

        if (gid != null && gid.length() > 0)
        {
            transaction.setGID(gid);
        }

        transaction.setFromSymbol(fromSymbol);
        transaction.setToSymbol(toSymbol);
        transaction.setDate(date);
        transaction.setDesc(desc);
        transaction.setFromNumberOfShares(fromNumberOfShares);
        transaction.setToNumberOfShares(toNumberOfShares);
        transaction.setAmount(amount);
        transaction.setOriginalFee(originalFee);
        transaction.setOriginalFeeCurrency(originalFeeCurrency);
        transaction.setFee(fee);
        transaction.setFromInvestmentHolding(fromInvestments);
        transaction.setToInvestmentHolding(toInvestments);
        transaction.setStatus(Transaction.TransactionStatusEnum.TransactionStatusCleared);
        transaction.setAccount(account);
        transaction = DatabaseLayer.getSharedLayer().insertTransaction(transaction);

        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_TRANSACTION_CREATED", transaction);

        return transaction;
    }

    /**
     * Unlike most create methods here, this one makes no DatabaseLayer call, so the returned
     * holding is not persisted. A null account leaves the investment account id unset.
     */
    public InvestmentHolding createInvestmentHolding(Account account, int investmentObjectType, String assetClass, String holdingType, String desc, String cusip, String symbol, Double numberOfShares, Double pricePerShare)
    {
        InvestmentHolding investmentHolding = new InvestmentHolding();

        investmentHolding.setInvestmentObjectType(investmentObjectType);
        investmentHolding.setAssetClass(assetClass);
        investmentHolding.setHoldingType(holdingType);
        investmentHolding.setDesc(desc);
        investmentHolding.setCusip(cusip);
        investmentHolding.setSymbol(symbol);
        investmentHolding.setNumberOfShares(numberOfShares);
        investmentHolding.setPricePerShare(pricePerShare);

        if(account != null)
        {
            investmentHolding.setInvestmentAccountId(account.getId());
        }

        return investmentHolding;
    }

    /**
     * The sell amount is the proceeds minus the fee: shares × price − fee. For example, 10 shares
     * at 25.0 with a fee of 5.0 gives 245.0. A null fee counts as 0.0, and the GID, status,
     * account linking and notification follow the buy method.
     */
    public Transaction createInvestmentSellTransactionForInvestmentWithGID(String gid, Account account, InvestmentHolding investmentHolding, String symbol, String desc, Date date, Double numberOfShares, Double pricePerShare, Double fee)
    {
        Transaction transaction = new Transaction();
        transaction.setTransactionType("InvestmentSellTransaction");

        if (fee == null)
        {
            fee = 0.0;
        }

        if (gid != null && gid.length() > 0)
        {
            transaction.setGID(gid);
        }

        transaction.setSymbol(symbol);
        transaction.setDate(date);
        transaction.setDesc(desc);
        transaction.setNumberOfShares(numberOfShares);
        transaction.setPricePerShare(pricePerShare);
        transaction.setFee(fee);
        transaction.setAmount(numberOfShares * pricePerShare - fee);
        transaction.setOriginalAmount(transaction.getAmount());
        transaction.setOriginalCurrency(account.getCurrencyName());
        transaction.setInvestmentHolding(investmentHolding);
        transaction.setStatus(Transaction.TransactionStatusEnum.TransactionStatusCleared);
        transaction.setAccount(account);
        transaction = DatabaseLayer.getSharedLayer().insertTransaction(transaction);

        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_TRANSACTION_CREATED", transaction);

        return transaction;
    }

    /**
     * user must be non-null because only its id is stored, not the User object.
     */
    public OnlineBank createOnlineBank(User user, String serviceId, String bankId, String bankName)
    {
        OnlineBank onlineBank = new OnlineBank();

        onlineBank.setUserId(user.getId());
        onlineBank.setServiceId(serviceId);
        onlineBank.setBankId(bankId);
        onlineBank.setBankName(bankName);

        return DatabaseLayer.getSharedLayer().insertOnlineBank(onlineBank);
    }

    /**
     * A null onlineBankUser leaves the link id unset. The fetch dates and the opening-balance flag
     * are stored as given.
     */
    public OnlineBankAccount createOnlineBankAccount(OnlineBankUser onlineBankUser, Date lastSuccessFetchDate, Date lastFetchDate, boolean openingBalanceValid)
    {
        OnlineBankAccount onlineBankAccount = new OnlineBankAccount();

        if(onlineBankUser != null)
        {
            onlineBankAccount.setOnlineBankUserId(onlineBankUser.getId());
        }

        onlineBankAccount.setLastSuccessFetchDate(lastSuccessFetchDate);
        onlineBankAccount.setLastFetchDate(lastFetchDate);
        onlineBankAccount.setOpeningBalanceValid(openingBalanceValid);

        return DatabaseLayer.getSharedLayer().insertOnlineBankAccount(onlineBankAccount);
    }

    /**
     * onlineBank must be non-null and already inserted, because only its id is stored.
     */
    public OnlineBankUser createOnlineBankUser(OnlineBank onlineBank, String loginHash, String userId, int status, Date lastRefreshDate, Date nextPossibleRefreshDate)
    {
        OnlineBankUser onlineBankUser = new OnlineBankUser();

        onlineBankUser.setOnlineBankId(onlineBank.getId());
        onlineBankUser.setLoginHash(loginHash);
        onlineBankUser.setUserId(userId);
        onlineBankUser.setStatus(status);
        onlineBankUser.setLastRefreshDate(lastRefreshDate);
        onlineBankUser.setNextPossibleRefreshDate(nextPossibleRefreshDate);

        return DatabaseLayer.getSharedLayer().insertOnlineBankUser(onlineBankUser);
    }

    /**
     * No check is made for an existing payee with the same name; the lookup methods below exist
     * for that.
     */
    public Payee createPayeeWithName(String name)
    {
        Payee payee = new Payee();

        payee.setName(name);

        return DatabaseLayer.getSharedLayer().insertPayee(payee);
    }

    /**
     * A reconcile transaction is cleared at once and has no categories or images. It is added to
     * the account's history only when the insert returned an object.
     */
    public Transaction createReconcileTransactionForAccount(Account account, String desc, String notes, Double reconcileAmount, Double amount, Date date)
    {
        Transaction transaction = new Transaction();
        transaction.setTransactionType("ReconcileTransaction");
        transaction.setDesc(desc);
        transaction.setNotes(notes);
        transaction.setAmount(amount);
        transaction.setReconcileAmount(reconcileAmount);
        transaction.setDate(date);
        transaction.setStatus(Transaction.TransactionStatusEnum.TransactionStatusCleared);

        transaction = DatabaseLayer.getSharedLayer().insertTransaction(transaction);

        if (transaction != null) {
            account.addTransactionsHistoryObject(transaction);
        }

        return transaction;
    }

    /**
     * Works like a deposit or withdraw with pending status, but every category sum is replaced by
     * its absolute value before assignment. For example, [-12.5, 3.0] becomes [12.5, 3.0].
     * transactionCategoriesSums must be non-null because it is copied with the ArrayList
     * constructor. account must be non-null for the history step.
     */
    public Transaction createRefundTransactionForAccount(Account account, String transactionDesc, String transactionNotes, String transactionOriginalCurrency, Double transactionOriginalExchangeRate, Double transactionOriginalAmount, Double transactionAmount, Double transactionFee, Date transactionDate, List<Category> transactionCategories, List<Double> transactionCategoriesSums, List<Image> transactionImages, String investmentSymbol)
    {
        Transaction transaction = new Transaction();
        transaction.setTransactionType("RefundTransaction");
        transaction.setDesc(transactionDesc);
        transaction.setNotes(transactionNotes);
        transaction.setOriginalAmount(transactionOriginalAmount);
        transaction.setOriginalExchangeRate(transactionOriginalExchangeRate);
        transaction.setOriginalCurrency(transactionOriginalCurrency);
        transaction.setAmount(transactionAmount);
        transaction.setFee(transactionFee);
        transaction.setDate(transactionDate);
        transaction.setStatus(Transaction.TransactionStatusEnum.TransactionStatusPending);
        transaction.setNotes(transactionNotes);
        transaction.setInvestmentSymbol(investmentSymbol);

        transaction = DatabaseLayer.getSharedLayer().insertTransaction(transaction);

        // The sums are copied so the caller's list is not changed by the abs step.
        List<Double> amountsArray = new ArrayList<Double>(transactionCategoriesSums);
        for (int i = 0; i < amountsArray.size(); i++) {
            amountsArray.set(i, Math.abs(amountsArray.get(i)));
        }

        this.addCategories(transactionCategories, amountsArray, transaction);
        this.addImages(transactionImages, transaction);

        account.addTransactionsHistoryObject(transaction);

        return transaction;
    }

    /**
     * A null or empty icon name is replaced by a fixed default icon name. The budget is marked
     * repeatable, with the period given by duration and durationUnits, and no end date is set.
     * Balance, linking and assignment numbering follow createBudgetForUser.
     */
    public Budget createRepeatableBudgetForUser(User user, String budgetName, String budgetInfo, String budgetIcon, Double openingBallance, Double carriedBalance, String budgetCurrency, List<Account> accounts, List<Category> categories, Date startDate, int duration, int durationUnits, int displayOrder, String iconFileName)
    {
        if (iconFileName == null || iconFileName.length() == 0) {
            iconFileName = "mw2_category_icon_260";
        }

        Budget budget = new Budget();
        budget.setUser(user);
        budget.setIsRepeatable(true);
        budget.setName(budgetName);
        budget.setNotes(budgetInfo);
        budget.setBalance(openingBallance);
        budget.setCarriedBalance(carriedBalance);
        budget.setOpeningBalance(openingBallance);
        budget.setCurrencyName(budgetCurrency);
        budget.setStartDate(startDate);
        budget.setDuration(duration);
        budget.setDurationUnits(durationUnits);
        budget.setLastPeriodCheckDate(startDate);
        budget.setDisplayOrder(displayOrder);
        budget.setBalanceDisplayMode(Account.BalanceDisplayModeEnum.BalanceDisplayModeCPS);
        budget.setIconFileName(iconFileName);
        budget = DatabaseLayer.getSharedLayer().insertBudget(budget);

        if (accounts.size() > 0)
        {
            for (Account account : accounts)
            {
                this.createAccountBudgetLinkWithAccount(account, budget);
            }
        }

        int assigmentNumber = 0;
        List<CategoryAssigment> array = new ArrayList<CategoryAssigment>();
        for (Category category : categories)
        {
            array.add(this.createCategoryAssigmentForCategory(category, assigmentNumber, budget));
            assigmentNumber++;
        }

        return budget;
    }

    /**
     * A null desc or notes is stored as "". The waiting count starts at 0, the first execute date
     * equals executeDate, and the creation date is now. No account is set here. Categories are
     * added after the insert, so their rows can use the handler's id. With a null category or
     * amount list no assignments are made, and that false result is ignored.
     */
    public ScheduledTransactionHandler createScheduledCreditTransactionHandlerIsRepeatable(boolean isRepeatable, Date executeDate, int duration, int durationUnits, String desc, String notes, List<Category> categories, List<Double> amounts, double originalAmount, double originalFeeAmount, String currency)
    {
        ScheduledTransactionHandler newScheduledTransactionHandler = new ScheduledTransactionHandler();
        newScheduledTransactionHandler.setTransactionHandlerType("ScheduledCreditTransactionHandler");
        newScheduledTransactionHandler.setIsRepeatable(isRepeatable);
        newScheduledTransactionHandler.setCreationDate(new Date());
        newScheduledTransactionHandler.setExecuteDate(executeDate);
        newScheduledTransactionHandler.setWaitingExecutesCount(0);
        newScheduledTransactionHandler.setDuration(duration);
        newScheduledTransactionHandler.setDurationUnits(durationUnits);
        newScheduledTransactionHandler.setDesc(desc != null ? desc : "");
        newScheduledTransactionHandler.setNotes(notes != null ? notes : "");
        newScheduledTransactionHandler.setAmount(originalAmount);
        newScheduledTransactionHandler.setFee(originalFeeAmount);
        newScheduledTransactionHandler.setCurrencyName(currency);
        newScheduledTransactionHandler.setFirstExecuteDate(executeDate);

        newScheduledTransactionHandler = DatabaseLayer.getSharedLayer().insertScheduledTransactionHandler(newScheduledTransactionHandler);

        this.addCategories(categories, amounts, newScheduledTransactionHandler);

        return newScheduledTransactionHandler;
    }

    /**
     * Unlike the credit variant, only notes get the "" default; desc is stored even when null. No
     * currency is set, and autoPay is stored.
     */
    public ScheduledTransactionHandler createScheduledDepositTransactionHandlerIsRepeatable(boolean isRepeatable, Date executeDate, int duration, int durationUnits, String desc, String notes, List<Category> categories, List<Double> amounts, double originalAmount, double originalFeeAmount, boolean autoPay)
    {
        ScheduledTransactionHandler newScheduledTransactionHandler = new ScheduledTransactionHandler();
        newScheduledTransactionHandler.setTransactionHandlerType("ScheduledDepositTransactionHandler");
        newScheduledTransactionHandler.setIsRepeatable(isRepeatable);
        newScheduledTransactionHandler.setCreationDate(new Date());
        newScheduledTransactionHandler.setExecuteDate(executeDate);
        newScheduledTransactionHandler.setWaitingExecutesCount(0);
        newScheduledTransactionHandler.setDuration(duration);
        newScheduledTransactionHandler.setDurationUnits(durationUnits);
        newScheduledTransactionHandler.setDesc(desc);
        newScheduledTransactionHandler.setNotes(notes != null ? notes : "");
        newScheduledTransactionHandler.setAmount(originalAmount);
        newScheduledTransactionHandler.setFee(originalFeeAmount);
        newScheduledTransactionHandler.setAutoPay(autoPay);
        newScheduledTransactionHandler.setFirstExecuteDate(executeDate);

        newScheduledTransactionHandler = DatabaseLayer.getSharedLayer().insertScheduledTransactionHandler(newScheduledTransactionHandler);

        this.addCategories(categories, amounts, newScheduledTransactionHandler);

        return newScheduledTransactionHandler;
    }

    /**
     * A null recipient leaves the recipient account id null. The other fields and the category
     * handling match the other scheduled create methods, with currency and autoPay both stored.
     */
    public ScheduledTransactionHandler createScheduledTransferTransactionHandlerIsRepeatable(boolean isRepeatable, Date executeDate, Account recipientAccount, int duration, int durationUnits, String desc, String notes, List<Category> categories, List<Double> amounts, double originalAmount, String currency, double originalFeeAmount, boolean autoPay)
    {
        ScheduledTransactionHandler newScheduledTransactionHandler = new ScheduledTransactionHandler();
        newScheduledTransactionHandler.setTransactionHandlerType("ScheduledTransferTransactionHandler");
        newScheduledTransactionHandler.setIsRepeatable(isRepeatable);
        newScheduledTransactionHandler.setRecipientAccountId(recipientAccount != null ? recipientAccount.getId() : null);
        newScheduledTransactionHandler.setCreationDate(new Date());
        newScheduledTransactionHandler.setExecuteDate(executeDate);
        newScheduledTransactionHandler.setWaitingExecutesCount(0);
        newScheduledTransactionHandler.setDuration(duration);
        newScheduledTransactionHandler.setDurationUnits(durationUnits);
        newScheduledTransactionHandler.setDesc(desc);
        newScheduledTransactionHandler.setNotes(notes != null ? notes : "");
        newScheduledTransactionHandler.setAmount(originalAmount);
        newScheduledTransactionHandler.setFee(originalFeeAmount);
        newScheduledTransactionHandler.setAutoPay(autoPay);
        newScheduledTransactionHandler.setCurrencyName(currency);
        newScheduledTransactionHandler.setFirstExecuteDate(executeDate);

        newScheduledTransactionHandler = DatabaseLayer.getSharedLayer().insertScheduledTransactionHandler(newScheduledTransactionHandler);

        this.addCategories(categories, amounts, newScheduledTransactionHandler);

        return newScheduledTransactionHandler;
    }

    /**
     * Differs from the deposit handler by its type string and by storing the currency; desc is not
     * defaulted.
     */
    public ScheduledTransactionHandler createScheduledWithdrawTransactionHandlerIsRepeatable(boolean isRepeatable, Date executeDate, int duration, int durationUnits, String desc, String notes, List<Category> categories, List<Double> amounts, double originalAmount, double originalFeeAmount, String currency, boolean autoPay)
    {
        ScheduledTransactionHandler newScheduledTransactionHandler = new ScheduledTransactionHandler();
        newScheduledTransactionHandler.setTransactionHandlerType("ScheduledWithdrawTransactionHandler");
        newScheduledTransactionHandler.setIsRepeatable(isRepeatable);
        newScheduledTransactionHandler.setCreationDate(new Date());
        newScheduledTransactionHandler.setExecuteDate(executeDate);
        newScheduledTransactionHandler.setWaitingExecutesCount(0);
        newScheduledTransactionHandler.setDuration(duration);
        newScheduledTransactionHandler.setDurationUnits(durationUnits);
        newScheduledTransactionHandler.setDesc(desc);
        newScheduledTransactionHandler.setNotes(notes != null ? notes : "");
        newScheduledTransactionHandler.setAmount(originalAmount);
        newScheduledTransactionHandler.setFee(originalFeeAmount);
        newScheduledTransactionHandler.setCurrencyName(currency);
        newScheduledTransactionHandler.setAutoPay(autoPay);
        newScheduledTransactionHandler.setFirstExecuteDate(executeDate);

        newScheduledTransactionHandler = DatabaseLayer.getSharedLayer().insertScheduledTransactionHandler(newScheduledTransactionHandler);

        this.addCategories(categories, amounts, newScheduledTransactionHandler);

        return newScheduledTransactionHandler;
    }

    /**
     * Stores the string with the given date and returns the result of the insert.
     */
    public StringHistoryItem createStringHistoryItem(String string, Date date)
    {
        StringHistoryItem stringHistoryItem = new StringHistoryItem();
        stringHistoryItem.setString(string);
        stringHistoryItem.setDate(date);

        return DatabaseLayer.getSharedLayer().insertStringHistoryItem(stringHistoryItem);
    }

    /**
     * Queues a sync command: its command id, the object type and GID, and the serialized object
     * data, stored as given.
     */
    public SyncCommand createSyncCommand(int commandId, int objectType, String objectGID, String objectXMLData)
    {
        SyncCommand result = new SyncCommand();
        result.setCommandId(commandId);
        result.setObjectType(objectType);
        result.setObjectGID(objectGID);
        result.setObjectXMLData(objectXMLData);

        return DatabaseLayer.getSharedLayer().insertSyncCommand(result);
    }

    /**
     * Only ids are stored, so both tag and handler must already be inserted and non-null.
     */
    public TagSTHandlerLink createTagSTHandlerLink(Tag tag, ScheduledTransactionHandler scheduledTransactionHandler)
    {
        TagSTHandlerLink tagSTHandlerLink = new TagSTHandlerLink();
        tagSTHandlerLink.setTagId(tag.getId());
        tagSTHandlerLink.setScheduledTransactionHandlerId(scheduledTransactionHandler.getId());

        return DatabaseLayer.getSharedLayer().insertTagSTHandlerLink(tagSTHandlerLink);
    }

    /**
     * Same as the handler link but for a transaction; both objects need ids.
     */
    public TagTransactionLink createTagTransactionLink(Tag tag, Transaction transaction)
    {
        TagTransactionLink tagTransactionLink = new TagTransactionLink();
        tagTransactionLink.setTagId(tag.getId());
        tagTransactionLink.setTransactionId(transaction.getId());

        return DatabaseLayer.getSharedLayer().insertTagTransactionLink(tagTransactionLink);
    }

    /**
     * No duplicate-name check is made before inserting.
     */
    public Tag createTagWithName(String name)
    {
        Tag tag = new Tag();
        tag.setName(name);

        return DatabaseLayer.getSharedLayer().insertTag(tag);
    }

    /**
     * The stored amount takes its sign from the transaction and its size from originalAmount. For
     * example, a transaction of -40 with originalAmount 15 gives -15, and a transaction of 40 with
     * originalAmount -15 gives 15. A zero transaction amount counts as positive. The budget id
     * goes in the constructor slot that the past-link variant leaves null. transaction.getAmount()
     * must be non-null.
     */
    public TransactionBudgetLink createTransactionBudgetLink(Budget budget, Transaction transaction, double originalAmount, double ratio)
    {
        Double amount = originalAmount;

        if (transaction.getAmount() < 0)
        {
            amount = -Math.abs(originalAmount);
        }
        else
        {
            amount = Math.abs(originalAmount);
        }

        TransactionBudgetLink budgetLink = new TransactionBudgetLink(null, amount, ratio, budget.getId(), null, transaction.getId());
        return DatabaseLayer.getSharedLayer().insertTransactionBudgetLink(budgetLink);
    }

    /**
     * Uses the same sign rule, except that for "TransferBudgetTransaction" the originalAmount is
     * stored unchanged, sign included. The budget id goes in the other budget slot of the
     * constructor, and the first slot stays null.
     */
    public TransactionBudgetLink createTransactionBudgetPastLink(Budget budget, Transaction transaction, double originalAmount, double ratio)
    {
        Double amount = originalAmount;

        if (!transaction.getTransactionType().equals("TransferBudgetTransaction"))
        {
            if (transaction.getAmount() < 0)
            {
                amount = -Math.abs(originalAmount);
            }
            else
            {
                amount = Math.abs(originalAmount);
            }
        }

        TransactionBudgetLink budgetLinkPast = new TransactionBudgetLink(null, amount, ratio, null, budget.getId(), transaction.getId());
        return DatabaseLayer.getSharedLayer().insertTransactionBudgetLink(budgetLinkPast);
    }

    /**
     * Records a move between two budgets by their ids, so both budgets must be non-null. No
     * account history is touched and no categories are attached; only images are added after the
     * insert.
     */
    public Transaction createTransferBudgetTransactionForBudget(Budget senderBudget, Budget recipientBudget, String transactionDesc, String transactionNotes, Double transactionAmount, Double transactionOriginalAmount, Double transactionFee, Date transactionDate, List<Image> transactionImages)
    {
        Transaction transaction = new Transaction();
        transaction.setTransactionType("TransferBudgetTransaction");
        transaction.setSenderBudgetId(senderBudget.getId());
        transaction.setRecipientBudgetId(recipientBudget.getId());
        transaction.setDesc(transactionDesc);
        transaction.setNotes(transactionNotes);
        transaction.setAmount(transactionAmount);
        transaction.setFee(transactionFee);
        transaction.setDate(transactionDate);
        transaction.setStatus(Transaction.TransactionStatusEnum.TransactionStatusPending);

        transaction = DatabaseLayer.getSharedLayer().insertTransaction(transaction);

        this.addImages(transactionImages, transaction);

        return transaction;
    }

    /**
     * senderAccount must be non-null because its id is read directly. No original-currency or
     * exchange-rate data is stored. The transaction starts pending and goes into the receiving
     * account's history.
     */
    public Transaction createTransferDepositTransactionForAccount(Account account, Account senderAccount, String desc, String notes, Double amount, Double fee, Date date)
    {
        Transaction transaction = new Transaction();
        transaction.setTransactionType("TransferDepositTransaction");
        transaction.setSenderAccountId(senderAccount.getId());
        transaction.setDesc(desc);
        transaction.setNotes(notes);
        transaction.setAmount(amount);
        transaction.setFee(fee);
        transaction.setDate(date);
        transaction.setStatus(Transaction.TransactionStatusEnum.TransactionStatusPending);

        transaction = DatabaseLayer.getSharedLayer().insertTransaction(transaction);

        account.addTransactionsHistoryObject(transaction);

        return transaction;
    }

    /**
     * The recipient may be null, which leaves the id unset, and the exchange rate is stored as
     * given. The transaction goes into the history of account, the side sending the money.
     */
    public Transaction createTransferWithdrawTransactionForAccount(Account account, Account recipientAccount, String desc, String notes, Double amount, Double currencyExchangeRate, Double fee, Date date)
    {
        Transaction transaction = new Transaction();
        transaction.setTransactionType("TransferWithdrawTransaction");
        transaction.setRecipientAccountId(recipientAccount != null ? recipientAccount.getId() : null);
        transaction.setDesc(desc);
        transaction.setNotes(notes);
        transaction.setAmount(amount);
        transaction.setCurrencyExchangeRate(currencyExchangeRate);
        transaction.setFee(fee);
        transaction.setDate(date);
        transaction.setStatus(Transaction.TransactionStatusEnum.TransactionStatusPending);

        transaction = DatabaseLayer.getSharedLayer().insertTransaction(transaction);

        account.addTransactionsHistoryObject(transaction);

        return transaction;
    }

    /**
     * The user is inserted with sync off and empty credential strings. Its AppSettings row is
     * created afterwards so it can reference the persisted user. The settings start with a fixed
     * list of display currencies and sort scheduled transactions by first waiting execute date.
     */
    public User createUser()
    {
        User user = new User();
        user.setSyncEnabled(false);
        user.setSyncLogin("");
        user.setSyncPassword("");
        user.setProtectionPassword("");

        user = DatabaseLayer.getSharedLayer().insertUser(user);

        AppSettings settings = new AppSettings();
        settings.setCurrenciesToDisplay("USD,EUR,GBP,AUD,CAD,JPY");
        settings.setScheduledTransactionsHistorySortAttr("firstWaitingExecuteDate");
        settings.setUser(user);
        DatabaseLayer.getSharedLayer().insertAppSettings(settings);

        return user;
    }

    /**
     * The sync fields are set on the returned object after createUser has inserted it; this method
     * makes no update call itself.
     */
    public User createUserWithSyncLogin(String syncLogin, String syncPassword)
    {
        User user = this.createUser();
        user.setSyncEnabled(true);
        user.setSyncLogin(syncLogin);
        user.setSyncPassword(syncPassword);

        return user;
    }

    /**
     * Both transactions must be non-null and already inserted, because only their ids are stored.
     */
    public WithdrawRefundTransactionLink createWithdrawRefundTransactionLinkWithWithdrawTransaction(Transaction withdrawTransaction, Transaction refundTransaction)
    {
        WithdrawRefundTransactionLink transactionLink = new WithdrawRefundTransactionLink();
        transactionLink.setWithdrawTransactionId(withdrawTransaction.getId());
        transactionLink.setRefundTransactionId(refundTransaction.getId());

        return DatabaseLayer.getSharedLayer().insertWithdrawRefundTransactionLink(transactionLink);
    }

    /**
     * Follows the deposit flow, with pending status, then categories, images and the account
     * history. Category amounts are stored exactly as given, unlike the refund variant, which
     * applies absolute values.
     */
    public Transaction createWithdrawTransactionForAccount(Account account, String desc, String notes, String originalCurrency, Double originalAmount, Double originalExchangeRate, Double amount, Double fee, Date date, List<Category> categories, List<Double> amounts, List<Image> images)
    {
        Transaction transaction = new Transaction();
        transaction.setTransactionType("WithdrawTransaction");
        transaction.setDesc(desc);
        transaction.setNotes(notes);
        transaction.setOriginalCurrency(originalCurrency);
        transaction.setOriginalExchangeRate(originalExchangeRate);
        transaction.setOriginalAmount(originalAmount);
        transaction.setAmount(amount);
        transaction.setFee(fee);
        transaction.setDate(date);
        transaction.setStatus(Transaction.TransactionStatusEnum.TransactionStatusPending);

        transaction = DatabaseLayer.getSharedLayer().insertTransaction(transaction);

        this.addCategories(categories, amounts, transaction);
        this.addImages(images, transaction);

        account.addTransactionsHistoryObject(transaction);

        return transaction;
    }

    /**
     * Removes only the link row; the account and the budget stay.
     */
    public void deleteAccountBudgetLink(AccountBudgetLink accountBudgetLink)
    {
        this.deleteManagedObject(accountBudgetLink);
    }

    /**
     * The category reference is cleared before each row is deleted. The list must be non-null.
     */
    public void deleteCategoriesAssigments(List<CategoryAssigment> array)
    {
        for (CategoryAssigment object : array)
        {
            object.setCategory(null);
            this.deleteManagedObject(object);
        }
    }

    /**
     * Removes the category row only, without touching any assignments. It returns true in every
     * case.
     */
    public boolean deleteCategory(Category category)
    {
        this.deleteManagedObject(category);

        return true;
    }

    /**
     * Passes the request for a full data wipe straight to DatabaseLayer.
     */
    public void deleteData()
    {
        DatabaseLayer.getSharedLayer().deleteAllData();
    }

    /**
     * For each image, image.deleteImage() is called first, then the deletion event is posted and
     * the row is removed. A null list does nothing.
     */
    public void deleteImages(List<Image> toDeleteImagesList)
    {
        if (toDeleteImagesList != null)
        {
            for (Image image : toDeleteImagesList)
            {
                image.deleteImage();
                this.deleteImage(image);
            }
        }
    }

    public void deleteManagedObject(Object object)
    {
        DatabaseLayer.getSharedLayer().deleteManagedObject(object);
    }

    /**
     * Passes true as the second argument of the layer's bulk delete.
     */
    public void deleteManagedObjects(List objects)
    {
        DatabaseLayer.getSharedLayer().deleteManagedObjects(objects, true);
    }

    /**
     * A null transaction is a no-op that returns true. Refund and withdraw transactions first run
     * their matching DatabaseLayer cleanup, and investment exchanges drop both holding references.
     * Then the account and holding references are cleared, the images are deleted, and the
     * category assignments are removed. The transaction row is deleted last, after its dependents.
     * getTransactionType() must be non-null.
     */
    public boolean deleteTransaction(Transaction transaction)
    {
        if (transaction == null) return true;

        if (transaction.getTransactionType().equals("RefundTransaction"))
        {
            DatabaseLayer.getSharedLayer().deleteWithdrawTransactionsFromRefundTransaction(transaction);
        }
        else if (transaction.getTransactionType().equals("WithdrawTransaction"))
        {
            DatabaseLayer.getSharedLayer().deleteWithdrawTransactionsFromRefundTransactionType2(transaction);
        }
        else if (transaction.getTransactionType().equals("InvestmentExchangeTransaction"))
        {
            transaction.setFromInvestmentHolding(null);
            transaction.setToInvestmentHolding(null);
        }

        transaction.setAccount(null);
        transaction.setInvestmentHolding(null);

        // The images are deleted through deleteImages, so each gets the same image.deleteImage()
        // call and deletion event as an explicit image delete.
        this.deleteImages(transaction.images());

        DatabaseLayer.getSharedLayer().deleteAllCategoryAssigmentsFromTransaction(transaction);

        this.deleteManagedObject(transaction);

        return true;
    }

    /**
     * A null list does nothing; each link row is deleted one at a time.
     */
    public void deleteTransactionBudgetLinkInSet(List<TransactionBudgetLink> transactionBudgetLinks)
    {
        if (transactionBudgetLinks != null)
        {
            for (TransactionBudgetLink object : transactionBudgetLinks)
            {
                this.deleteManagedObject(object);
            }
        }
    }

    public void deleteWithdrawRefundTransactionLink(WithdrawRefundTransactionLink withdrawRefundTransactionLink)
    {
        this.deleteManagedObject(withdrawRefundTransactionLink);
    }

    /**
     * Looks up an account by its sync GID and returns whatever DatabaseLayer returns, including
     * when there is no match.
     */
    public Account fetchAccountSyncObjectWithGID(String gid)
    {
        return DatabaseLayer.getSharedLayer().getAccountByGID(gid);
    }

    public boolean fetchAccountsHaveTransactions(Account anAccount) {
        return DatabaseLayer.getSharedLayer().fetchAccountsHaveTransactions(anAccount);
    }

    /**
     * A null or blank cheque number returns false without a query. Otherwise it returns true as
     * soon as any transaction of the same type in the account has exactly that number; the
     * comparison is case-sensitive and the stored value is not trimmed. For example, stored "101"
     * against a search for " 101" gives false. Each match is logged before returning.
     */
    public boolean fetchCheckbookNumberFromAccount(Account checkAccount, int transactionType, String chequeNumber)
    {
        if (chequeNumber == null || chequeNumber.trim().length() == 0) return false;

        List<Transaction> transactions = DatabaseLayer.getSharedLayer().getTransactionsForAccount(checkAccount);
        if (transactions != null)
            for (Transaction tran : transactions) {
                if (tran.transactionType() == transactionType && tran.getCheckbookChartNumber() != null
                        && tran.getCheckbookChartNumber().equals(chequeNumber))
                {
                    Log.logOnlineInfo("data acc", "fetch check # fromAccount, trans check #: |" + tran.getCheckbookChartNumber() + "|; searched for: |" + chequeNumber + "|; type: " + transactionType + "; they are equal: true\n");
                    return true;
                }
            }

        return false;
    }

    /**
     * Collects a user's sync objects: payees, categories, accounts, budgets, reports, settings and
     * scheduled handlers. It adds the transactions, account groups, online banking records,
     * payment plans, and the holdings of investment and forex accounts. Only transactions are
     * capped by limit. For example, 500 transactions with a limit of 100 keep the 100 newest by
     * creation date, while all other kinds come through uncapped.
     */
    public List<SyncObject> fetchLatestSyncObjectsForUser(User user, int limit)
    {
        List<SyncObject> result = new ArrayList<SyncObject>();

        ArrayList<Payee> payees = DatabaseLayer.getSharedLayer().getPayees(user);
        List<Category> categories = DatabaseLayer.getSharedLayer().getCategoriesForUser(user);
        List<Account> accounts = DatabaseLayer.getSharedLayer().getAccountsByUser(user);
        List<Budget> budgets = DatabaseLayer.getSharedLayer().getBudgetsForUser(user);
        List<CustomReport> reports = DatabaseLayer.getSharedLayer().getReportsForUser(user);
        AppSettings settings = DatabaseLayer.getSharedLayer().getAppSettings(user);
        List<Transaction> transactions = new ArrayList<Transaction>();
        List<ScheduledTransactionHandler> scheduledTransactions = new ArrayList<ScheduledTransactionHandler>();

        if (accounts != null)
        {
            for (Account account : accounts)
            {
                // Transactions and scheduled handlers are gathered per account, so they are
                // limited to the user's accounts.
                transactions.addAll(DatabaseLayer.getSharedLayer().getTransactionsForAccount(account));
                scheduledTransactions.addAll(DatabaseLayer.getSharedLayer().getScheduledTransactionHandlerForAccount(account));
            }
        }

        // When the count is at or below the limit, every transaction is kept. A limit of 0 leaves
        // none, and a negative limit also empties the list, because the copy loop does not run.
        if (transactions.size() > limit)
        {
            List<Transaction> sortedTransactions = new ArrayList<Transaction>();
            sortedTransactions.addAll(transactions);
            // A copy is sorted newest first and the first limit items are copied back. This keeps
            // the cut based on creation date, not the order in which the accounts were read.
            Collections.sort(sortedTransactions, Transaction.comparatorByObjectCreationDateDesc);

            transactions.clear();
            for (int i = 0; i < limit; i++)
            {
                transactions.add(sortedTransactions.get(i));
            }
        }

        List<AccountGroup> accountGroups = DatabaseLayer.getSharedLayer().getAccountGroupsByUser(user);
        List<OnlineBank> onlineBanks = DatabaseLayer.getSharedLayer().getOnlineBanksByUserId(user.getId());
        List<OnlineBankUser> onlineUsers = DatabaseLayer.getSharedLayer().getOnlineUsers_byOnlineBanks(new ArrayList<OnlineBank>(onlineBanks));
        List<OnlineBankAccount> onlineBankAccount = DatabaseLayer.getSharedLayer().getOnlineBankAccounts_forAccounts(accounts);
        List<PaymentPlan> paymentPlans = DatabaseLayer.getSharedLayer().getPaymentPlansForAccounts(accounts);
        // A HashSet is used so that a holding returned by more than one account appears only once,
        // by InvestmentHolding equality.
        Set<InvestmentHolding> investmentHoldings = new HashSet<InvestmentHolding>();

        if (accounts != null)
        {
            for (Account account : accounts)
            {
                if (account.isInvestmentAccount() || account.isForexAccount())
                {
                    investmentHoldings.addAll(account.investmentHoldings());
                }
            }
        }

        result.addAll(payees);
        result.addAll(categories);
        result.addAll(accounts);
        result.addAll(budgets);
        result.addAll(reports);
        result.add(settings);
        result.addAll(scheduledTransactions);
        result.addAll(transactions);
        result.addAll(accountGroups);
        result.addAll(onlineBanks);
        result.addAll(onlineUsers);
        result.addAll(onlineBankAccount);
        result.addAll(paymentPlans);
        result.addAll(investmentHoldings);

        // The final order comes from the creation-date comparator, not from the grouping above.
        // Collections.sort is stable, so objects with equal dates keep the grouping order.
        Collections.sort(result, SyncObject.comparatorByObjectCreationDate);

        return result;
    }

    /**
     * Sorts the account's transactions by cheque number using the false flag, then takes the first
     * transaction of the requested type and parses its number as a long. It stops at that first
     * match. If the number does not parse, or no transaction matches, the result is null. The
     * parsed value is returned as it is; no increment is applied here.
     */
    public Long fetchNextCheckbookNumberFromAccount(Account checkAccount, int transactionType)
    {
        Long maxChequeNumber = null;

        List<Transaction> transactions = DatabaseLayer.getSharedLayer().getTransactionsForAccount(checkAccount);
        if (transactions != null)
        {
            transactions = ArrayHelper.sortTransactionArray(transactions, "checkbookCharNumber", false);

            for (Transaction tran : transactions)
            {
                if (tran.transactionType() == transactionType)
                {
                    try
                    {
                        maxChequeNumber = Long.parseLong(tran.getCheckbookChartNumber());
                    }
                    catch (Exception e)
                    {}

                    // The loop breaks even when parsing failed, so later transactions of the same
                    // type are never tried.
                    break;
                }
            }
        }

        return maxChequeNumber;
    }

    /**
     * Accounts with the same currency give null at once, without a query. Otherwise the flag picks
     * the query: type 1 with (fromAccount, synchronizeAccount), or type 2 with the two accounts in
     * reverse order. In both cases the first row returned is used, or null when the list is empty.
     * Both accounts must be non-null.
     */
    public Transaction fetchTransferTransactionFromAccount(Account fromAccount, Account synchronizeAccount, Date synchronizeDate, boolean createTransferWithdraw)
    {
        if(fromAccount.getCurrencyName().equals(synchronizeAccount.getCurrencyName()))
        {
            return null;
        }

        if(createTransferWithdraw)
        {
            List<Transaction> transactions = DatabaseLayer.getSharedLayer().fetchTransferTransactionFromAccountType1(fromAccount, synchronizeAccount, synchronizeDate);
            if(transactions.size() == 0)
            {
                return null;
            }

            return transactions.get(0);
        }

        List<Transaction> transactions = DatabaseLayer.getSharedLayer().fetchTransferTransactionFromAccountType2(synchronizeAccount, fromAccount, synchronizeDate);

        if(transactions.size() == 0)
        {
            return null;
        }

        return transactions.get(0);
    }

    public TransactionBudgetLink findTransactionBudgetLink(Budget budget, Transaction transaction, Budget secondBudget)
    {
        return DatabaseLayer.getSharedLayer().findTransactionBudgetLink(budget, transaction, secondBudget);
    }

    public Account getAccountById(Long accountId)
    {
        return DatabaseLayer.getSharedLayer().getAccountById(accountId);
    }

    public List<Account> getAccounts(User user)
    {
        return DatabaseLayer.getSharedLayer().getAccountsByUser(user);
    }

    /**
     * An empty result is turned into null, so callers test for null rather than for an empty list.
     */
    public List<User> getAllUsers()
    {
        List<User> users = DatabaseLayer.getSharedLayer().getAllUsers();
        if (users.size() <= 0)
        {
            users = null;
        }

        return users;
    }

    public AppSettings getAppSettings(User user)
    {
        return DatabaseLayer.getSharedLayer().getAppSettings(user);
    }

    public Budget getBudgetById(Long budgetId)
    {
        return DatabaseLayer.getSharedLayer().getBudgetById(budgetId);
    }

    public List<Budget> getBudgets(User user)
    {
        return DatabaseLayer.getSharedLayer().getBudgetsForUser(user);
    }

    public int getBudgetsCount(User user)
    {
        return DatabaseLayer.getSharedLayer().getBudgetsCountForUser(user);
    }

    public List<Category> getCategories(User user)
    {
        return DatabaseLayer.getSharedLayer().getCategoriesForUser(user);
    }

    public List<CategoryAssigment> getCategoryAssigments(Category category)
    {
        return DatabaseLayer.getSharedLayer().getCategoryAssigmentForCategory(category);
    }

    public Category getCategoryWithGID(String gid)
    {
        return DatabaseLayer.getSharedLayer().getCategoryWithGID(gid);
    }

    /**
     * Returns the cached settings once loaded. Otherwise it takes the first stored row; if there
     * is none, it creates one with userId 1, inserts it and caches the returned object. Later
     * calls skip the database until invalidateCommonSettings clears the cache.
     */
    public CommonSettings getCommonSettings()
    {
        if(sCommonSettings != null)
        {
            return sCommonSettings;
        }

        List<CommonSettings> commonSettings = DatabaseLayer.getSharedLayer().getCommonSettings();

        if(commonSettings != null && commonSettings.size() > 0)
        {
            sCommonSettings = commonSettings.get(0);
        }
        else
        {
            sCommonSettings = new CommonSettings();
            sCommonSettings.setUserId(1L);
            sCommonSettings = DatabaseLayer.getSharedLayer().insertCommonSettings(sCommonSettings);
        }

        return sCommonSettings;
    }

    public List<Image> getImagesForTransaction(Transaction transaction)
    {
        return DatabaseLayer.getSharedLayer().getImagesForTransaction(transaction);
    }

    public Payee getPayeeById(long payeeId)
    {
        return DatabaseLayer.getSharedLayer().getPayeeById(payeeId);
    }

    public Payee getPayeeWithName(User user, String name)
    {
        return DatabaseLayer.getSharedLayer().getPayeeWithName(user, name);
    }

    public Payee getPayeeWithNameCaseSensitive(User user, String name)
    {
        return DatabaseLayer.getSharedLayer().getPayeeWithNameCaseSensitive(user, name);
    }

    public List<Payee> getPayees(User user)
    {
        return DatabaseLayer.getSharedLayer().getPayees(user);
    }

    public List<CustomReport> getReports(User user)
    {
        return DatabaseLayer.getSharedLayer().getReportsForUser(user);
    }

    public List<SyncCommand> getSyncCommands(User user)
    {
        return DatabaseLayer.getSharedLayer().getSyncCommandByUser(user);
    }

    /**
     * The layer's top-level categories, including deleted ones, are reordered by display order
     * before being returned.
     */
    public List<Category> getTopCategoriesWithDeletedCategories()
    {
        return Category.sortCategoriesByDisplayOrder(DatabaseLayer.getSharedLayer().getTopCategoriesWithDeletedCategories());
    }

    /**
     * The pending total is computed by DatabaseLayer; no summing happens here.
     */
    public double getTransactionsPendingSumForAccount(Account account)
    {
        return DatabaseLayer.getSharedLayer().getTransactionsPendingSumForAccount(account);
    }

    /**
     * Only the cache is dropped; the next getCommonSettings call reads the stored row again.
     */
    public void invalidateCommonSettings()
    {
        sCommonSettings = null;
    }

    /**
     * Checks by account id, so an account object does not need to be loaded.
     */
    public boolean isAccountMonitoredByBudget(Budget budget, Long accountId)
    {
        return DatabaseLayer.getSharedLayer().isAccountMonitoredByBudget(budget, accountId);
    }

    public void removeAllCategoriesFromTransaction(Transaction transaction)
    {
        DatabaseLayer.getSharedLayer().deleteAllCategoryAssigmentsFromTransaction(transaction);
    }

    /**
     * Delegates the save and reports success in every case, with no result from the layer passed
     * back.
     */
    public boolean saveData()
    {
        DatabaseLayer.getSharedLayer().saveData();

        return true;
    }

    public List<ScheduledTransactionHandler> scheduledTransactionsForAccount(Account account)
    {
        return DatabaseLayer.getSharedLayer().getScheduledTransactionHandlerForAccount(account);
    }

    /**
     * A null imagesData list leaves the transaction's images unchanged. Otherwise two lists are
     * built with ArrayHelper.subtractArrayFromArray, using the same two lists in swapped order.
     * The casts require that helper to return ArrayList instances. The add list goes through
     * addImages before any image is detached from the transaction and its row deleted.
     */
    public void setImagesObjects(List<Image> imagesData, Transaction transaction)
    {
        if (imagesData == null)
        {
            return;
        }

        List<Image> originalImages = transaction.images();
        List<Image> toDeleteImagesList = (ArrayList<Image>) ArrayHelper.subtractArrayFromArray(imagesData, originalImages);
        List<Image> toAddImagesList = (ArrayList<Image>) ArrayHelper.subtractArrayFromArray(originalImages, imagesData);

        this.addImages(toAddImagesList, transaction);

        for (Image image : toDeleteImagesList)
        {
            transaction.removeImagesObject(image);

            // The removed images go through deleteImage, which posts the event and deletes the
            // row. Unlike deleteImages, image.deleteImage() is not called here.
            this.deleteImage(image);
        }
    }

    /**
     * Resets the budget to non-repeatable, with duration and duration units set to 0, and updates
     * its row. Every existing account link is then deleted and new ones are built from accounts.
     * The budget's assignment collection is emptied and new assignments are numbered from 0. The
     * carried balance is left as it was. openingBallance must be non-null, and accounts and
     * categories must be non-null lists.
     */
    public Budget updateBudget(Budget budget, String budgetName, String budgetInfo, String budgetIcon, Number openingBallance, Integer balanceDisplayMode, String budgetCurrency, List<Account> accounts, List<Category> categories, Date startDate, Date endDate, int displayOrder, String iconFileName)
    {
        budget.setIsRepeatable(false);
        budget.setName(budgetName);
        budget.setNotes(budgetInfo);
        budget.setBalance(openingBallance.doubleValue());
        budget.setOpeningBalance(openingBallance.doubleValue());
        budget.setCurrencyName(budgetCurrency);
        budget.setStartDate(startDate);
        budget.setEndDate(endDate);
        budget.setDisplayOrder(displayOrder);
        budget.setBalanceDisplayMode(balanceDisplayMode);
        budget.setIconFileName(iconFileName);
        budget.setDuration(0);
        budget.setDurationUnits(0);

        // The budget row is written before the links are rebuilt, so the link rows refer to a
        // budget that is already updated.
        this.updateEntity(budget);

        for (AccountBudgetLink object : budget.accountsLinksToMonitor())
        {
            this.deleteAccountBudgetLink(object);
        }
        // After each link row has been deleted, the same links are removed from the budget's
        // in-memory collection so it no longer lists them.
        budget.removeAccountsLinksToMonitor(budget.accountsLinksToMonitor());

        if (accounts.size() > 0)
        {
            for (Account account : accounts)
            {
                this.createAccountBudgetLinkWithAccount(account, budget);
            }
        }

        budget.removeCategoriesAssigmentsToMonitor(budget.categoriesAssigmentsToMonitor());

        int assigmentNumber = 0;
        List<CategoryAssigment> array = new ArrayList<CategoryAssigment>();
        for (Category category : categories)
        {
            array.add(this.createCategoryAssigmentForCategory(category, assigmentNumber, budget));
            assigmentNumber++;
        }

        return budget;
    }

    /**
     * Writes the entity's current fields through DatabaseLayer; update methods call it after
     * changing fields in memory.
     */
    public void updateEntity(Object entity)
    {
        DatabaseLayer.getSharedLayer().updateEntity(entity);
    }

    /**
     * Hands the entity and the new id to DatabaseLayer to apply the id change.
     */
    public void updateEntityId(Object entity, Long id)
    {
        DatabaseLayer.getSharedLayer().updateEntityId(entity, id);
    }

    /**
     * Same flow as updateBudget, but the budget is marked repeatable and the carried balance,
     * duration and duration units are taken from the arguments. The end date is not touched.
     */
    public Budget updateRepeatableBudget(Budget budget, String budgetName, String budgetInfo, String budgetIcon, Double openingBallance, Double carriedBalance, Integer balanceDisplayMode, String budgetCurrency, List<Account> accounts, List<Category> categories, Date startDate, int duration, int durationUnits, int displayOrder, String iconFileName)
    {
        budget.setIsRepeatable(true);
        budget.setName(budgetName);
        budget.setNotes(budgetInfo);
        budget.setBalance(openingBallance);
        budget.setCarriedBalance(carriedBalance);
        budget.setOpeningBalance(openingBallance);
        budget.setCurrencyName(budgetCurrency);
        budget.setStartDate(startDate);
        budget.setDuration(duration);
        budget.setDurationUnits(durationUnits);
        budget.setDisplayOrder(displayOrder);
        budget.setBalanceDisplayMode(balanceDisplayMode);
        budget.setIconFileName(iconFileName);

        this.updateEntity(budget);

        for (AccountBudgetLink object : budget.accountsLinksToMonitor())
        {
            this.deleteAccountBudgetLink(object);
        }
        budget.removeAccountsLinksToMonitor(budget.accountsLinksToMonitor());

        if (accounts.size() > 0)
        {
            for (Account account : accounts)
            {
                this.createAccountBudgetLinkWithAccount(account, budget);
            }
        }

        budget.removeCategoriesAssigmentsToMonitor(budget.categoriesAssigmentsToMonitor());

        int assigmentNumber = 0;
        List<CategoryAssigment> array = new ArrayList<CategoryAssigment>();
        for (Category category : categories)
        {
            array.add(this.createCategoryAssigmentForCategory(category, assigmentNumber, budget));
            assigmentNumber++;
        }

        return budget;
    }

    /**
     * The account id changes only when the handler already has one and it differs from the given
     * account's id. For example, handler 7 with account 9 becomes 9, but a handler with no account
     * id stays without one. After the fields are set, the old assignments are deleted, the handler
     * row is updated, and new assignments are added from categories and amounts.
     */
    public ScheduledTransactionHandler updateScheduledDepositTransactionHandler(ScheduledTransactionHandler scheduledTransactionHandler, Account scheduledTransactionAccount, boolean isRepeatable, Date executeDate, Date firstExecuteDate, int duration, int durationUnits, String desc, String notes, List<Category> categories, List<Double> amounts, double originalAmount, double originalFeeAmount, String currency, boolean autoPay)
    {
        if (scheduledTransactionAccount != null) {
            if (scheduledTransactionHandler.getAccountId() != null && scheduledTransactionAccount.getId().longValue() != scheduledTransactionHandler.getAccountId().longValue()) {
                scheduledTransactionHandler.setAccountId(scheduledTransactionAccount.getId());
            }
        }

        scheduledTransactionHandler.setIsRepeatable(isRepeatable);
        scheduledTransactionHandler.setExecuteDate(executeDate);
        scheduledTransactionHandler.setDuration(duration);
        scheduledTransactionHandler.setDurationUnits(durationUnits);
        scheduledTransactionHandler.setFirstExecuteDate(firstExecuteDate);
        scheduledTransactionHandler.setDesc(desc);
        scheduledTransactionHandler.setNotes(notes);
        scheduledTransactionHandler.setAmount(originalAmount);
        scheduledTransactionHandler.setFee(originalFeeAmount);
        scheduledTransactionHandler.setCurrencyName(currency);
        scheduledTransactionHandler.setAutoPay(autoPay);

        // Old assignments are deleted before the update and the new ones are inserted after it.
        // When both lists are non-null, addCategories also clears by handler before inserting.
        // With a null list, no new assignments are added.
        this.deleteCategoriesAssigments(scheduledTransactionHandler.categoriesAssigments());
        this.updateEntity(scheduledTransactionHandler);
        this.addCategories(categories, amounts, scheduledTransactionHandler);

        return scheduledTransactionHandler;
    }

    /**
     * Same flow as the deposit update, and also sets the recipient account id, or null when no
     * recipient is given.
     */
    public ScheduledTransactionHandler updateScheduledTransferTransactionHandler(ScheduledTransactionHandler scheduledTransactionHandler, Account scheduledTransactionAccount, Account scheduledTransactionRecipientAccount, boolean isRepeatable, Date executeDate, Date firstExecuteDate, int duration, int durationUnits, String desc, String notes, List<Category> categories, List<Double> amounts, double originalAmount, String currency, double originalFeeAmount, boolean autoPay)
    {
        if (scheduledTransactionAccount != null) {
            if (scheduledTransactionHandler.getAccountId() != null && scheduledTransactionAccount.getId().longValue() != scheduledTransactionHandler.getAccountId().longValue()) {
                scheduledTransactionHandler.setAccountId(scheduledTransactionAccount.getId());
            }
        }

        scheduledTransactionHandler.setRecipientAccountId(scheduledTransactionRecipientAccount != null ? scheduledTransactionRecipientAccount.getId() : null);
        scheduledTransactionHandler.setIsRepeatable(isRepeatable);
        scheduledTransactionHandler.setExecuteDate(executeDate);
        scheduledTransactionHandler.setDuration(duration);
        scheduledTransactionHandler.setDurationUnits(durationUnits);
        scheduledTransactionHandler.setFirstExecuteDate(firstExecuteDate);
        scheduledTransactionHandler.setDesc(desc);
        scheduledTransactionHandler.setNotes(notes);
        scheduledTransactionHandler.setAmount(originalAmount);
        scheduledTransactionHandler.setFee(originalFeeAmount);
        scheduledTransactionHandler.setCurrencyName(currency);
        scheduledTransactionHandler.setAutoPay(autoPay);

        this.deleteCategoriesAssigments(scheduledTransactionHandler.categoriesAssigments());
        this.updateEntity(scheduledTransactionHandler);
        this.addCategories(categories, amounts, scheduledTransactionHandler);

        return scheduledTransactionHandler;
    }

    /**
     * Same flow as the deposit update, for a withdraw handler, with the same rule for changing the
     * account id.
     */
    public ScheduledTransactionHandler updateScheduledWithdrawTransactionHandler(ScheduledTransactionHandler scheduledTransactionHandler, Account scheduledTransactionAccount, boolean isRepeatable, Date executeDate, Date firstExecuteDate, int duration, int durationUnits, String desc, String notes, List<Category> categories, List<Double> amounts, double originalAmount, double originalFeeAmount, String currency, boolean autoPay)
    {
        if (scheduledTransactionAccount != null) {
            if (scheduledTransactionHandler.getAccountId() != null && scheduledTransactionAccount.getId().longValue() != scheduledTransactionHandler.getAccountId().longValue()) {
                scheduledTransactionHandler.setAccountId(scheduledTransactionAccount.getId());
            }
        }

        scheduledTransactionHandler.setIsRepeatable(isRepeatable);
        scheduledTransactionHandler.setExecuteDate(executeDate);
        scheduledTransactionHandler.setDuration(duration);
        scheduledTransactionHandler.setDurationUnits(durationUnits);
        scheduledTransactionHandler.setFirstExecuteDate(firstExecuteDate);
        scheduledTransactionHandler.setDesc(desc);
        scheduledTransactionHandler.setNotes(notes);
        scheduledTransactionHandler.setAmount(originalAmount);
        scheduledTransactionHandler.setFee(originalFeeAmount);
        scheduledTransactionHandler.setCurrencyName(currency);
        scheduledTransactionHandler.setAutoPay(autoPay);
        scheduledTransactionHandler.setNotes(notes);

        this.deleteCategoriesAssigments(scheduledTransactionHandler.categoriesAssigments());
        this.updateEntity(scheduledTransactionHandler);
        this.addCategories(categories, amounts, scheduledTransactionHandler);

        return scheduledTransactionHandler;
    }

}

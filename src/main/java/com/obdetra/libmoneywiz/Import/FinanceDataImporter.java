/*
 * Holds the accounts, transactions, categories and payees parsed from an import file and turns
 * them into stored records. A subclass fills accountsArray and the name lists in
 * loadFromSourceData. loadFromSourceDataInBackgroundThread runs that method on its own thread
 * while a Timer checks on it every 300 ms. When the thread ends, QIF data has its date format,
 * amount format and split lines worked out, and the delegate is told the result. importFile then
 * reads the parallel linked lists, which pair each parsed item by index with an existing entity or
 * a Number option code, and creates categories, then payees, then transactions for each linked
 * account. Sign reversal, duplicate detection and transfer matching all rely on accountsArray and
 * linkedAccountsArray having the same order and size.
 */
package com.obdetra.libmoneywiz.Import;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Import.CSV.CSVImporter;
import com.obdetra.libmoneywiz.Import.MTImporter.MTImporter;
import com.obdetra.libmoneywiz.Import.OFX.OFXImporter;
import com.obdetra.libmoneywiz.Import.QIF.QIFImporter;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSRange;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class FinanceDataImporter implements Serializable
{
    private static final long serialVersionUID = 932788774008740091L;

    /**
     * Marker for a missing index. It equals what List.indexOf and String.indexOf return when
     * nothing is found, so their results compare directly against it.
     */
    public final static int NSNotFound = -1;

    private final static String TAG = "FinanceDataImporter";

    /**
     * Parsed categories. Entry i pairs with entry i of linkedCategoriesArray. A child should come
     * after its parent, because importCategories creates a child under the parent's
     * associatedCategory, which is only set once the parent has been handled.
     */
    public ArrayList<FDICategory> categoriesArray = new ArrayList<FDICategory>();

    public ArrayList<Integer> categoriesTypesArray = new ArrayList<Integer>();

    /**
     * Per category, either an existing Category to link to or a Number from
     * CategoriesImportOptionsEnum. importCategories replaces CreateNew codes with the Category it
     * creates, so later lookups only need an instanceof Category test.
     */
    public ArrayList<Object> linkedCategoriesArray = new ArrayList<Object>();

    /**
     * Payee names from the file, paired by index with linkedPayeesArray. removeIgnoredPayeesNames
     * filters this list in place once loading ends.
     */
    public ArrayList<String> payeesArray = new ArrayList<String>();

    /**
     * Per file payee, either the String name of an existing payee to use or a Number from
     * PayeesImportOptionsEnum. getLinkedPayeeNameForImportPayee resolves a String to itself and
     * CreateNew to the file name.
     */
    public ArrayList<Object> linkedPayeesArray = new ArrayList<Object>();

    /**
     * Indexed like the list getUniquePayeesArray returns, not like payeesArray. A Category at an
     * index is that payee's default category, used when a transaction has no resolved split
     * category.
     */
    public ArrayList<Object> linkedPayeesCategoriesArray = new ArrayList<Object>();

    /**
     * Cache for transferAccounts(). It starts as an empty list, so the getter returns that list
     * until setAccountsArray sets it to null and forces a rebuild.
     */
    public ArrayList<FDIAccount> transferAccounts = new ArrayList<FDIAccount>();

    /**
     * Cache for accountsFromFile(). Like transferAccounts, it starts as an empty list and is
     * rebuilt only after setAccountsArray resets it.
     */
    public ArrayList<FDIAccount> accountsFromFile = new ArrayList<FDIAccount>();

    /**
     * Date pattern worked out by findoutDateFormatAndRecalculateTransactionsDates. It is null when
     * no pattern was detected or when the detected one failed on some date.
     */
    public String transactionsDatesFormat;

    /**
     * Single character taken from the first date string that has a non-alphanumeric character. It
     * becomes / after quote-style dates are normalised.
     */
    public String transactionsDatesSeparator;

    /**
     * One-character decimal separator found by
     * findOutAmountFormatAndRecalculateTransactionsAmount, or null when no amount revealed one.
     */
    public String transactionsAmountDecimalSeparator;

    /**
     * Candidate patterns that parse every transaction date, filled by
     * findoutAcceptableDateFormats.
     */
    public ArrayList<String> transactionsAcceptableDatesFormats;

    public String importSourceURL;

    /**
     * Receives progress and load-finished callbacks. importFile and importAccounts check it for
     * null; the load-finished call in onInitialDataLoadingTimer does not.
     */
    public FinanceDataImporterDelegate delegate;

    /**
     * Names that transactions use as transfer targets but that should be imported as ordinary
     * deposits or withdrawals. importAccounts checks this list before taking the transfer path,
     * and the opening-balance test treats such lines as non-transfers.
     */
    public ArrayList<String> notATransferAccountsNames;

    /**
     * Four parallel lists filled by findTransactionsDuplicates. Entry k of each holds a file
     * transaction, the stored transaction it matches, the chosen TransactionsImportOptionsEnum
     * code, and the index of its account in accountsArray.
     */
    public ArrayList<FDITransaction> duplicateImportTransactionsArray;
    public ArrayList<Transaction> duplicateTransactionsArray;
    public ArrayList<Number> duplicateTransactionsOptionsArray;
    public ArrayList<Object> duplicateLinkedTransactionsAccountIdxArray;

    /**
     * Set once credit card amounts have been flipped, so a later call to
     * checkIfReversalOfTransactionsSignIsNeeded does not flip them back. It is cleared when
     * loading finishes.
     */
    public boolean shouldReverseSignAllTransactions;

    /**
     * Parsed accounts. Index i pairs with index i of linkedAccountsArray throughout the import.
     */
    private ArrayList<FDIAccount> accountsArray;

    /**
     * Stored account for each parsed account, or null to skip that account and its transactions.
     */
    public ArrayList<Account> linkedAccountsArray;

    /**
     * Runs loadFromSourceData. isLoadingFromSourceIsFinished polls whether it is still alive.
     */
    public DataLoadingThread dataLoadingThread;

    /**
     * Starts false and is set false again when loading throws. Nothing in this class sets it true,
     * so a success result has to come from the loading code itself.
     */
    public boolean isThreadDataLoadSuccessfull;

    /**
     * Background thread whose only job is to call loadFromSourceData on the outer importer and
     * record a failure if that call throws.
     */
    class DataLoadingThread extends Thread implements Serializable
    {
        private static final long serialVersionUID = -2302522362841140907L;

        public DataLoadingThread(String name)
        {
            super(name);
        }

        @Override
        public void run()
        {
            try {
                // The boolean result is not read here; only an exception changes the success flag.
                loadFromSourceData();
            } catch (Exception e){
                Log.e("FDI", "exception: " + e.getMessage(), e);
                isThreadDataLoadSuccessfull = false;
            }
        }
    }

    /**
     * The base list is null. Each of the four importers named in doesAllowExtension supplies its
     * own static list, which that method picks by class name.
     */
    public static List<String> allowedExtensions()
    {
        return null;
    }

    /**
     * Chooses the extension list by the importer's simple class name, then compares
     * case-insensitively. For example, an extension of QIF matches a listed qif.
     */
    public static boolean doesAllowExtension(String extension, String importerClassName)
    {
        List<String> extensions = allowedExtensions();
        if(importerClassName.equals("QIFImporter"))
        {
            extensions = QIFImporter.allowedExtensions();
        }
        else if(importerClassName.equals("OFXImporter"))
        {
            extensions = OFXImporter.allowedExtensions();
        }
        else if(importerClassName.equals("CSVImporter"))
        {
            extensions = CSVImporter.allowedExtensions();
        }
        else if(importerClassName.equals("MTImporter"))
        {
            extensions = MTImporter.allowedExtensions();
        }
        for (String allowedExtension : extensions)
        {
            if(allowedExtension.toLowerCase().equals(extension.toLowerCase())) return true;
        }
        return false;
    }

    /**
     * Only stores the source location and an empty exclusion list; parsing waits for
     * loadFromSourceData.
     */
    public FinanceDataImporter(String importSourceURL)
    {
        this.importSourceURL = importSourceURL;
        this.notATransferAccountsNames = new ArrayList<String>();
    }

    /**
     * Finds accounts that exist in the file only as transfer targets: some transaction names them
     * in transferAccountName and their own transaction list is empty. Names go through a
     * dictionary, so when two accounts share a name the later one wins. Example: Checking has a
     * transaction to Savings and Savings has no transactions, so Savings is returned. The result
     * stays cached until setAccountsArray resets it.
     */
    public List<FDIAccount> transferAccounts()
    {
        if(transferAccounts != null) return transferAccounts;
        Map<String, FDIAccount> allAccountsNamesDictionary = new HashMap<String, FDIAccount>();
        for (int i = 0; i < accountsArray.size(); i++)
        {
            FDIAccount account = accountsArray.get(i);
            allAccountsNamesDictionary.put(account.name, account);
        }

        List<FDIAccount> transferAccounts = new ArrayList<FDIAccount>();
        for (int i = 0; i < accountsArray.size(); i++)
        {
            FDIAccount account = accountsArray.get(i);
            if(account.transactionsArray != null)
            {
                for (int f = 0; f < account.transactionsArray.size(); f++)
                {
                    FDITransaction t = account.transactionsArray.get(f);
                    String transferToAccountName = t.transferAccountName;
                    FDIAccount fdiAccountForTransfer = allAccountsNamesDictionary.get(transferToAccountName);
                    // The lookup runs before this test. A null or empty name yields no transfer
                    // account.
                    if(transferToAccountName != null && !transferToAccountName.equals(""))
                    {
                        // A name that matches no parsed account is a target outside the file and
                        // is skipped here.
                        if(fdiAccountForTransfer != null && fdiAccountForTransfer.transactionsArray.size() == 0)
                        {
                            // The contains test keeps each account once, even when many
                            // transactions point at it.
                            if(!transferAccounts.contains(fdiAccountForTransfer)) transferAccounts.add(fdiAccountForTransfer);
                        }
                    }
                }
            }
        }
        // The list was built as an ArrayList, so the cast to the field's type cannot fail.
        this.transferAccounts = (ArrayList<FDIAccount>) transferAccounts;
        return this.transferAccounts;
    }

    /**
     * The second call to transferAccounts returns the cache built by the first.
     */
    public boolean hasTransferAccounts()
    {
        return transferAccounts() != null && transferAccounts().size() > 0;
    }

    /**
     * Parsed accounts minus the transfer-only ones, in file order. The result is cached in the
     * same way as transferAccounts.
     */
    public List<FDIAccount> accountsFromFile()
    {
        if(accountsFromFile != null) return accountsFromFile;
        accountsFromFile = new ArrayList<FDIAccount>();
        List<FDIAccount> transAccounts = transferAccounts();
        for (FDIAccount account : accountsArray)
        {
            if(transAccounts != null && transAccounts.contains(account)) continue;
            accountsFromFile.add(account);
        }
        return accountsFromFile;
    }

    public List<FDIAccount> accountsArray()
    {
        return accountsArray;
    }

    /**
     * Option codes stored as Number entries of linkedCategoriesArray where no Category is linked.
     * The Count value is the number of options.
     */
    public class CategoriesImportOptionsEnum
    {
        public static final int CategoriesImportOptionCount = 2;
        public static final int CategoriesImportOptionDontImport = 0;
        public static final int CategoriesImportOptionCreateNew = 1;
    }

    /**
     * Option codes stored as Number entries of linkedPayeesArray where no existing payee name is
     * linked. The Count value is the number of options.
     */
    public class PayeesImportOptionsEnum
    {
        public static final int PayeesImportOptionCount = 2;
        public static final int PayeesImportOptionDontImport = 0;
        public static final int PayeesImportOptionCreateNew = 1;
    }

    public class CategoriesPayeesImportOptionsEnum
    {
        public static final int CategoriesPayeesImportOptionCount = 1;
        public static final int CategoriesPayeesImportOptionDontImport = 0;
    }

    public class AccountsImportOptionsEnum
    {
        public static final int AccountsImportOptionCount = 2;
        public static final int AccountsImportOptionDontImport = 0;
        public static final int AccountsImportOptionNotATransfer = 1;
    }

    /**
     * Codes held in duplicateTransactionsOptionsArray. importAccounts skips DontImport entries and
     * clears and reconciles the stored match for ClearAndReconcile. A Duplicate choice falls
     * through, so the file transaction is created anyway.
     */
    public class TransactionsImportOptionsEnum
    {
        public static final int TransactionsImportOptionCount = 3;
        public static final int TransactionsImportOptionClearAndReconcile = 0;
        public static final int TransactionsImportOptionDontImport = 1;
        public static final int TransactionsImportOptionDuplicate = 2;
    }

    public class PayeeCategoryLinkImportOptionsEnum
    {
        public static final int PayeesCategoryLinkImportOptionDontLink = 0;
        public static final int PayeesCategoryLinkImportOptionCount = 1;
    }

    /**
     * Column role codes for CSV imports. checkIfReversalOfTransactionsSignIsNeeded asks
     * CSVImporter.indexOfField for the expense-only and income-only roles.
     */
    public class CSVImportOptionsEnum
    {
        public static final int CSVImportOptionDontLink = 0;
        public static final int CSVDateImportOptionCount = 1;
        public static final int CSVAmountImportOptionCount = 2;
        public static final int CSVAmountExpenseOnlyImportOptionCount = 3;
        public static final int CSVAmountIncomeOnlyImportOptionCount = 4;
        public static final int CSVDescriptionImportOptionCount = 5;
        public static final int CSVPayeeImportOptionCount = 6;
        public static final int CSVCategoryImportOptionCount = 7;
        public static final int CSVAccountImportOptionCount = 8;
        public static final int CSVTransferImportOptionCount = 9;
        public static final int CSVCheckbookNumberImportOptionCount = 10;
        public static final int CSVMemoImportOptionCount = 11;
        public static final int CSVTagsImportOptionCount = 12;
        public static final int CSVImportOptionCount = 13;
    }

    public class CSVDateFormatPatternEnum
    {
        public static final int CSVDateFormatPattern_Unknown = 0;
        public static final int CSVDateFormatPattern_Formatter = 1;
        public static final int CSVDateFormatPattern_DMY = 2;
        public static final int CSVDateFormatPattern_MDY = 3;
        public static final int CSVDateFormatPattern_YMD = 4;
        public static final int CSVDateFormatPattern_YDM = 5;
        public static final int CSVDateFormatPatternCount = 6;
    }

    /**
     * Swapping in a new list clears both caches, so transferAccounts and accountsFromFile are
     * rebuilt from it. Passing the same list object keeps the caches as they are.
     */
    public void setAccountsArray(ArrayList<FDIAccount> accountsArray)
    {
        if(this.accountsArray == accountsArray) return;
        this.accountsArray = null;
        this.transferAccounts = null;
        this.accountsFromFile = null;
        this.accountsArray = accountsArray;
    }

    /**
     * Setting the links runs the credit card sign check straight away. accountsArray must
     * therefore already be set, and both lists must line up by index.
     */
    public void setLinkedAccountsArray(ArrayList<Account> linkedAccountsArray)
    {
        this.linkedAccountsArray = null;
        this.linkedAccountsArray = linkedAccountsArray;
        this.checkIfReversalOfTransactionsSignIsNeeded();
    }

    public List<Account> linkedAccountsArray()
    {
        return linkedAccountsArray;
    }

    /**
     * For each linked credit card account, counts non-transfer transactions by sign. If positive
     * ones outnumber the rest, every non-transfer amount of that account is negated along with its
     * text. Example: 5 positive and 2 negative amounts become 5 negative and 2 positive. Zero
     * counts on the negative side. CSV files with expense-only or income-only columns already
     * carry the sign and are left alone.
     */
    public void checkIfReversalOfTransactionsSignIsNeeded()
    {
        // Once amounts have been flipped, a second call, for example after the links are chosen
        // again, must not flip them back.
        if(shouldReverseSignAllTransactions) return;
        if(this instanceof CSVImporter)
        {
            CSVImporter cm = (CSVImporter) this;
            if(cm.indexOfField(CSVImportOptionsEnum.CSVAmountExpenseOnlyImportOptionCount) != -1 || cm.indexOfField(CSVImportOptionsEnum.CSVAmountIncomeOnlyImportOptionCount) != -1) return;
        }
        for (int i = 0; i < this.linkedAccountsArray.size(); i++)
        {
            Account account = this.linkedAccountsArray.get(i);
            // Index i must pair the two lists; a linked list longer than accountsArray would run
            // out of range here.
            FDIAccount fdiAccount = this.accountsArray.get(i);
            if(account != null && account.getAccountType().equals("CreditCardAccount"))
            {
                int positiveTransactionsCount = 0;
                int negTransactionsCount = 0;
                if(fdiAccount.transactionsArray != null)
                {
                    for (FDITransaction transaction : fdiAccount.transactionsArray)
                    {
                        if(transaction.transferAccountName == null)
                        {
                            if(transaction.getAmount() > 0)
                            {
                                positiveTransactionsCount++;
                            }
                            else
                            {
                                negTransactionsCount++;
                            }
                        }
                    }
                }
                // The flag is set on the first account flipped, but the loop still checks the
                // remaining accounts in this same call.
                if(negTransactionsCount < positiveTransactionsCount)
                {
                    this.shouldReverseSignAllTransactions = true;
                    if(fdiAccount.transactionsArray != null)
                    {
                        for (FDITransaction transaction : fdiAccount.transactionsArray)
                        {
                            if(transaction.transferAccountName == null)
                            {
                                transaction.setAmount(transaction.getAmount() * -1);
                                // The text follows the new sign: -12.50 becomes 12.50, and 12.50
                                // becomes -12.50.
                                if(transaction.getAmount() > 0)
                                {
                                    if(transaction.amountStr != null) transaction.amountStr = transaction.amountStr.replace("-", "");
                                }
                                else
                                {
                                    if(transaction.amountStr != null) transaction.amountStr = "-" + transaction.amountStr;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts one progress step per account plus one per transaction of each linked account, which
     * matches how importAccounts advances its counter. Categories, payees and accounts are
     * imported in that order because transactions look up the categories and payees that the
     * earlier steps link or create. A final progress call reports completion.
     */
    public boolean importFile()
    {
        int totalStepsCount = this.accountsArray.size();
        for (int i = 0; i < this.accountsArray.size(); i++)
        {
            FDIAccount fdiAccount = this.accountsArray.get(i);
            Account realAccount = this.linkedAccountsArray.get(i);
            if(realAccount != null)
            {
                totalStepsCount = totalStepsCount +
                                  (fdiAccount.transactionsArray != null ? fdiAccount.transactionsArray.size() : 0);
            }
        }

        boolean importOK = true;

        importOK &= this.importCategories();

        // A later step runs only if the earlier ones returned true.
        if(importOK)
        {
            importOK &= this.importPayees();
        }

        if(importOK)
        {
            importOK &= this.importAccounts(0, totalStepsCount);
            if(this.delegate != null)
            {
                this.delegate.financeDataImporterProgress(totalStepsCount, totalStepsCount);
            }
        }
        return importOK;
    }

    /**
     * Walks categoriesArray together with linkedCategoriesArray by index. A linked Category gets
     * the file's full name added as an import link. A CreateNew code makes a new category under
     * the parent's associated category, typed by isExpense, and puts it in the copy, so the field
     * ends up holding that Category instead of the code. Other codes are left as they are, and
     * those categories stay unresolved during importAccounts.
     */
    public boolean importCategories()
    {
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        User user = manager.getUser();

        ArrayList<Object> newLinkedCategoriesArray = new ArrayList<Object>();
        // A copy is edited, so the list being read by index inside the loop keeps its original
        // entries.
        newLinkedCategoriesArray.addAll(this.linkedCategoriesArray);

        if(this.categoriesArray != null)
        {
            for (int i = 0; i < this.categoriesArray.size(); i++)
            {
                Object linkedCategory = this.linkedCategoriesArray.get(i);
                FDICategory fdiCategory = this.categoriesArray.get(i);
                if(linkedCategory instanceof Category)
                {
                    ((Category) linkedCategory).addImportLinkID(fdiCategory.fullName);
                    DatabaseLayer.getSharedLayer().updateEntity(linkedCategory);
                    fdiCategory.associatedCategory = (Category) linkedCategory;
                }
                else if(linkedCategory instanceof Number && ((Number) linkedCategory).intValue() == CategoriesImportOptionsEnum.CategoriesImportOptionCreateNew)
                {
                    // 1 = expense, 2 = income
                    Category newCategory = manager.createCategoryForUser(
                            user,
                            fdiCategory.name,
                            "mw2_category_icon_179.png",
                            fdiCategory.parentCategory == null ? null : fdiCategory.parentCategory.associatedCategory,
                            fdiCategory.isExpense ? Category.CategoryTypeEnum.CategoryTypeExpenses : Category.CategoryTypeEnum.CategoryTypeIncomes);
                    // A parent has an associated category here only if it came earlier in
                    // categoriesArray. Otherwise its associatedCategory is still null, and null
                    // was passed as the parent.
                    newCategory.addImportLinkID(fdiCategory.fullName);
                    DatabaseLayer.getSharedLayer().updateEntity(newCategory);
                    fdiCategory.associatedCategory = newCategory;
                    newLinkedCategoriesArray.set(i, newCategory);
                }
            }
        }

        // From here on, CreateNew slots hold the new Category objects.
        this.linkedCategoriesArray = newLinkedCategoriesArray;

        return true;
    }

    /**
     * First links each unique payee name to a stored payee, looking it up by name and creating it
     * when missing. It also records the full name of that payee's linked default category on the
     * payee. Then, for every file payee name, it tags the resolved stored payee with the file's
     * name. A String link resolves to that existing name; any Number code resolves to the file
     * name, which finds a payee only if one by that name exists.
     */
    private boolean importPayees()
    {
        //Link import payees
        ObdeTraManager manager = ObdeTraManager.sharedManager();
        User user = manager.getUser();

        // The list holds only names: getUniquePayeesArray adds Strings both for linked names and
        // for CreateNew entries.
        List<Object> uniquePayeesArray = this.getUniquePayeesArray();
        if (uniquePayeesArray != null)
        {
            for (int i = 0; i < uniquePayeesArray.size(); i++)
            {
                Object fdiPayee = uniquePayeesArray.get(i);
                Payee payee = null;
                String payeeName = null;
                if(fdiPayee instanceof String)
                {
                    payeeName = (String) fdiPayee;
                    payee = ObdeTraManager.sharedManager().getPayeeWithName(user, payeeName);
                    if(payee == null)
                    {
                        payee = ObdeTraManager.sharedManager().createPayeeForUser(user, payeeName);
                    }
                }
                else if(((Number) fdiPayee).intValue() == 1)
                {
                    payeeName = (String) fdiPayee;
                    payee = manager.createPayeeForUser(user, (String) fdiPayee);
                }
                if(payee != null)
                {
                    // The default category is found through the same unique-list position, via
                    // linkedPayeesCategoriesArray.
                    Category category = this.getLinkedCategoryForImportPayee(payeeName);
                    if(category != null)
                    {
                        payee.addImportLinkID(category.fullName());
                        DatabaseLayer.getSharedLayer().updateEntity(payee);
                    }
                }
            }
        }

        //Add import name for all associated payees
        if(this.payeesArray != null && this.linkedPayeesArray != null)
        {
            // Bounded by both lists, so a shorter link list does not run out of range.
            for (int i = 0; i < this.payeesArray.size() && i < this.linkedPayeesArray.size(); i++)
            {
                String payeeName = null;
                if(this.linkedPayeesArray.get(i) instanceof String)
                {
                    payeeName = (String) this.linkedPayeesArray.get(i);
                }
                else if(this.linkedPayeesArray.get(i) instanceof Number)
                {
                    // A code of any kind falls back to the file's own name for the lookup.
                    payeeName = this.payeesArray.get(i);
                }
                if(payeeName != null)
                {
                    Payee payee = ObdeTraManager.sharedManager().getPayeeWithName(user, payeeName);
                    if(payee != null)
                    {
                        payee.addImportLinkID(this.payeesArray.get(i));
                        DatabaseLayer.getSharedLayer().updateEntity(payee);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Works out how the file writes its dates. It first tries quote-style patterns, where a
     * literal apostrophe sits before the year. If any of them matches, every date is normalised to
     * slashes and no pattern is kept. Otherwise it reads the separator from the first date that
     * has one, guesses which part is the year and which is the day, builds a pattern and reparses
     * all dates with it.
     */
    public void findoutDateFormatAndRecalculateTransactionsDates()
    {
        Locale myLocale = Locale.getDefault();
        // Two single quotes in a SimpleDateFormat pattern match one literal apostrophe, so these
        // patterns accept dates such as 15.03'2021.
        SimpleDateFormat dateFormatMMDDYY = new SimpleDateFormat("MM/dd''yy", myLocale);
        SimpleDateFormat dateFormatDDMMYY = new SimpleDateFormat("dd/MM''yy", myLocale);
        SimpleDateFormat dateFormatDDDOTMMDOTYYYY = new SimpleDateFormat("dd.MM''yyyy", myLocale);
        SimpleDateFormat dateFormatDDMMYYYY = new SimpleDateFormat("dd/MM''yyyy", myLocale);
        SimpleDateFormat dateFormatDDDOTMMDOTYY = new SimpleDateFormat("dd.MM''yy", myLocale);
        SimpleDateFormat dateFormatDDMMYY2 = new SimpleDateFormat("dd/MM''yy", myLocale);
        SimpleDateFormat dateFormatMMDOTDDDOTYYYY = new SimpleDateFormat("MM.dd''yyyy", myLocale);
        SimpleDateFormat dateFormatMMDDYYYY = new SimpleDateFormat("MM/dd''yyyy", myLocale);
        SimpleDateFormat dateFormatMMDOTDDDOTYY = new SimpleDateFormat("MM.dd''yy", myLocale);
        SimpleDateFormat dateFormatMMDDYY2 = new SimpleDateFormat("MM/dd''yy", myLocale);
        SimpleDateFormat dateFormatMMDDYYDASH = new SimpleDateFormat("MM-dd''yyyy", myLocale);

        // Strict parsing stops out-of-range fields, such as month 15, from rolling over into a
        // valid date.
        dateFormatMMDDYY.setLenient(false);
        dateFormatDDMMYY.setLenient(false);
        dateFormatDDDOTMMDOTYYYY.setLenient(false);
        dateFormatDDMMYYYY.setLenient(false);
        dateFormatDDDOTMMDOTYY.setLenient(false);
        dateFormatDDMMYY2.setLenient(false);
        dateFormatMMDOTDDDOTYYYY.setLenient(false);
        dateFormatMMDDYYYY.setLenient(false);
        dateFormatMMDOTDDDOTYY.setLenient(false);
        dateFormatMMDDYY2.setLenient(false);
        dateFormatMMDDYYDASH.setLenient(false);

        boolean foundFormatMMDDYY = false;
        boolean foundFormatDDMMYY = false;
        boolean foundFormatDDDOTMMDOTYYYY = false;
        boolean foundFormatDDMMYYYY = false;
        boolean foundFormatDDDOTMMDOTYY = false;
        boolean foundFormatDDMMYY2 = false;
        boolean foundFormatMMDOTDDDOTYYYY = false;
        boolean foundFormatMMDDYYYY = false;
        boolean foundFormatMMDOTDDDOTYY = false;
        boolean foundFormatMMDDYY2 = false;
        boolean foundFormatMMDDYYDASH = false;

        for (FDIAccount account : this.accountsArray)
        {
            if(account != null && account.transactionsArray != null)
            {
                for (FDITransaction transaction : account.transactionsArray)
                {
                    // Quote patterns are only tried on dates that hold an apostrophe together with
                    // a slash or a dot.
                    if((transaction.dateStr.indexOf("/") != NSNotFound && transaction.dateStr.indexOf("'") != NSNotFound) ||
                       (transaction.dateStr.indexOf("'") != NSNotFound && transaction.dateStr.indexOf(".") != NSNotFound))
                    {
                        // Spaces become zeros so padded fields still parse, for example 3/ 5'21
                        // becomes 3/05'21. parse with a ParsePosition returns null on failure
                        // instead of throwing. The first matching pattern ends the scan.
                        if(dateFormatMMDDYY.parse(transaction.dateStr.replace(" ", "0"), new ParsePosition(0)) != null)
                        {
                            foundFormatMMDDYY = true;
                            break;
                        }else if(dateFormatDDMMYY.parse(transaction.dateStr.replace(" ", "0"), new ParsePosition(0)) != null)
                        {
                            foundFormatDDMMYY = true;
                            break;
                        }
                        else if(dateFormatDDDOTMMDOTYYYY.parse(transaction.dateStr.replace(" ", "0"), new ParsePosition(0)) != null)
                        {
                            foundFormatDDDOTMMDOTYYYY = true;
                            break;
                        }
                        else if(dateFormatDDMMYYYY.parse(transaction.dateStr.replace(" ", "0"), new ParsePosition(0)) != null)
                        {
                            foundFormatDDMMYYYY = true;
                            break;
                        }
                        else if(dateFormatDDDOTMMDOTYY.parse(transaction.dateStr.replace(" ", "0"), new ParsePosition(0)) != null)
                        {
                            foundFormatDDDOTMMDOTYY = true;
                            break;
                        }
                        else if(dateFormatDDMMYY2.parse(transaction.dateStr.replace(" ", "0"), new ParsePosition(0)) != null)
                        {
                            foundFormatDDMMYY2 = true;
                            break;
                        }
                        else if(dateFormatMMDOTDDDOTYYYY.parse(transaction.dateStr.replace(" ", "0"), new ParsePosition(0)) != null)
                        {
                            foundFormatMMDOTDDDOTYYYY = true;
                            break;
                        }
                        else if(dateFormatMMDDYYYY.parse(transaction.dateStr.replace(" ", "0"), new ParsePosition(0)) != null)
                        {
                            foundFormatMMDDYYYY = true;
                            break;
                        }
                        else if(dateFormatMMDOTDDDOTYY.parse(transaction.dateStr.replace(" ", "0"), new ParsePosition(0)) != null)
                        {
                            foundFormatMMDOTDDDOTYY = true;
                            break;
                        }
                        else if(dateFormatMMDDYY2.parse(transaction.dateStr.replace(" ", "0"), new ParsePosition(0)) != null)
                        {
                            foundFormatMMDDYY2 = true;
                            break;
                        }
                        else if(dateFormatMMDDYYDASH.parse(transaction.dateStr.replace(" ", "0"), new ParsePosition(0)) != null)
                        {
                            foundFormatMMDDYYDASH = true;
                            break;
                        }
                    }

                    // The first character that is neither a letter nor a digit becomes the
                    // separator, for example - in 2021-03-15.
                    if(transaction.dateStr.length() > 0)
                    {
                        for (int i = 0; i < transaction.dateStr.length(); i++)
                        {
                            char c = transaction.dateStr.charAt(i);
                            if(!Character.isLetterOrDigit(c))
                            {
                                this.transactionsDatesSeparator = "" + c;
                                break;
                            }
                        }
                    }

                    // Stops at the first transaction that yields a separator or a quote-pattern
                    // match. The account loop repeats the same test so that it stops too.
                    if((this.transactionsDatesSeparator != null) ||
                       foundFormatMMDDYY ||
                       foundFormatDDMMYY ||
                       foundFormatDDDOTMMDOTYYYY ||
                       foundFormatDDMMYYYY ||
                       foundFormatDDDOTMMDOTYY ||
                       foundFormatDDMMYY2 ||
                       foundFormatMMDOTDDDOTYYYY ||
                       foundFormatMMDDYYYY ||
                       foundFormatMMDOTDDDOTYY ||
                       foundFormatMMDDYY2 ||
                       foundFormatMMDDYYDASH)
                    {
                        break;
                    }
                }
            }
            if((this.transactionsDatesSeparator != null) ||
               foundFormatMMDDYY ||
               foundFormatDDMMYY ||
               foundFormatDDDOTMMDOTYYYY ||
               foundFormatDDMMYYYY ||
               foundFormatDDDOTMMDOTYY ||
               foundFormatDDMMYY2 ||
               foundFormatMMDOTDDDOTYYYY ||
               foundFormatMMDDYYYY ||
               foundFormatMMDOTDDDOTYY ||
               foundFormatMMDDYY2 ||
               foundFormatMMDDYYDASH)
            {
                break;
            }
        }
        // Only when no quote pattern matched is the separator-based guess tried.
        if(!(foundFormatMMDDYY ||
                foundFormatDDMMYY ||
                foundFormatDDDOTMMDOTYYYY ||
                foundFormatDDMMYYYY ||
                foundFormatDDDOTMMDOTYY ||
                foundFormatDDMMYY2 ||
                foundFormatMMDOTDDDOTYYYY ||
                foundFormatMMDDYYYY ||
                foundFormatMMDOTDDDOTYY ||
                foundFormatMMDDYY2 ||
                        foundFormatMMDDYYDASH ))
        {
            boolean isDateFormatDetected = false;
            String FDIDetectedDateFormat = null;
            int dayNumber = NSNotFound;
            int monthNumber = NSNotFound;
            int yearNumber = NSNotFound;
            Pattern FDIPattern = null;

            // The separator is quoted, so characters such as . or | split literally instead of
            // acting as regex metacharacters.
            if(this.transactionsDatesSeparator != null)
            {
                if(this.transactionsDatesSeparator.equals("\\^"))
                {
                    FDIPattern = Pattern.compile(this.transactionsDatesSeparator);
                }
                else
                {
                    FDIPattern = Pattern.compile(Pattern.quote(this.transactionsDatesSeparator));
                }
            }

            // The year, day and month indexes live outside the loops, so a part found in one date
            // stays found while later dates fill in the rest. Example: 03/05/2021 fixes the year
            // at index 2 but gives no day. Then 03/17/2021 puts the day at index 1 and the month
            // at 3 - 2 - 1 = 0, giving MM/dd/yyyy.
            for (FDIAccount account : this.accountsArray)
            {
                if(account != null && account.transactionsArray != null)
                {
                    for (FDITransaction transaction : account.transactionsArray)
                    {
                        String dateStr = transaction.dateStr;
                        if(dateStr.length() > 0)
                        {
                            String[] substrings = null;
                            try
                            {
                                // A split failure only skips this date; the guess carries on with
                                // the next one.
                                substrings = StringsHelper.FASTcustomSplitFromString(transaction.dateStr, this.transactionsDatesSeparator, FDIPattern);
                            }
                            catch (Exception e)
                            {
                                substrings = null;
                            }
                            if (substrings != null)
                            {
                                // the year has more than 2 digits or is above 31, the day is the part above 12
                                for (int f = 0; f < 3; f++)
                                {
                                    for (int i = 0; i < substrings.length; i++)
                                    {
                                        // The part already chosen as the year is not considered
                                        // again as the day.
                                        if(yearNumber != NSNotFound && i == yearNumber) continue;
                                        String substring = substrings[i];
                                        try
                                        {
                                            // A part is the year when it has more than two
                                            // characters or is above 31. It is the day when it is
                                            // above 12. Non-numeric parts throw and are ignored.
                                            if(yearNumber == NSNotFound && (substring.length() > 2 || Integer.parseInt(substring) > 31))
                                            {
                                                yearNumber = i;
                                            }
                                            else if(dayNumber == NSNotFound && (Integer.parseInt(substring) > 12))
                                            {
                                                dayNumber = i;
                                            }
                                        } catch (Exception e)
                                        {
                                        }
                                    }
                                    if(yearNumber != NSNotFound && dayNumber != NSNotFound)
                                    {
                                        // Indexes 0, 1 and 2 add up to 3, so the month is
                                        // whichever index remains.
                                        monthNumber = 3 - yearNumber - dayNumber;
                                        isDateFormatDetected = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if(isDateFormatDetected) break;
                    }
                    if(isDateFormatDetected) break;
                }
            }
            if(isDateFormatDetected)
            {
                // Each slot gets its letters, then the slots are joined with the separator. For
                // example, day at 0, month at 1 and year at 2 with a dot separator give
                // dd.MM.yyyy.
                String[] dateElementsStr = new String[3];
                dateElementsStr[yearNumber] = "yyyy";
                dateElementsStr[monthNumber] = "MM";
                dateElementsStr[dayNumber] = "dd";

                StringBuilder dateFormat = new StringBuilder(dateElementsStr[0]);
                for (int i = 1; i < 3; i++)
                {
                    dateFormat.append(this.transactionsDatesSeparator+ dateElementsStr[i]);
                }
                FDIDetectedDateFormat = dateFormat.toString();
                Log.e("FDI", "Date format detected:" + FDIDetectedDateFormat + ", separator:" + this.transactionsDatesSeparator);
                // If any date fails to parse with the guess, the pattern is dropped. Dates
                // converted before the failure keep their new values.
                boolean allDatesAreConverted = this.recalculateDatesUsingFormat(FDIDetectedDateFormat);
                if(!allDatesAreConverted)
                {
                    Log.e("FDI", "Calculated date format is wrong: not all transactions dates were converted.");
                    FDIDetectedDateFormat = null;
                    this.transactionsDatesFormat = FDIDetectedDateFormat;
                    return;
                }
                this.transactionsDatesFormat = FDIDetectedDateFormat;
            }
            else
            {
                // No date had both a four-digit or above-31 part and an above-12 part, so no
                // pattern is set.
                this.transactionsDatesFormat = null;
            }
        }
        else
        {
            // Quote-style dates become slash dates, for example 15.03'2021 turns into 15/03/2021,
            // and transactionsDatesFormat stays null.
            for (FDIAccount account : this.accountsArray)
            {
                if(account != null && account.transactionsArray != null)
                {  for (FDITransaction transaction : account.transactionsArray)
                    {
                        transaction.dateStr = transaction.dateStr.replace(" ", "0");
                        transaction.dateStr = transaction.dateStr.replace("'", "/");
                        transaction.dateStr = transaction.dateStr.replace(".", "/");
                        transaction.dateStr = transaction.dateStr.replace("-", "/");
                    }
                }
            }

            this.transactionsDatesFormat = null;
            this.transactionsDatesSeparator = "/";
        }
    }

    /**
     * Appends a time to the pattern and to each date, using 12:00 with the locale's marker for
     * 18:00 so the parsed time is noon. When that fails it retries without the marker. It then
     * rewrites the first two non-digit characters of the date with the first two pattern
     * characters other than d, m and y. Example: pattern dd.MM.yyyy and date 15/03/2021 gives
     * 15.03.2021. Returns false at the first date that still does not parse, or on any exception.
     */
    public boolean recalculateDatesUsingFormat(String dateFormat)
    {
        try
        {
            // Formatting 18:00 with pattern a yields this locale's afternoon marker, which the a
            // field appended to the pattern expects.
            DateFormat dateFormatAMPM = new SimpleDateFormat("a", Locale.getDefault());
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 18);
            String amPm = dateFormatAMPM.format(cal.getTime());
            dateFormat = String.format("%s%s", dateFormat, " HH:mm a");
            for (FDIAccount account : this.accountsArray)
            {
                if(account != null && account.transactionsArray != null)
                {
                    for (FDITransaction transaction : account.transactionsArray)
                    {
                        // 12:00 in the HH field is noon, so each date lands at mid-day.
                        String dateString = String.format(Locale.getDefault(), "%s%s%s", transaction.dateStr, " 12:00 ", amPm);
                        transaction.setDate(DateHelper.dateFromString(dateString, dateFormat));
                        if(transaction.getDate() == null)
                        {
                            dateString = String.format("%s%s", transaction.dateStr, " 12:00");
                            transaction.setDate(DateHelper.dateFromString(dateString, dateFormat));
                        }
                        if(transaction.getDate() == null)
                        {
                            //replace the first two separators of the date with those of the format
                            String dtStr = transaction.dateStr;
                            String dateFormatWithOneChars = "";
                            String symbols = "";
                            int firstSymbolIdx = NSNotFound;
                            int secondSymbolIdx = NSNotFound;
                            // Every non-digit is visited, but only the first two positions are
                            // kept.
                            for (int i = 0; i < dtStr.length(); i++)
                            {
                                String c = dtStr.substring(i, i + 1);
                                if(!Character.isDigit(c.charAt(0)))
                                {
                                    if(firstSymbolIdx == NSNotFound)
                                    {
                                        firstSymbolIdx = i;
                                    }
                                    else if(secondSymbolIdx == NSNotFound)
                                    {
                                        secondSymbolIdx = i;
                                    }
                                }
                            }
                            // The appended time part also supplies characters here. With
                            // dd.MM.yyyy the first two are still the two dots.
                            for (int i = 0; i < dateFormat.length(); i++)
                            {
                                String c = dateFormat.substring(i, i + 1);
                                if(!c.toLowerCase().equals("d") && !c.toLowerCase().equals("m") && !c.toLowerCase().equals("y"))
                                {
                                    if(dateFormatWithOneChars.equals(""))
                                    {
                                        dateFormatWithOneChars = c;
                                    }
                                    else if(symbols.equals(""))
                                    {
                                        symbols = c;
                                    }
                                }
                            }
                            NSRange firstSymbolRange = new NSRange();
                            firstSymbolRange.location = firstSymbolIdx;
                            firstSymbolRange.length = 1;
                            // When the date has no non-digit character the index stays -1, every
                            // substring call throws, and the string is left as it was.
                            try
                            {
                                dtStr = dtStr.substring(0, firstSymbolRange.location) + dateFormatWithOneChars + dtStr.substring(firstSymbolRange.location + 1);
                            }
                            catch (Exception e)
                            {
                                try
                                {
                                    dtStr = dtStr.substring(0, firstSymbolRange.location) + dateFormatWithOneChars;
                                }
                                catch (Exception e1)
                                {
                                }
                            }
                            NSRange secondSymbolRange = new NSRange();
                            secondSymbolRange.location = secondSymbolIdx;
                            secondSymbolRange.length = 1;
                            try
                            {
                                dtStr = dtStr.substring(0, secondSymbolRange.location) + symbols + dtStr.substring(secondSymbolRange.location + 1);
                            }
                            catch (Exception e)
                            {
                                try
                                {
                                    dtStr = dtStr.substring(0, secondSymbolRange.location) + symbols;
                                }
                                catch (Exception e1)
                                {
                                }
                            }
                            // The rewritten text is parsed with the same full pattern. One failure
                            // stops the whole pass with false.
                            transaction.setDate(DateHelper.dateFromString(dtStr, dateFormat));
                            if(transaction.getDate() == null)
                            {
                                Log.e("FDI", "recalculateDatesUsingFormat return null");
                                return false;
                            }
                            // The rewritten text replaces dateStr, so the stored string matches
                            // the pattern from now on.
                            transaction.dateStr = dtStr;
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            // Any exception counts as a failed conversion.
            Log.e("FDI", "recalculateDatesUsingFormat error: " + e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Counts the entries at indexes 0 to currentIdx of the unique payee list that are Strings or
     * the CreateNew code, then subtracts one. This gives the position among those entries, or -1
     * when none are found.
     */
    private int getOppositeOfCurrentIndexFromValidPayeesArray(int currentIdx)
    {
        int resIdx = -1;
        List<Object> uniquePayeesArray = this.getUniquePayeesArray();
        for (int i = 0; i <= currentIdx; i++)
        {
            boolean objectIsValid = uniquePayeesArray.get(i) instanceof String;
            if(uniquePayeesArray.get(i) instanceof Number && ((Number) uniquePayeesArray.get(i)).intValue() == PayeesImportOptionsEnum.PayeesImportOptionCreateNew)
                objectIsValid = true;
            if(objectIsValid)
            {
                resIdx++;
            }
        }

        return resIdx;
    }

    /**
     * Guesses the decimal separator from the amount texts, then reparses every amount with it. The
     * first amount that shows two different symbols settles it: the last symbol is the decimal
     * separator and the one before it is the grouping character. Otherwise amounts with a single
     * symbol are compared, and when two different symbols were seen, the one closer to the end of
     * its amount wins.
     */
    public void findOutAmountFormatAndRecalculateTransactionsAmount()
    {
        int idx = -1;
        int otherIdx = -1;
        char separator = 0;
        char groupingFor2Chars = 0;
        char separatorForOneCharString = 0;
        char groupingFor1Chars = 0;

        for (FDIAccount account : this.accountsArray)
        {
            if(account != null && account.transactionsArray != null)
            {
                for (FDITransaction transaction : account.transactionsArray)
                {
                    // For each amount, every new symbol is recorded together with its distance
                    // from the end of the text.
                    char[] delimetersArray = new char[256];
                    delimetersArray[0] = 0;
                    Integer[] idxOfDelimetersArray = new Integer[256];
                    idxOfDelimetersArray[0] = 0;
                    int itemsCount = 0;
                    // Parentheses and currency text are stripped first, so only digits, signs,
                    // commas and dots reach the scan.
                    String amountStr = this.getAmountFromString(transaction.amountStr);
                    if (amountStr != null)
                    {
                        for (int i = 0; i < amountStr.length(); i++)
                        {
                            char c = amountStr.charAt(i);
                            if (!((c >= '0') && (c <= '9')) && (c != '-') && (c != '+'))
                            {
                                // A symbol equal to the last recorded one is not recorded again
                                // and is taken as grouping, for example the second comma in
                                // 1,234,567.
                                if (itemsCount != 0 && delimetersArray[itemsCount - 1] == c)
                                {
                                    if (itemsCount > 0 && delimetersArray[itemsCount - 1] == c)
                                    {
                                        groupingFor2Chars = c;
                                    }
                                    continue;
                                }

                                // Distance from the end: in 12,50 the comma is at index 2 of 5
                                // characters, so 5 - 2 - 1 = 2.
                                idxOfDelimetersArray[itemsCount] = amountStr.length() - i - 1;
                                delimetersArray[itemsCount] = c;
                                itemsCount++;
                                continue;
                            }
                        }
                    }

                    // A single symbol is ambiguous. The first one seen is kept as a decimal
                    // candidate, and a different one from a later amount becomes a second
                    // candidate.
                    if(itemsCount == 1)
                    {
                        if(separatorForOneCharString == 0)
                        {
                            separatorForOneCharString = delimetersArray[0];
                            idx = idxOfDelimetersArray[0];
                        }
                        else
                        if((groupingFor1Chars == 0) && (delimetersArray[0] != separatorForOneCharString))
                        {
                            groupingFor1Chars = delimetersArray[0];
                            otherIdx = idxOfDelimetersArray[0];
                        }
                    }
                    else
                    if(itemsCount > 1)
                    {
                        // Example: 1,234.56 records a comma then a dot, so the dot is the
                        // separator and the comma is the grouping character.
                        separator = delimetersArray[itemsCount - 1];
                        groupingFor2Chars = delimetersArray[itemsCount - 2];
                        break;
                    }
                }
                // The first account that settles both values also ends the account loop.
                if(separator != 0 && groupingFor2Chars != 0) break;
            }
        }

        //find using separatorForOneCharString and groupingFor1Chars
        if(separator == 0 || groupingFor2Chars == 0)
        {
            // Here the grouping value can only come from a repeated symbol. A lone candidate is
            // the separator unless that same symbol was seen repeating, so amounts like 1.234.567
            // on their own yield no separator.
            if((separatorForOneCharString != 0) && (groupingFor1Chars == 0) && (separatorForOneCharString != groupingFor2Chars))
            {
                separator = separatorForOneCharString;
            }
            else
            if(((separatorForOneCharString == 0) && (groupingFor1Chars != 0) && (groupingFor1Chars != groupingFor2Chars))
            )
            {
                separator = groupingFor1Chars;
            }
            else if((separatorForOneCharString != 0) && (separatorForOneCharString == groupingFor1Chars))
            {
                //use separatorForOneCharString as separator
                separator = separatorForOneCharString;
            }
            else if((separatorForOneCharString != 0) && (groupingFor1Chars != 0))
            {
                //find out which one has the lowest idx
                if(idx < otherIdx) separator = separatorForOneCharString;
                else
                {
                    // Equal distances go to the later-seen symbol. Example: with 12,50 (comma 2
                    // from the end) and 1.000 (dot 3 from the end), the comma wins.
                    separator = groupingFor1Chars;
                }
            }
            else
            {
                separator = 0;
            }
        }

        // A zero char means no separator and is stored as null. The grouping char, possibly zero,
        // is handed to the parser.
        this.transactionsAmountDecimalSeparator = (separator != 0) ? "" + separator : null;
        this.recalculateAmountUsingDecimalSeparator(this.transactionsAmountDecimalSeparator, groupingFor2Chars);
    }

    /**
     * For each linked account, compares file transactions with a copy of the account's stored
     * history. A pair matches when the amounts differ by less than 0.001 and the dates fall on the
     * same day or at most 3 days apart. The first match is recorded in the four duplicate lists
     * with ClearAndReconcile as its default option. Returns whether any match was found.
     */
    public boolean findTransactionsDuplicates()
    {
        this.duplicateLinkedTransactionsAccountIdxArray = null;
        this.duplicateLinkedTransactionsAccountIdxArray = new ArrayList<Object>();

        this.duplicateImportTransactionsArray = null;
        this.duplicateImportTransactionsArray = new ArrayList<FDITransaction>();

        this.duplicateTransactionsArray = null;
        this.duplicateTransactionsArray = new ArrayList<Transaction>();

        this.duplicateTransactionsOptionsArray = null;
        this.duplicateTransactionsOptionsArray = new ArrayList<Number>();

        boolean duplicateFound = false;
        // Relies on linkedAccountsArray lining up with accountsArray by index; a null link fails
        // the instanceof test and is skipped.
        for (int accountIdx = 0; accountIdx < this.accountsArray.size(); accountIdx++)
        {
            FDIAccount account = this.accountsArray.get(accountIdx);
            Object linkedAccount = this.linkedAccountsArray.get(accountIdx);

            if(linkedAccount instanceof Account)
            {
                // A copy is taken so that matched entries can be removed without touching the
                // account's own list.
                List<Transaction> accountTransactions = new ArrayList<Transaction>(((Account) linkedAccount).transactionsHistory());

                if(account.transactionsArray != null)
                {
                    for (int idx = 0; idx < account.transactionsArray.size(); idx++)
                    {
                        FDITransaction t = account.transactionsArray.get(idx);

                        for (int idx2 = 0; idx2 < accountTransactions.size(); idx2++)
                        {
                            Transaction transaction = accountTransactions.get(idx2);
                            // The date test passes for the same day or up to three days apart in
                            // either direction, so a transaction on the 10th matches anything from
                            // the 7th to the 13th.
                            if((Math.abs(transaction.getAmount() - t.getAmount()) < 0.001) &&
                                    (DateHelper.isDateSameAsDate(transaction.getDate(), t.getDate(), true)
                                            || (Math.abs(DateHelper.daysBetweenFromDate(transaction.getDate(), t.getDate(), true)) <= 3)))
                            {
                                this.duplicateImportTransactionsArray.add(t);
                                this.duplicateTransactionsArray.add(transaction);
                                this.duplicateTransactionsOptionsArray.add(NumberHelper.intNumber(TransactionsImportOptionsEnum.TransactionsImportOptionClearAndReconcile));
                                this.duplicateLinkedTransactionsAccountIdxArray.add(NumberHelper.intNumber(accountIdx));
                                // Removing the match and breaking means each stored transaction
                                // pairs with at most one file transaction, and each file
                                // transaction pairs with the first stored one that fits.
                                accountTransactions.remove(idx2);
                                duplicateFound = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return duplicateFound;
    }

    /**
     * Turns QIF split lines into whole transactions. Bracketed split lines become separate
     * transfer transactions, and the rest are summed per category name into withdrawals (negative)
     * and deposits (positive). A transaction with both keeps the withdrawals, and a new deposit
     * transaction gets the deposits. One with a single kind is rewritten with that total, and one
     * with neither is removed. Example: splits Food -30, Fuel -20 and [Savings] -50 give a -50
     * withdrawal with two categories plus a -50 transfer to Savings.
     */
    public void recalculateTransactionsSplitPayments()
    {
        ArrayList<FDITransaction> newTransactionsArray = null;
        ArrayList<FDITransaction> objectsToRemove = null;

        DecimalFormat formatter = null;
        // Amount texts are rebuilt with the detected decimal separator, no grouping and up to
        // three decimals; for example, -12.5 with a comma separator gives -12,5.
        if(this.transactionsAmountDecimalSeparator != null)
        {
            DecimalFormat filter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            DecimalFormatSymbols newSymbols = filter.getDecimalFormatSymbols();
            newSymbols.setDecimalSeparator(transactionsAmountDecimalSeparator.charAt(0));

            formatter = new DecimalFormat("###,###.###", newSymbols);
            formatter.setGroupingUsed(false);
        }

        for (int accountIdx = 0; accountIdx < this.accountsArray.size(); accountIdx++)
        {
            FDIAccount account = this.accountsArray.get(accountIdx);
            newTransactionsArray = null;
            newTransactionsArray = new ArrayList<FDITransaction>();

            objectsToRemove = null;
            objectsToRemove = new ArrayList<FDITransaction>();

            if(account.transactionsArray != null)
            {
                for (int idx = 0; idx < account.transactionsArray.size(); idx++)
                {
                    FDITransaction t = account.transactionsArray.get(idx);
                    // Only transactions that have split lines are rewritten.
                    if(t.categoriesNames.size() > 0)
                    {
                        Map<String, Number> withdrawCategoriesDictionary = new HashMap<String, Number>();
                        Map<String, Number> depositCategoriesDictionary = new HashMap<String, Number>();
                        double totalWithdrawAmount = 0;
                        double totalDepositAmount = 0;
                        Number amountNumber = null;
                        String descriptionStr = null;
                        if(t.categoriesNames != null)
                        {
                            for (int categoryIdx = 0; categoryIdx < t.categoriesNames.size(); categoryIdx++)
                            {
                                String splitCategoryName = t.categoriesNames.get(categoryIdx);
                                // categoriesMoney must already hold Numbers at this point; the
                                // amount recalculation converts them before this method runs.
                                amountNumber = (Number) t.categoriesMoney.get(categoryIdx);
                                // descriptionStr keeps the latest memo read. New transactions use
                                // it, or the parent's description when it is null.
                                if(categoryIdx < t.categoriesMemo.size())
                                {
                                    descriptionStr = t.categoriesMemo.get(categoryIdx);
                                }

                                // Zero splits are dropped before they are classed, so a
                                // transaction whose splits are all zero ends with neither total
                                // and is removed.
                                if (Math.abs(amountNumber.doubleValue()) < 0.0001) continue;
                                String trimmedCategoryName = splitCategoryName.trim();
                                // A name such as [Savings] becomes a transfer to Savings. [] is
                                // only two characters, so it is treated as a normal category name.
                                if(trimmedCategoryName.length() > 2 && (trimmedCategoryName.charAt(0) == '[') && (trimmedCategoryName.charAt(trimmedCategoryName.length() - 1) == ']'))
                                {
                                    // a split in brackets is a transfer to another account
                                    FDITransaction splitTransaction = new FDITransaction();
                                    splitTransaction.transferAccountName = trimmedCategoryName.substring(1, trimmedCategoryName.length() - 1);
                                    if(descriptionStr instanceof String)
                                    {
                                        splitTransaction.desc = descriptionStr;
                                    }
                                    else
                                    {
                                        splitTransaction.desc = t.desc;
                                    }
                                    splitTransaction.setDate(t.getDate());
                                    splitTransaction.dateStr = t.dateStr;
                                    splitTransaction.setAmount(amountNumber.doubleValue());
                                    newTransactionsArray.add(splitTransaction);
                                }
                                else
                                {
                                    if (amountNumber.doubleValue() < 0)
                                    {
                                        totalWithdrawAmount += amountNumber.doubleValue();
                                        Number currentAmount = withdrawCategoriesDictionary.get(splitCategoryName);
                                        // Repeated names are summed, so Food -10 and Food -5 give
                                        // Food -15.
                                        withdrawCategoriesDictionary.put(
                                                splitCategoryName, (currentAmount != null) ?
                                                NumberHelper.doubleNumber(currentAmount.doubleValue() + amountNumber.doubleValue()) :
                                                amountNumber);
                                    }
                                    else
                                    {
                                        totalDepositAmount += amountNumber.doubleValue();
                                        Number currentAmount = depositCategoriesDictionary.get(splitCategoryName);
                                        depositCategoriesDictionary.put(
                                                splitCategoryName, (currentAmount != null) ?
                                                NumberHelper.doubleNumber(currentAmount.doubleValue() + amountNumber.doubleValue()) :
                                                amountNumber);
                                    }
                                }
                            }
                        }

                        // The name and money lists are filled by two passes over the same
                        // unchanged map, so their entry order matches.
                        if (withdrawCategoriesDictionary.size() > 0 && depositCategoriesDictionary.size() > 0)
                        {
                            // The original transaction keeps the withdrawal side: its amount
                            // becomes the negative total and its text is rebuilt.
                            t.setAmount(totalWithdrawAmount);
                            if (formatter != null)
                            {
                                t.amountStr = formatter.format(NumberHelper.doubleNumber(t.getAmount()));
                            }
                            else
                            {
                                t.amountStr = "" + t.getAmount();
                            }
                            t.categoriesNames = new ArrayList<String>();
                            for (Map.Entry<String, Number> entry : withdrawCategoriesDictionary.entrySet())
                            {
                                String categoryName = entry.getKey();
                                t.categoriesNames.add(categoryName);
                            }
                            t.categoriesMoney = new ArrayList<>();
                            for (Map.Entry<String, Number> entry : withdrawCategoriesDictionary.entrySet())
                            {
                                Number money = entry.getValue();
                                t.categoriesMoney.add(money);
                            }
                            // Split memos no longer line up with the merged names, so they are
                            // cleared.
                            t.categoriesMemo = null;

                            FDITransaction tDeposit = new FDITransaction();
                            if(descriptionStr instanceof String)
                            {
                                tDeposit.desc = descriptionStr;
                            }
                            else
                            {
                                tDeposit.desc = t.desc;
                            }

                            // The deposit copies payee, date and date text from the parent, so
                            // both halves import on the same day.
                            tDeposit.payeeName = t.payeeName;
                            tDeposit.setDate(t.getDate());
                            tDeposit.dateStr = t.dateStr;
                            tDeposit.setAmount(amountNumber.doubleValue());
                            tDeposit.setAmount(totalDepositAmount);
                            tDeposit.categoriesNames = new ArrayList<String>();
                            for (Map.Entry<String, Number> entry : depositCategoriesDictionary.entrySet())
                            {
                                String categoryName = entry.getKey();
                                tDeposit.categoriesNames.add(categoryName);
                            }
                            tDeposit.categoriesMoney = new ArrayList<>();
                            for (Map.Entry<String, Number> entry : depositCategoriesDictionary.entrySet())
                            {
                                Number money = entry.getValue();
                                tDeposit.categoriesMoney.add(money);
                            }

                            newTransactionsArray.add(tDeposit);
                        }
                        else if (withdrawCategoriesDictionary.size() > 0)
                        {
                            //withdraw
                            t.setAmount(totalWithdrawAmount);
                            if (formatter != null)
                            {
                                t.amountStr = formatter.format(NumberHelper.doubleNumber(t.getAmount()));
                            }
                            else
                            {
                                t.amountStr = "" + t.getAmount();
                            }
                            t.categoriesNames = new ArrayList<String>();
                            for (Map.Entry<String, Number> entry : withdrawCategoriesDictionary.entrySet())
                            {
                                String categoryName = entry.getKey();
                                t.categoriesNames.add(categoryName);
                            }
                            t.categoriesMoney = new ArrayList<>();
                            for (Map.Entry<String, Number> entry : withdrawCategoriesDictionary.entrySet())
                            {
                                Number money = entry.getValue();
                                t.categoriesMoney.add(money);
                            }
                            t.categoriesMemo = null;
                        }
                        else if (depositCategoriesDictionary.size() > 0)
                        {
                            //deposit
                            t.setAmount(totalDepositAmount);
                            if (formatter != null)
                            {
                                t.amountStr = formatter.format(NumberHelper.doubleNumber(t.getAmount()));
                            }
                            else
                            {
                                t.amountStr = "" + t.getAmount();
                            }
                            t.categoriesNames = new ArrayList<String>();
                            for (Map.Entry<String, Number> entry : depositCategoriesDictionary.entrySet())
                            {
                                String categoryName = entry.getKey();
                                t.categoriesNames.add(categoryName);
                            }
                            t.categoriesMoney = new ArrayList<>();
                            for (Map.Entry<String, Number> entry : depositCategoriesDictionary.entrySet())
                            {
                                Number money = entry.getValue();
                                t.categoriesMoney.add(money);
                            }
                            t.categoriesMemo = null;
                        }
                        else
                        {
                            // Removal waits until after the loop, because removing while indexing
                            // would skip the next transaction.
                            objectsToRemove.add(t);
                        }
                        // Bracketed splits were turned into separate transactions, so the parent
                        // stops being a transfer itself.
                        t.transferAccountName = null;
                    }
                }
            }

            // New transactions are appended after the loop, so they are not processed again, and
            // removals happen last.
            account.transactionsArray.addAll(newTransactionsArray);
            account.transactionsArray.removeAll(objectsToRemove);
        }
    }

    /**
     * A pattern is acceptable when it contains the detected separator, its year width matches the
     * dates, and every date parses with it. Any date part of four or more characters needs yyyy,
     * and a yyyy pattern needs such a part. Example: 15/03/2021 rejects dd/MM/yy because of its
     * four-digit part.
     */
    public boolean isDateFormatAcceptable(String dateFormat)
    {
        if(this.transactionsDatesSeparator != null && (dateFormat.indexOf(this.transactionsDatesSeparator) == NSNotFound)) return false;

        String separator = this.transactionsDatesSeparator;
        if(dateFormat == null) return false;

        // The check is case-insensitive, so YYYY also counts.
        boolean dateFormatContainsYearFourSymbols = dateFormat.toLowerCase().indexOf("yyyy") != NSNotFound;

        boolean result = true;
        for (FDIAccount account : this.accountsArray())
        {
            if(account != null && account.transactionsArray != null)
            {
                for (FDITransaction f : account.getTransactionsArray())
                {
                    if(separator != null)
                    {
                        int maxSymbols = 0;
                        // The longest date part shows whether the dates carry a four-digit year.
                        String[] substrings = StringsHelper.customSplitFromString(f.dateStr, separator);
                        for (int i = 0; i < substrings.length; i++)
                        {
                            String substring = substrings[i];
                            if(substring.length() > maxSymbols)
                            {
                                maxSymbols = substring.length();
                            }
                        }

                        if((!dateFormatContainsYearFourSymbols) && (maxSymbols >= 4))
                        {
                            result = false;
                            break;
                        }
                        if(dateFormatContainsYearFourSymbols && (maxSymbols < 4))
                        {
                            result = false;
                            break;
                        }
                    }

                    // The final check parses each raw date string with the candidate; one failure
                    // rejects the pattern.
                    if(DateHelper.dateFromString(f.dateStr, dateFormat) == null)
                    {
                        result = false;
                        break;
                    }
                }
            }
            if(!result) break;
        }
        return result;
    }

    /**
     * Builds the names of the payees to import. Each String link is added once, at its first
     * position. For each CreateNew code, the name at the same index of a sorted copy of
     * payeesArray is added. Other codes add nothing. The result is the index space for
     * linkedPayeesCategoriesArray.
     */
    public List getUniquePayeesArray()
    {
        List<Object> resultArray = new ArrayList<Object>();

        List<String> payees = new ArrayList<String>();
        if(this.payeesArray != null) payees.addAll(this.payeesArray);
        // Sorting happens on a copy, so payeesArray keeps its order.
        Collections.sort(payees);
        for (int i = 0; i < this.linkedPayeesArray.size(); i++)
        {
            if(this.linkedPayeesArray.get(i) instanceof String)
            {
                String linkedPayeeName = (String) this.linkedPayeesArray.get(i);
                // indexOf finds the first position, so a name linked from several file payees is
                // added only once.
                if(i == this.linkedPayeesArray.indexOf(linkedPayeeName))
                {
                    resultArray.add(this.linkedPayeesArray.get(i));
                }
            }
            if((this.linkedPayeesArray.get(i) instanceof Number) && (((Number) this.linkedPayeesArray.get(i)).intValue() == PayeesImportOptionsEnum.PayeesImportOptionCreateNew))
            {
                resultArray.add(payees.get(i));
            }
        }
        return resultArray;
    }

    /**
     * Finds the first file category whose full name matches and whose type bit overlaps amountSign
     * (1 for expense, 2 for income), then returns its linked Category if there is one. Example: an
     * expense Food and an income Food can both exist; a negative amount passes 1 and picks the
     * expense one.
     */
    private Category getLinkedCategoryForImportCategory(String categoryNameStr, int amountSign)
    {
        if(categoryNameStr == null) return null;

        Object linkedCategory = null;
        int idx = NSNotFound;
        for (int i = 0; i < this.categoriesArray.size(); i++)
        {
            FDICategory fdiCategory = this.categoriesArray.get(i);
            // 1 = expense, 2 = income
            int categoryType = (fdiCategory.isExpense()) ? Category.CategoryTypeEnum.CategoryTypeExpenses : Category.CategoryTypeEnum.CategoryTypeIncomes;
            boolean isCategoryFound = fdiCategory.getFullName().equals(categoryNameStr) && ((amountSign & categoryType) != 0);
            if(isCategoryFound)
            {
                idx = i;
                break;
            }
        }

        if(idx != NSNotFound)
        {
            // linkedCategoriesArray is indexed like categoriesArray. After importCategories, a
            // CreateNew slot holds the created Category.
            linkedCategory = this.linkedCategoriesArray.get(idx);
            if(linkedCategory instanceof Category)
            {
                return (Category) linkedCategory;
            }
        }
        return null;
    }

    /**
     * Maps a name through the unique payee list to linkedPayeesCategoriesArray. Returns null when
     * the name is absent, when its index is beyond that list, or when the entry there is not a
     * Category.
     */
    private Category getLinkedCategoryForImportPayee(String payeeName)
    {
        if(payeeName == null) return null;

        Object linkedCategoryOrPayee = null;

        List<Object> uniquePayees = this.getUniquePayeesArray();
        // A file name whose link was a code other than CreateNew is not in the unique list, so it
        // gets no category.
        int linkedPayeeIdx = uniquePayees.indexOf(payeeName);

        if(linkedPayeeIdx != -1)
        {
            if(linkedPayeeIdx < this.linkedPayeesCategoriesArray.size())
                linkedCategoryOrPayee = this.linkedPayeesCategoriesArray.get(linkedPayeeIdx);
            if(linkedCategoryOrPayee instanceof Category)
            {
                return (Category) linkedCategoryOrPayee;
            }
        }

        return null;
    }

    /**
     * Resolves a file payee name to the name to store. That is the linked existing name, the file
     * name itself for CreateNew, or null for any other code or an unknown name.
     */
    private String getLinkedPayeeNameForImportPayee(String payeeName)
    {
        if(payeeName == null || this.payeesArray == null) return null;

        Object linkedNameStrOrPayee = null;

        // This index also works for linkedPayeesArray, because the two lists pair by position.
        int linkedPayeeIdx = this.payeesArray.indexOf(payeeName);
        if(linkedPayeeIdx != NSNotFound)
        {
            linkedNameStrOrPayee = this.linkedPayeesArray.get(linkedPayeeIdx);
            if(linkedNameStrOrPayee instanceof String)
            {
                return (String) linkedNameStrOrPayee;
            }
            else
            {
                // Non-String entries are cast to Number; any code other than CreateNew gives null.
                if(((Number) linkedNameStrOrPayee).intValue() == PayeesImportOptionsEnum.PayeesImportOptionCreateNew)
                {
                    return payeeName;
                }
            }
        }

        return null;
    }

    /**
     * Collects the signs of every transaction whose payee, after following linkedPayeesArray,
     * equals importPayeeName. Zero counts as positive. Only negatives give expense and only
     * positives give income. Anything else, including no match at all, gives all.
     */
    public int categoriesTypeForImportPayeeName(String importPayeeName)
    {
        boolean negativeTransactionFound = false;
        boolean positiveTransactionFound = false;

        if(this.accountsArray != null)
        {
            for (FDIAccount account : this.accountsArray)
            {
                for (FDITransaction transaction : account.getTransactionsArray())
                {
                    int payeeIndex = NSNotFound;
                    payeeIndex = this.payeesArray.indexOf(transaction.payeeName);
                    if(payeeIndex == NSNotFound) continue;

                    String payeeName = null;
                    // A String link replaces the file name before the comparison, so several file
                    // names linked to one payee all count.
                    if(linkedPayeesArray.get(payeeIndex) instanceof String)
                    {
                        payeeName = (String) linkedPayeesArray.get(payeesArray.indexOf(transaction.payeeName));
                    }
                    else
                    {
                        payeeName = transaction.payeeName;
                    }

                    if(!payeeName.equals(importPayeeName)) continue;

                    if(transaction.getAmount() < 0)
                    {
                        negativeTransactionFound = true;
                    }
                    else
                    {
                        positiveTransactionFound = true;
                    }
                }
            }
        }
        // 1 = expense, 2 = income, otherwise both
        if(negativeTransactionFound && !positiveTransactionFound) return Category.CategoryTypeEnum.CategoryTypeExpenses;
        if(!negativeTransactionFound && positiveTransactionFound) return Category.CategoryTypeEnum.CategoryTypeIncomes;
        return Category.CategoryTypeEnum.CategoryTypeAll;
    }

    /**
     * Parsing hook run on the loading thread; subclasses fill accountsArray and the name lists
     * here. The base version only logs and returns false.
     */
    public boolean loadFromSourceData()
    {
        Log.e("obdetra", "Should be implemented in child class.");
        return false;
    }

    /**
     * Starts loading on a new thread and checks on it 300 ms later. onInitialDataLoadingTimer
     * keeps rescheduling on the same Timer until the thread has ended.
     */
    public void loadFromSourceDataInBackgroundThread()
    {
        this.dataLoadingThread = new DataLoadingThread("loadingDataThread");
        this.dataLoadingThread.start();

        // The Timer's own thread runs the check and, later, all post-load processing and the
        // delegate callback.
        final Timer t = new Timer();
        t.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                onInitialDataLoadingTimer(t);
            }
        }, 300);
    }

    /**
     * Runs on the Timer's thread. Once loading has ended, it first drops ignored payees. For QIF
     * files it detects the date format before collecting acceptable formats, which need the
     * separator. It parses amounts before splitting transactions, which reads the parsed split
     * amounts. The delegate is called without a null check, so it must be set before loading ends.
     */
    public void onInitialDataLoadingTimer(Timer t)
    {
        if(!this.isLoadingFromSourceIsFinished())
        {
            t.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    onInitialDataLoadingTimer(t);
                }
            }, 300);
        }
        else
        {
            this.removeIgnoredPayeesNames();
            if(this instanceof QIFImporter)
            {
                this.findoutDateFormatAndRecalculateTransactionsDates();
                this.findoutAcceptableDateFormats();
                this.findOutAmountFormatAndRecalculateTransactionsAmount();
                this.recalculateTransactionsSplitPayments();
            }
            else
            {
                this.transactionsDatesFormat = "yyyy/DD/mm";
            }
            if(this instanceof OFXImporter)
            {
                try
                {
                    // Failures in amount detection for OFX are swallowed, so the delegate still
                    // gets its callback.
                    this.findOutAmountFormatAndRecalculateTransactionsAmount();
                } catch (Exception e)
                {
                }
            }
            // Reset so that sign reversal can run again on the links chosen after this load.
            this.shouldReverseSignAllTransactions = false;

            this.delegate.financeDataImporterDidFinishDataLoadingWithResult(this, this.isLoadingFromSourceIsSuccessfull());
        }
    }

    /**
     * Only valid after loadFromSourceDataInBackgroundThread has created the thread.
     */
    public boolean isLoadingFromSourceIsFinished()
    {
        return !this.dataLoadingThread.isAlive();
    }

    public boolean isLoadingFromSourceIsSuccessfull()
    {
        return this.isThreadDataLoadSuccessfull;
    }

    /**
     * Tests every candidate pattern for the current separator, plus the detected pattern if it is
     * not already among them. It keeps those that parse all dates, and the contains test drops
     * candidates listed twice, such as dd/MM''yy.
     */
    public void findoutAcceptableDateFormats()
    {
        ArrayList<String> resultFormats = new ArrayList<String>();
        List<String> dateFormats = this.dateFormatsWithSeparator(this.transactionsDatesSeparator);
        if(this.transactionsDatesFormat != null && !dateFormats.contains(this.transactionsDatesFormat)) dateFormats.add(this.transactionsDatesFormat);
        for (String dateFormat : dateFormats)
        {
            if(!resultFormats.contains(dateFormat))
            {
                if(this.isDateFormatAcceptable(dateFormat))
                {
                    resultFormats.add(dateFormat);
                }
            }
        }
        this.transactionsAcceptableDatesFormats = resultFormats;
    }

    /**
     * Builds sixteen patterns around the separator: numeric MM and three-letter MMM months, four-
     * and two-digit years, each in four part orders. With - the first is MM-dd-yyyy. Fixed
     * patterns follow.
     */
    public List<String> dateFormatsWithSeparator(String separator)
    {
        String f1 = "MM" + separator + "dd" + separator + "yyyy";
        String f2 = "dd" + separator + "MM" + separator + "yyyy";
        String f3 = "yyyy" + separator + "dd" + separator + "MM";
        String f4 = "yyyy" + separator + "MM" + separator + "dd";

        String f5 = "dd" + separator + "MM" + separator + "yy";
        String f6 = "MM" + separator + "dd" + separator + "yy";
        String f7 = "yy" + separator + "dd" + separator + "MM";
        String f8 = "yy" + separator + "MM" + separator + "dd";

        String f9 = "MMM" + separator + "dd" + separator + "yyyy";
        String f10 = "dd" + separator + "MMM" + separator + "yyyy";
        String f11 = "yyyy" + separator + "dd" + separator + "MMM";
        String f12 = "yyyy" + separator + "MMM" + separator + "dd";

        String f13 = "dd" + separator + "MMM" + separator + "yy";
        String f14 = "MMM" + separator + "dd" + separator + "yy";
        String f15 = "yy" + separator + "dd" + separator + "MMM";
        String f16 = "yy" + separator + "MMM" + separator + "dd";

        ArrayList<String> dateFormats = new ArrayList<String>();
        dateFormats.add(f1);
        dateFormats.add(f2);
        dateFormats.add(f3);
        dateFormats.add(f4);
        dateFormats.add(f5);
        dateFormats.add(f6);
        dateFormats.add(f7);
        dateFormats.add(f8);
        dateFormats.add(f9);
        dateFormats.add(f10);
        dateFormats.add(f11);
        dateFormats.add(f12);
        dateFormats.add(f13);
        dateFormats.add(f14);
        dateFormats.add(f15);
        dateFormats.add(f16);
        // The fixed patterns have no separator, use quote-style years, or use the MMM dd, yyyy
        // form. The MMM block repeats them with abbreviated month names.
        dateFormats.add("yyMMdd");
        dateFormats.add("yyddMM");
        dateFormats.add("MMddyyyy");
        dateFormats.add("ddMMyyyy");
        dateFormats.add("yyyyMMdd");
        dateFormats.add("yyyyddMM");
        dateFormats.add("MM/dd''yy");
        dateFormats.add("dd/MM''yy");
        dateFormats.add("dd.MM''yyyy");
        dateFormats.add("dd/MM''yyyy");
        dateFormats.add("dd.MM''yy");
        dateFormats.add("dd/MM''yy");
        dateFormats.add("MM.dd''yyyy");
        dateFormats.add("MM/dd''yyyy");
        dateFormats.add("MM.dd''yy");
        dateFormats.add("MM/dd''yy");
        dateFormats.add("MMM dd, yyyy");

        dateFormats.add("yyMMMdd");
        dateFormats.add("yyddMMM");
        dateFormats.add("MMMddyyyy");
        dateFormats.add("ddMMMyyyy");
        dateFormats.add("yyyyMMMdd");
        dateFormats.add("yyyyddMMM");
        dateFormats.add("MMM/dd''yy");
        dateFormats.add("dd/MMM''yy");
        dateFormats.add("dd.MMM''yyyy");
        dateFormats.add("dd/MMM''yyyy");
        dateFormats.add("dd.MMM''yy");
        dateFormats.add("dd/MMM''yy");
        dateFormats.add("MMM.dd''yyyy");
        dateFormats.add("MMM/dd''yyyy");
        dateFormats.add("MMM.dd''yy");
        dateFormats.add("MMM/dd''yy");

        return dateFormats;
    }

    /**
     * Drops empty and ignore-listed names from payeesArray, and clears those names on transactions
     * so they import without a payee.
     */
    protected void removeIgnoredPayeesNames()
    {
        if(this.payeesArray != null)
        {
            List<String> filteredPayees = new ArrayList<String>();
            // A name is kept only if it is not on the manager's ignore list and is not empty.
            for (String payeeName : this.payeesArray)
            {
                if(!ObdeTraManager.sharedManager().isPayeeNameInIgnoreList(payeeName) && !payeeName.isEmpty())
                {
                    filteredPayees.add(payeeName);
                }
            }
           // Clearing and refilling keeps the same list object, so other references to payeesArray
           // see the filtered names.
           this.payeesArray.clear();
           this.payeesArray.addAll(filteredPayees);
        }
        if(this.accountsArray != null)
        {
            for (FDIAccount account : this.accountsArray)
            {
                if(account != null && account.transactionsArray != null)
                {
                    for (FDITransaction transaction : account.transactionsArray)
                    {
                        if(ObdeTraManager.sharedManager().isPayeeNameInIgnoreList(transaction.payeeName))
                        {
                            transaction.payeeName = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates stored transactions for each parsed account that has a linked Account, taking
     * transactions from index startImportCount up to startImportCount + totalImportCount. Each
     * transaction gets a date, a possible opening-balance skip, duplicate handling, and resolved
     * payee, tags and categories. It then becomes a transfer, a withdrawal or a deposit. Transfers
     * already created from the other side in this run are skipped, and an existing stored transfer
     * is updated instead of duplicated.
     */
    public boolean importAccounts(int startImportCount, int totalImportCount)
    {
        Transaction transaction = null;

        List<FDITransaction> parsedTransactionsArray = new ArrayList<FDITransaction>();
        List<FDIAccount> parsedTransactionsAccountsArray = new ArrayList<FDIAccount>();
        List<Transaction> parsedStoredTransactionsArray = new ArrayList<Transaction>();
        // Balance recalculation is suspended for every linked account while transactions are
        // written, and resumed after the last account.
        for (int i = 0; i < this.accountsArray.size(); i++)
        {
            Account account = this.linkedAccountsArray.get(i);
            if(account != null)
            {
                if(account instanceof Account)
                {
                    account.disableBalanceRecalculate();
                }
            }
        }

        // Counts accounts as well as transactions, matching the step total worked out in
        // importFile.
        int importedTransactionsCount = 0;
        // String.split below treats this separator as a regular expression.
        String tagsSeparator = ObdeTraManager.sharedManager().getUser().getAppSettings().tagsSeparator();
        for (int idx = 0; idx < this.accountsArray.size(); idx++)
        {
            importedTransactionsCount++;
            FDIAccount account = this.accountsArray.get(idx);
            // A null link skips the whole account, though the account still counts one progress
            // step.
            Account linkedAccount = this.linkedAccountsArray.get(idx);

            if(linkedAccount != null)
            {
                // The parsed account's import link ID is stored on the linked account.
                linkedAccount.addImportLinkID(account.importLinkID());
                DatabaseLayer.getSharedLayer().updateEntity(linkedAccount);

               ArrayList<Category> subcategoriesArray = new ArrayList<Category>();
                ArrayList<Double> subcategoriesMoneyArray = new ArrayList<Double>();

                // Gives same-day transactions staggered times in dateOrdered, so they keep file
                // order once stored.
                updateTransactionDatesForStoringInRightOrder(account.transactionsArray);

                if(account.transactionsArray != null)
                {
                    // Reset per account, so the opening-balance test runs once for each account.
                    boolean needToCheckForDuplicates = true;
                    for (int transactionIndex = startImportCount; transactionIndex < (startImportCount + totalImportCount) && transactionIndex < account.transactionsArray.size(); transactionIndex++)
                    {
                        FDITransaction fdiTransaction = account.transactionsArray.get(transactionIndex);
                        importedTransactionsCount++;

                        // Prefers the staggered time, then the plain date, then the next
                        // transaction's date, then the previous one's, and finally the current
                        // time.
                        Date date = null;
                        if(fdiTransaction.dateOrdered != null)
                        {
                            date = fdiTransaction.dateOrdered;
                        }
                        else
                        {
                            date = fdiTransaction.getDate();
                        }
                        // Neighbours are found by position in the file, not by date.
                        if(date == null)
                        {
                            FDITransaction nextTransaction = null;
                            if((transactionIndex + 1) < account.transactionsArray.size()) nextTransaction = account.transactionsArray.get(transactionIndex + 1);
                            if(nextTransaction != null && nextTransaction.dateOrdered != null)
                            {
                                date = nextTransaction.dateOrdered;
                            }
                            else if(nextTransaction != null)
                            {
                                date = nextTransaction.getDate();
                            }
                            if(date == null)
                            {
                                FDITransaction prevTransaction = null;
                                if(transactionIndex > 0) prevTransaction = account.transactionsArray.get(transactionIndex - 1);
                                if(prevTransaction != null && prevTransaction.dateOrdered != null)
                                {
                                    date = prevTransaction.dateOrdered;
                                }
                                else if(prevTransaction != null)
                                {
                                    date = prevTransaction.getDate();
                                }
                                if(date == null) date = new Date();
                            }
                        }
                        // The category lists are reused for each transaction and must be emptied
                        // first.
                        subcategoriesArray.clear();
                        subcategoriesMoneyArray.clear();

                        // the first transaction of an empty account may be its opening balance
                        boolean shouldImportThisTransaction = true;
                        if(needToCheckForDuplicates)
                        {
                            // Only the first transaction handled per account is tested, and only
                            // if it is not a real transfer. If the stored account has no
                            // transactions yet and its balance equals this amount within 0.0001,
                            // the line is taken as the opening balance and skipped. Example: a
                            // credit card shown by balance, with limit 1000 and balance 200, has
                            // 800 available, so a first amount of 800 is also skipped.
                            if(fdiTransaction.transferAccountName == null || this.notATransferAccountsNames.contains(fdiTransaction.transferAccountName))
                            {
                                if(!ObdeTraManager.sharedManager().getCurrentDataAccessor().fetchAccountsHaveTransactions(linkedAccount))
                                {
                                    if(Math.abs(linkedAccount.getBallance() - fdiTransaction.getAmount()) <= 0.0001)
                                    {
                                        shouldImportThisTransaction = false;
                                    }
                                    else
                                    {
                                        if(linkedAccount.getAccountType().equals("CreditCardAccount"))
                                        {
                                            if(linkedAccount.getInfoDisplayMode().intValue() == Account.CreditCardAccountBalanceDisplayModeEnum.CreditCardAccountBalanceDisplayModeBalance)
                                            {
                                                double accountAvailableBallance = linkedAccount.getCreditLimit() - linkedAccount.getBallance();
                                                // A negative available amount is treated as zero.
                                                if(accountAvailableBallance < 0.0001) accountAvailableBallance = 0;
                                                if(Math.abs(accountAvailableBallance - fdiTransaction.getAmount()) <= 0.0001)
                                                {
                                                    shouldImportThisTransaction = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Cleared after the first transaction whatever the outcome, including
                            // for transfers.
                            needToCheckForDuplicates = false;
                        }
                        if(!shouldImportThisTransaction)
                        {
                            if(this.delegate != null)
                            {
                                this.delegate.financeDataImporterProgress(startImportCount + importedTransactionsCount, totalImportCount);
                            }
                            continue;
                        }

                        // Only DontImport and ClearAndReconcile are handled here. A Duplicate
                        // choice falls through, and the transaction is created like any other.
                        if(this.duplicateImportTransactionsArray.contains(fdiTransaction))
                        {
                            int duplicateIdx = this.duplicateImportTransactionsArray.indexOf(fdiTransaction);
                            Number option = this.duplicateTransactionsOptionsArray.get(duplicateIdx);
                            if(option.intValue() == TransactionsImportOptionsEnum.TransactionsImportOptionDontImport)
                            {
                                if(this.delegate != null)
                                {
                                    this.delegate.financeDataImporterProgress(startImportCount + importedTransactionsCount, totalImportCount);
                                }
                                continue;
                            }
                            else if(option.intValue() == TransactionsImportOptionsEnum.TransactionsImportOptionClearAndReconcile)
                            {
                                // The stored match is cleared if pending and marked reconciled,
                                // instead of a copy being created.
                                Transaction t = this.duplicateTransactionsArray.get(duplicateIdx);
                                if(t.getStatus().intValue() == Transaction.TransactionStatusEnum.TransactionStatusPending)
                                {
                                    ObdeTraManager.sharedManager().clearTransaction(t);
                                }
                                t.setReconciled(true);
                                ObdeTraManager.sharedManager().saveData();
                                if(this.delegate != null)
                                {
                                    this.delegate.financeDataImporterProgress(startImportCount + importedTransactionsCount, totalImportCount);
                                }
                                continue;
                            }
                        }

                        // payeeName is the stored name, or null when the file payee is not
                        // imported, in which case null is passed on.
                        String payeeName = getLinkedPayeeNameForImportPayee(fdiTransaction.getPayeeName());
                        ArrayList<String> tagsArray = new ArrayList<String>();
                        if (fdiTransaction.tagNames != null)
                        {
                            // Tags are trimmed, empty ones dropped and repeats removed, keeping
                            // the first order. food, Food, food with a comma separator gives food
                            // and Food.
                            String[] tagsArr = fdiTransaction.tagNames.split(tagsSeparator);
                            tagsArray.addAll(Arrays.asList(tagsArr));
                        }

                        ArrayList<String> checkedTags = new ArrayList<String>();
                        for (String tag: tagsArray) {
                            tag = tag.trim();
                            if (tag.length() > 0) {
                                if (checkedTags.indexOf(tag) == -1) {
                                    checkedTags.add(tag);
                                }
                            }
                        }
                        tagsArray = checkedTags;

                        // Each split name resolves to a stored category of the type matching the
                        // transaction's sign. Splits landing on the same category add up as
                        // absolute values, so -10 and -5 on Food give 15. Unresolved splits only
                        // report progress.
                        for (int j = 0; j < fdiTransaction.categoriesNames.size(); j++)
                        {
                            String categoryNameStr = fdiTransaction.categoriesNames.get(j);
                            Number categoryMoney = (Number) fdiTransaction.categoriesMoney.get(j);
                            // 1 = expense, 2 = income
                            int categoryType = (fdiTransaction.getAmount() < 0) ? Category.CategoryTypeEnum.CategoryTypeExpenses : Category.CategoryTypeEnum.CategoryTypeIncomes;
                            // The sign picks the type: negative amounts look for expense
                            // categories and the rest for income.
                            Category subcategory = this.getLinkedCategoryForImportCategory(categoryNameStr, categoryType);
                            if(subcategory == null)
                            {
                                if(this.delegate != null)
                                {
                                    this.delegate.financeDataImporterProgress(startImportCount + importedTransactionsCount, totalImportCount);
                                }
                            }
                            else
                            {
                                // The category list and the money list are kept parallel.
                                int subcategoryIdx = subcategoriesArray.indexOf(subcategory);
                                if(subcategoryIdx != NSNotFound)
                                {
                                    subcategoriesMoneyArray.set(subcategoryIdx, NumberHelper.doubleNumber(subcategoriesMoneyArray.get(subcategoryIdx).doubleValue() + Math.abs(categoryMoney.doubleValue())));
                                }
                                else
                                {
                                    subcategoriesArray.add(subcategory);
                                    subcategoriesMoneyArray.add(NumberHelper.doubleNumber(Math.abs(categoryMoney.doubleValue())));
                                }
                            }
                        }

                        // Without any resolved split, the payee's default category takes the full
                        // amount, but only when its type matches the sign.
                        if(subcategoriesArray.size() <= 0 && payeeName != null)
                        {
                            Category linkedCategory = this.getLinkedCategoryForImportPayee(fdiTransaction.getPayeeName());
                            if(linkedCategory != null)
                            {
                                int categoryTypeForPayeeName = (fdiTransaction.getAmount() < 0) ? Category.CategoryTypeEnum.CategoryTypeExpenses : Category.CategoryTypeEnum.CategoryTypeIncomes;
                                if(categoryTypeForPayeeName == linkedCategory.getType().intValue())
                                {
                                    subcategoriesArray.add(linkedCategory);
                                    subcategoriesMoneyArray.add(NumberHelper.doubleNumber(Math.abs(fdiTransaction.getAmount())));
                                }
                            }
                        }

                        // transactions can't use a category that has children: move them to its "Others" subcategory
                        for (int subcategoryIdx = 0; subcategoryIdx < subcategoriesArray.size(); subcategoryIdx++)
                        {
                            Category subcategorie = subcategoriesArray.get(subcategoryIdx);
                            if(subcategorie != null)
                            {
                                // The parent is swapped for its Others child, created if missing,
                                // in this transaction's list. Every stored transaction already
                                // using the parent is edited to use Others instead, with
                                // withdrawal split amounts made positive first.
                                if(subcategorie.getNumberOfChildCategories() > 0)
                                {
                                    Category otherSubcategory = ObdeTraManager.sharedManager().getOthersCategoryInCategory(subcategorie);
                                    if(otherSubcategory == null)
                                    {
                                        otherSubcategory = ObdeTraManager.sharedManager().createOthersCategoryInCategory(subcategorie);
                                    }
                                    subcategoriesArray.set(subcategoryIdx, otherSubcategory);

                                    for (Transaction t : subcategorie.transactionsArray())
                                    {
                                        // The list from categoriesArray is changed at the parent's
                                        // position and then passed to the edit call.
                                        ArrayList<Category> tSubcategoriesArray = (ArrayList<Category>) t.categoriesArray();
                                        int otherCategorysIdx = tSubcategoriesArray.indexOf(subcategorie);
                                        tSubcategoriesArray.set(otherCategorysIdx, otherSubcategory);
                                        if(t.getTransactionType().equals("WithdrawTransaction"))
                                        {
                                            ArrayList<Double> money = (ArrayList<Double>) t.categoriesMoneyArray();
                                            for (int j = 0; j < money.size(); j++)
                                            {
                                                double m = ((Number) money.get(j)).doubleValue();
                                                money.set(j, NumberHelper.doubleNumber(Math.abs(m)));
                                            }
                                            ObdeTraManager.sharedManager().editWithdrawTransaction(
                                                    t, t.getAccount(), t.getDesc(), t.getPayee().getName(), t.getOriginalCurrency(), t.getOriginalExchangeRate(), t.getOriginalAmount(), NumberHelper.doubleNumber(Math.abs(t.getAmount())), null, null,
                                                    t.getDate(),
                                                    tSubcategoriesArray,
                                                    money, null,
                                                    t.images(), null, t.tagsNames(), null);
                                        }
                                        else
                                        if(t.getTransactionType().equals("DepositTransaction"))
                                        {
                                            ObdeTraManager.sharedManager().editDepositTransaction(t, t.getAccount(), t.getDesc(), t.getPayee().getName(), t.getOriginalCurrency(), t.getOriginalExchangeRate(), t.getOriginalAmount(), t.getAmount(), null,
                                                    t.getDate(),
                                                    tSubcategoriesArray,
                                                    t.categoriesMoneyArray(), null, t.images(), t.getNotes(), t.tagsNames(),null, null, null);
                                        }
                                    }
                                }
                            }
                        }

                        transaction = null;

                        String checkbookNumber = fdiTransaction.getCheckbookNumber();

                        // A transfer target that is also in notATransferAccountsNames is imported
                        // as a plain withdrawal or deposit instead.
                        if(fdiTransaction.transferAccountName != null && !this.notATransferAccountsNames.contains(fdiTransaction.transferAccountName))
                        {
                            Account fromAccount = null;
                            boolean transactionForTransferAccountAlreadyImported = false;
                            // Finds the parsed account named as the transfer target, and its
                            // linked stored account.
                            for (FDIAccount account2 : this.accountsArray)
                            {
                                if(account2.name.equals(fdiTransaction.transferAccountName))
                                {
                                    int idx2 = this.accountsArray.indexOf(account2);
                                    Object linkedFromAccount = this.linkedAccountsArray.get(idx2);
                                    fromAccount = null;
                                    if(linkedFromAccount instanceof Account)
                                    {
                                        fromAccount = (Account) linkedFromAccount;
                                        //first check if this transaction was already imported from source account - match by date & amount
                                        for (int f = 0; f < parsedTransactionsArray.size(); f++)
                                        {
                                            FDITransaction storedTransaction = parsedTransactionsArray.get(f);
                                            // The other side of the same transfer has the opposite
                                            // amount, the same date, and names each account as the
                                            // other's target. Example: Checking -100 to Savings,
                                            // created first, matches Savings +100 from Checking on
                                            // that date, so the second line is skipped.
                                            if(Math.abs(fdiTransaction.getAmount() + storedTransaction.getAmount()) < 0.000001)
                                            {
                                                if((fdiTransaction.dateStr != null && fdiTransaction.dateStr.equals(storedTransaction.dateStr)) ||
                                                        (fdiTransaction.getDate() != null && fdiTransaction.getDate().equals(storedTransaction.getDate())))
                                                {
                                                    FDIAccount storedAccount = parsedTransactionsAccountsArray.get(f);
                                                    if(fdiTransaction.transferAccountName.equals(storedAccount.name) && storedTransaction.transferAccountName.equals(account.name))
                                                    {
                                                        transactionForTransferAccountAlreadyImported = true;
                                                        if(this.delegate != null)
                                                        {
                                                            this.delegate.financeDataImporterProgress(startImportCount + importedTransactionsCount, totalImportCount);
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Stops scanning accounts once a mirror entry is found.
                                if(transactionForTransferAccountAlreadyImported)
                                {
                                    if(this.delegate != null)
                                    {
                                        this.delegate.financeDataImporterProgress(startImportCount + importedTransactionsCount, totalImportCount);
                                    }
                                    break;
                                }
                            }
                            if(transactionForTransferAccountAlreadyImported)
                            {
                                if(this.delegate != null)
                                {
                                    this.delegate.financeDataImporterProgress(startImportCount + importedTransactionsCount, totalImportCount);
                                }
                                continue;
                            }

                            // When the target has no parsed account, or its account is not linked,
                            // fromAccount stays null and nothing is created for this line.
                            if(fromAccount != null)
                            {
                                if(linkedAccount.equals(fromAccount))
                                {
                                    //the same from account is linked with to account
                                    if(this.delegate != null)
                                    {
                                        this.delegate.financeDataImporterProgress(startImportCount + importedTransactionsCount, totalImportCount);
                                    }
                                    continue;
                                }

                                //check if a transfer between these accounts already exists for this date
                                Account withdrawAccount = fromAccount;
                                Account depositAccount = linkedAccount;

                                // A positive amount swaps the withdraw and deposit roles.
                                if(fdiTransaction.getAmount() > 0)
                                {
                                    withdrawAccount = linkedAccount;
                                    depositAccount = fromAccount;
                                }
                                // Looks for a stored transfer between the two accounts on this
                                // date; the flag passed is whether the amount is positive.
                                Transaction withdrawTransaction = ObdeTraManager.sharedManager().getTransferTransactionFromAccount(withdrawAccount, depositAccount, fdiTransaction.getDate(),
                                        fdiTransaction.getAmount() > 0);
                                // A stored transfer found from its deposit side is looked up in
                                // the parsed lists through its sender transaction.
                                Transaction parsedLookupTransaction = withdrawTransaction;
                                if((withdrawTransaction != null) && withdrawTransaction.getTransactionType().equals("TransferDepositTransaction"))
                                {
                                    parsedLookupTransaction = withdrawTransaction.getSenderTransaction();
                                }
                                int idxOfFDITransactionInParsed = -1;
                                idxOfFDITransactionInParsed = parsedStoredTransactionsArray.indexOf(parsedLookupTransaction);
                                // A transfer created earlier in this run with the same target and
                                // amount is not treated as a stored one, so the code goes on to
                                // create this line.
                                if(idxOfFDITransactionInParsed != -1)
                                {
                                    FDITransaction parsedTransaction = parsedTransactionsArray.get(idxOfFDITransactionInParsed);
                                    if(parsedTransaction.transferAccountName != null &&
                                            parsedTransaction.transferAccountName.equals(fdiTransaction.transferAccountName) &&
                                            Math.abs(parsedTransaction.getAmount() - fdiTransaction.getAmount()) < 0.00001)
                                    {
                                        withdrawTransaction = null;
                                    }
                                }

                                if(withdrawTransaction != null)
                                {
                                    //Update the stored transfer with the dates and amount of this file

                                    int fdiFromAccountIdx = -1;
                                    // The first parsed account with the target name is used;
                                    // accounts without a name are skipped.
                                    for (int f = 0; f < this.accountsArray.size(); f++)
                                    {
                                        FDIAccount a = this.accountsArray.get(f);
                                        if(a.name == null) continue;
                                        if(a.name.equals(fdiTransaction.transferAccountName))
                                        {
                                            fdiFromAccountIdx = f;
                                            break;
                                        }
                                    }
                                    Transaction recipientTransaction = null;
                                    if(fdiFromAccountIdx != -1)
                                    {
                                        FDIAccount realFDIFromAccount = this.accountsArray.get(fdiFromAccountIdx);
                                        List<FDITransaction> realFromAccountTransactions = realFDIFromAccount.getTransactionsArray();

                                        // Depending on the sign and on which side was found,
                                        // recipientTransaction becomes the other side. The
                                        // from-account's matching file line is searched by exact
                                        // date, amount and account IDs. If found, the found side
                                        // takes that line's date and the other side takes this
                                        // line's date.
                                        if((fdiTransaction.getAmount() > 0) &&
                                                withdrawTransaction.getTransactionType().equals("TransferWithdrawTransaction"))
                                        {
                                            recipientTransaction = withdrawTransaction.getRecipientTransaction();
                                            //find index of fdi transaction for from account of this imported transaction
                                            int linkedTransactionsIdx = -1;
                                            for (int k = 0; k < realFromAccountTransactions.size(); k++)
                                            {
                                                FDITransaction tr = realFromAccountTransactions.get(k);
                                                if(withdrawTransaction.getDate() != null &&
                                                        (withdrawTransaction.getDate().equals(tr.getDate()) &&
                                                                withdrawTransaction.getAmount() == tr.getAmount() &&
                                                                withdrawTransaction.getAccountId().longValue() == depositAccount.getId().longValue() &&
                                                                recipientTransaction.getAccountId().longValue() == withdrawAccount.getId().longValue())
                                                )
                                                {
                                                    linkedTransactionsIdx = k;
                                                    break;
                                                }
                                            }
                                            if(linkedTransactionsIdx != -1)
                                            {
                                                FDITransaction linkedTransaction = realFromAccountTransactions.get(linkedTransactionsIdx);
                                                Date dateOrdered = (linkedTransaction.dateOrdered != null) ? linkedTransaction.dateOrdered : linkedTransaction.getDate();
                                                if(dateOrdered != null)
                                                {
                                                    withdrawTransaction.setDate(dateOrdered);
                                                }
                                                dateOrdered = (fdiTransaction.dateOrdered != null) ? fdiTransaction.dateOrdered : fdiTransaction.getDate();
                                                if(dateOrdered != null)
                                                {
                                                    recipientTransaction.setDate(dateOrdered);
                                                }
                                            }
                                        }
                                        else
                                        if((fdiTransaction.getAmount() < 0) &&
                                                withdrawTransaction.getTransactionType().equals("TransferDepositTransaction"))
                                        {
                                            recipientTransaction = withdrawTransaction.getSenderTransaction();
                                            //find index of fdi transaction for from account of this imported transaction
                                            int linkedTransactionsIdx = -1;
                                            for (int k = 0; k < realFromAccountTransactions.size(); k++)
                                            {
                                                FDITransaction tr = realFromAccountTransactions.get(k);
                                                if(withdrawTransaction.getDate() != null &&
                                                        (withdrawTransaction.getDate().equals(tr.getDate()) &&
                                                                withdrawTransaction.getAmount() == tr.getAmount() &&
                                                                withdrawTransaction.getAccountId().longValue() == depositAccount.getId().longValue() &&
                                                                recipientTransaction.getAccountId().longValue() == withdrawAccount.getId().longValue())
                                                )
                                                {
                                                    linkedTransactionsIdx = k;
                                                    break;
                                                }
                                            }
                                            if(linkedTransactionsIdx != -1)
                                            {
                                                FDITransaction linkedTransaction = realFromAccountTransactions.get(linkedTransactionsIdx);
                                                Date dateOrdered = (linkedTransaction.dateOrdered != null) ? linkedTransaction.dateOrdered : linkedTransaction.getDate();
                                                if(dateOrdered != null)
                                                {
                                                    withdrawTransaction.setDate(dateOrdered);
                                                }
                                                dateOrdered = (fdiTransaction.dateOrdered != null) ? fdiTransaction.dateOrdered : fdiTransaction.getDate();
                                                if(dateOrdered != null)
                                                {
                                                    recipientTransaction.setDate(dateOrdered);
                                                }
                                            }
                                        }
                                    }

                                    // The other side's amount becomes the file amount, its account
                                    // balance is corrected, and the line is finished without a new
                                    // transfer. If neither sign case applied, recipientTransaction
                                    // is null and a new transfer is created below.
                                    if(recipientTransaction != null)
                                    {
                                        double oldAmount = recipientTransaction.getAmount();
                                        recipientTransaction.setAmount(fdiTransaction.getAmount());

                                        ObdeTraManager.sharedManager().updateEntity(recipientTransaction);
                                        Account account2 = recipientTransaction.getAccount();
                                        // The balance moves by -old + new, so a change from -100
                                        // to -120 adds -20.
                                        account2.setBallance(NumberHelper.doubleNumber(account2.getBallance() + (-oldAmount + fdiTransaction.getAmount())));
                                        ObdeTraManager.sharedManager().updateEntity(account2);
                                        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", recipientTransaction);
                                        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", withdrawTransaction);
                                        ObdeTraManager.sharedManager().postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", account2);

                                        ObdeTraManager.sharedManager().saveData();

                                        if(this.delegate != null)
                                        {
                                            this.delegate.financeDataImporterProgress(startImportCount + importedTransactionsCount, totalImportCount);
                                        }
                                        continue;
                                    }
                                }

                                //Calculate conversion rate when adding transfer transactions from qif file
                                Number currencyConversionRate = CurrencyConverter.convertCurrency(withdrawAccount.getCurrencyName(), depositAccount.getCurrencyName(), 1.0);
                                // The rate is one unit of the withdraw currency expressed in the
                                // deposit currency. Positive amounts are divided by it, so 90 at
                                // rate 0.9 becomes 100, and the absolute value is passed on.
                                if(fdiTransaction.getAmount() > 0) fdiTransaction.setAmount(fdiTransaction.getAmount() / currencyConversionRate.doubleValue());

                                transaction = ObdeTraManager.sharedManager().createTransferTransactionFromAccount(
                                        depositAccount,
                                        withdrawAccount,
                                        fdiTransaction.getDesc(),
                                        fdiTransaction.getMemo(),
                                        NumberHelper.doubleNumber(Math.abs(fdiTransaction.getAmount())),
                                        null,
                                        (Double) currencyConversionRate,
                                        null,
                                        null,
                                        null,
                                        null,
                                        date, date, null, null, null, null, checkbookNumber, tagsArray
                                );

                                // The recipient side is handled here; the returned transaction is
                                // cleared and reconciled after the branch, like every other one.
                                transaction.getRecipientTransaction().setReconciled(true);
                                if(transaction.getRecipientTransaction().getStatus().intValue() == Transaction.TransactionStatusEnum.TransactionStatusPending)
                                {
                                    ObdeTraManager.sharedManager().clearTransaction(transaction.getRecipientTransaction());
                                }

                                // The parsed lists stay parallel. Entry f holds the file
                                // transaction, and the matching entries hold the account it came
                                // from and the created transfer. Only created transfers are added.
                                parsedTransactionsArray.add(fdiTransaction);
                                parsedTransactionsAccountsArray.add(account);
                                parsedStoredTransactionsArray.add(transaction);
                            }
                        }
                        else
                        {
                            // A zero amount is stored as a deposit.
                            if (fdiTransaction.getAmount() < 0)
                            {
                                transaction = ObdeTraManager.sharedManager().createWithdrawTransactionForAccount(
                                        linkedAccount,
                                        null,
                                        fdiTransaction.getDesc(),
                                        payeeName,
                                        linkedAccount.getCurrencyName(),
                                        Math.abs(fdiTransaction.getAmount()),
                                        1.0,
                                        NumberHelper.doubleNumber(Math.abs(fdiTransaction.getAmount())),
                                        null,
                                        date,
                                        subcategoriesArray,
                                        subcategoriesMoneyArray,
                                        checkbookNumber,
                                        null,
                                        fdiTransaction.getMemo(),
                                        tagsArray,
                                        null
                                );
                            }
                            else
                            {
                                transaction = ObdeTraManager.sharedManager().createDepositTransactionForAccount(
                                        linkedAccount,
                                        null,
                                        fdiTransaction.getDesc(),
                                        payeeName,
                                        linkedAccount.getCurrencyName(),
                                        1.0,
                                        Math.abs(fdiTransaction.getAmount()),
                                        NumberHelper.doubleNumber(Math.abs(fdiTransaction.getAmount())),
                                        null,
                                        date,
                                        subcategoriesArray,
                                        subcategoriesMoneyArray,
                                        fdiTransaction.getCheckbookNumber(),
                                        null,
                                        fdiTransaction.getMemo(),
                                        tagsArray,
                                        null
                                );
                            }
                        }

                        // Every created transaction ends up cleared and reconciled.
                        if(transaction != null)
                        {
                            if(transaction.getStatus().intValue() == Transaction.TransactionStatusEnum.TransactionStatusPending)
                            {
                                ObdeTraManager.sharedManager().clearTransaction(transaction);
                            }
                            ObdeTraManager.sharedManager().setTransactionReconciled(transaction, true);
                        }

                        if(this.delegate != null)
                        {
                            this.delegate.financeDataImporterProgress(startImportCount + importedTransactionsCount, totalImportCount);
                        }
                    }
                }
            }

            // One more progress step for the account itself.
            if(this.delegate != null)
            {
                this.delegate.financeDataImporterProgress(startImportCount + importedTransactionsCount, totalImportCount);
            }
        }

        // Recalculation is switched back on only after every account has been written.
        for (int i = 0; i < this.accountsArray.size(); i++)
        {
            Account account = this.linkedAccountsArray.get(i);
            if(account != null)
            {
                if(account instanceof Account)
                {
                    account.enableBalanceRecalculate();
                }
            }
        }

        return true;
    }

    private void updateTransactionDatesForStoringInRightOrder(List<FDITransaction> transactions)
    {
        if (transactions == null || transactions.size() == 0)
        {
            return;
        }

        // Transactions without a date are left out here; the import gives them a neighbour's date.
        FDITransaction firstTransaction = transactions.get(0);
        FDITransaction lastTransaction = transactions.get(transactions.size() - 1);
        // Date.compareTo gives -1 when the first transaction is earlier than the last, which means
        // the file lists oldest first. A result of 0 or 1, or a missing date at either end, takes
        // the descending branch below.
        int compare = (firstTransaction.getDate() == null || lastTransaction.getDate() == null) ? 0 : firstTransaction.getDate().compareTo(lastTransaction.getDate());

        Set<Date> uniqueDates = new HashSet<Date>();
        for (FDITransaction fdiTransaction : transactions)
        {
            if (fdiTransaction.getDate() != null)
                uniqueDates.add(fdiTransaction.getDate());
        }

        ArrayList<Date> orderedDates = new ArrayList<Date>(uniqueDates);
        Collections.sort(orderedDates, DateHelper.comparator);

        // spread transactions of the same date over seconds so that they keep the file order
        Calendar calendar = Calendar.getInstance();
        // Each date group is shifted on its own, so the order in which groups are visited does not
        // matter. Dates match by exact millisecond value.
        for (Date date : uniqueDates)
        {
            List<FDITransaction> fdiTransactionsForDate = new ArrayList<FDITransaction>();
            for (FDITransaction fdiTransaction : transactions)
            {
                if (fdiTransaction.getDate() != null && fdiTransaction.getDate().getTime() == date.getTime())
                {
                    fdiTransactionsForDate.add(fdiTransaction);
                }
            }

            // Groups of one keep dateOrdered unset. For larger groups, an ascending file adds 1,
            // 2, 3 seconds in file order. Otherwise the first gets n seconds and each next one
            // less, down to 1. Example: three same-day lines in a newest-first file get +3, +2 and
            // +1 seconds, so the first listed ends up latest.
            if (fdiTransactionsForDate.size() > 1)
            {
                int step = fdiTransactionsForDate.size();
                int add = -1;
                if(compare == -1)
                {
                    step = 1;
                    add = 1;
                }
                for (int i = 0; i <= fdiTransactionsForDate.size() - 1; i++, step = step + add)
                {
                    FDITransaction fdiTransaction = fdiTransactionsForDate.get(i);
                    calendar.setTime(fdiTransaction.getDate());
                    calendar.add(Calendar.SECOND, step);
                    fdiTransaction.dateOrdered = calendar.getTime();
                }
            }
        }
    }

    /**
     * Returns the first name, or the localised None label when the list is null or empty.
     */
    public String getFirstCategoryFromArray(List<String> array)
    {
        String defaultCategoryName = null;
        defaultCategoryName = AppDelegate.getContext().getResources().getString(R.string.BTN_NONE);
        String nameOfFirstCategory = defaultCategoryName;
        nameOfFirstCategory = (array == null) ? defaultCategoryName : (array.size() != 0) ?
                array.get(0) : defaultCategoryName;
        return nameOfFirstCategory;
    }

    /**
     * Strips one pair of enclosing parentheses, then keeps only digits, commas, dots and signs.
     * (1,234.50) gives 1,234.50 and USD 12.00 gives 12.00. The parentheses do not add a minus
     * sign. Returns null when nothing is left.
     */
    public String getAmountFromString(String str)
    {
        if(str.startsWith("(") && str.endsWith(")"))
        {
            str = str.replace("(", "").replace(")", "");
        }
        String amountStr = str.replaceAll("[^\\d,.+-]", "");
        if(amountStr.length() <= 0) return null;
        return amountStr;
    }

    /**
     * Turns the first comma, or failing that the first dot, into a dot and parses the result.
     * 12,50 gives 12.5. 1,234.50 becomes 1.234.50, which does not parse, so 0 is returned and
     * logged.
     */
    private double amount_to_double(String amountStr)
    {
        int idx = amountStr.indexOf(",");
        if(idx == -1) idx = amountStr.indexOf(".");
        double res;
        if(idx != -1)
        {
            StringBuilder a = new StringBuilder(amountStr);
            a.replace(idx, idx+1,".");
            try
            {
                res = Double.parseDouble(a.toString());
            }catch (Exception e) {
                Log.e(TAG, String.format("amount_to_double, Exception for amountStr: %s; error: %s", amountStr, e.getMessage()));
                res = 0;
            }
            return res;
        } else {
            try
            {
                res = Double.parseDouble(amountStr);
            }catch (Exception e) {
                Log.e(TAG, String.format("amount_to_double, Exception for amountStr: %s; error: %s", amountStr, e.getMessage()));
                res = 0;
            }
            return res;
        }
    }


    /**
     * Reparses every amount and split amount with amount_to_double. Empty amount text counts as 0,
     * split entries that are already Double are kept, and null entries become 0. A transaction
     * without split amounts keeps its list.
     */
    public boolean recalculateAmountUsingAmount_to_double()
    {
        for (int idx = 0; idx < this.accountsArray.size(); idx++)
        {
            FDIAccount account = this.accountsArray.get(idx);
            if(account != null && account.transactionsArray != null)
            {
                for (int transactionIdx = 0; transactionIdx < account.transactionsArray.size(); transactionIdx++)
                {
                    FDITransaction transaction = account.transactionsArray.get(transactionIdx);

                    if (transaction.amountStr.equals("")) transaction.amountStr = "0";

                    transaction.setAmount(amount_to_double(transaction.amountStr));

                    ArrayList<Object> newCategoriesMoneyArray = new ArrayList<Object>();
                    if (transaction.categoriesMoney != null)
                    {
                        for (Object amountObj : transaction.categoriesMoney)
                        {
                            if (amountObj != null)
                            {
                                // Entries that are not Double are taken to be String text.
                                Number amountNumber = (amountObj instanceof Double) ? (Number) amountObj
                                        :
                                        amount_to_double((String) amountObj);
                                newCategoriesMoneyArray.add(amountNumber);
                            }
                            else
                            {
                                newCategoriesMoneyArray.add(Double.valueOf(0));
                            }
                        }
                    }

                    if (newCategoriesMoneyArray.size() > 0)
                    {
                        transaction.categoriesMoney = newCategoriesMoneyArray;
                    }

                    account.transactionsArray.set(transactionIdx, transaction);
                }

                this.accountsArray.set(idx, account);
            }
        }

        return true;
    }

    /**
     * Makes the same walk as recalculateAmountUsingAmount_to_double but parses with
     * filteredNumberFromString and the detected separators. One DecimalFormat from the default
     * locale is reused, and each parse resets its symbols.
     */
    public boolean recalculateAmountUsingDecimalSeparator(String decimalSeparator, char groupingSeparator)
    {
        DecimalFormat filter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());

        for (int idx = 0; idx < this.accountsArray.size(); idx++)
        {
            FDIAccount account = this.accountsArray.get(idx);
            if(account != null && account.transactionsArray != null)
            {
                for (int transactionIdx = 0; transactionIdx < account.transactionsArray.size(); transactionIdx++)
                {
                    FDITransaction transaction = account.transactionsArray.get(transactionIdx);

                    if (transaction.amountStr.equals("")) transaction.amountStr = "0";

                    transaction.setAmount(filteredNumberFromString(transaction.amountStr, filter, decimalSeparator, groupingSeparator));

                    ArrayList<Object> newCategoriesMoneyArray = new ArrayList<Object>();
                    for (Object amountObj : transaction.categoriesMoney)
                    {
                        if (amountObj != null)
                        {
                            Number amountNumber = (amountObj instanceof Double) ? (Number) amountObj
                                    :
                                    filteredNumberFromString((String) amountObj, filter, decimalSeparator, groupingSeparator);
                            newCategoriesMoneyArray.add(amountNumber);
                        }
                        else
                        {
                            newCategoriesMoneyArray.add(Double.valueOf(0));
                        }
                    }

                    if (newCategoriesMoneyArray.size() > 0)
                    {
                        transaction.categoriesMoney = newCategoriesMoneyArray;
                    }

                    account.transactionsArray.set(transactionIdx, transaction);
                }

                this.accountsArray.set(idx, account);
            }
        }

        return true;
    }

    /**
     * Shorthand that returns 0.0 instead of null when parsing fails.
     */
    private Double filteredNumberFromString(String numericStr, DecimalFormat lastFormatter, String decimalSeparatorStr, char groupingSeparator)
    {
        return filteredNumberFromString(numericStr, lastFormatter, decimalSeparatorStr, groupingSeparator, false);
    }

    /**
     * Sets the formatter's grouping and decimal symbols, keeps only digits, signs and the decimal
     * separator, and parses what is left. With a comma separator, 1.234,56 becomes 1234,56 and
     * parses as 1234.56. With no separator the decimal character is 0, so every punctuation mark
     * is dropped and 12.50 becomes 1250. On failure it logs and returns 0.0, or null when
     * returnNull is true.
     */
    protected Double filteredNumberFromString(String numericStr, DecimalFormat lastFormatter, String decimalSeparatorStr, char groupingSeparator, boolean returnNull)
    {
        DecimalFormatSymbols newSymbols = lastFormatter.getDecimalFormatSymbols();
        // The grouping char may be 0 when no grouping was detected.
        newSymbols.setGroupingSeparator(groupingSeparator);
        char decimalSeparator = 0;
        if (decimalSeparatorStr != null && decimalSeparatorStr.length() > 0)
        {
            decimalSeparator = decimalSeparatorStr.charAt(0);
            newSymbols.setDecimalSeparator(decimalSeparatorStr.charAt(0));
        }
        // The formatter passed in keeps these symbols after the call.
        lastFormatter.setDecimalFormatSymbols(newSymbols);

        StringBuilder doubleString = new StringBuilder();
        
        // The grouping character is not kept, so 1,234.56 with a dot separator parses as 1234.56.
        for (int idx = 0; idx < numericStr.length(); idx++)
        {
            char c = numericStr.charAt(idx);
            if (((c >= '0') && (c <= '9')) || (c == '-') || (c == '+') ||
                    (c == decimalSeparator))
            {
                doubleString.append(c);
            }
        }
        
        Double doubleMoneyNumber = (returnNull) ? null : Double.valueOf(0.0);
        try
        {
            doubleMoneyNumber = lastFormatter.parse(doubleString.toString()).doubleValue();
        }
        catch (Exception e)
        {
            Log.e("FDI", "Exception: " + e.getMessage());
        }

        return doubleMoneyNumber;
    }
}

/*
 * Collects the income form's fields and saves them as one or more deposit transactions, editing
 * the loaded transaction in edit mode or creating new ones otherwise. tapDone gathers the amounts,
 * currencies and selected accounts and categories, fills the per-account and per-category money
 * arrays when only one of each is chosen, and hands everything to the static create or edit helper
 * before closing the screen. didSelectObject pre-fills the description and categories from deposit
 * history when a description or payee is picked, if the user's settings allow it. The static
 * helpers then queue follow-up prompts through the main-thread scheduler.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.TransactionsStepsVC;
import com.obdetra.androidphone.CustomUi.TransactionFields.DialogFieldView;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDescriptionField;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IncomeTransactionVC extends TransactionsStepsVC
{
    @Override
    protected boolean isSupportedTransaction(Transaction transaction)
    {
        // Only transactions whose type string is exactly "DepositTransaction" can be opened in
        // this form.
        return transaction.getTransactionType().equals("DepositTransaction");
    }

    @Override
    protected boolean allowNegativeTransactionAmount() {
        return true;
    }

    @Override
    public Account getTransactionAccount() {
        // Returns the first selected account, or null when the selection list is null or empty.
        return accountBox.getSelectedAccounts() != null ? accountBox.getSelectedAccounts().size() > 0 ? (Account) accountBox.getSelectedAccounts().get(0) : null : null;
    }

    @Override
    public void setIgnoreAccountSetting(boolean ignoreAccountSetting) {
        this.ignoreAccountSetting = ignoreAccountSetting;
        // Adds the account box to the layout only when it is not attached yet, so repeated calls
        // do not add it twice.
        if(ignoreAccountSetting && this.accountBox != null && this.accountBox.getParent() == null) {
            addAccountBoxToViews();
        }
    }

    @Override
    protected void tapDone(final int identifier)
    {
        final Double toAmount = amountBox.getToAmount();
        final Double fromAmount = amountBox.getFromAmount();
        // A missing exchange rate falls back to 1, so amounts are treated as being in the same
        // currency.
        final Double convertRate = amountBox.getExchangeRate() != null ? amountBox.getExchangeRate() : 1;
        final String payee = payeeBox.getPayee();
        final boolean anySelectedAccountForex = accountBox.isAnySelectedAccountForex();

        // The original currency and amount are only passed on when a selected account uses a foreign currency
        final String originalCurrencyStr = anySelectedAccountForex ? amountBox.getFromCurrency() : null;
        final Double originalAmountDbl = anySelectedAccountForex ? amountBox.getFromAmount() : null;

        // When the amount box marks currency conversion as deprecated, no rate is sent at all, not
        // even the fallback of 1.
        final Double conversionRate = amountBox.isCurrencyConvertionDeprecated() ? null : convertRate;


        // With exactly one account, the split array is replaced by that single from-amount; with
        // several accounts the per-account amounts already in the array are kept.
        if(this.accountBox.getSelectedAccounts() != null && this.accountBox.getSelectedAccounts().size() == 1) {
            transactionAccountsMoneyArray.clear();
            transactionAccountsMoneyArray.add(fromAmount);
        }
        // Same rule for categories, except that the single category gets the to-amount (the amount
        // after conversion), not the from-amount.
        if(this.categoryBox.getSelectedCategories() != null && this.categoryBox.getSelectedCategories().size() == 1) {
            transactionCategoriesMoneyArray.clear();
            transactionCategoriesMoneyArray.add(toAmount);
        }

        if(viewCheckbook != null) viewCheckbook.getCheckNumber();
        final ArrayList<Account> selectedAccounts = this.accountBox.getSelectedAccounts();

        if(AppDelegate.getContext() != null)
            AppDelegate.setContext(getActivity());

        // Edit and create both run here on the main thread before the screen closes, as in the
        // other transaction forms, so an error from the manager stops the save and is not dropped.
        if(this.isEditMode()){
            // The 0.0 argument is passed as the other amount for every deposit saved here.
            editSplitDepositTransaction(this, selectedAccounts, payee,
                                    conversionRate, fromAmount, toAmount, 0.0,
                                    originalCurrencyStr, originalAmountDbl, ObdeTraManager.sharedManager());
        }
        else {
            createSplitDepositTransactions(this, selectedAccounts, payee,
                                    conversionRate, fromAmount, toAmount, 0.0, originalCurrencyStr,
                                    originalAmountDbl, ObdeTraManager.sharedManager());
        }
        // For a quick expense the selected accounts are also stored as the quick-expense accounts.
        // This starts after the save and runs on its own thread.
        if(isQuickExpenseTransaction){
            AppDelegate.getInstance().addDisposable(ObdeTraManager.sharedManagerObserver()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> {})
                    .subscribeOn(Schedulers.io())
                    .subscribe(manager -> setQuickExpenseAccounts(selectedAccounts, manager),
                            ignoreQuickExpenseAccountsError));
        }

        // The screen closes once the save has run; the quick-expense accounts above are stored
        // separately and may finish after it.
        this.dismiss();
    }

    @Override
    public void didSelectObject(DialogFieldView view, Object obj) {
        // Lets the base class handle the selection first; the history-based auto-fill below only
        // adds to it.
        super.didSelectObject(view, obj);
        StringHistoryItem item = null;
        final AppSettings settings = ObdeTraManager.sharedManager().getUser().getAppSettings();
        // Each field's auto-fill can be switched off separately in the user's settings; when it is
        // off, nothing more is filled.
        if(view == this.descriptionBox && !settings.autoFillDescriptionRelatedFields()) return;
        if(view == this.payeeBox && !settings.autoFillPayeeRelatedFields()) return;
        if(view == this.descriptionBox)
            item = (StringHistoryItem)obj;
        if(view == this.payeeBox) {
            Payee p = (Payee)obj;
            // Edit mode reads history from the first selected account only, so it expects at least
            // one account to be selected.
            if(this.isEditMode())
                item = ((Account)this.accountBox.getSelectedAccounts().get(0)).lastUsedDepositHistoryStringForPayeeFromAllAccounts(p);
            else if(this.accountBox.getSelectedAccounts() != null){
                // Every pass overwrites item and the loop stops at the first account with no
                // history. For accounts A and B giving X and Y the result is Y; if A gives null,
                // the result is null even if B has history.
                for(Object acc : this.accountBox.getSelectedAccounts()) {
                    item = ((Account) acc).lastUsedDepositHistoryStringForPayeeFromAllAccounts(p);
                    if(item == null) break;
                }
            }

            // The description is only filled when the user has not typed one yet.
            if(item != null && this.descriptionBox.getTransactionDescription().length() == 0)
                this.descriptionBox.setTransactionDescription(item.getString());

        }

        if(item != null) {
            Payee p = item.getPayee();
            // Categories are only filled when none are selected yet and the history item has a
            // payee.
            if(this.categoryBox.getSelectedCategories() != null && this.categoryBox.getSelectedCategories().size() == 0 && p != null)
            {
                List<Transaction> array = p.transactions();
                if(!array.isEmpty()) {
                    Transaction transaction = array.get(0);
                    // Categories are copied only when the first transaction in the payee's list is
                    // a deposit, so expense categories are not put into an income form.
                    if(transaction.isDeposit())
                    {
                        if(this.transactionBudget == null)
                        {
                            this.categoryBox.setSelectedCategories(new ArrayList<>(item.categoriesArray()));
                        }
                        else
                        {
                            // With a budget attached, only the history categories that this budget
                            // monitors are selected.
                            this.categoryBox.setSelectedCategories(new ArrayList<>(this.transactionBudget.monitoredCategoriesFromArray(item.categoriesArray())));
                        }

                    }
                }
            }
        }
    }

    /**
     * Error handler that discards any error from the queued convert-amount prompt after an edit.
     */
    private static final Consumer<Throwable> ignoreSplitDepositError = throwable -> {};

    /**
     * Error handler that discards any error from the pending-help and convert-amount prompts after
     * a create.
     */
    private static final Consumer<Throwable> ignoreCreateSplitDepositError = throwable -> {};

    /**
     * Error handler that discards any error from storing the quick-expense accounts.
     */
    private static final Consumer<Throwable> ignoreQuickExpenseAccountsError = throwable -> {};

    /**
     * Wraps the manager call in a method that may throw, so it can be used as the subscriber
     * callback in tapDone.
     */
    static void setQuickExpenseAccounts(final ArrayList<Account> selectedAccounts, ObdeTraManager manager) throws Exception {
        manager.setQuickExpenseTransactionAccounts(selectedAccounts);
    }

    @Override
    protected void initFields() {
        super.initFields();
        // Restricts the category picker to income categories.
        categoryBox.setCategoryMask(Category.CategoryTypeEnum.CategoryTypeIncomes);
        // Turns off the check number field's option to move on to a next field.
        viewCheckbook.setIsNextEnabled(false);
    }

    @Override
    public void setupDataFromBundle() {
        super.setupDataFromBundle();
        // The account box shows a single section in this form.
        accountBox.setNeedsTwoSections(false);
    }

    /**
     * Sends the edited fields to the manager together with the transaction being edited; the check
     * number argument is always null on this path. Afterwards it copies the edited transaction's
     * original currency into the form and queues the convert-amount prompt through the main-thread
     * scheduler.
     */
    public static void editSplitDepositTransaction(final IncomeTransactionVC vc, final ArrayList<Account> selectedAccounts, final String payee, final Double conversionRate, final Double fromAmount, final Double toAmount, final Double otherAmount, final String baseCurrency, final Double amountInCurrency, final ObdeTraManager instance) {
        Date transactionDate = vc.dateBox.getTransactionDate();
        instance.editSplitedDepositTransaction(vc.getTransactionToEdit(), selectedAccounts, vc.transactionAccountsMoneyArray, vc.descriptionBox.getTransactionDescription(), payee, vc.amountBox.getFromCurrency(), conversionRate, fromAmount, toAmount, vc.amountBox.getToCurrency(), otherAmount, transactionDate, vc.categoryBox.getSelectedCategories(), vc.transactionCategoriesMoneyArray, null, vc.attachBox.getImagesArray(), vc.notesBox.getNotes(), vc.tagBox.getTagsNames(), vc.symbolBox.getSelectedValueString(), baseCurrency, amountInCurrency);
        if(vc.getTransactionToEdit() != null)
            vc.setTransactionCurrencyName(vc.getTransactionToEdit().getOriginalCurrency());

        AppDelegate.getInstance().addDisposable(Observable.just(1)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> vc.checkAndShowAccountConvertAmount(), ignoreSplitDepositError));
    }

    public static void createSplitDepositTransactions(final IncomeTransactionVC vc, final ArrayList<Account> selectedAccounts, final String payee, final Double conversionRate, final Double fromAmount, final Double toAmount, final Double otherAmount, final String baseCurrency, final Double amountInCurrency, final ObdeTraManager instance) {
        // Creates one deposit per selected account, splitting the amounts according to the
        // per-account array. A check number is passed only when the checkbook view exists.
        List<Transaction> array = instance.createSplitedDepositTransactionForAccounts(selectedAccounts, vc.scheduledTransactionToExecute, vc.transactionAccountsMoneyArray, vc.descriptionBox.getTransactionDescription(), payee, vc.amountBox.getFromCurrency(), conversionRate, fromAmount, toAmount, vc.amountBox.getToCurrency(), otherAmount, vc.dateBox.getTransactionDate(), vc.categoryBox.getSelectedCategories(), vc.transactionCategoriesMoneyArray, vc.viewCheckbook != null ? vc.viewCheckbook.getCheckNumber() : null, vc.attachBox.getImagesArray(), vc.notesBox.getNotes(), vc.tagBox.getTagsNames(), vc.symbolBox.getSelectedValueString(), baseCurrency, amountInCurrency);
        if(array != null) {
            for(Transaction transaction: array) {
                // The pending-transaction help is queued at most once, for the first pending
                // transaction found, because of the break.
                if(transaction.getStatus().intValue() == Transaction.TransactionStatusEnum.TransactionStatusPending) {
                    AppDelegate.getInstance().addDisposable(Observable.just(1)
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .subscribe(integer -> vc.showPendingTransactionHelpOnceInWindow(), ignoreCreateSplitDepositError));
                    break;
                }
            }
        }
        // The convert-amount prompt is queued after every create, even when the manager returns
        // null.
        AppDelegate.getInstance().addDisposable(Observable.just(1)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> vc.checkAndShowAccountConvertAmount(), ignoreCreateSplitDepositError));
    }

    @Override
    public ArrayList<StringHistoryItem> transactionDescriptionFieldNeedItems(TransactionDescriptionField field) {
        if(this.getTransactionAccount() != null && this.getTransactionAccount() instanceof Account) {
            Account account = this.getTransactionAccount();
            // Description suggestions come from deposit descriptions used in all accounts, read
            // through the first selected account; with no account selected there are no
            // suggestions.
            return new ArrayList<StringHistoryItem>(account.filteredHistoryStringsArray(null, account.lastUsedDepositDescsArrayFromAllAccounts()));
        }
        return null;
    }
}

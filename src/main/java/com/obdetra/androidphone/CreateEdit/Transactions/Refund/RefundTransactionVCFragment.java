/*
 * Screen logic for creating or editing a refund tied to an earlier withdraw transaction.
 * setWithdrawTransactionToRefund fills the form from that withdraw, and setTransactionToEdit
 * resolves the withdraw from the refund's first link before the superclass applies the refund
 * itself. tapDoneStep1 validates the form and either opens the split step, when several accounts
 * or categories are chosen, or saves at once through tapDone. tapDone collects amounts and
 * currencies, resets the shared split arrays for single selections, then waits for the shared
 * manager to create or edit the transactions. The manager callbacks read the boxes and the
 * transactionAccountsMoneyArray and transactionCategoriesMoneyArray lists when they run.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Refund;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.TransactionsStepsVC;
import com.obdetra.androidphone.CreateEdit.Transactions.Investment.PrintStackTraceConsumer;
import com.obdetra.androidphone.CustomUi.TransactionFields.Transactions.TransactionDescriptionField;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class RefundTransactionVCFragment extends TransactionsStepsVC implements DialogInterface.OnClickListener {
    /**
     * Withdraw this refund belongs to, set by setWithdrawTransactionToRefund and passed to the
     * manager on create; while it is null, setTransactionAccount takes both currencies from the
     * chosen account.
     */
    protected Transaction withdrawTransactionToRefund;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1 is DialogInterface.BUTTON_POSITIVE, so only a positive-button tap saves, with 0 as
        // the popup button; every other button is ignored.
        if (which == -1) {
            tapDone(0);
        }
    }

    @Override
    protected void tapDoneStep1() {
        // When the description is not valid and at least one category is selected, the description
        // is filled from the selected categories before validation runs.
        if (!(this.descriptionBox.isValid() || this.categoryBox.getSelectedCategories() == null || this.categoryBox.getSelectedCategories().size() <= 0)) {
            this.descriptionBox.setTransactionDescription(StringsHelper.buttonAllExTitleFromChildCategoriesArray(this.categoryBox.getSelectedCategories(), 1024));
        }
        Set<View> invalidViews = validateFields();
        // The split step opens only when no field is invalid and more than one account or more
        // than one category is selected; a valid form with a single account and a single category
        // saves through tapDone, and invalid fields go to processInvalidViews.
        if (invalidViews.size() == 0 && ((this.accountBox.getSelectedAccounts() != null && this.accountBox.getSelectedAccounts().size() > 1) || (this.categoryBox.getSelectedCategories() != null && this.categoryBox.getSelectedCategories().size() > 1))) {
            // Forces the pager to two pages when the split page is absent, so step 2 has a page to
            // show.
            if (this.totalAmountTextField == null || getNumberOfPages() == 1) {
                this.scrollMultiplePageMainArea.setScrollingEnabled(true);
                this.adapter.setForcedCount(2);
                this.adapter.notifyDataSetChanged();
            }
            showAccountsSpliters(this.accountBox.getSelectedAccounts().size() > 1, this.categoryBox.getSelectedCategories().size() > 1);
            String accountsSplitCurrencyName = this.amountBox.getFromCurrency();
            Double fromAmount = this.amountBox.getFromAmount();
            this.accountsSplitPaymentViewController.setAccounts((List) this.accountBox.getSelectedAccounts(), fromAmount, accountsSplitCurrencyName);
            this.totalAmountTextField.setTextWithoudListeners(Double.toString(fromAmount.doubleValue()));
            List<Double> categoriesMoneyArray = new ArrayList(this.categoryBox.getSelectedCategories().size());
            // Earlier split amounts come from the edited transaction, or else from the one being
            // duplicated.
            Transaction transactionToEdit = getTransactionToEdit();
            if (transactionToEdit == null) {
                transactionToEdit = this.transactionToDuplicate;
            }
            double existingAmount = transactionToEdit != null ? transactionToEdit.getAmount().doubleValue() : 0.0d;
            double enteredAmount = Math.abs(fromAmount.doubleValue());
            // Magnitudes are compared, e.g. a stored -50.00 against an entered 50.00 gives a diff
            // of 0.
            Double diff = Double.valueOf(Math.abs(existingAmount) - enteredAmount);
            boolean categoriesSized = transactionToEdit != null && transactionToEdit.categoriesAssigments().size() == this.categoryBox.getSelectedCategories().size();
            boolean currencyMatches = transactionToEdit != null ? transactionToEdit.getAccount().getCurrencyName().equals(accountsSplitCurrencyName) : false;
            // When a scheduled transaction is being executed, its amount, category count and
            // currency replace all three checks.
            if (this.scheduledTransactionToExecute != null) {
                diff = Double.valueOf(Math.abs(this.scheduledTransactionToExecute.getAmount().doubleValue()) - enteredAmount);
                categoriesSized = this.scheduledTransactionToExecute.categoriesAssigments().size() == this.categoryBox.getSelectedCategories().size();
                currencyMatches = this.scheduledTransactionToExecute.getCurrencyName().equals(accountsSplitCurrencyName);
            }
            // Stored per-category amounts are reused only when the totals differ by at most 0.0001
            // and both the category count and the currency match; otherwise null goes to the split
            // controller instead of amounts.
            if (Math.abs(diff.doubleValue()) > 1.0E-4d || !categoriesSized || !currencyMatches) {
                categoriesMoneyArray = null;
            } else if (transactionToEdit != null) {
                categoriesMoneyArray.addAll(transactionToEdit.categoriesMoneyArray());
                // Stored category amounts may be signed and are turned into magnitudes to match
                // the positive entered total, e.g. -12.5 becomes 12.5.
                for (int index = 0; index < categoriesMoneyArray.size(); index++) {
                    categoriesMoneyArray.set(index, Double.valueOf(Math.abs(categoriesMoneyArray.get(index).doubleValue())));
                }
            }
            this.categoriesFlatSplitPaymentViewController.setCategories(this.categoryBox.getSelectedCategories(), categoriesMoneyArray, fromAmount, accountsSplitCurrencyName);
            // The selection is replaced by the controller's category list, so the second
            // showAccountsSpliters call sees any change the controller made.
            this.categoryBox.setSelectedCategories(new ArrayList(this.categoriesFlatSplitPaymentViewController.getCategoriesArray()));
            showAccountsSpliters((this.accountBox.getSelectedAccounts() == null || this.accountBox.getSelectedAccounts().size() <= 1) ? false : true, (this.categoryBox.getSelectedCategories() == null || this.categoryBox.getSelectedCategories().size() <= 1) ? false : true);
            showStep2ViewAnimated(true);
        } else if (invalidViews.size() == 0) {
            tapDone(0);
        } else {
            processInvalidViews(invalidViews);
        }
    }

    @Override
    protected void tapDone(int popupButtonTapped) {
        // otherAmount is always 0.0 on this path and is passed unchanged to both manager calls.
        Double otherAmount = 0.0;
        Double differentAmount = null;
        String differentCurrency = null;
        Double toAmount = this.amountBox.getToAmount();
        Double fromAmount = this.amountBox.getFromAmount();
        Double exchangeRate = this.amountBox.getExchangeRate();
        String fromCurrency = this.amountBox.getFromCurrency();
        String payee = this.payeeBox.getPayee();
        // Forex currency and amount are taken from the amount box only when the last selected
        // account is a forex account; otherwise both stay null.
        if (!(this.accountBox.getSelectedAccounts() == null || this.accountBox.getSelectedAccounts().size() <= 0 || !((Account) this.accountBox.getSelectedAccounts().get(this.accountBox.getSelectedAccounts().size() - 1)).isForexAccount())) {
            differentCurrency = this.amountBox.getFromCurrency();
            differentAmount = this.amountBox.getFromAmount();
        }
        ArrayList<Account> accounts = this.accountBox.getSelectedAccounts();
        // A missing rate defaults to 1.0, but when the amount box reports conversion as deprecated
        // the rate is sent as null anyway.
        if (exchangeRate == null) {
            exchangeRate = Double.valueOf(1.0d);
        }
        if (this.amountBox.isCurrencyConvertionDeprecated()) {
            exchangeRate = null;
        }
        // For a single account whose currency differs from the transaction currency, the account's
        // currency becomes the currency passed to the manager.
        if (this.accountBox.getSelectedAccounts() != null && this.accountBox.getSelectedAccounts().size() == 1) {
            Account account = (Account) this.accountBox.getSelectedAccounts().get(0);
            if (!this.transactionCurrencyName.equals(account.getCurrencyName())) {
                fromCurrency = account.getCurrencyName();
                toAmount = this.amountBox.getToAmount();
            }
        }
        // With one account or one category, the matching split array is reset to a single entry,
        // the from-amount for accounts and the to-amount for categories; multiple selections keep
        // the arrays' current contents.
        if (this.accountBox.getSelectedAccounts() != null && this.accountBox.getSelectedAccounts().size() == 1) {
            this.transactionAccountsMoneyArray.clear();
            this.transactionAccountsMoneyArray.add(fromAmount);
        }
        if (this.categoryBox.getSelectedCategories() != null && this.categoryBox.getSelectedCategories().size() == 1) {
            this.transactionCategoriesMoneyArray.clear();
            this.transactionCategoriesMoneyArray.add(toAmount);
        }
        if (AppDelegate.getContext() != null) {
            AppDelegate.setContext(getActivity());
        }
        // While a scheduled transaction is being executed, nothing is saved here and the fragment
        // only dismisses.
        if (this.scheduledTransactionToExecute == null) {
            // effectively final copies for the lambdas below
            final Double rate = exchangeRate;
            final Double categoryAmount = toAmount;
            final String currency = fromCurrency;
            final String forexCurrency = differentCurrency;
            final Double forexAmount = differentAmount;
            // Amounts, rate and currencies are captured now, but description, date, categories,
            // split arrays and other fields are read from the boxes only when the manager callback
            // runs.
            if (isEditMode()) {
                // The save runs once the shared manager is available, and errors are logged.
                // dismiss() below runs before the save completes.
                AppDelegate.getInstance().addDisposable(ObdeTraManager.sharedManagerObserver().subscribeOn(AndroidSchedulers.mainThread()).subscribe(manager -> editRefundTransaction(accounts, payee, rate, fromAmount, categoryAmount, currency, otherAmount, forexCurrency, forexAmount, manager), PrintStackTraceConsumer.INSTANCE));
            } else {
                AppDelegate.getInstance().addDisposable(ObdeTraManager.sharedManagerObserver().subscribeOn(AndroidSchedulers.mainThread()).subscribe(manager -> createRefundTransactions(accounts, payee, rate, fromAmount, categoryAmount, currency, otherAmount, forexCurrency, forexAmount, manager), PrintStackTraceConsumer.INSTANCE));
            }
        }
        dismiss();
    }

    @Override
    public ArrayList<StringHistoryItem> transactionDescriptionFieldNeedItems(TransactionDescriptionField field) {
        // Returns null when no account is selected; otherwise suggestions are the withdraw
        // descriptions last used across all accounts, passed through the account's
        // filteredHistoryStringsArray with a null first argument.
        if (getTransactionAccount() == null || !(getTransactionAccount() instanceof Account)) {
            return null;
        }
        Account transactionAccount = getTransactionAccount();
        return new ArrayList(transactionAccount.filteredHistoryStringsArray(null, transactionAccount.lastUsedWithdrawDescsArrayFromAllAccounts()));
    }

    @Override
    public void setTransactionAccount(Account transactionAccount) {
        // A non-null account becomes the only selected account; null clears the selection.
        if (transactionAccount != null) {
            this.accountBox.setSelectedAccounts(new ArrayList(Arrays.asList(new Account[]{transactionAccount})));
        } else {
            this.accountBox.setSelectedAccounts(null);
        }
        updateAccountsButtonTitle();
        // When a withdraw is being refunded, both currencies follow its original currency; without
        // one, both take the account's currency.
        if (this.withdrawTransactionToRefund != null) {
            this.amountBox.setFromCurrency(this.withdrawTransactionToRefund.getOriginalCurrency());
            this.amountBox.setToCurrency(this.withdrawTransactionToRefund.getOriginalCurrency());
        } else {
            this.amountBox.setFromCurrency(transactionAccount.getCurrencyName());
            this.amountBox.setToCurrency(transactionAccount.getCurrencyName());
        }
        updateInvestmentSymbolField();
    }

    @Override
    public void setWithdrawTransactionToRefund(Transaction withdrawTransactionToRefund) {
        // Overwrites most form fields from the withdraw, so when editing it must run before the
        // refund's own values are applied (see setTransactionToEdit).
        this.withdrawTransactionToRefund = withdrawTransactionToRefund;
        this.transactionCurrencyName = this.withdrawTransactionToRefund.getOriginalCurrency();
        this.transactionConversionRate = this.withdrawTransactionToRefund.getOriginalExchangeRate();
        // The check number is copied only for a non-cash account with the checkbook register
        // enabled and a non-empty check number on the withdraw.
        if (!(this.transactionAccount == null || this.transactionAccount.getAccountType().equals("CashAccount") || !this.transactionAccount.getEnableCheckbookRegister() || this.withdrawTransactionToRefund.getCheckbookChartNumber() == null || this.withdrawTransactionToRefund.getCheckbookChartNumber().equals(""))) {
            this.viewCheckbook.setCheckNumber(this.withdrawTransactionToRefund.getCheckbookChartNumber());
        }
        String paddingDesc = this.withdrawTransactionToRefund.descriptionOnPayeeCategory();
        TransactionDescriptionField transactionDescriptionField = this.descriptionBox;
        Resources resources = getResources();
        int i = R.string.LBL_REFUND_OF_A;
        Object[] objArr = new Object[1];
        objArr[0] = paddingDesc;
        // The description is the LBL_REFUND_OF_A string formatted with the withdraw's
        // descriptionOnPayeeCategory as its one argument.
        transactionDescriptionField.setTransactionDescription(resources.getString(i, objArr));
        // Only the withdraw's categories are offered, and creating categories on the fly is turned
        // off.
        this.categoryBox.setAvailableCategories(new ArrayList(this.withdrawTransactionToRefund.categoriesArray()));
        this.categoryBox.setAllowCreationOfCategoryOnTheGo(false);
        this.notesBox.setNotes(this.withdrawTransactionToRefund.getNotes());
        Payee payee = this.withdrawTransactionToRefund.getPayee();
        if (payee != null) {
            this.payeeBox.setPayee(payee.getName());
        }
        this.tagBox.setTagsNames(this.withdrawTransactionToRefund.tagsNames());
        this.amountBox.setFromCurrency(this.transactionCurrencyName);
        this.amountBox.setToCurrency(this.withdrawTransactionToRefund.getAccount().getCurrencyName());
        // The from side is the withdraw's original amount in its original currency and the to side
        // its account amount, both as magnitudes, e.g. a withdraw of -25.0 fills in 25.0.
        this.amountBox.setFromAmount(Double.valueOf(Math.abs(this.withdrawTransactionToRefund.getOriginalAmount().doubleValue())));
        this.amountBox.setExchangeRate(this.withdrawTransactionToRefund.getOriginalExchangeRate());
        this.amountBox.setToAmount(Double.valueOf(Math.abs(this.withdrawTransactionToRefund.getAmount().doubleValue())));
        Date lastTransactionDate = this.withdrawTransactionToRefund.getAccount().transactionsHistoryMaxDate();
        // The date is now when the account has no history or its latest transaction is under 14
        // days from now; otherwise the refund is dated 1000 ms (one second) after the withdraw.
        if (lastTransactionDate == null || DateHelper.daysBetweenDate(new Date(), lastTransactionDate) < 14) {
            this.dateBox.setTransactionDate(new Date());
        } else {
            this.dateBox.setTransactionDate(new Date(this.withdrawTransactionToRefund.getDate().getTime() + 1000));
        }
        // The category and its amount are preselected only for a single-category withdraw; a split
        // withdraw leaves the category selection and money array unchanged.
        if (this.withdrawTransactionToRefund.categoriesAssigments().size() == 1) {
            this.categoryBox.setSelectedCategories(new ArrayList(this.withdrawTransactionToRefund.categoriesArray()));
            this.transactionCategoriesMoneyArray.clear();
            this.transactionCategoriesMoneyArray.addAll(this.withdrawTransactionToRefund.categoriesMoneyArray());
        }
        // The symbol box gets one entry, the withdraw's investment symbol with value 0, which is
        // selected only when that symbol is non-null; otherwise -1 is set.
        this.symbolBox.setTitlesAndValues(new ArrayList(Collections.singletonList(this.withdrawTransactionToRefund.getInvestmentSymbol())), new ArrayList(Collections.singletonList(Integer.valueOf(0))));
        this.symbolBox.setSelectedValue(this.withdrawTransactionToRefund.getInvestmentSymbol() == null ? -1 : 0);
    }

    @Override
    protected View viewForCustomFormOption(CustomFormsOption option, ViewGroup view) {
        View r = super.viewForCustomFormOption(option, view);
        if (option.getOptionName().equals("useCheckNumber")) {
            this.viewCheckbook.setIsNextEnabled(false);
        }
        return r;
    }

    @Override
    protected boolean isSupportedTransaction(Transaction transaction) {
        // This editor accepts only transactions whose type is RefundTransaction.
        return transaction.getTransactionType().equals("RefundTransaction");
    }

    @Override
    public void setTransactionToEdit(Transaction transactionToEdit) {
        WithdrawRefundTransactionLink link = null;
        // The first withdraw link identifies the withdraw being refunded.
        List<WithdrawRefundTransactionLink> links = transactionToEdit.withdrawTransactionsLinks();
        if (links != null && links.size() > 0) {
            link = links.get(0);
        }
        // The withdraw fill runs before super.setTransactionToEdit, so whatever the superclass
        // sets from the edited refund is applied over the withdraw's values.
        setWithdrawTransactionToRefund(link.withdrawTransaction());
        super.setTransactionToEdit(transactionToEdit);
        // Available categories become the withdraw's plus the refund's own, so categories already
        // on the refund stay selectable; duplicates are not removed.
        List allCategories = link.withdrawTransaction().categoriesArray();
        allCategories.addAll(transactionToEdit.categoriesArray());
        this.categoryBox.setAvailableCategories(new ArrayList(allCategories));
        this.symbolBox.setTitlesAndValues(new ArrayList(Collections.singletonList(transactionToEdit.getInvestmentSymbol())), new ArrayList(Collections.singletonList(Integer.valueOf(0))));
        this.symbolBox.setSelectedValue(transactionToEdit.getInvestmentSymbol() == null ? -1 : 0);
    }

    @Override
    public Account getTransactionAccount() {
        // Returns the first selected account, or null when the selection is null or empty.
        if (this.accountBox.getSelectedAccounts() == null) {
            return null;
        }
        Account account = null;
        if (this.accountBox.getSelectedAccounts().size() > 0) {
            return (Account) this.accountBox.getSelectedAccounts().get(0);
        }
        return account;
    }

    void editRefundTransaction(List accounts, String payeeName, Double exchangeRate, Double fromAmount, Double toAmount, String currencyName, Double otherAmount, String forexCurrencyName, Double forexAmount, ObdeTraManager manager) throws Exception {
        // The withdraw is looked up again from the edited transaction's first link rather than
        // taken from withdrawTransactionToRefund.
        Transaction withdrawTransaction = getTransactionToEdit().withdrawTransactionsLinks().get(0).withdrawTransaction();
        manager.editSplitedRefundTransaction(getTransactionToEdit(), withdrawTransaction, accounts, this.transactionAccountsMoneyArray, this.descriptionBox.getTransactionDescription(), payeeName, this.amountBox.getFromCurrency(), exchangeRate, fromAmount, toAmount, currencyName, otherAmount, this.dateBox.getTransactionDate(), this.categoryBox.getSelectedCategories(), this.transactionCategoriesMoneyArray, this.viewCheckbook.getCheckNumber(), this.attachBox.getImagesArray(), this.notesBox.getNotes(), this.tagBox.getTagsNames(), this.symbolBox.getSelectedValueString(), forexCurrencyName, forexAmount);
        // After the edit, the fragment's transaction currency is reset to the edited transaction's
        // original currency.
        if (getTransactionToEdit() != null) {
            setTransactionCurrencyName(getTransactionToEdit().getOriginalCurrency());
        }
    }

    void createRefundTransactions(List accounts, String payeeName, Double exchangeRate, Double fromAmount, Double toAmount, String currencyName, Double otherAmount, String forexCurrencyName, Double forexAmount, ObdeTraManager manager) throws Exception {
        // The manager gets the withdraw being refunded along with the account split array; a null
        // result skips the pending check below.
        List<Transaction> createdTransactions = manager.createSplitedRefundTransactionForAccounts(accounts, this.transactionAccountsMoneyArray, this.withdrawTransactionToRefund, this.descriptionBox.getTransactionDescription(), payeeName, this.amountBox.getFromCurrency(), exchangeRate, fromAmount, toAmount, currencyName, otherAmount, this.dateBox.getTransactionDate(), this.categoryBox.getSelectedCategories(), this.transactionCategoriesMoneyArray, this.viewCheckbook.getCheckNumber(), this.attachBox.getImagesArray(), this.notesBox.getNotes(), this.tagBox.getTagsNames(), this.symbolBox.getSelectedValueString(), forexCurrencyName, forexAmount);
        if (createdTransactions != null) {
            // show the pending transaction help once if any created transaction has status 1
            for (Transaction transaction : createdTransactions) {
                if (transaction.getStatus().intValue() == Transaction.TransactionStatusEnum.TransactionStatusPending) {
                    // Runs the help through a one-value Observable on the main thread, and the
                    // break stops the loop at the first pending transaction.
                    AppDelegate.getInstance().addDisposable(Observable.just(Integer.valueOf(1)).subscribeOn(AndroidSchedulers.mainThread()).subscribe(value -> showPendingTransactionHelpOnceInWindow(), PrintStackTraceConsumer.INSTANCE));
                    break;
                }
            }
        }
        // The account conversion check is posted to the main thread after every create call that
        // returns, whether or not any transaction was pending.
        AppDelegate.getInstance().addDisposable(Observable.just(Integer.valueOf(1)).subscribeOn(AndroidSchedulers.mainThread()).subscribe(value -> checkAndShowAccountConvertAmount(), PrintStackTraceConsumer.INSTANCE));
    }
}

/*
 * Collects the form for a scheduled income (deposit) and creates a new schedule or updates the one
 * being edited. tapDone reads the payee, the first selected account, the repeat settings and the
 * amount, then passes them to the static create or update helper through a manager subscription on
 * the main-thread scheduler and closes the screen. viewForCustomFormOption swaps in an income-only
 * category picker for the category option of a custom form.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.Income;

import android.view.View;
import android.view.ViewGroup;

import com.obdetra.androidphone.CreateEdit.Transactions.General.ScheduledTransactions.ScheduledTransactionsBaseVC;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class ScheduledIncomeTransactionVC extends ScheduledTransactionsBaseVC
{
    @Override
    protected boolean isSupportedTransaction(ScheduledTransactionHandler handler) {
        // Only handlers whose type string is exactly "ScheduledDepositTransactionHandler" can be
        // opened in this form.
        return handler.getTransactionHandlerType().equals("ScheduledDepositTransactionHandler");
    }

    @Override
    protected boolean allowNegativeTransactionAmount() {
        return true;
    }

    @Override
    protected View viewForCustomFormOption(CustomFormsOption customFormsOption, ViewGroup parent)
    {
        View view = super.viewForCustomFormOption(customFormsOption, parent);
        // For the category option the base view is replaced by the category box, limited to income
        // categories.
        if(customFormsOption.getOptionName().equals("useCategoryInForm"))
        {
            this.categoryBox.setCategoryMask(Category.CategoryTypeEnum.CategoryTypeIncomes);
            view = this.categoryBox;
        }
        return view;
    }

    @Override
    protected void tapDone(int identifier)
    {
        final String payee = payeeBox.getPayee();
        // Takes the first selected account, so at least one account must be selected when Done is
        // tapped.
        final Account account = (Account) this.accountBox.getSelectedAccounts().get(0);
        final int repeatTimeUnit = this.repeatBox.getRepeatTimeUnit();


        Double amountValue = amountBox.getFromAmount();
        // An empty amount is saved as 0.0 rather than null.
        if(amountValue == null)
            amountValue = 0.0;
        final Double amount = amountValue;


        // With exactly one category, that category is given the whole amount; with several, the
        // amounts already in the array are kept.
        if(this.categoryBox.getSelectedCategories() != null && this.categoryBox.getSelectedCategories().size() == 1) {
            transactionCategoriesMoneyArray.clear();
            transactionCategoriesMoneyArray.add(amount);
        }

        if(AppDelegate.getContext() != null)
            AppDelegate.setContext(getActivity());

        // The save runs in a subscription on the main-thread scheduler, and any error from it is
        // discarded by the matching handler.
        if(this.isEditMode())
            AppDelegate.getInstance().addDisposable(ObdeTraManager.sharedManagerObserver()
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(manager -> updateScheduledDeposit(this, account, repeatTimeUnit, payee, amount, manager),
                            ignoreUpdateScheduledDepositError));
        else
        {
            AppDelegate.getInstance().addDisposable(ObdeTraManager.sharedManagerObserver()
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(manager -> createScheduledDeposit(this, account, repeatTimeUnit, payee, amount, manager),
                            ignoreCreateScheduledDepositError));
        }

        // The screen is closed without waiting for the subscription's result.
        dismiss();
    }

    public static void updateScheduledDeposit(final ScheduledIncomeTransactionVC vc, final Account account, final int repeatTimeUnit, final String payee, final Double amount, final ObdeTraManager instance) throws Exception {
        // The second amount is always sent as 0; the repeat, duration, installments and autopay
        // values come straight from the repeat box.
        instance.updateScheduledDepositTransaction(vc.getStTransactionToEdit(), account, vc.repeatBox.isRepeat(), vc.dateBox.getTransactionDate(), vc.repeatBox.getRepeatDuration(), repeatTimeUnit, vc.repeatBox.getInstallments(), vc.descriptionBox.getTransactionDescription(), payee, vc.categoryBox.getSelectedCategories(), vc.transactionCategoriesMoneyArray, amount, Double.valueOf(0), vc.amountBox.getFromCurrency(), vc.repeatBox.isAutopay(), vc.notesBox.getNotes(), vc.tagBox.getTagsNames());
    }

    /**
     * Error handler that discards any error from updating a scheduled deposit.
     */
    private static final Consumer<Throwable> ignoreUpdateScheduledDepositError = throwable -> {};

    public static void createScheduledDeposit(final ScheduledIncomeTransactionVC vc, final Account account, final int repeatTimeUnit, final String payee, final Double amount, final ObdeTraManager instance) throws Exception {
        // Takes the same values as the update path, but without a handler to edit, so the manager
        // makes a new schedule.
        instance.createScheduledDepositTransactionFor(account, vc.repeatBox.isRepeat(), vc.dateBox.getTransactionDate(), vc.repeatBox.getRepeatDuration(), repeatTimeUnit, vc.repeatBox.getInstallments(), vc.descriptionBox.getTransactionDescription(), payee, vc.categoryBox.getSelectedCategories(), vc.transactionCategoriesMoneyArray, amount, Double.valueOf(0), vc.amountBox.getFromCurrency(), vc.repeatBox.isAutopay(), vc.notesBox.getNotes(), vc.tagBox.getTagsNames());
    }

    /**
     * Error handler that discards any error from creating a scheduled deposit.
     */
    private static final Consumer<Throwable> ignoreCreateScheduledDepositError = throwable -> {};
}

/*
 * Runs a two-step transaction form on top of TransactionsBaseVC. Step 1 is the base form. When the
 * fields are valid and more than one account or category is chosen, tapDoneStep1 fills two split
 * controllers and swaps a lazily built step-2 view into the first page; otherwise it calls
 * tapDone(0) directly. currentStep (0 or 1) drives the page count, the Done title, commitChanges
 * routing and back handling. Edits to the step-2 total re-seed both split controllers. The from/to
 * account setters keep the two sides distinct, fill the other side when the user has two accounts,
 * and write a default description.
 */
package com.obdetra.androidphone.CreateEdit.Transactions.General.Regular;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.Step_2.AccountsSplitPayment.AccountsSplitPaymentTableViewController;
import com.obdetra.androidphone.CreateEdit.Transactions.General.Regular.Step_2.CategoriesSplitPayment.CategoriesFlatSplitPaymentTableViewController;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.UIThemedTextFieldMultisize;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Registers itself as the listener of both split controllers, as the TextWatcher of the step-2
 * total field, and as a notification observer, so all of those callbacks land in this one object.
 */
public class TransactionsStepsVC extends TransactionsBaseVC implements AccountsSplitPaymentTableViewController.OnAccountsSplitPaymentTableViewControllerListener, CategoriesFlatSplitPaymentTableViewController.OnCategoriesFlatSplitPaymentTableViewControllerListener, TextWatcher, NotificationObserver {

    /**
     * Only 0 or 1 is assigned here. getNumberOfPages, commitChanges, updateDoneButtonTitle and
     * discardChanges all branch on it, so it must change together with the view swap in
     * show/hideStep2ViewAnimated.
     */
    protected int currentStep = 0;
    /**
     * While false, both account setters overwrite the description with an ATM-withdrawal or
     * transfer text whenever from and to accounts are both set.
     */
    protected boolean isDescriptionChangedByUser = false;

    /**
     * Hidden or shown by showAccountsSpliters depending on whether more than one account is
     * selected.
     */
    protected View accountSplittersFrameView;
    /**
     * Null until getViewAtPage(1) inflates step 2, which is why onTextChanged and tapDoneStep1
     * null-check it.
     */
    protected AccountsSplitPaymentTableViewController accountsSplitPaymentViewController;
    /**
     * Hidden or shown by showAccountsSpliters depending on whether more than one category is
     * selected.
     */
    protected View categoriesSplittersFrameView;
    /**
     * Created together with step2View in getViewAtPage(1). tapDoneStep1 uses it without a null
     * check, so step 2 must already be built when the split path runs.
     */
    protected CategoriesFlatSplitPaymentTableViewController categoriesFlatSplitPaymentViewController;

    /**
     * Inflated once and then reused. It is attached to and detached from scrollViewPage1 in place
     * of viewContentPage1.
     */
    protected View step2View;
    /**
     * Each edit triggers onTextChanged. tapDoneStep1 writes to it with setTextWithoudListeners so
     * that seeding the text does not re-run that callback.
     */
    protected UIThemedTextFieldMultisize totalAmountTextField;

    protected boolean fromAmountWasChanged = false;

    @Override
    protected int getNumberOfPages() {
        // Step 0 exposes one page and step 1 exposes two, so the pager cannot reach page 1 until
        // currentStep is 1.
        return currentStep + 1;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    protected ViewGroup getViewAtPage(int position) {

        // Only page 1 gets the extra lazy setup; every position still goes through the base class
        // at the end.
        if (position == 1) {

            // The null check makes the inflation and listener wiring happen once, even if the
            // pager asks for page 1 several times.
            if (step2View == null) {

                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // scrollViewPage1 is passed only for layout parameters and attachToRoot is false,
                // so the view is not shown until showStep2ViewAnimated adds it.
                step2View = inflater.inflate(R.layout.component_transactions_view_step2, scrollViewPage1, false);

                totalAmountTextField = (UIThemedTextFieldMultisize) step2View.findViewById(R.id.totalAmountTextField);
                totalAmountTextField.addTextChangedListener(this);
                // Custom-keyboard wiring is skipped whenever no delegate is present, here and for
                // both split controllers.
                if(delegate != null)
                    delegate.getCustomKeyboardManager().registerEditText(totalAmountTextField, 2, true, true, 2, false);

                accountSplittersFrameView = step2View.findViewById(R.id.accountSplittersFrameView);
                accountsSplitPaymentViewController = (AccountsSplitPaymentTableViewController) step2View.findViewById(R.id.accountsSplitPaymentViewController);
                accountsSplitPaymentViewController.setOnAccountsSplitPaymentTableViewControllerListener(this);
                if(delegate != null)
                    accountsSplitPaymentViewController.setCustomKeyboard(delegate.getCustomKeyboardManager());

                categoriesSplittersFrameView = step2View.findViewById(R.id.categoriesSplittersFrameView);
                categoriesFlatSplitPaymentViewController = (CategoriesFlatSplitPaymentTableViewController) step2View.findViewById(R.id.categoriesFlatSplitPaymentViewController);
                categoriesFlatSplitPaymentViewController.setOnCategoriesFlatSplitPaymentTableViewControllerListener(this);
                if(delegate != null)
                    categoriesFlatSplitPaymentViewController.setCustomKeyboard(delegate.getCustomKeyboardManager());

            }
        }

        // The base class still builds and returns the page container; the code above only prepares
        // step2View for later.
        return super.getViewAtPage(position);
    }

    /**
     * Keeps the sign only for the four withdraw and deposit types, including their scheduled
     * handlers, and returns the absolute value for every other type. Example: -25.0 with
     * "WithdrawTransaction" stays -25.0, while -25.0 with any other type name becomes 25.0.
     */
    protected double getAmountForTransactionType(String transactionType, double value) {

        double result;

        if (!transactionType.equals("WithdrawTransaction") && !transactionType.equals("DepositTransaction")
                && !transactionType.equals("ScheduledWithdrawTransactionHandler") && !transactionType.equals("ScheduledDepositTransactionHandler")) {

            result = Math.abs(value);
        } else {
            result = value;
        }

        return result;
    }

    /**
     * Undoes showStep2ViewAnimated: resets currentStep before moving the pager so the page index
     * and step agree, and restores the step-1 content.
     */
    private void hideStep2ViewAnimated(boolean animated) {

        if(delegate != null)
            delegate.getCustomKeyboardManager().setHideWhenSwitchingKeyboard(true);

        currentStep = 0;

        scrollViewPage1.removeView(step2View);
        // The step-1 content is re-added only when the container is empty, which avoids adding it
        // a second time if it was never removed.
        if (scrollViewPage1.getChildCount() == 0) {
            scrollViewPage1.addView(viewContentPage1);
        }
        scrollMultiplePageMainArea.setScrollingEnabled(true);
        scrollMultiplePageMainArea.setCurrentItem(currentStep, animated);
        updateDoneButtonTitle();
    }

    /**
     * Requires step2View to exist; tapDoneStep1 forces the adapter to two pages before calling
     * this. Scrolling is disabled afterwards, so leaving step 2 goes through tapBackToStep1 rather
     * than a swipe.
     */
    protected void showStep2ViewAnimated(boolean animated) {

        scrollViewPage1.removeView(viewContentPage1);
        scrollViewPage1.addView(step2View);

        if(delegate != null)
            delegate.getCustomKeyboardManager().setHideWhenSwitchingKeyboard(false);
        currentStep = 1;
        scrollMultiplePageMainArea.setCurrentItem(currentStep, animated);
        scrollMultiplePageMainArea.setScrollingEnabled(false);

        // Labels are looked up from the whole fragment view after step2View is attached. The same
        // texts are rebuilt by localizeTexts on a language change.
        TextView lblMessage9Step2 = (TextView) getView().findViewById(R.id.lblMessage9);
        lblMessage9Step2.setText(String.format("%s %s", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_SPLIT_INFO), getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_SPLIT_BY_ACCOUNT)));

        TextView lblMessage10Step2 = (TextView) getView().findViewById(R.id.lblMessage10);
        lblMessage10Step2.setText(String.format("%s %s", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_SPLIT_INFO), getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_SPLIT_BY_CATEGORY)));

        updateDoneButtonTitle();
    }

    /**
     * Each flag maps to VISIBLE or GONE independently, so either split section can appear alone.
     */
    protected void showAccountsSpliters(boolean showAccountsSpliters, boolean showCategoriesSplitters) {

        if (showAccountsSpliters) {
            accountSplittersFrameView.setVisibility(View.VISIBLE);
        } else {
            accountSplittersFrameView.setVisibility(View.GONE);
        }

        if (showCategoriesSplitters) {
            categoriesSplittersFrameView.setVisibility(View.VISIBLE);
        } else {
            categoriesSplittersFrameView.setVisibility(View.GONE);
        }

        // Resets the scroll position so step 2 opens at its top.
        scrollViewPage1.scrollTo(0, 0);
    }

    /**
     * A valid total finishes with split type 1. Otherwise it highlights the field and reopens the
     * custom keyboard on it after a resource-defined delay.
     */
    private void tapDoneStep2() {

        if (transactionAmountTextFieldIsValid(totalAmountTextField)) {
            tapDone(1);
        } else {

            DataValidatorHelper.highlightInvalidDataView(totalAmountTextField);
            totalAmountTextField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(delegate != null)
                        delegate.getCustomKeyboardManager().showCustomKeyboard(totalAmountTextField);
                }
            }, getResources().getInteger(R.integer.durationKeyboardValidationStartOffset));
        }
    }

    @Override
    public void commitChanges() {
        // The base commit runs first, then the step-specific handling.
        super.commitChanges();
        if (currentStep == 1) {
            tapDoneStep2();
        } else {
            tapDoneStep1();
        }
    }

    /**
     * Empty hook for subclasses. This class passes 0 for a save without splitting and 1 when
     * saving from step 2.
     */
    protected void tapDone(int splitPaymentType) {
    }

    /**
     * Decides between three outcomes: show the split step, save directly after a checkbook check,
     * or mark invalid fields.
     */
    protected void tapDoneStep1() {
        if(delegate != null)
            delegate.getCustomKeyboardManager().hideCustomKeyboard();

        //set description from categories if description was empty
        if(descriptionBox != null && !descriptionBox.isValid() && categoryBox != null && categoryBox.getSelectedCategories() != null && categoryBox.getSelectedCategories().size() > 0) {
            // Fills an empty description from the selected category titles before validation, so a
            // category-only entry can pass a description check.
            String desc = StringsHelper.buttonAllExTitleFromChildCategoriesArray(categoryBox.getSelectedCategories(), 1024);
            descriptionBox.setTransactionDescription(desc);
        }

        Set<View> invalidFields = validateFields();
        // The split step is entered only with no invalid fields and more than one selected account
        // or more than one selected category.
        if (invalidFields.size() == 0 && ((accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() > 1) ||
                (categoryBox.getSelectedCategories() != null && categoryBox.getSelectedCategories().size() > 1))) {
            String fromCurrency = amountBox.getFromCurrency();
            Double fromAmount = amountBox.getFromAmount();

            // With a single account whose currency differs from the entered currency, the split
            // works in the account currency using the converted to-amount. Example: an EUR account
            // with an amount entered in USD splits the EUR to-amount.
            if (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() == 1) {
                Account account = (Account) accountBox.getSelectedAccounts().get(0);
                if (amountBox.getFromCurrency() != null && !amountBox.getFromCurrency().equals(account.getCurrencyName())) {
                    fromCurrency = account.getCurrencyName();
                    fromAmount = amountBox.getToAmount();
                }
            }

            if (fromAmount == null) {
                fromAmount = 0d;
            }

            // At step 0 getNumberOfPages returns 1, so this normally runs. Forcing a count of 2
            // lets the adapter request page 1, whose getViewAtPage builds step2View and the
            // controllers used below.
            if ((totalAmountTextField == null) || getNumberOfPages() == 1) {
                scrollMultiplePageMainArea.setScrollingEnabled(true);
                adapter.setForcedCount(2);
                adapter.notifyDataSetChanged();
            }

            // The instanceof check guards the raw List cast passed to the accounts controller.
            if (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts() instanceof ArrayList<?>) {
                if (accountsSplitPaymentViewController != null) {
                    accountsSplitPaymentViewController.setAccounts((List) accountBox.getSelectedAccounts(), fromAmount, fromCurrency);
                }
            }

            // Tests the raw from-amount, not the zero-defaulted local, so a missing amount leaves
            // the total field blank rather than showing 0.
            if (amountBox.getFromAmount() != null) {
                totalAmountTextField.setTextWithoudListeners(NumberFormatHelper.stringFromCurrencyNumber(fromAmount));
            } else {
                totalAmountTextField.setTextWithoudListeners("");
            }

            // Holds earlier per-category amounts to pre-fill the split. It is set to null when the
            // total, category count or currency changed, or when there is no earlier record, so
            // the controller gets no preset amounts.
            ArrayList<Double> moneyChanges = new ArrayList<Double>(categoryBox.getSelectedCategories().size());
            Transaction transactionToCheck = getTransactionToEdit();
            if (transactionToCheck == null) {
                transactionToCheck = transactionToDuplicate;
            }

            // Brings the stored amount to a positive form for comparison: withdrawals are negated,
            // deposits kept and other types made absolute. Example: a withdrawal stored as -40
            // gives 40.
            double originalAmount = (transactionToCheck != null) ? Math.abs(transactionToCheck.getAmount()) : 0.0;
            if (transactionToCheck != null && transactionToCheck.getTransactionType().equals("WithdrawTransaction")) {
                //withdraw: negate the stored amount
                originalAmount = -transactionToCheck.getAmount();
            } else if (transactionToCheck != null && transactionToCheck.getTransactionType().equals("DepositTransaction")) {
                //deposit: keep the stored amount as is
                originalAmount = transactionToCheck.getAmount();
            } else if (transactionToCheck != null) {
                //other transactions use the absolute amount
                originalAmount = Math.abs(transactionToCheck.getAmount());
            }

            double newAmount = Math.abs(fromAmount);
            double sumChange = originalAmount - newAmount;
            // With no transaction to compare, the category count counts as changed and the
            // currency does not.
            boolean categoriesSizeChanged = (transactionToCheck == null || transactionToCheck.categoriesAssigments().size() != categoryBox.getSelectedCategories().size());
            boolean currencyChanged = (transactionToCheck == null ? false : !(transactionToCheck.getAccount().getCurrencyName().equals(fromCurrency)));

            // Copies the delegate's scheduled transaction into the field, so it also affects later
            // onTextChanged calls.
            if (scheduledTransactionToExecute == null && delegate != null && delegate.getStTransactionToEdit() != null) {
                scheduledTransactionToExecute = delegate.getStTransactionToEdit();
            }

            // Only the first non-null source in this order replaces the three comparison values:
            // scheduled transaction, handler to duplicate, transaction to convert. Each source
            // reads its currency through its own getter.
            if (scheduledTransactionToExecute != null) {
                sumChange = Math.abs(scheduledTransactionToExecute.getAmount()) - newAmount;
                categoriesSizeChanged = (scheduledTransactionToExecute.categoriesAssigments().size() != categoryBox.getSelectedCategories().size());
                currencyChanged = !(scheduledTransactionToExecute.getCurrencyName().equals(fromCurrency));
            } else if (transactionHandlerToDuplicate != null) {
                sumChange = Math.abs(transactionHandlerToDuplicate.getAmount()) - newAmount;
                categoriesSizeChanged = (transactionHandlerToDuplicate.categoriesAssigments().size() != categoryBox.getSelectedCategories().size());
                currencyChanged = !(transactionHandlerToDuplicate.getCurrencyName().equals(fromCurrency));
            } else if (transactionToConvert != null) {
                sumChange = Math.abs(transactionToConvert.getAmount()) - newAmount;
                categoriesSizeChanged = (transactionToConvert.categoriesAssigments().size() != categoryBox.getSelectedCategories().size());
                currencyChanged = !(transactionToConvert.getOriginalCurrency().equals(fromCurrency));
            }

            // The 0.0001 tolerance absorbs floating-point noise. Example: an original of 50.00
            // with a new total of 50.00 keeps the old split, but 50.01 differs by 0.01 and clears
            // it.
            if (Math.abs(sumChange) > 0.0001 || categoriesSizeChanged || currencyChanged) {
                moneyChanges = null;
            } else {
                // The amounts are taken from transactionToCheck first, even when a scheduled
                // source supplied the comparison above. The duplicate-handler and convert branches
                // additionally take the absolute value of each amount.
                if (transactionToCheck != null) {
                    moneyChanges.addAll(transactionToCheck.categoriesMoneyArray());
                    for (int i = 0; i < moneyChanges.size(); i++) {
                        moneyChanges.set(i, getAmountForTransactionType(transactionToCheck.getTransactionType(), moneyChanges.get(i)));
                    }
                } else if (scheduledTransactionToExecute != null) {
                    moneyChanges.addAll(scheduledTransactionToExecute.categoriesMoneyArray());
                    for (int i = 0; i < moneyChanges.size(); i++) {
                        moneyChanges.set(i, getAmountForTransactionType(scheduledTransactionToExecute.getTransactionHandlerType(), moneyChanges.get(i)));
                    }
                } else if (transactionHandlerToDuplicate != null) {
                    moneyChanges.addAll(transactionHandlerToDuplicate.categoriesMoneyArray());
                    for (int i = 0; i < moneyChanges.size(); i++) {
                        moneyChanges.set(i, Math.abs(getAmountForTransactionType(transactionHandlerToDuplicate.getTransactionHandlerType(), moneyChanges.get(i))));
                    }
                } else if (transactionToConvert != null) {
                    moneyChanges.addAll(transactionToConvert.categoriesMoneyArray());
                    for (int i = 0; i < moneyChanges.size(); i++) {
                        moneyChanges.set(i, Math.abs(getAmountForTransactionType(transactionToConvert.getTransactionType(), moneyChanges.get(i))));
                    }
                } else {
                    moneyChanges = null;
                }
            }

            // After seeding, the controller's category list is copied back so categoryBox and the
            // controller hold the same list.
            categoriesFlatSplitPaymentViewController.setCategories(categoryBox.getSelectedCategories(), moneyChanges, fromAmount, fromCurrency);
            categoryBox.setSelectedCategories(new ArrayList<Category>(categoriesFlatSplitPaymentViewController.getCategoriesArray()));

            // show/hide accounts/categories split views
            boolean showAccounts = (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() > 1);
            boolean showCategories = (categoryBox.getSelectedCategories() != null && categoryBox.getSelectedCategories().size() > 1);
            this.showAccountsSpliters(showAccounts, showCategories);
            this.showStep2ViewAnimated(true);
        } else if (invalidFields.size() == 0) {

            // Checkbook number was duplicate and we should alert the user about that
            if (!validateCheckbookNumberForAccount(getTransactionFromAccount(), (ArrayList) accountBox.getSelectedAccounts())) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(com.obdetra.libmoneywiz.R.string.LBL_WARNING)
                        .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_DUPLICATE_CHECKBOOK_NUMBER)
                        .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
                        .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_CONTINUE, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                tapDone(0);
                            }
                        })
                        .show();
            } else {
                tapDone(0);
            }
        } else {
            // Any invalid field blocks both the split step and the save.
            processInvalidViews(invalidFields);
        }
    }

    /**
     * Replaces, rather than appends to, the inherited per-account amounts, so removed splits leave
     * no stale values.
     */
    @Override
    public void accountsSplitPaymentTableViewControllerDidChangeSplitPayment(AccountsSplitPaymentTableViewController splitPayment) {

        transactionAccountsMoneyArray.clear();
        transactionAccountsMoneyArray.addAll(splitPayment.getSplitPaymentsArray());

    }

    /**
     * Syncs the category selection and the per-category amounts from the controller on every split
     * change, clearing the old amounts first.
     */
    @Override
    public void categoriesSplitPaymentTableViewControllerDidChangeSplitPayment(CategoriesFlatSplitPaymentTableViewController splitPayment) {

        categoryBox.setSelectedCategories(splitPayment.getCategoriesArray());

        transactionCategoriesMoneyArray.clear();
        transactionCategoriesMoneyArray.addAll(splitPayment.getSplitPaymentsArray());
    }

    /**
     * Selects a single from account and uses its currency as the from currency. Passing null
     * clears the selection but leaves the currency untouched.
     */
    public void setTransactionFromAccount(Account account) {

        if (account != null) {

            ArrayList<Object> accountsArray = new ArrayList<Object>();
            accountsArray.add(account);

            accountBox.setSelectedAccounts(accountsArray);
            amountBox.setFromCurrency(account.getCurrencyName());
        } else {

            accountBox.setSelectedAccounts(null);
        }

        computeCheckBookEnable();

        // When the user has exactly two accounts, the other one becomes the to account. Example:
        // for the list [A, B], passing B gives index 1, and 1 - 1 = 0 picks A. An account not in
        // the list gives -1, and index 0 is used.
        List<Account> accountsList = new ArrayList<Account>(ObdeTraManager.sharedManager().getUser().getAccounts());
        if (account != null && accountsList.size() == 2) {
            //there are only two accounts, so the other one is set automatically
            int prevIdx = accountsList.indexOf(account);
            Account toAccount = null;
            if (prevIdx != -1) {
                toAccount = accountsList.get(1 - prevIdx);
            } else {
                toAccount = accountsList.get(0);
            }
            // setTransactionToAccount may call back into this method, but only when the current
            // from account differs from the one it computes. Here that one is the account just
            // set, so the recursion stops.
            setTransactionToAccount(toAccount);
        } else if (accountBox.getSelectedToAccounts() != null && accountBox.getSelectedToAccounts().contains(account)) {
            accountBox.setSelectedToAccounts(null);
        }

        // From a non-cash account to a cash account the description becomes the ATM withdrawal
        // text; any other pair gets the transfer text naming both accounts.
        if (!isDescriptionChangedByUser && getTransactionFromAccount() != null &&
                getTransactionToAccount() != null && !(getTransactionFromAccount().getAccountType().equals("CashAccount")) &&
                getTransactionToAccount().getAccountType().equals("CashAccount")) {
            descriptionBox.setTransactionDescription(getResources().getString(com.obdetra.libmoneywiz.R.string.ATM_WITHDRAWAL));
        } else if (!isDescriptionChangedByUser && getTransactionFromAccount() != null && getTransactionToAccount() != null){
            descriptionBox.setTransactionDescription(getResources().getString(R.string.TRANSFER_BETWEEN_A_B, getTransactionFromAccount().getName(), getTransactionToAccount().getName()));
        }

        // A forex account on either side enables crypto currencies and always-shown conversion.
        // The deprecation flag is cleared only in that case and is not restored when the flag
        // turns false.
        boolean shouldShowCryptoCurrencies = (account != null && account.isForexAccount()) || (getTransactionToAccount() != null && getTransactionToAccount().isForexAccount());
        amountBox.setAllowCryptoCurrencies(shouldShowCryptoCurrencies);
        amountBox.setAlwaysShowConversion(shouldShowCryptoCurrencies);
        if (shouldShowCryptoCurrencies) {
            amountBox.setIsCurrencyConvertionDeprecated(false);
        }
    }

    /**
     * Mirror of setTransactionFromAccount for the destination side. It also toggles the loan
     * fields and ends by notifying the account box's delegate.
     */
    public void setTransactionToAccount(Account account) {

        if (account != null) {

            ArrayList<Object> accountsArray = new ArrayList<Object>();
            accountsArray.add(account);
            accountBox.setSelectedToAccounts(accountsArray);
        } else {
            accountBox.setSelectedToAccounts(null);
        }

        // Show/hide loans fields
        List<Account> usersAccount = ObdeTraManager.sharedManager().getUser().getAccounts();
        // A loan destination shows the payee and category fields. If the account has a payment
        // plan, its principal and interest categories are preselected and its payee name is filled
        // in.
        if (account != null && account.getAccountType().equals("LoanAccount")) {
            payeeBox.setVisibility(View.VISIBLE);
            categoryBox.setVisibility(View.VISIBLE);

            ArrayList<Object> accountObjects = accountBox.getSelectedToAccounts();
            if (accountObjects != null && accountObjects.size() > 0 && accountObjects.get(0) instanceof Account) {
                PaymentPlan plan = ((Account) accountObjects.get(0)).getPaymentPlan();
                if (plan != null) {
                    // Set selected categories
                    ArrayList<Category> selectedCategories = new ArrayList<>();
                    selectedCategories.add(plan.getCategoryPrincipal());
                    selectedCategories.add(plan.getCategoryInterest());
                    categoryBox.setSelectedCategories(selectedCategories);
                    // Set payee title
                    Payee payee = plan.getPayee();
                    // A plan without a payee passes a null name to payeeBox.
                    String payeeName = (payee != null) ? payee.getName() : null;
                    payeeBox.setPayee(payeeName);
                }
            }
        } else {
            // Other destinations only hide the payee and category fields; their earlier selections
            // stay in place.
            payeeBox.setVisibility(View.GONE);
            categoryBox.setVisibility(View.GONE);
        }


        // Same two-account rule from the other side. If the account is not in the user's list,
        // fromAccount stays null, and an existing from selection is then cleared through
        // setTransactionFromAccount(null).
        if (account != null && usersAccount.size() == 2) {
            //there are only two accounts, so the other one is set automatically
            int prevIdx = usersAccount.indexOf(account);
            Account fromAccount = null;
            if (prevIdx != -1) {
                fromAccount = usersAccount.get(1 - prevIdx);
            }

            Account prevFromAccount = null;
            if (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() > 0) {
                prevFromAccount = (Account) accountBox.getSelectedAccounts().get(0);
            }

            // The equality check ends the mutual calls between the two setters once both sides
            // already point at each other.
            if (prevFromAccount != null && !prevFromAccount.equals(fromAccount)) {
                setTransactionFromAccount(fromAccount);
            }

        } else if (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().contains(account)) {
            accountBox.setSelectedAccounts(null);
        }

        // Same default-description rule as in setTransactionFromAccount, evaluated after both
        // sides have been settled.
        if (!isDescriptionChangedByUser && getTransactionFromAccount() != null &&
                getTransactionToAccount() != null && !(getTransactionFromAccount().getAccountType().equals("CashAccount")) &&
                getTransactionToAccount().getAccountType().equals("CashAccount")) {
            descriptionBox.setTransactionDescription(getResources().getString(com.obdetra.libmoneywiz.R.string.ATM_WITHDRAWAL));
        } else if (!isDescriptionChangedByUser && getTransactionFromAccount() != null && getTransactionToAccount() != null){
            descriptionBox.setTransactionDescription(String.format(getResources().getString(R.string.TRANSFER_BETWEEN_A_B), getTransactionFromAccount().getName(), getTransactionToAccount().getName()));
        }

        // The to currency follows the destination account; a null account leaves it unchanged.
        if (account != null) {
            amountBox.setToCurrency(account.getCurrencyName());
        }

        // Same forex rule as in setTransactionFromAccount, checked from the destination side.
        boolean shouldShowCryptoCurrencies = (account != null && account.isForexAccount()) || (getTransactionFromAccount() != null && getTransactionFromAccount().isForexAccount());
        amountBox.setAllowCryptoCurrencies(shouldShowCryptoCurrencies);
        amountBox.setAlwaysShowConversion(shouldShowCryptoCurrencies);
        if (shouldShowCryptoCurrencies) {
            amountBox.setIsCurrencyConvertionDeprecated(false);
        }

        // Only this setter notifies the account box's delegate; setTransactionFromAccount does
        // not.
        accountBox.delegateNotifyFieldDidChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Runs on each edit of the step-2 total. It writes the parsed amount into amountBox, then
     * re-seeds both split controllers with the same currency rule as tapDoneStep1. Unlike
     * tapDoneStep1, it compares against the plain absolute original amount and consults only the
     * scheduled transaction as an override.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        // The parsed value may be null; the check below turns that into 0.
        amountBox.setFromAmount(NumberHelper.parseDouble(totalAmountTextField.getText().toString()));

        String fromCurrency = amountBox.getFromCurrency();
        Double fromAmount = amountBox.getFromAmount();
        if (fromAmount == null)
            fromAmount = 0d;

        if (accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() == 1) {
            Account account = (Account) accountBox.getSelectedAccounts().get(0);
            if (amountBox.getFromCurrency() != null && !amountBox.getFromCurrency().equals(account.getCurrencyName())) {
                fromCurrency = account.getCurrencyName();
                fromAmount = amountBox.getToAmount();
            }
        }
        // Checked again because the converted to-amount chosen above can also be null.
        if (fromAmount == null)
            fromAmount = 0d;

        if (accountBox.getSelectedAccounts() instanceof ArrayList<?>) {
            if (accountsSplitPaymentViewController != null) {
                accountsSplitPaymentViewController.setAccounts((List) accountBox.getSelectedAccounts(), fromAmount, fromCurrency);
            }
        }

        // Requires a non-null category selection, since its size is read without a check.
        ArrayList<Double> moneyChanges = new ArrayList<Double>(categoryBox.getSelectedCategories().size());
        Transaction transactionToCheck = getTransactionToEdit();
        if (transactionToCheck == null) {
            transactionToCheck = transactionToDuplicate;
        }

        double originalAmount = (transactionToCheck != null) ? Math.abs(transactionToCheck.getAmount()) : 0.0;

        double newAmount = Math.abs(fromAmount);
        double sumChange = originalAmount - newAmount;
        boolean categoriesSizeChanged = (transactionToCheck == null || transactionToCheck.categoriesAssigments().size() != categoryBox.getSelectedCategories().size());
        boolean currencyChanged = (transactionToCheck == null ? false : !(transactionToCheck.getAccount().getCurrencyName().equals(fromCurrency)));

        if (scheduledTransactionToExecute != null) {
            sumChange = Math.abs(scheduledTransactionToExecute.getAmount()) - newAmount;
            categoriesSizeChanged = (scheduledTransactionToExecute.categoriesAssigments().size() != categoryBox.getSelectedCategories().size());
            currencyChanged = !(scheduledTransactionToExecute.getCurrencyName().equals(fromCurrency));
        }

        // Preset amounts survive only when the total, category count and currency are all
        // unchanged.
        if (Math.abs(sumChange) > 0.0001 || categoriesSizeChanged || currencyChanged) {
            moneyChanges = null;
        } else {
            // Every restored amount is made absolute here, regardless of transaction type.
            if (transactionToCheck != null) {
                moneyChanges.addAll(transactionToCheck.categoriesMoneyArray());
                for (int index = 0; index < moneyChanges.size(); ++index) {
                    moneyChanges.set(index, Math.abs(moneyChanges.get(index)));
                }
            } else if (scheduledTransactionToExecute != null) {
                moneyChanges.addAll(scheduledTransactionToExecute.categoriesMoneyArray());
                for (int index = 0; index < moneyChanges.size(); ++index) {
                    moneyChanges.set(index, Math.abs(moneyChanges.get(index)));
                }
            } else {
                moneyChanges = null;
            }
        }

        // The controller is checked because this callback is attached only after step 2 is built.
        if (categoriesFlatSplitPaymentViewController != null)
            categoriesFlatSplitPaymentViewController.setCategories(categoryBox.getSelectedCategories(), moneyChanges, fromAmount, fromCurrency);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    protected void setupNotificationObservers() {

        // Base observers are registered first; only the language event is added on top.
        super.setupNotificationObservers();

        ObdeTraManager.addObserver(this, "MWM_EVENT_CURRENT_LANGUAGE_CHANGED");
    }

    @Override
    public void notifDetected(String notificationName, Object object, Object extraData) {

        // The language event is handled here and every other notification goes to the base class.
        if ((notificationName.equals("MWM_EVENT_CURRENT_LANGUAGE_CHANGED"))) {
            this.localizeTexts();
        }
        else
            super.notifDetected(notificationName, object, extraData);
    }

    /**
     * Rebuilds the two split hint labels. Each lookup is null-checked because the fragment view or
     * the step-2 labels may be absent.
     */
    private void localizeTexts() {
        if (getView() != null) {
            TextView view = (TextView) getView().findViewById(R.id.lblMessage9);
            if (view != null) {
                view.setText(String.format("%s %s", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_SPLIT_INFO), getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_SPLIT_BY_ACCOUNT)));
            }
            view = (TextView) getView().findViewById(R.id.lblMessage10);
            if (view != null) {
                view.setText(String.format("%s %s", getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_SPLIT_INFO), getResources().getString(com.obdetra.libmoneywiz.R.string.LBL_SPLIT_BY_CATEGORY)));
            }
        }
    }

    /**
     * Goes back to step 1, then locks scrolling again while a forced page count exceeds the
     * adapter's cached count (-1 means no count is forced).
     */
    protected void tapBackToStep1() {
        hideStep2ViewAnimated(true);
        if(adapter.getForcedCount() != -1 && adapter.getCachedAdapterCount() < adapter.getForcedCount()) {
            scrollMultiplePageMainArea.setScrollingEnabled(false);
        }
    }

    @Override
    protected void updateDoneButtonTitle() {

        // Step 0 uses the base title; step 1 asks the delegate with false.
        if (currentStep == 0) {
            super.updateDoneButtonTitle();
        }
        else {
            if(delegate != null) {
                delegate.updateDoneButtonTitle(false);
            }
        }
    }

    /**
     * Returns true when the caller may leave. From step 2 it goes back to step 1 and returns
     * false, so the first back press only leaves the split step.
     */
    public boolean discardChanges() {
        if (currentStep == 0) {
            return true;
        } else {
            tapBackToStep1();
            currentStep = 0;
            return false;
        }
    }

    /**
     * Requires numeric text, a parsed value and, unless negatives are allowed, a value above zero.
     * Example: "0" or "-5" fails when allowNegativeTransactionAmount() is false.
     */
    private boolean transactionAmountTextFieldIsValid(EditText transactionAmountTextField) {
        Double amount = NumberHelper.parseDouble(transactionAmountTextField.getText().toString());
        return DataValidatorHelper.isNumber(transactionAmountTextField.getText().toString()) && amount != null && (allowNegativeTransactionAmount() || !(amount <= 0));
    }

    /**
     * With several from accounts selected, the last one in the list is returned. Unlike
     * getTransactionToAccount, accountBox itself is not null-checked.
     */
    protected Account getTransactionFromAccount() {

        if(accountBox.getSelectedAccounts() != null && accountBox.getSelectedAccounts().size() > 0)
            return (Account) accountBox.getSelectedAccounts().get(accountBox.getSelectedAccounts().size() - 1);
        else
            return null;
    }

    /**
     * Returns the last selected destination, or null when accountBox or its selection is missing
     * or empty.
     */
    public Account getTransactionToAccount() {

        if(accountBox != null && accountBox.getSelectedToAccounts() != null && accountBox.getSelectedToAccounts().size() > 0)
            return (Account) accountBox.getSelectedToAccounts().get(accountBox.getSelectedToAccounts().size() - 1);
        else
            return null;
    }
}

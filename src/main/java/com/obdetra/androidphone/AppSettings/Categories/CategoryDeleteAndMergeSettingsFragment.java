/*
 * Lets the user get rid of a category, either by deleting it or by merging it into another
 * category of the same type. The user picks an option, may choose a merge target in a category
 * picker whose answer arrives in onActivityResult, and taps Done; Done checks the input, may ask
 * before deleting budgets, then starts an AsyncTask. In the background each affected transaction
 * and scheduled handler is rewritten from two parallel lists, categories and signed amounts. These
 * are built so that the removed category's share is either spread over the remaining categories or
 * moved to the target, and progress is reported to a dialog. The category is then deleted,
 * RESULT_OK is set with a flag extra, and the screen goes back on the UI thread. The option, the
 * category being removed and the target are fields shared by the UI handlers and the background
 * steps.
 */
package com.obdetra.androidphone.AppSettings.Categories;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.ObjectTables.Categories.FlatCheck.SelectCategoriesFlatFragment;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlan;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DataValidatorHelper;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for its own buttons, so every button set up in onViewCreated
 * registers this fragment, and onClick tells them apart by comparing view identity.
 */
public class CategoryDeleteAndMergeSettingsFragment extends MainScreenFragment implements View.OnClickListener {

    public static final int ACTIVITY_RESULT_CATEGORY_DELETE_AND_MERGE = 612;
    /**
     * Argument keys read from getArguments in onViewCreated: the category to remove, stored as a
     * serializable, and its type, which later filters the picker and builds the button title.
     */
    public static final String EXTRA_CATEGORY_FOR_REMOVE = "categoryForRemove";
    public static final String EXTRA_CATEGORY_TYPE_FOR_REMOVE = "categoryTypeForRemove";

    /**
     * Current background job. tapDone cancels any earlier one before it makes a new one, and the
     * transaction loops call publishUpdate on it, so it must be set before
     * mergeOrRemoveSelectedForDeletionCategory runs.
     */
    private MergeOrRemoveSelectedForDeletionCategoryTask mergeOrRemoveAsyncTask;
    private ImageButton btnBack;
    private Category categoryForRemove;
    private int categoryTypeForRemove;
    private TextView infoLabel;
    private Button categoriesAssignButton;
    /**
     * One of the SelectedOptionType codes. It starts as delete and decides which branch the info
     * label, validateFields and the background job take.
     */
    private int selectedByUserOptionType = SelectedOptionType.removeCategoryOptionType;
    /**
     * Merge target from the category picker. It stays null until a pick arrives, and
     * validateFields rejects a merge while it is null.
     */
    private Category selectedCategoryForMerge;
    private View viewCategory;
    private ImageButton doneButton;
    private View btnMergeToAnotherCategory;
    private ImageView viewMergeCheck;
    private ImageView viewDeleteCheck;
    private View btnDeleteCategory;


    /**
     * Int codes used as case labels in the option switches: 0 merges into another category, 1
     * deletes.
     */
    public class SelectedOptionType {
        public static final int mergeToCategoryOptionType = 0;
        public static final int removeCategoryOptionType = 1;
    }

    /**
     * Returns the first assignment amount whose category id matches, multiplied by the sign. When
     * nothing matches it returns 0.0, and the sign then has no effect. Example: an assignment of
     * 25 with sign -1 gives -25.
     */
    private Double amountOfCategory(Category category, List<CategoryAssigment> arrayCategoriesAssignments, double signForMultiply) {
        Double amount = Double.valueOf(0.0);
        List<CategoryAssigment> copyArrayCategoriesAssignmentsObject = arrayCategoriesAssignments;
        for (CategoryAssigment categoryAssigment : copyArrayCategoriesAssignmentsObject) {
            if (categoryAssigment.getCategoryId().longValue() == category.getId().longValue()) {
                amount = categoryAssigment.getAmount();
                return Double.valueOf(signForMultiply * amount);
            }
        }
        return amount;
    }

    /**
     * Lists the categories that stay on a transaction once the removed one is dropped, in
     * assignment order. A transaction with one assignment or none gets an empty list, which
     * matches the empty amount list from
     * categoriesMoneyAmountArrayWithoutAmountOfCategoryForRemove, so both lists keep the same
     * length.
     */
    private List<Category> categoriesArrayAssignedToTransaction(List<CategoryAssigment> arrayCategoriesAssignments, Category categoryForRemove) {
        List<Category> arrayCategories = new ArrayList<Category>();
        if (arrayCategoriesAssignments.size() > 1) {
            List<CategoryAssigment> copyArrayCategoriesAssignmentsObject = arrayCategoriesAssignments;
            for (CategoryAssigment categoryAssigment : copyArrayCategoriesAssignmentsObject) {
                if (categoryAssigment.getCategoryId().longValue() != categoryForRemove.getId().longValue()) {
                    arrayCategories.add(categoryAssigment.getCategory());
                }
            }
        } else {
            arrayCategories = new ArrayList<Category>();
        }
        return arrayCategories;
    }

    /**
     * Builds the category list for the merge path in the same order that
     * categoriesMoneyAmountArrayOfTransaction builds its amounts, so index i of both lists refers
     * to the same category. Example: assignments A, R, B with R removed and merged into C give A,
     * B, C; merged into B they give A, B.
     */
    private List<Category> categoriesArrayAssignedToTransaction(List<CategoryAssigment> arrayCategoriesAssignments, Category categoryForRemove, Category categoryForMerge) {
        List<Category> arrayCategories = new ArrayList<Category>();
        if (arrayCategoriesAssignments.size() >= 1) {
            boolean isCategoryForMergeConnectToTransaction = false;
            List<CategoryAssigment> copyArrayCategoriesAssignmentsObject = arrayCategoriesAssignments;
            for (CategoryAssigment categoryAssigment : copyArrayCategoriesAssignmentsObject) {
                // Matching is by id, so the target counts as present even when its assignment
                // holds a different Category object.
                if (categoryAssigment.getCategoryId().longValue() == categoryForMerge.getId().longValue()) {
                    isCategoryForMergeConnectToTransaction = true;
                    break;
                }
            }

            // A target already on the transaction keeps its own slot and is not appended a second
            // time.
            if (isCategoryForMergeConnectToTransaction == true) {
                for (CategoryAssigment categoryAssigment : copyArrayCategoriesAssignmentsObject) {
                    if (categoryAssigment.getCategoryId().longValue() != categoryForRemove.getId().longValue()) {
                        arrayCategories.add(categoryAssigment.getCategory());
                    }
                }
            } else {
                for (CategoryAssigment categoryAssigment : copyArrayCategoriesAssignmentsObject) {
                    if (categoryAssigment.getCategoryId().longValue() != categoryForRemove.getId().longValue()) {
                        arrayCategories.add(categoryAssigment.getCategory());
                    }
                }
                arrayCategories.add(categoryForMerge);
            }
        } else {
            arrayCategories = new ArrayList<Category>();
        }
        return arrayCategories;
    }

    /**
     * Amounts for the merge path: each kept assignment is multiplied by the sign, and the removed
     * category's signed amount either joins the target's existing entry or becomes a new last
     * entry.
     */
    private List<Double> categoriesMoneyAmountArrayOfTransaction(List<CategoryAssigment> arrayCategoriesAssignments, Category categoryForRemove, Category categoryForMerge, double signForMultiply) {
        List<Double> arrayCategoriesHashedMoneyAmountValues = new ArrayList<Double>();
        // Computed before the size check; amountOfCategory gives 0.0 when the removed category has
        // no assignment here.
        Double removedCategoryAmount = amountOfCategory(categoryForRemove, arrayCategoriesAssignments, signForMultiply);
        if (arrayCategoriesAssignments.size() >= 1) {

            boolean isCategoryForMergeConnectToTransaction = false;
            List<CategoryAssigment> copyArrayCategoriesAssignmentsObject = arrayCategoriesAssignments;
            for (CategoryAssigment categoryAssigment : copyArrayCategoriesAssignmentsObject) {
                if (categoryAssigment.getCategoryId().longValue() == categoryForMerge.getId().longValue()) {
                    isCategoryForMergeConnectToTransaction = true;
                    break;
                }
            }

            // When the merge target is already on the transaction, its own entry absorbs the
            // removed amount and no new entry is appended. Example with sign 1: target 30 and
            // removed 10 gives 30 + 10 = 40 for the target.
            if (isCategoryForMergeConnectToTransaction == true) {
                for (CategoryAssigment categoryAssigment : copyArrayCategoriesAssignmentsObject) {
                    if (categoryAssigment.getCategoryId().longValue() != categoryForRemove.getId().longValue()) {
                        if (categoryAssigment.getCategoryId().longValue() == categoryForMerge.getId().longValue()) {
                            arrayCategoriesHashedMoneyAmountValues.add(Double.valueOf((categoryAssigment.getAmount() * signForMultiply) + removedCategoryAmount));
                        } else {
                            arrayCategoriesHashedMoneyAmountValues.add(categoryAssigment.getAmount() * signForMultiply);
                        }
                    }
                }
            } else {
                for (CategoryAssigment categoryAssigment : copyArrayCategoriesAssignmentsObject) {
                    if (categoryAssigment.getCategoryId().longValue() != categoryForRemove.getId().longValue()) {
                        arrayCategoriesHashedMoneyAmountValues.add(categoryAssigment.getAmount() * signForMultiply);
                    }
                }
                // Appended last to line up with the target that the three-argument
                // categoriesArrayAssignedToTransaction appends last. Example with sign -1: A at 20
                // and R at 10 merged into C, which is absent, give -20 and -10.
                arrayCategoriesHashedMoneyAmountValues.add(removedCategoryAmount);
            }
        } else {
            arrayCategoriesHashedMoneyAmountValues = new ArrayList<Double>();
        }
        return arrayCategoriesHashedMoneyAmountValues;
    }

    /**
     * Amounts for deletion without a merge: the signed amounts of the kept categories, each
     * increased by its share of the removed category's signed amount, so their sum equals the
     * transaction's signed split total before the removal. Example with sign 1: A 20, B 30 and R
     * 10 give 24 and 36.
     */
    private List<Double> categoriesMoneyAmountArrayWithoutAmountOfCategoryForRemove(Category categoryForRemove, List<CategoryAssigment> arrayCategoriesAssignments, double signForMultiply) {
        List<Double> arrayCategoriesMoneyAmount = new ArrayList<Double>();
        List<Double> arrayCategoriesHashedMoneyAmountValues = new ArrayList<Double>();

        Double categoryTotalAmount = amountOfCategory(categoryForRemove, arrayCategoriesAssignments, signForMultiply);
        // With one assignment or none there is nothing to spread the amount over, and an empty
        // list is returned.
        if (arrayCategoriesAssignments.size() > 1) {
            List<CategoryAssigment> copyArrayCategoriesAssignmentsObject = arrayCategoriesAssignments;
            for (CategoryAssigment categoryAssigment : copyArrayCategoriesAssignmentsObject) {
                if (categoryAssigment.getCategoryId().longValue() != categoryForRemove.getId().longValue()) {
                    arrayCategoriesHashedMoneyAmountValues.add(categoryAssigment.getAmount() * signForMultiply);
                }
            }
            arrayCategoriesMoneyAmount = distributeAmongCategoriesMoneyAmounts(arrayCategoriesHashedMoneyAmountValues, categoryTotalAmount);
        } else {
            arrayCategoriesMoneyAmount = new ArrayList<Double>();
        }

        return arrayCategoriesMoneyAmount;
    }

    /**
     * Collects the assignments of a posted transaction or a scheduled handler into a new list; any
     * other kind of object gives an empty list.
     */
    private List<CategoryAssigment> categoryAssigmentsForTransaction(SyncObject transactionObject) {
        List<CategoryAssigment> categoryAssigmentsForTransaction = new ArrayList<CategoryAssigment>();
        if (transactionObject instanceof Transaction) {
            categoryAssigmentsForTransaction.addAll(((Transaction) transactionObject).categoriesAssigments());
        } else if (transactionObject instanceof ScheduledTransactionHandler) {
            categoryAssigmentsForTransaction.addAll(((ScheduledTransactionHandler) transactionObject).categoriesAssigments());
        }
        return categoryAssigmentsForTransaction;
    }

    /**
     * Starts from 1 for an income category and -1 for any other type, then flips for a refund, for
     * transaction type 8, and for scheduled withdraw and credit handlers. Example: an expense
     * category on a refund goes from -1 to 1. The same sign scales the assignment amounts and, in
     * updateTransaction, the posted transaction amount.
     */
    private double correctOperationSignForCategoryWhichNeedToRemove(Category categoryForRemove, SyncObject transactionObject) {
        double signForCategory = categoryForRemove.getType().intValue() == Category.CategoryTypeEnum.CategoryTypeIncomes ? 1 : -1;
        if (transactionObject instanceof Transaction) {
            if (((Transaction) transactionObject).getTransactionType().equals("RefundTransaction") || ((Transaction) transactionObject).transactionType() == 8) {
                signForCategory = (signForCategory == 1) ? -1 : 1;
            }
        } else if (transactionObject instanceof ScheduledTransactionHandler) {
            if (((ScheduledTransactionHandler) transactionObject).getTransactionHandlerType().equals("ScheduledWithdrawTransactionHandler") || ((ScheduledTransactionHandler) transactionObject).getTransactionHandlerType().equals("ScheduledCreditTransactionHandler")) {
                signForCategory = (signForCategory == 1) ? -1 : 1;
            }
        }
        return signForCategory;
    }

    /**
     * Runs on the background thread. Budgets were already moved to the target by
     * replaceBudgetsCategory, so only the category is deleted before the caller gets RESULT_OK
     * with the flag extra.
     */
    private void deleteCategoryAfterPreviousMerging(Category categoryForRemove) {
        ObdeTraManager.sharedManager().deleteCategory(categoryForRemove);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("removeDesignedToDeleteCategoryOnlyFromOwnDataSource", true);
        setFragmentResult(Activity.RESULT_OK, returnIntent);
        // Going back touches the UI, so it is posted to the UI thread instead of being called from
        // the worker.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Budgets that the manager reports as monitoring only this category are deleted before the
     * category itself, because no merge target takes them over. The remaining steps match
     * deleteCategoryAfterPreviousMerging.
     */
    private void deleteCategoryWithoutPreviousMerging(Category categoryForRemove) {
        List<Budget> selectedCategoryMonitoredBudgets = ObdeTraManager.sharedManager().budgetsMonitoredOnlyCategory(categoryForRemove);
        for (Budget budget : selectedCategoryMonitoredBudgets) {
            ObdeTraManager.sharedManager().deleteBudget(budget);
        }
        ObdeTraManager.sharedManager().deleteCategory(categoryForRemove);

        Intent returnIntent = new Intent();
        returnIntent.putExtra("removeDesignedToDeleteCategoryOnlyFromOwnDataSource", true);
        setFragmentResult(Activity.RESULT_OK, returnIntent);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActivity().onBackPressed();
            }
        });
    }

    // Spreads the total amount over the given amounts in proportion to each amount's share of their sum.
    private List<Double> distributeAmongCategoriesMoneyAmounts(List<Double> categoriesMoneyAmountArray, Double categoryTotalAmount) {
        // The sum of the proportions is the sum of amount/base, which is 1 up to rounding, so the
        // coefficient is about the total itself.
        Double sumeOfProportions = Double.valueOf(0.0);
        List<Double> categoiesMoneyAmounts = categoriesMoneyAmountArray;

        if ((categoiesMoneyAmounts != null) && (categoiesMoneyAmounts.size() > 0)) {
            List<Double> distributedAmongCategoiesMoneyAmounts = new ArrayList<Double>();
            Double baseElement = Double.valueOf(0.0);
            for (Double categoryAmount : categoiesMoneyAmounts) {
                baseElement += categoryAmount;
            }
            // The base is the sum of the amounts, so zero amounts keep zero. When the amounts add
            // up to zero, the total is spread over them evenly instead.
            if (baseElement != 0) {
                for (Double categoryAmount : categoiesMoneyAmounts) {
                    sumeOfProportions += categoryAmount / baseElement;
                }

                // Example: amounts 20 and 30 with total 10 give base 50, proportions 0.4 and 0.6,
                // coefficient 10, and results 20+4=24 and 30+6=36, which sum to 60.
                Double coefficient = categoryTotalAmount / sumeOfProportions;
                for (Double categoryAmount : categoiesMoneyAmounts) {
                    // Each amount keeps its own value and gains a share of the total in proportion
                    // to its ratio to the sum.
                    double distributedCategoryAmount = categoryAmount + coefficient * (categoryAmount / baseElement);
                    distributedAmongCategoiesMoneyAmounts.add(distributedCategoryAmount);
                }
                return distributedAmongCategoiesMoneyAmounts;
            } else {
                for (Double categoryAmount : categoiesMoneyAmounts) {
                    // Example: amounts 5 and -5 with total 10 give 10 and 0, so the sum still
                    // grows by the whole total.
                    distributedAmongCategoiesMoneyAmounts.add(categoryAmount + categoryTotalAmount / categoiesMoneyAmounts.size());
                }
                return distributedAmongCategoiesMoneyAmounts;
            }
        } else {
            // Null or empty input is returned unchanged, so the removed amount is not added
            // anywhere.
            return categoiesMoneyAmounts;
        }
    }

    /**
     * Merge path for transactions: gathers every posted transaction and scheduled handler of the
     * category and of all its child categories, then rewrites each one with the removed category's
     * share moved to the target.
     */
    private void editCategoriesAmountInTransactionsInWhichNeedToRemoveCategory(Category categoryForRemove, Category categoryForMerge) {
        List<SyncObject> arrayOfTransactionsObject = new ArrayList<SyncObject>();

        List<Category> arrayOfCategoryForRemoveWithChildCategories = new ArrayList<Category>(categoryForRemove.allChildCategories());
        // The category itself goes in front of its children.
        arrayOfCategoryForRemoveWithChildCategories.add(0, categoryForRemove);

        for (Category selectedCategory : arrayOfCategoryForRemoveWithChildCategories) {
            for (Transaction transaction : selectedCategory.transactionsArray()) {
                // The contains check keeps a transaction that carries both the category and one of
                // its children from being rewritten twice.
                if (!arrayOfTransactionsObject.contains(transaction)) {
                    arrayOfTransactionsObject.add(transaction);
                }
            }

            for (ScheduledTransactionHandler scheduledTransactionHandler : selectedCategory.scheduledTransactionsArray()) {
                if (!arrayOfTransactionsObject.contains(scheduledTransactionHandler)) {
                    arrayOfTransactionsObject.add(scheduledTransactionHandler);
                }
            }
        }

        int totalTransactionArrayCount = arrayOfTransactionsObject.size();
        int proccessedTransactionsCount = 0;
        List<CategoryAssigment> arrayCategoriesAssignments;
        for (SyncObject transactionObject : arrayOfTransactionsObject) {
            // Sign, assignments and both lists are worked out per transaction, because the sign
            // depends on each transaction's kind.
            double signForRemoveCategoryAmount = correctOperationSignForCategoryWhichNeedToRemove(categoryForRemove, transactionObject);
            arrayCategoriesAssignments = categoryAssigmentsForTransaction(transactionObject);
            List<Double> categoriesMoneyAmountArray = categoriesMoneyAmountArrayOfTransaction(arrayCategoriesAssignments, categoryForRemove, categoryForMerge, signForRemoveCategoryAmount);
            // The category list and the amount list come from the same assignment list in the same
            // order, which updateTransaction relies on to pair them by index.
            List<Category> categoriesArrayForTransaction = categoriesArrayAssignedToTransaction(arrayCategoriesAssignments, categoryForRemove, categoryForMerge);
            updateTransaction(transactionObject, categoriesArrayForTransaction, categoriesMoneyAmountArray, signForRemoveCategoryAmount);
            ++proccessedTransactionsCount;
            // Reported after each transaction, so the progress dialog shows processed against
            // total; this relies on mergeOrRemoveAsyncTask being set.
            mergeOrRemoveAsyncTask.publishUpdate(proccessedTransactionsCount, totalTransactionArrayCount);
        }
    }

    /**
     * Delete path for transactions: only the category's own posted transactions and scheduled
     * handlers are read, and each loses the removed category, whose amount is spread over its
     * other categories.
     */
    private void editCategoriesAmountInTransactionsInWhichNeedToRemoveCategory(Category removingCategory) {
        List<SyncObject> arrayOfTransactionsObject = new ArrayList<SyncObject>();

        arrayOfTransactionsObject.addAll(removingCategory.transactionsArray());
        arrayOfTransactionsObject.addAll(removingCategory.scheduledTransactionsArray());

        int totalTransactionArrayCount = arrayOfTransactionsObject.size();
        int proccessedTransactionsCount = 0;
        List<CategoryAssigment> arrayCategoriesAssignments;
        for (SyncObject transactionObject : arrayOfTransactionsObject) {
            // The sign is chosen for each transaction before any amount is read, as it is in the
            // merge path.
            double signForRemoveCategoryAmount = correctOperationSignForCategoryWhichNeedToRemove(removingCategory, transactionObject);
            arrayCategoriesAssignments = categoryAssigmentsForTransaction(transactionObject);
            List<Double> categoriesMoneyAmountArray = categoriesMoneyAmountArrayWithoutAmountOfCategoryForRemove(removingCategory, arrayCategoriesAssignments, signForRemoveCategoryAmount);
            List<Category> categoriesArrayForTransaction = categoriesArrayAssignedToTransaction(arrayCategoriesAssignments, removingCategory);
            updateTransaction(transactionObject, categoriesArrayForTransaction, categoriesMoneyAmountArray, signForRemoveCategoryAmount);
            ++proccessedTransactionsCount;
            mergeOrRemoveAsyncTask.publishUpdate(proccessedTransactionsCount, totalTransactionArrayCount);
        }

        List<Category> arrayOfCategoryForRemoveWithChildCategories = new ArrayList<Category>(removingCategory.allChildCategories());
        arrayOfCategoryForRemoveWithChildCategories.add(0, removingCategory);
    }

    /**
     * Points every payment plan that uses the removed category as its interest category or its
     * principal category at the target, saves it, and posts a change event for each plan.
     */
    private void editPaymentPlansOfRemovingCategory(Category categoryForRemove, Category categoryForMerge) {
        ObdeTraManager mwManager = ObdeTraManager.sharedManager();
        List<PaymentPlan> connectedPaymentPlans = categoryForRemove.connectedPaymentPlansForInterestCategory();
        for (PaymentPlan paymentPlanObject : connectedPaymentPlans) {
            paymentPlanObject.setCategoryInterest(categoryForMerge);
            mwManager.updateEntity(paymentPlanObject);
            mwManager.postNotificationName("MWM_EVENT_PAYMENTPLAN_CHANGED", paymentPlanObject);
        }

        connectedPaymentPlans = categoryForRemove.connectedPaymentPlansForPrincipalCategory();
        for (PaymentPlan paymentPlanObject : connectedPaymentPlans) {
            paymentPlanObject.setCategoryPrincipal(categoryForMerge);
            mwManager.updateEntity(paymentPlanObject);
            mwManager.postNotificationName("MWM_EVENT_PAYMENTPLAN_CHANGED", paymentPlanObject);
        }

        // Every loan account of the user, not only the ones tied to these plans, invalidates its
        // balance cache and posts a balance-changed event.
        for (Account loanAccount : mwManager.getUser().getAccounts()) {
            if (loanAccount.getAccountType().equals("LoanAccount")) {
                loanAccount.invalidateBalanceCache();
                mwManager.postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", loanAccount);
            }
        }
    }

    /**
     * Body of the background job. Merge moves budgets to the target, then rewrites transactions
     * and payment plans, and deletes the category last, since the earlier steps still read its
     * transactions and plans. Delete rewrites the transactions first and then removes the category
     * along with the budgets that watch only it.
     */
    private void mergeOrRemoveSelectedForDeletionCategory() {
        switch (selectedByUserOptionType) {
            case SelectedOptionType.mergeToCategoryOptionType: {
                ObdeTraManager.sharedManager().replaceBudgetsCategory(categoryForRemove, selectedCategoryForMerge);
                editCategoriesAmountInTransactionsInWhichNeedToRemoveCategory(categoryForRemove, selectedCategoryForMerge);
                editPaymentPlansOfRemovingCategory(categoryForRemove, selectedCategoryForMerge);
                deleteCategoryAfterPreviousMerging(categoryForRemove);
            }
            break;
            case SelectedOptionType.removeCategoryOptionType: {
                editCategoriesAmountInTransactionsInWhichNeedToRemoveCategory(categoryForRemove);
                deleteCategoryWithoutPreviousMerging(categoryForRemove);
            }
            break;
        }
    }

    /**
     * Hides both check marks and then shows the one passed in, so only the chosen option appears
     * checked.
     */
    private void selectActionButton(View view) {
        viewDeleteCheck.setVisibility(View.INVISIBLE);
        viewMergeCheck.setVisibility(View.INVISIBLE);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the info text for the current option. Merge with a target names both categories in
     * full and shows the target row. Merge without a target clears the text. Delete shows the
     * fixed warning and hides the target row.
     */
    private void setupInfoLabelTextAndFrameAfterOptionValueWasSelected() {
        switch (selectedByUserOptionType) {
            case SelectedOptionType.mergeToCategoryOptionType: {
                if (selectedCategoryForMerge != null) {
                    infoLabel.setText(String.format(getResources().getString(R.string.LBL_ALL_TRANSACTIONS_ASSIGNED_TO_WILL_BE_REASSIGNED_TO), categoryForRemove.fullName(), selectedCategoryForMerge.fullName()));
                    viewCategory.setVisibility(View.VISIBLE);
                } else {
                    infoLabel.setText("");
                }
            }break;
            case SelectedOptionType.removeCategoryOptionType: {
                infoLabel.setText(R.string.LBL_CATEGORY_WILL_BE_DELETED_TITLE);
                viewCategory.setVisibility(View.GONE);
            }break;
        }
    }

    private void showSelectCategoryView() {
        viewCategory.setVisibility(View.VISIBLE);
    }

    private void tapAssignCategories() {
        // The flag keeps a second tap from opening another picker before onActivityResult clears
        // it.
        if (isPerformingTask) {
            return;
        }
        isPerformingTask = true;
        // The category being removed is left out of the picker so it cannot become its own target,
        // and the current target, if there is one, starts checked.
        ArrayList<Category> arrayOfExcludeCategories = new ArrayList<Category>();
        arrayOfExcludeCategories.add(categoryForRemove);

        ArrayList<Category> array = new ArrayList<Category>();
        if (selectedCategoryForMerge != null) {
            array.add(selectedCategoryForMerge);
        }

        Intent startFragment = new Intent(getContext(), SelectCategoriesFlatFragment.class);
        // The picker allows a single choice, no parent categories, and only categories matching
        // the removed category's type.
        startFragment.putExtra("categoryTypeMask", categoryTypeForRemove);
        startFragment.putExtra("multiselect", false);
        startFragment.putExtra("isParentCategoriesSelectable", false);
        startFragment.putExtra("excludeFromDisplayedCategoriesTheNextCategories", arrayOfExcludeCategories);
        startFragment.putExtra("checkCategories", array);
        startFragmentForResult(startFragment, SelectCategoriesFlatFragment.ACTIVITY_RESULT_PICK_CATEGORIES);
    }

    /**
     * Choosing delete keeps any target already picked, so switching back to merge shows it again.
     */
    private void tapDeleteCategoryButton() {
        selectedByUserOptionType = SelectedOptionType.removeCategoryOptionType;
        selectActionButton(viewDeleteCheck);
        setupInfoLabelTextAndFrameAfterOptionValueWasSelected();
    }

    private void tapDone() {
        List<View> arrayViewsForHighlightAsInvalidData = validateFields();
        if (arrayViewsForHighlightAsInvalidData.size() == 0) {
            // A job from an earlier tap is cancelled and dropped before the new one is created.
            if (mergeOrRemoveAsyncTask != null) {
                mergeOrRemoveAsyncTask.cancel(true);
                mergeOrRemoveAsyncTask = null;
            }

            if (selectedByUserOptionType == SelectedOptionType.removeCategoryOptionType) {
                // The category together with all its children forms the tree whose budgets are
                // checked.
                List<Category> arrayOfCategories = new ArrayList<Category>(categoryForRemove.allChildCategories());
                arrayOfCategories.add(0, categoryForRemove);
                ObdeTraManager.sharedManager().budgetsMonitoredCategories(arrayOfCategories);
                // These are the budgets the manager finds watching only categories of this tree.
                // If any exist, their names are listed one per line and must be confirmed before
                // the job runs.
                List<Budget> budgetsMonitoredOnlyRemovingCategoriesTree = ObdeTraManager.sharedManager().budgetsMonitoredOnlyOneCategory(arrayOfCategories);

                if ((budgetsMonitoredOnlyRemovingCategoriesTree.size() > 0) && (categoryForRemove != null) && (selectedByUserOptionType == SelectedOptionType.removeCategoryOptionType)) {
                    StringBuilder budgetsNames = new StringBuilder();

                    for (Budget budget : budgetsMonitoredOnlyRemovingCategoriesTree) {
                        budgetsNames.append("\n" + budget.getName());
                    }
                    // Delete Budgets starts the job; Cancel closes the dialog and nothing changes.
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.ALERT_DELETE_BUDGETS_MONITORED_DELETED_CATEGORY)
                            .setMessage(budgetsNames)
                            .setPositiveButton(R.string.BTN_DELETE_BUDGETS, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mergeOrRemoveAsyncTask = new MergeOrRemoveSelectedForDeletionCategoryTask();
                                    mergeOrRemoveAsyncTask.execute();
                                }
                            }).
                            setNegativeButton(R.string.BTN_CANCEL, null).show();
                } else {
                    mergeOrRemoveAsyncTask = new MergeOrRemoveSelectedForDeletionCategoryTask();
                    mergeOrRemoveAsyncTask.execute();
                }
            } else {
                // Merge starts without asking, because its budgets are moved to the target instead
                // of being deleted.
                mergeOrRemoveAsyncTask = new MergeOrRemoveSelectedForDeletionCategoryTask();
                mergeOrRemoveAsyncTask.execute();
            }
        } else {
            // Invalid input starts nothing; the only view that can be flagged is the category
            // button.
            DataValidatorHelper.highlightInvalidDataViewArray(arrayViewsForHighlightAsInvalidData);
        }
    }

    /**
     * The target row appears at once, and the info text stays empty until a target exists.
     */
    private void tapMergeToAnotherCategoryButton() {
        selectedByUserOptionType = SelectedOptionType.mergeToCategoryOptionType;
        selectActionButton(viewMergeCheck);
        showSelectCategoryView();
        if (selectedCategoryForMerge == null) {
            infoLabel.setText("");
        } else {
            setupInfoLabelTextAndFrameAfterOptionValueWasSelected();
        }

    }

    /**
     * With a target, the title comes from the helper for a one-item list and the removed
     * category's type; with no target, the button shows the none label.
     */
    private void updateCategoriesButtonTitle() {
        if (selectedCategoryForMerge != null) {
            List<Category> selectedCategories = new ArrayList<Category>();
            selectedCategories.add(selectedCategoryForMerge);
            String btnTitle = StringsHelper.buttonExTitleFromChildCategoriesArray(selectedCategories, categoryTypeForRemove);
            categoriesAssignButton.setText(btnTitle);
        } else {
            categoriesAssignButton.setText(com.brivivik.androidphone_free.R.string.BTN_NONE);
        }
    }

    /**
     * Saves one transaction or scheduled handler with the new paired category and amount lists.
     * Every other field is passed back as it is read, through the manager method chosen by the
     * type string. The payee name is filled in only when the payee id is positive; otherwise an
     * empty string is passed.
     */
    private void updateTransaction(SyncObject transactionObject, List<Category> arrayCategories, List<Double> arrayCategoriesMoneyAmountDoubleValues,
                                   double signForMoneyAmountValues) {
        String payeeName = "";

        boolean isTransaction = transactionObject instanceof Transaction;
        if (isTransaction == true) {
            if ((((Transaction) transactionObject).getPayeeId() != null) && (((Transaction) transactionObject).getPayeeId() > 0)) {
                payeeName = ((Transaction) transactionObject).getPayee().getName();
            }
        } else if (transactionObject instanceof ScheduledTransactionHandler) {
            if ((((ScheduledTransactionHandler) transactionObject).getPayeeId() != null) && (((ScheduledTransactionHandler) transactionObject).getPayeeId() > 0)) {
                payeeName = ((ScheduledTransactionHandler) transactionObject).getPayee().getName();
            }
        }

        if (isTransaction) {
            if (((Transaction) transactionObject).getTransactionType().equals("WithdrawTransaction")) {
                Transaction withdrawTransaction = (Transaction) transactionObject;
                // The posted amount is multiplied by the same sign that was used for the category
                // amounts.
                ObdeTraManager.sharedManager().editWithdrawTransaction(withdrawTransaction, withdrawTransaction.getAccount(), withdrawTransaction.getDesc(), payeeName,
                        withdrawTransaction.getOriginalCurrency(), withdrawTransaction.getOriginalExchangeRate(), withdrawTransaction.getOriginalAmount(),
                        withdrawTransaction.getAmount() * signForMoneyAmountValues, withdrawTransaction.getOriginalCurrency(), withdrawTransaction.getFee(),
                        withdrawTransaction.getDate(), arrayCategories, arrayCategoriesMoneyAmountDoubleValues, withdrawTransaction.getCheckbookChartNumber(),
                        withdrawTransaction.images(), withdrawTransaction.getNotes(), withdrawTransaction.tagsNames(),
                        withdrawTransaction.getInvestmentSymbol());
            } else if (((Transaction) transactionObject).getTransactionType().equals("DepositTransaction")) {
                Transaction depositTransaction = (Transaction) transactionObject;
                ObdeTraManager.sharedManager().editDepositTransaction(depositTransaction, depositTransaction.getAccount(), depositTransaction.getDesc(), payeeName,
                        depositTransaction.getOriginalCurrency(), depositTransaction.getOriginalExchangeRate(), depositTransaction.getOriginalAmount(),
                        depositTransaction.getAmount() * signForMoneyAmountValues, depositTransaction.getFee(), depositTransaction.getDate(),
                        arrayCategories, arrayCategoriesMoneyAmountDoubleValues, depositTransaction.getCheckbookChartNumber(),
                        depositTransaction.images(), depositTransaction.getNotes(), depositTransaction.tagsNames(),
                        depositTransaction.getInvestmentSymbol());
            } else if (((Transaction) transactionObject).getTransactionType().equals("RefundTransaction")) {
                Transaction refundTransaction = (Transaction) transactionObject;
                // The refund is edited together with its first linked withdraw transaction, so it
                // needs at least one link.
                Transaction itemObject = refundTransaction.withdrawTransactionsLinks().get(0).withdrawTransaction();
                ObdeTraManager.sharedManager().editRefundTransaction(refundTransaction, itemObject, refundTransaction.getAccount(), refundTransaction.getDesc(), payeeName,
                        refundTransaction.getOriginalCurrency(), refundTransaction.getOriginalExchangeRate(), refundTransaction.getOriginalAmount(),
                        refundTransaction.getAmount() * signForMoneyAmountValues, refundTransaction.getFee(), refundTransaction.getDate(),
                        arrayCategories, arrayCategoriesMoneyAmountDoubleValues, refundTransaction.getCheckbookChartNumber(),
                        refundTransaction.images(), refundTransaction.getNotes(), refundTransaction.tagsNames(),
                        refundTransaction.getInvestmentSymbol());
            } else if (((Transaction) transactionObject).getTransactionType().equals("TransferDepositTransaction")) {

            } else if (((Transaction) transactionObject).getTransactionType().equals("TransferWithdrawTransaction")) {
                Transaction transferWithdrawTransaction = (Transaction) transactionObject;
                ObdeTraManager.sharedManager().editTransferWithdrawTransaction(transferWithdrawTransaction,
                        transferWithdrawTransaction.getRecipientTransaction().getSenderAccount(),
                        transferWithdrawTransaction.getRecipientAccount(),
                        transferWithdrawTransaction.getDesc(), transferWithdrawTransaction.getNotes(), Math.abs(transferWithdrawTransaction.getAmount()),
                        null, transferWithdrawTransaction.getCurrencyExchangeRate(), null, null, Double.valueOf(0.0), null, transferWithdrawTransaction.getDate(),
                        transferWithdrawTransaction.getRecipientTransaction().getDate(), arrayCategories, arrayCategoriesMoneyAmountDoubleValues, payeeName,
                        transferWithdrawTransaction.images(), transferWithdrawTransaction.getCheckbookChartNumber(), transferWithdrawTransaction.tagsNames());

            }
        } else {
            if (transactionObject instanceof ScheduledTransactionHandler) {
                if (((ScheduledTransactionHandler) transactionObject).getTransactionHandlerType().equals("ScheduledDepositTransactionHandler")) {
                    ScheduledTransactionHandler scheduledDepositTransaction = (ScheduledTransactionHandler) transactionObject;
                    // Scheduled handlers pass their stored amount as read, without applying the
                    // sign.
                    ObdeTraManager.sharedManager().updateScheduledDepositTransaction(scheduledDepositTransaction,
                            scheduledDepositTransaction.getAccount(), scheduledDepositTransaction.getIsRepeatable(),
                            scheduledDepositTransaction.getFirstExecuteDate(), scheduledDepositTransaction.getDuration(),
                            scheduledDepositTransaction.getDurationUnits(), scheduledDepositTransaction.installments(),
                            scheduledDepositTransaction.getDesc(), payeeName, arrayCategories,
                            arrayCategoriesMoneyAmountDoubleValues, scheduledDepositTransaction.getAmount(),
                            0.0, scheduledDepositTransaction.getCurrencyName(), scheduledDepositTransaction.getAutoPay(),
                            scheduledDepositTransaction.getNotes(), scheduledDepositTransaction.tagsNames());
                } else if (((ScheduledTransactionHandler) transactionObject).getTransactionHandlerType().equals("ScheduledWithdrawTransactionHandler") ||
                        ((ScheduledTransactionHandler) transactionObject).getTransactionHandlerType().equals("ScheduledCreditTransactionHandler")) {
                    ScheduledTransactionHandler scheduledWithdrawTransaction = (ScheduledTransactionHandler) transactionObject;
                    ObdeTraManager.sharedManager().updateScheduledWithdrawTransaction(scheduledWithdrawTransaction,
                            scheduledWithdrawTransaction.getAccount(), scheduledWithdrawTransaction.getIsRepeatable(),
                            scheduledWithdrawTransaction.getFirstExecuteDate(), scheduledWithdrawTransaction.getDuration(),
                            scheduledWithdrawTransaction.getDurationUnits(), scheduledWithdrawTransaction.installments(),
                            scheduledWithdrawTransaction.getDesc(), payeeName, arrayCategories,
                            arrayCategoriesMoneyAmountDoubleValues, scheduledWithdrawTransaction.getAmount(),
                            0.0, scheduledWithdrawTransaction.getCurrencyName(), scheduledWithdrawTransaction.getAutoPay(),
                            scheduledWithdrawTransaction.getNotes(), scheduledWithdrawTransaction.tagsNames());
                } else if (((ScheduledTransactionHandler) transactionObject).getTransactionHandlerType().equals("ScheduledTransferTransactionHandler")) {
                    ScheduledTransactionHandler scheduledTransferTransaction = (ScheduledTransactionHandler) transactionObject;
                    ObdeTraManager.sharedManager().updateScheduledTransferTransaction(scheduledTransferTransaction,
                            scheduledTransferTransaction.getAccount(), scheduledTransferTransaction.getRecipientAccount(),
                            scheduledTransferTransaction.getIsRepeatable(), scheduledTransferTransaction.getExecuteDate(),
                            scheduledTransferTransaction.getDuration(), scheduledTransferTransaction.getDurationUnits(),
                            scheduledTransferTransaction.installments(), scheduledTransferTransaction.getDesc(), payeeName,
                            scheduledTransferTransaction.getNotes(), arrayCategories,
                            arrayCategoriesMoneyAmountDoubleValues, scheduledTransferTransaction.getAmount(),
                            scheduledTransferTransaction.getCurrencyName(), 0.0,
                            scheduledTransferTransaction.getAutoPay(), scheduledTransferTransaction.tagsNames());

                    // Once the transfer handler is saved, the balance of both its sending and
                    // receiving accounts is set to null.
                    scheduledTransferTransaction.getAccount().setBallance(null);
                    scheduledTransferTransaction.getRecipientAccount().setBallance(null);
                }
            }
        }
    }

    /**
     * Returns the views to flag; an empty list means Done may go ahead. The only invalid state is
     * merge with no target.
     */
    private List<View> validateFields() {
        List<View> arrayOfViewsForHighlightAsInvalidData = new ArrayList<View>();
        if ((selectedCategoryForMerge == null) && (selectedByUserOptionType == SelectedOptionType.mergeToCategoryOptionType)) {
            arrayOfViewsForHighlightAsInvalidData.add(categoriesAssignButton);
        }
        return arrayOfViewsForHighlightAsInvalidData;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the picker's answer. On RESULT_OK the last checked category becomes the target,
        // and the button and text refresh. Any other result keeps the old target.
        if (requestCode == SelectCategoriesFlatFragment.ACTIVITY_RESULT_PICK_CATEGORIES) {
            List<Category> selectedCategories = new ArrayList<Category>();
            if (resultCode == Activity.RESULT_OK) {
                selectedCategories = (List<Category>) data.getSerializableExtra("checkedCategoriesArray");
                if (selectedCategories.size() > 0) {
                    selectedCategoryForMerge = selectedCategories.get(selectedCategories.size() - 1);
                }
                updateCategoriesButtonTitle();
                setupInfoLabelTextAndFrameAfterOptionValueWasSelected();
            }
        }
        // Cleared for every request code and result, so the category button works again.
        isPerformingTask = false;
    }

    @Override
    public void onClick(View view) {
        if (view == btnMergeToAnotherCategory) {
            tapMergeToAnotherCategoryButton();
        } else if (view == btnDeleteCategory) {
            tapDeleteCategoryButton();
        } else if (view == categoriesAssignButton) {
            tapAssignCategories();
        } else if (view == doneButton) {
            tapDone();
        } else if (view == btnBack) {
            getActivity().onBackPressed();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The view is inflated without attaching it, since the fragment framework adds it to the
        // container.
        return inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_category_delete_and_merge_settings_activity, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, after onViewCreated has read categoryForRemove. When payment plans
        // use this category tree, merge is forced and the delete button hidden, because only the
        // merge path reassigns payment plans.
        int numberPaymentPlansForCategoryTree = ObdeTraManager.sharedManager().numberOfPlansUsedInCategoryTree(categoryForRemove);
        if (numberPaymentPlansForCategoryTree > 0) {
            tapMergeToAnotherCategoryButton();
            btnDeleteCategory.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        screenName = "Settings / Categories / Delete & Merge";

        doneButton = view.findViewById(com.brivivik.androidphone_free.R.id.doneButton);
        doneButton.setOnClickListener(this);

        btnBack = view.findViewById(com.brivivik.androidphone_free.R.id.btnBack);
        btnBack.setOnClickListener(this);

        btnMergeToAnotherCategory = view.findViewById(com.brivivik.androidphone_free.R.id.btnMergeToAnotherCategory);
        btnMergeToAnotherCategory.setOnClickListener(this);

        viewMergeCheck = view.findViewById(com.brivivik.androidphone_free.R.id.viewMergeCheck);

        btnDeleteCategory = view.findViewById(com.brivivik.androidphone_free.R.id.btnDeleteCategory);
        btnDeleteCategory.setOnClickListener(this);

        viewDeleteCheck = view.findViewById(com.brivivik.androidphone_free.R.id.viewDeleteCheck);

        viewCategory = view.findViewById(com.brivivik.androidphone_free.R.id.viewCategory);
        categoriesAssignButton = view.findViewById(com.brivivik.androidphone_free.R.id.categoriesAssignButton);
        categoriesAssignButton.setOnClickListener(this);
        // Sets the starting button title, which reads none while no target has been picked.
        updateCategoriesButtonTitle();

        infoLabel = view.findViewById(com.brivivik.androidphone_free.R.id.infoLabel);

        Bundle args = getArguments();


        if (args != null) {
            // The category and its type come from the arguments the caller set under the two EXTRA
            // keys; without arguments both keep their defaults.
            categoryForRemove = (Category) args.getSerializable(EXTRA_CATEGORY_FOR_REMOVE);
            categoryTypeForRemove = args.getInt(EXTRA_CATEGORY_TYPE_FOR_REMOVE);
        }

        infoLabel.setText("");
        // Delete is the default option until the user chooses merge. The view is built again on
        // the way back from the category picker, so it shows the choice and target kept so far.
        if (selectedByUserOptionType == SelectedOptionType.mergeToCategoryOptionType) {
            tapMergeToAnotherCategoryButton();
        } else {
            tapDeleteCategoryButton();
        }
    }


    /**
     * Runs the merge or delete off the UI thread behind a horizontal progress dialog that cannot
     * be dismissed by the user.
     */
    private class MergeOrRemoveSelectedForDeletionCategoryTask extends AsyncTask<String, Integer, Boolean> {

        private ProgressDialog dialog;

        @Override
        protected Boolean doInBackground(String... args) {
            // Raises the worker to normal priority instead of leaving it at the background
            // priority AsyncTask uses.
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            // Any arguments are ignored, and the result is true once the steps return.
            mergeOrRemoveSelectedForDeletionCategory();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only the dialog is closed here; going back was already posted by the delete step.
            if (dialog != null) {
                dialog.dismiss();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getContext());
            dialog.setMessage(String.format("%s...", getResources().getString(R.string.LBL_LOADING_TEXT)));
            dialog.setCancelable(false);
            // Determinate mode, so the bar shows the counts fed in by onProgressUpdate.
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the count processed so far and values[1] the total, in the order
            // publishUpdate receives them; the max is set again before the progress on each
            // update.
            int deletedOrUpdateValue = values[0].intValue();
            int totatValue = values[1].intValue();
            dialog.setMax(totatValue);
            dialog.setProgress(deletedOrUpdateValue);
        }

        /**
         * Public wrapper, because publishProgress is protected and the fragment's transaction
         * loops call it from the worker thread.
         */
        public void publishUpdate(Integer... values) {
            publishProgress(values);
        }

    }

}

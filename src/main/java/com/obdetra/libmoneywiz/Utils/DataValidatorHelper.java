/*
 * Checks user-entered numbers and names before accounts, budgets and categories are saved, and
 * flashes views whose input failed a check. Name checks trim the input and compare it against the
 * current user's accounts or budgets, or against sibling categories under a parent, falling back
 * to the top-level categories when there is none, all read from the ObdeTraManager shared manager.
 * The validate methods return false for blank input or a clash and true otherwise. The name checks
 * call trim or length on their string argument, so it must not be null.
 */
package com.obdetra.libmoneywiz.Utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import java.util.List;
import java.util.Locale;

public class DataValidatorHelper {

    public static boolean isNumber(String numberString) {
        return NumberFormatHelper.isCurrencyNumber(numberString);
    }

    public static boolean isNotEmpty(String string) {
        // Whitespace-only input such as "  " trims to length 0 and counts as empty.
        return string.trim().length() > 0;
    }

    public static boolean isDuplicateAccountName(String accountName) {
        accountName = accountName.trim();
        List<Account> accounts = ObdeTraManager.sharedManager().getUser().getAccounts();

        // Both sides are lower-cased in the device locale and trimmed, so "Cash " matches an
        // existing account named "cash".
        String name = accountName.toLowerCase(Locale.getDefault()).trim();

        for (Account account : accounts) {
            String accountId = account.getName().toLowerCase(Locale.getDefault()).trim();
            if (ObdeTraManager.safeEquals(accountId, name))
                return true;
        }
        return false;
    }

    public static boolean validateAccountName(String accountName) {
        accountName = accountName.trim();
        // Blank names are rejected before the duplicate scan runs.
        if (accountName.length() <= 0)
            return false;
        return !isDuplicateAccountName(accountName);
    }

    public static boolean validateAccountEditName(String editedAccountName, Account editingAccount) {
        editedAccountName = editedAccountName.trim();
        if (editedAccountName.length() <= 0)
            return false;

        // Keeping the account's current name is accepted here; without this step the account would
        // match itself in isDuplicateAccountName and the edit would be rejected.
        if (ObdeTraManager.safeEquals(editingAccount.getName(), editedAccountName))
            return true;

        return !isDuplicateAccountName(editedAccountName);
    }

    public static boolean validateBudgetName(String budgetName) {
        // Length is tested before trimming, while the comparison below uses the trimmed name.
        if (budgetName.length() <= 0)
            return false;
        List<Budget> budgets = ObdeTraManager.sharedManager().getUser().getBudgets();
        budgetName = budgetName.trim();

        for (Budget budget : budgets)
            if (ObdeTraManager.safeEquals(budget.getName(), budgetName))
                return false;

        return true;
    }

    public static boolean validateCategoryName(String categoryName, Category parentCategory, int expesiveIncomeType) {
        if (categoryName.length() <= 0)
            return false;
        categoryName = categoryName.trim();
        List<Category> categories;
        // With no parent, the top-level categories from the shared manager are the siblings
        // checked.
        if (parentCategory != null)
            categories = parentCategory.getChildCategories();
        else
            categories = ObdeTraManager.sharedManager().getTopCategories();

        // Only categories whose getType equals expesiveIncomeType are compared, so two categories
        // of different types under the same parent may share a name; equalsIgnoreCase makes the
        // match ignore case.
        for (Category category : categories) {
            if (expesiveIncomeType == category.getType())
                if (categoryName.equalsIgnoreCase(category.getName()))
                    return false;

        }

        return true;
    }

    public static boolean validateCategoryNameCaseSensitive(String categoryName, Category parentCategory, int expesiveIncomeType) {
        if (categoryName.length() <= 0)
            return false;

        // Both the input and each stored name are lower-cased in the device locale, so the match
        // ignores case; the input is trimmed but stored names are not.
        categoryName = categoryName.toLowerCase(Locale.getDefault()).trim();
        List<Category> categories;
        if (parentCategory != null)
            categories = parentCategory.getChildCategories();
        else
            categories = ObdeTraManager.sharedManager().getTopCategories();

        for (Category category : categories) {
            String categoryNameOnDB = category.getName().toLowerCase(Locale.getDefault());
            if (expesiveIncomeType == category.getType())
                if (ObdeTraManager.safeEquals(categoryName, categoryNameOnDB))
                    return false;

        }

        return true;
    }

    public static void highlightInvalidDataView(View myView) {
        // Runs 6 passes of 150 ms (the first plus 5 repeats) alternating between 10% and full
        // opacity, about 900 ms in all; fillAfter is not set, so the view returns to its normal
        // opacity afterwards.
        Animation animation = new AlphaAnimation(0.1f, 1.0f);
        animation.setDuration(150);
        animation.setRepeatCount(5);
        animation.setRepeatMode(Animation.REVERSE);
        myView.startAnimation(animation);
    }

    public static void highlightInvalidDataViewArray(List<View> array) {
        // Each view gets its own animation instance, started one after another in list order.
        for (View view : array) {
            highlightInvalidDataView(view);
        }
    }
}

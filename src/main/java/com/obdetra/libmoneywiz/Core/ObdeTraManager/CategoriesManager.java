package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Reassigns the display orders of a user's categories: the top-level categories, and then the
 * children of each category, are numbered 0..n-1 in their current order and saved.
 */
class CategoriesManager {

    static void reassignCategoriesDisplayOrdersForUser(User user) {
        List<Category> topLevelCategories = new ArrayList<Category>();
        for (Category category : user.getCategories()) {
            if (category.getParentId() == null) {
                topLevelCategories.add(category);
            }
        }
        Category.normalizeDisplayOrder(topLevelCategories);
        for (Category category : topLevelCategories) {
            reassignChildDisplayOrders(category);
        }
    }

    private static void reassignChildDisplayOrders(Category category) {
        category.normalizeChildDisplayOrder();
        for (Category child : category.getChildCategories()) {
            reassignChildDisplayOrders(child);
        }
    }
}

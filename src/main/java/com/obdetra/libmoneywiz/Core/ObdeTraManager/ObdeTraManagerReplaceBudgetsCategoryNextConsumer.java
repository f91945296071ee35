/*
 * RxJava consumer that calls ObdeTraManager.replaceBudgetCategories with a captured budget and
 * category list plus the emitted item. It differs from
 * ObdeTraManagerReplaceBudgetsCategoryConsumer only in the method it calls.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import com.obdetra.libmoneywiz.Core.CoreData.Budget;

import io.reactivex.functions.Consumer;

import java.util.List;

public final class ObdeTraManagerReplaceBudgetsCategoryNextConsumer implements Consumer {
    private final Budget budget;
    private final List categories;

    public ObdeTraManagerReplaceBudgetsCategoryNextConsumer(Budget budget, List categories) {
        this.budget = budget;
        this.categories = categories;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        // The emitted item must be an ObdeTraManager, or the cast throws.
        ObdeTraManager.replaceBudgetCategories(this.budget, this.categories, (ObdeTraManager) obj);
    }
}

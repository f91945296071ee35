/*
 * RxJava consumer that, for each emitted ObdeTraManager, calls
 * ObdeTraManager.replaceRepeatableBudgetCategories with the budget and category list captured at
 * construction. It holds no manager of its own, so the emitted one is the only manager passed.
 */
package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import com.obdetra.libmoneywiz.Core.CoreData.Budget;

import io.reactivex.functions.Consumer;

import java.util.List;

public final class ObdeTraManagerReplaceBudgetsCategoryConsumer implements Consumer {
    private final Budget budget;
    private final List categories;

    public ObdeTraManagerReplaceBudgetsCategoryConsumer(Budget budget, List categories) {
        this.budget = budget;
        // The list reference is stored as given and not copied, so later changes to it are seen
        // when accept runs.
        this.categories = categories;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        // The emitted value must be a ObdeTraManager; the cast fails otherwise.
        ObdeTraManager.replaceRepeatableBudgetCategories(this.budget, this.categories, (ObdeTraManager) obj);
    }
}

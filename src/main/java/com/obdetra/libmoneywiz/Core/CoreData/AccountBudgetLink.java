/*
 * Links one account to one budget by storing only their ids, and resolves the full Account and
 * Budget through the shared DatabaseLayer each time they are requested. Equality and hashCode both
 * depend on the link's own id alone. The setters that take objects copy just the id out of them.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;

/**
 * Joining entity for the many-to-many relation in the model between Accounts and Budgets.
 * It is only stored in the database and is not a sync object.
 */

public class AccountBudgetLink {
    private Long id;
    private Long accountId;
    private Long budgetId;

    public AccountBudgetLink() {
    }

    public AccountBudgetLink(Long id) {
        this.id = id;
    }

    public AccountBudgetLink(Long id, Long accountId, Long budgetId) {
        this.id = id;
        this.accountId = accountId;
        this.budgetId = budgetId;
    }

    public String entityName() {
        return "AccountBudgetLink";
    }

    /**
     * Only the ids are compared, so two links with the same id are equal even if their account or
     * budget ids differ; hashCode hashes the id alone to match.
     */
    public boolean equals(Object o)
    {
        if(o==null)
            return false;

        if(o == this)
            return true;

        if (!(o instanceof AccountBudgetLink) )
            return false;

        AccountBudgetLink toAccBudgLink = (AccountBudgetLink) o;
        return toAccBudgLink.getId().longValue()==this.getId().longValue();
    }

    public boolean objectWasUpdated = false;

    /**
     * Each call queries the shared DatabaseLayer with the stored id, so the result reflects the
     * database at call time rather than an object kept by the link.
     */
    public Account getAccount() {
        return DatabaseLayer.getSharedLayer().getAccountById(this.accountId);
    }

    public Long getAccountId() {
        return accountId;
    }

    public Budget getBudget() {
        return DatabaseLayer.getSharedLayer().getBudgetById(this.budgetId);
    }

    public Long getBudgetId() {
        return budgetId;
    }

    public Long getId() {
        return id;
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Passing null clears the stored account id instead of keeping the previous one.
     */
    public void setAccount(Account acc) {
        this.accountId = null;
        if(acc != null) {
            this.accountId = acc.getId();
        }
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public void setBudget(Budget budget) {
        this.budgetId = budget.getId();
    }

    public void setBudgetId(Long budgetId) {
        this.budgetId = budgetId;
    }

    public void setId(Long id) {
        this.id = id;
    }


}

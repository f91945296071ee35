/*
 * Records one transaction's share against either a budget or a past-periods budget: the linked
 * amount, its exchange rate, and the ids of the transaction and budgets. Related objects are not
 * held; getBudget, getPastPeriodsBudget, getTransaction and the category-assignment getter each
 * query the shared DatabaseLayer by stored id on every call. Equality and hashing follow the
 * link's own id, while comparatorForCache orders links by transaction id instead.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;

import java.util.Comparator;
import java.util.List;

public class TransactionBudgetLink
{
	public TransactionBudgetLink(Long id, Double _categoriesExpenses, double _exchangeRate,
			Long _budget, Long _pastPeriodsBudget, Long _transaction)
	{
		this.id = id;
		this.categoriesExpenses = _categoriesExpenses;
		this.exchangeRate = _exchangeRate;
		this.budgetId = _budget;
		this.pastPeriodsBudgetId = _pastPeriodsBudget;
		this.transactionId = _transaction;
	}
	
	/**
	 * Sorts by transactionId rather than id; if either link is null the two compare as equal (0).
	 */
	public static Comparator<TransactionBudgetLink> comparatorForCache = new Comparator<TransactionBudgetLink>(){
		@Override
		public int compare(TransactionBudgetLink obj1, TransactionBudgetLink obj2) {
			if(obj1 == null || obj2 == null) return 0;
			return obj1.getTransactionId().compareTo(obj2.getTransactionId());
		}
	};
	
	public TransactionBudgetLink(){
		
	}
	
	/**
	 * Sets only the transaction id; categoriesExpenses stays 0 and exchangeRate 1, and no budget
	 * id is set.
	 */
	public TransactionBudgetLink(Transaction t) {
		this.transactionId = t.getId();
	}
	
	public TransactionBudgetLink(Long id)
	{
		this.id = id;
	}
	
	public String entityName()
	{
		return "TransactionBudgetLink";
	}
	
	public boolean equals(Object anObject)
	{
	    if (anObject == null)
	    {
	        return false;
	    }
	    boolean isEqual = false;
	    if (anObject == this)
	    {
	        isEqual = true;
	    }
	    else if (anObject instanceof TransactionBudgetLink)
	    {
	        // A null id on either link gives false.
	        Long otherId = ((TransactionBudgetLink)anObject).getId();
	        isEqual = otherId != null && this.getId() != null && otherId.longValue() == this.getId().longValue();
	    }
	    else
	    {
	        isEqual = false;
	    }

	    return isEqual;
	}
	
	public Budget getBudget()
	{
		return DatabaseLayer.getSharedLayer().getBudgetById(this.budgetId);
	}
	
	
	public Long getBudgetId()
	{
		return this.budgetId;
	}
	
	public Double getCategoriesExpenses()
	{
		// Fetches the transaction from the database on each call and passes it to the overload
		// below.
		return getCategoriesExpenses(this.getTransaction());
	}
	
	/**
	 * Returns the stored amount with a sign chosen from the transaction: budget transfers keep the
	 * stored value as is; otherwise a positive transaction amount gives a negative result and any
	 * other amount a positive one. With a stored 20, an amount of 50 yields -20, and an amount of
	 * -50 or 0 yields 20. A null transaction yields 0.0.
	 */
	public Double getCategoriesExpenses(Transaction transaction)
	{
		if(transaction != null) {
			if(transaction.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransferBudget) {
				return this.categoriesExpenses;
			}
			
			return transaction.getAmount() > 0 ? -Math.abs(this.categoriesExpenses) : Math.abs(this.categoriesExpenses);
		}
		
		return 0.0d;
	}
	
	public Double getExchangeRate()
	{
		return this.exchangeRate;
	}
	
	public Long getId()
	{
		return this.id;
	}
	
	public Budget getPastPeriodsBudget()
	{
		return DatabaseLayer.getSharedLayer().getBudgetById(this.pastPeriodsBudgetId);
	}
	
	public Long getPastPeriodsBudgetId()
	{
		return this.pastPeriodsBudgetId;
	}
	
	public Transaction getTransaction()
	{
		return DatabaseLayer.getSharedLayer().getTransactionById(this.transactionId);
	}
	
	public List<CategoryAssigment> getTransactionCategoriesAssigments()
	{
		return DatabaseLayer.getSharedLayer().getCategoryAssigmentForTransaction(this.transactionId);
	}
	
	public Long getTransactionId()
	{
		return this.transactionId;
	}
	
	public int hashCode()
	{
		int hash = 1;
		// Uses only id, matching equals; a null id gives 97.
		hash = 97 * hash + (this.id == null ? 0 : this.id.hashCode());
		return hash;
	}
	
	public void setBudgetId(Long value)
	{
		this.budgetId = value;
	}
	
	public void setCategoriesExpenses(Double _categoriesExpenses)
	{
		this.categoriesExpenses = _categoriesExpenses;
	}
	
	public void setExchangeRate(Double exchangeRate)
	{
		this.exchangeRate = exchangeRate;
	}
	
	public void setId(Long value)
	{
		this.id = value;
	}
	
	public void setPastPeriodsBudgetId(Long value)
	{
		this.pastPeriodsBudgetId = value;
	}
	
	public void setTransactionId(Long value)
	{
		this.transactionId = value;
	}
	
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		// Prints the budget id when it is set and otherwise the past-periods budget id, so only
		// one of the two appears.
		s.append("id: ").append(id).append("; transaction: ").append(this.transactionId)
				.append("; categoriesExpenses: ").append(this.categoriesExpenses.toString())
				.append(this.budgetId != null?"; budget: " + this.budgetId:"; pastPeriodsBudget: " + this.pastPeriodsBudgetId);
		return s.toString();
	}
	
	public boolean objectWasUpdated = false;

	private Long id;
	private Long transactionId;
	private Long budgetId;
	private Long pastPeriodsBudgetId;
	private Double categoriesExpenses = 0d;
	private Double exchangeRate = 1d;
	/**
	 * Integer codes naming the two link kinds: 0 for a budget and 1 for a past-periods budget.
	 */
	public static class TransactionBudgetLinkTypeEnum
	{
		public static final Integer TBL_BUDGET = 0;
		public static final Integer TBL_PAST_PERIODS_BUDGET = 1;
	}
}

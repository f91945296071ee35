/*
 * Models a category assignment: an amount and an order number tied to a category id, plus owner
 * ids for a budget, report transaction, scheduled transaction, string history item or transaction.
 * Related objects are never held. Getters such as getTransaction and getCategory fetch them by id
 * from the shared DatabaseLayer on every call, and getAmount uses that lookup to set the sign of
 * the stored amount from the linked transaction's type. Equality and hashing use only the database
 * id, and static comparators order assignments by id, transaction id, assignment number or signed
 * amount.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;

import java.util.Comparator;

public class CategoryAssigment
{
	private Long id;
	
	private Double amount;
	private Integer assigmentNumber;
	private Long    categoryId;
	
	private Long budgetId;
	private Long reportTransactionId;
	private Long scheduledTransactionId;
	private Long stringHistoryItemId;
	private Long transactionId;
	
	/**
	 * Public flag set false on construction; nothing in this class sets it true, so callers own
	 * it.
	 */
	public boolean objectWasUpdated;
	
	/**
	 * Orders by database id; both ids must be set, since Long.compareTo is called on them.
	 */
	public  final static Comparator<CategoryAssigment> comparator = 
		new Comparator<CategoryAssigment>()
		{
			@Override
			public int compare(CategoryAssigment _catAssig0, CategoryAssigment _catAssig1)
			{
				return _catAssig0.getId().compareTo(_catAssig1.getId());
			}
		};
	
	public  final static Comparator<CategoryAssigment> comparatorByTransactionId = 
			new Comparator<CategoryAssigment>()
			{
				@Override
				public int compare(CategoryAssigment _catAssig0, CategoryAssigment _catAssig1)
				{
					// A missing transaction id compares as -1, so unlinked assignments sort before
					// any linked one with id 0 or above, and two nulls compare equal.
					Long t0Id = _catAssig0.getTransactionId();
					Long t1Id = _catAssig1.getTransactionId();
					return (t0Id == null ? Long.valueOf(-1L) : t0Id).compareTo((t1Id == null ? Long.valueOf(-1L) : t1Id) );
				}
			};
	
	public  final static Comparator<CategoryAssigment> comparatorByAssigmentNumber = 
			new Comparator<CategoryAssigment>()
			{
				@Override
				public int compare(CategoryAssigment _ca0, CategoryAssigment _ca1)
				{
					return _ca0.getAssigmentNumber().compareTo(_ca1.getAssigmentNumber());
				}
			};
			
	/**
	 * Compares the signed values from getAmount, so each comparison does a transaction lookup for
	 * each side.
	 */
	public  final static Comparator<CategoryAssigment> comparatorByAmount = 
			new Comparator<CategoryAssigment>()
			{
				@Override
				public int compare(CategoryAssigment _ca0, CategoryAssigment _ca1)
				{
					return _ca0.getAmount().compareTo(_ca1.getAmount());
				}
			};
	
	/**
	 * One code per owner link field, numbered in the same order as the id fields above.
	 */
	public static class CategoryAssigmentTypeEnum
	{
		public static final Integer CA_BUDGET_ID               = 0;
		public static final Integer CA_REPORT_TRANSACTION_ID   = 1;
		public static final Integer CA_SCHEDULED_TRANSACTION_ID= 2;
		public static final Integer CA_STRING_HISTORY_ITEM_ID  = 3;
		public static final Integer CA_TRANSACTION_ID          = 4;
	}
	
	/**
	 * Starts with amount 0.0 and assignment number 0 so those getters return non-null numbers;
	 * every id and link starts null.
	 */
	public CategoryAssigment ()
	{
		id  = null;
		
		amount           = 0.0d;
		assigmentNumber = 0;
		categoryId     = null;
		
		budgetId            = null;
		reportTransactionId = null;
		scheduledTransactionId = null;
		stringHistoryItemId = null;
		transactionId       = null;
		
		objectWasUpdated    = false;
	}
	
	public CategoryAssigment (Long _id)
	{
		this();
		id = _id;
	}
	
	public CategoryAssigment (Long _id, Double _amount, int _assigmentNumber, 
			Long _categoryId, Long _budgetId, Long _reportTransactionId,
			Long _scheduledTransactionId, Long _stringHistoryItemId, Long _transactionId)
	{
		this();
		id = _id;
		amount = _amount;
		
		assigmentNumber = _assigmentNumber;
		categoryId = _categoryId;
		
		budgetId            = _budgetId;
		reportTransactionId = _reportTransactionId;
		scheduledTransactionId = _scheduledTransactionId;
		stringHistoryItemId = _stringHistoryItemId;
		transactionId       = _transactionId;
	}
	
	public String entityName()
	{
		return "CategoryAssigment";
	}
	
	@Override
	public boolean equals(Object _catAssig)
	{
		
		if (_catAssig == null)
			return false;
		
    	if( _catAssig == this )
    	   return true;
		
		if ( !(_catAssig instanceof CategoryAssigment))
			return false;
		
		// Identity is the database id alone; an assignment without an id equals only itself.
		Long otherId = ((CategoryAssigment)_catAssig).getId();
		if (otherId == null || getId() == null)
			return false;
		return (otherId.longValue() == getId().longValue());
	}
	
	/**
	 * Returns the stored amount with its sign set by the linked transaction type. A withdraw
	 * follows the sign of the transaction's own amount, a transfer-withdraw is always negative and
	 * a transfer-deposit always positive. Any other type, or no transaction, returns amount
	 * unchanged. Example: a stored 25.0 on a withdraw whose amount is -100.0 gives -25.0, and the
	 * same split on a transfer deposit gives 25.0.
	 */
	public Double getAmount()
	{
		// Fetched on every call from the shared DatabaseLayer by transactionId.
		Transaction transaction = getTransaction();
		
		if (transaction != null && transaction.getTransactionType().equals("WithdrawTransaction")){
			if (transaction.getAmount().doubleValue() < 0.0d)
				return -Math.abs(amount);
			else
				return Math.abs(amount);
		} else if (transaction != null && transaction.getTransactionType().equals("TransferWithdrawTransaction")){
			return -Math.abs(amount);
		}else if (transaction != null && transaction.getTransactionType().equals("TransferDepositTransaction")){
			return Math.abs(amount);
		}else
			return amount;
	}
	
	public Integer getAssigmentNumber()
	{
		return assigmentNumber;
	}
	
	public Long getBudgetId()
	{
		return budgetId;
	}
	
	public Category getCategory()
	{
		return DatabaseLayer.getSharedLayer().getCategoryWithId(categoryId);
	}
	
	public Long getCategoryId()
	{
		return categoryId;
	}
	
	public Long getId()
	{
		return id;
	}
	
	public Long getReportTransactionId()
	{
		return reportTransactionId;
	}
	
	public ScheduledTransactionHandler getScheduledTransaction()
	{
		return DatabaseLayer.getSharedLayer().getScheduledTransactionHandlerById(scheduledTransactionId);
	}
	
	public Long getScheduledTransactionId()
	{
		return scheduledTransactionId;
	}
	
	public Long getStringHistoryItemId()
	{
		return stringHistoryItemId;
	}
	
	public Transaction getTransaction()
	{
		return DatabaseLayer.getSharedLayer().getTransactionById(transactionId);
	}
	
	public Long getTransactionId()
	{
		return transactionId;
	}
	
	@Override
	public int hashCode()
	{
		// The hash uses only id, matching equals: an id-less assignment hashes to 47, and one with
		// id n hashes to 47 + Long.hashCode(n).
		int hash = 1;
		   hash = 47 * hash + (this.id == null ? 0 : this.id.hashCode());
		   return hash;
	}
	
	public void setAmount(Double _amount)
	{
		amount = _amount;
	}
	
	public void setAssigmentNumber(Integer _assigmentNumber)
	{
		assigmentNumber = _assigmentNumber;
	}
	
	/**
	 * Clears the link first, so passing null unlinks the budget; otherwise the budget's id is
	 * copied.
	 */
	public void setBudget(Budget _budget)
	{
		budgetId = null;
		
		if (_budget!= null)
		{
			budgetId = _budget.getId();
		}	
	}
	
	public void setBudgetId(Long _budgetId)
	{
		budgetId = _budgetId;
	}
	
	public void setCategory(Category _cat)
	{
		categoryId = null;
		
		if (_cat != null)
		{
			categoryId = _cat.getId();
		}	
	}
	
	public void setCategoryId(Long _catId)
	{
		categoryId = _catId;
	}
	
	public void setId(Long _id)
	{
		id = _id;
	}
	
	public void setReportTransactionId(Long _rtId)
	{
		reportTransactionId = _rtId;
	}
	
	public void setScheduledTransactionId(Long _schTrId)
	{
		scheduledTransactionId =  _schTrId;
	}
	
	/**
	 * Requires a non-null item, since its id is read directly.
	 */
	public void setStringHistoryItem(StringHistoryItem _sh)
	{
		stringHistoryItemId = _sh.getId();
	}
	
	public void setStringHistoryItemId(Long _shId)
	{
		stringHistoryItemId = _shId;
	}
	
	/**
	 * Same clear-then-copy rule as setBudget; a null leaves transactionId null, which makes
	 * getAmount return the raw amount.
	 */
	public void setTransaction(Transaction _transaction)
	{
		transactionId = null;
		
		if (_transaction != null)
		{
			transactionId = _transaction.getId();
		}
	}
	
	public void setTransactionId(Long _transactionId)
	{
		transactionId =  _transactionId;
	}
	
	@Override
	public String toString()
	{
		// Prints the raw stored amount, not the signed value from getAmount.
		return String.format("Amount: %s; transactionId: %s; categoryId: %s", amount, transactionId, categoryId);
	}
}

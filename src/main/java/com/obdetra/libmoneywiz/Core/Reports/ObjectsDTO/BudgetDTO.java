/*
 * Snapshot of a Budget's id, name, balances, total expenses and low and exceeded flags, filled by
 * budgetDTOWithBudget and read through getters.
 */
package com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO;

import com.obdetra.libmoneywiz.Core.CoreData.Budget;

public class BudgetDTO
{
	private String	            GID;
	private String		        name;
	private Double		        openingBalance;
	private Double		        remainingAmount;
	private Double		        balance;
	private Double              totalExpenses;
	/**
	 * These primitive flags are false until the factory or a setter sets them.
	 */
	private boolean	            isLow;
	private boolean	            isExceeded;

	/**
	 * Copies values at call time, and a null budget throws NullPointerException. remainingAmount
	 * is not filled here and stays null until setRemainingAmount is called.
	 */
	public static BudgetDTO budgetDTOWithBudget(Budget budget) {
        BudgetDTO result = new BudgetDTO();
		result.setGID(budget.getGID());
		result.setName(budget.getName());
		result.setOpeningBalance(budget.getOpeningBalance());
		result.setBalance(budget.getBalance());
		// Taken from budget.totalExpenses() at copy time, not from a stored field getter.
		result.setTotalExpenses(budget.totalExpenses());
		result.setIsLow(budget.isLow());
		result.setIsExceeded(budget.isExceeded());

		return result;
	}

	public Double getBalance()
	{
		return balance;
	}
	
	public String getGID()
	{
		return GID;
	}
	public String getName()
	{
		return name;
	}
	public Double getOpeningBalance()
	{
		return openingBalance;
	}
	public Double getRemainingAmount()
	{
		return remainingAmount;
	}
	public Double getTotalExpenses()
	{
		return totalExpenses;
	}
	/**
	 * These accessors keep the is prefix and return primitives, so they never return null.
	 */
	public boolean isExceeded()
	{
		return isExceeded;
	}
	public boolean isLow()
	{
		return isLow;
	}

	public void setBalance(Double balance)
	{
		this.balance = balance;
	}
	public void setGID(String gID)
	{
		GID = gID;
	}
	public void setIsExceeded(boolean isExceeded)
	{
		this.isExceeded = isExceeded;
	}
	public void setIsLow(boolean isLow)
	{
		this.isLow = isLow;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public void setOpeningBalance(Double openingBalance)
	{
		this.openingBalance = openingBalance;
	}
	public void setRemainingAmount(Double remainingAmount)
	{
		this.remainingAmount = remainingAmount;
	}
	public void setTotalExpenses(Double totalExpenses)
	{
		this.totalExpenses = totalExpenses;
	}
}

/*
 * Copies an Account's id, name, opening and current balances, display balance and
 * checkbook-register flag into a plain holder through accountDTOWithAccount, with getters, setters
 * and a short toString.
 */
package com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO;

import com.obdetra.libmoneywiz.Core.CoreData.Account;

public class AccountDTO
{
	private String              GID;
	private String      	        name;
	private Double    	        openingBalance;
	private Double              balance;
	private Double              balanceDisplayNumber;
	private Boolean             enableCheckbookRegister;

	/**
	 * Takes the values at call time, so later changes to the account do not show here; a null
	 * account throws NullPointerException.
	 */
	public static AccountDTO accountDTOWithAccount(Account account) {
        AccountDTO result = new AccountDTO();
		result.setGID(account.getGID());
		result.setName(account.getName());
		result.setOpeningBalance(account.getOpeningBalance());
		// The current balance comes from the account's getBallance, which is separate from the
		// display figure copied on the next line.
		result.setBalance(account.getBallance());
		result.setBalanceDisplayNumber(account.balanceDisplayNumber());
        result.setEnableCheckbookRegister(account.getEnableCheckbookRegister());

		return result;
	}

	public Double getBalance()
	{
		return balance;
	}

	public Double getBalanceDisplayNumber()
	{
		return balanceDisplayNumber;
	}

	public Boolean getEnableCheckbookRegister()
	{
		return enableCheckbookRegister;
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

	public void setBalance(Double balance)
	{
		this.balance = balance;
	}

	public void setBalanceDisplayNumber(Double balanceDisplayNumber)
	{
		this.balanceDisplayNumber = balanceDisplayNumber;
	}

	public void setEnableCheckbookRegister(Boolean enableCheckbookRegister)
	{
		this.enableCheckbookRegister = enableCheckbookRegister;
	}

	public void setGID(String gID)
	{
		GID = gID;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setOpeningBalance(Double openingBalance)
	{
		this.openingBalance = openingBalance;
	}

    /**
     * Mixes getName() with the raw field, and a null balance prints as "null", e.g. "Account:
     * Cash; balance: 12.5".
     */
    public String toString() {
        return "Account: " + getName() + "; balance: " + balance;
    }
}

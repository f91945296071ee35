/*
 * Holds one dated snapshot of an investment account's value, split into a cash amount and a
 * holdings amount. The snapshot is keyed by its own id and by the owning account's id, with plain
 * getters and setters and no derived total or checks.
 */
package com.obdetra.libmoneywiz.Core.CoreData.Investment;

import java.util.Date;

public class InvestmentAccountTotalValue {

	/**
	 * The amounts are boxed Doubles that start as null, so a reader must handle a snapshot whose
	 * values were never set.
	 */
	private Double cashValue;
	private Date date;
	private Double holdingsValue;
	private Long id;
	private Long investmentAccountId;
	public boolean objectWasUpdated = false;
	
	public Double getCashValue() {
		return cashValue;
	}
	
	public Date getDate() {
		return date;
	}
	
	public Double getHoldingsValue() {
		return holdingsValue;
	}
	
	public Long getId() {
		return id;
	}
	
	public Long getInvestmentAccountId() {
		return investmentAccountId;
	}
	
	public void setCashValue(Double cashValue) {
		this.cashValue = cashValue;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}
	
	public void setHoldingsValue(Double holdingsValue) {
		this.holdingsValue = holdingsValue;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public void setInvestmentAccountId(Long investmentAccountId) {
		this.investmentAccountId = investmentAccountId;
	}
}

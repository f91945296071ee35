/*
 * Holds one account's name, type, balance text and transactions as parsed from a QIF file.
 */
package com.obdetra.libmoneywiz.Import.QIF.QIFLib;

import java.util.ArrayList;

public class QIFAccount {

	public String acctName;
	public String acctType;
	public String acctBalance;
	public boolean hidden;

	public String acctString;

	public ArrayList<QIFTransaction> transactions;

	public QIFAccount(String name, String type, String balance) {
		// Starts empty so transactions can be appended straight away.
		transactions = new ArrayList<QIFTransaction>();

		acctName = name;
		acctType = type;
		acctBalance = balance;
	}

}

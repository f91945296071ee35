/*
 * Holds one split's category, memo, amount and percent as raw QIF text, filled by QIFTransaction's
 * constructor.
 */
package com.obdetra.libmoneywiz.Import.QIF.QIFLib;

import java.io.Serializable;

public class QIFTransactionSplit implements Serializable{
	
	private static final long serialVersionUID = 4954565105135102287L;
	public String category;
	public String memo;
	public String amount;
	public String percent;

}

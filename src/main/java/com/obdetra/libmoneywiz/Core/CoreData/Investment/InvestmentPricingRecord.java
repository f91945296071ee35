package com.obdetra.libmoneywiz.Core.CoreData.Investment;

/**
 * One dated price of a holding's historical data. Only imported by ObdeTraManager: the code that
 * read its date and manual flag is not in the merged manager, so it has no members yet.
 */
public class InvestmentPricingRecord {
}

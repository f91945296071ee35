package com.obdetra.libmoneywiz.Core.CoreData.Investment;

/**
 * Group of investment holdings. Only imported by ObdeTraManager (its historical price callback
 * now takes the history list), so it has no members.
 */
public class InvestmentGroup {
}

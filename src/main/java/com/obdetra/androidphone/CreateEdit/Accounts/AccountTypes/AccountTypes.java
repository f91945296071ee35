/*
 * Integer codes 0 to 8 for the kinds of account that the create-account screens work with.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes;

public class AccountTypes {
		
	public static final class AccountTypeEnum {
		/**
		 * CreateAccountWizardActivity offers codes 2 through 8, in this order.
		 */
		public static final int OnlineBankAccountType    = 0;
		public static final int PayPalAccountType        = 1;
		public static final int CheckingAccountType      = 2;
		public static final int CreditAccountType        = 3; 
		public static final int SavingAccountType        = 4;
		public static final int LoanAccountType          = 5;
		public static final int CashAccountType          = 6;
		public static final int InvestmentType           = 7;
		public static final int ForexType                = 8;
	}
}

/*
 * Models a persisted financial account of any kind (cash, bank, credit card, loan, investment,
 * forex). The kind is chosen only by the accountType string, which entityName() returns and which
 * XML export and balance display branch on. Balances start from openingBalance and add transaction
 * amounts by status. getBallance and the pending, cleared and forecasted sums are cached in
 * fields. addTransactionsHistoryObject and removeTransactionsHistoryObject adjust those caches in
 * place, and invalidateBalanceCache clears them. Related rows such as transactions, holdings,
 * history strings, groups, plans and online-bank links are fetched from the shared DatabaseLayer
 * on every call rather than held here.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Reports.ObjectsDTO.TransactionDTO;
import com.obdetra.libmoneywiz.Core.SearchHandlers.TransactionsBalanceResults;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Import.FDIAccount;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentObjectInfo;
import com.obdetra.libmoneywiz.Utils.Stocks.InvestmentsRatesHelper;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * One class serves every account kind, so fields for one kind (card details, loan plan ids,
 * investment dates) keep their defaults on the others.
 */
public class Account extends SyncObject implements Serializable {

	/**
	 * A public limit on how many description history items are kept; nothing in this class reads
	 * it.
	 */
	public static final int MAX_TRANSACTIONS_DESC_HISTORY_COUNT = 100;
	/**
	 * The ACCOUNT_TYPE_* values are the human-readable "type" attribute written by objectDataXML,
	 * while the ACCOUNT_ENTITY_NAME_* values are what accountType and entityName() hold.
	 */
	public static final String ACCOUNT_TYPE_INVESTMENT = "Investment";
    public static final String ACCOUNT_TYPE_FOREX = "Forex";

	public static final String ACCOUNT_TYPE_LOAN_NAME = "Loan";
	public static final String ACCOUNT_TYPE_CASH_NAME = "Cash";
	public static final String ACCOUNT_TYPE_BANK_CHEQUE_NAME = "Bank cheque";
	public static final String ACCOUNT_TYPE_BANK_SAVING_NAME = "Bank saving";
	public static final String ACCOUNT_TYPE_CREDIT_NAME = "Credit";
	public static final String ACCOUNT_ENTITY_NAME_INVESTMENT = "InvestmentAccount";
    public static final String ACCOUNT_ENTITY_NAME_FOREX = "ForexAccount";
	public static final String ACCOUNT_ENTITY_NAME_LOAN_NAME = "LoanAccount";
	public static final String ACCOUNT_ENTITY_NAME_CASH_NAME = "CashAccount";
	public static final String ACCOUNT_ENTITY_NAME_BANK_CHEQUE_NAME = "BankChequeAccount";
	public static final String ACCOUNT_ENTITY_NAME_BANK_SAVING_NAME = "BankSavingAccount";
	public static final String ACCOUNT_ENTITY_NAME_CREDIT_NAME = "CreditCardAccount";

	@Override
	public String getGID() {
		return GID;
	}

	@Override
	public void setGID(String gid) {
		GID = gid;
	}

	/**
	 * Bit flags that are ORed together: Pending=1, Cleared=2, Scheduled=4, so CP=3 is cleared plus
	 * pending and CPS=7 adds scheduled. Code tests each part with a bitwise AND.
	 */
	public static final class BalanceDisplayModeEnum {
		public static final int BalanceDisplayModePending = 1;
		public static final int BalanceDisplayModeCleared = 2;
		public static final int BalanceDisplayModeCP = 3;
		public static final int BalanceDisplayModeScheduled = 4;
		public static final int BalanceDisplayModeCPS = 7;
	};
	public static final class UICreditAvailibleUsedSegmentViewItemEnum {
		public static final int UICreditAvailibleUsedSegmentViewItemUsedCredit = 0;
		public static final int UICreditAvailibleUsedSegmentViewItemAvailibleBalance = 1;
	};
	/**
	 * Process-wide list shared by every Account, stored and returned by reference through the
	 * static setter and getter.
	 */
	private static Collection<Account> sContentViewVisibleAccounts = null;

	/**
	 * Orders by display order alone, with no tie-break by name.
	 */
	public static final Comparator<Account> comparatorHidden = new Comparator<Account>() {

		@Override
		public int compare(Account lhs, Account rhs) {

			return lhs.getDisplayOrder().compareTo(rhs.getDisplayOrder());
		}
	};
	public static final Comparator<Account> comparatorByName = new Comparator<Account>() {

		@Override
		public int compare(Account lhs, Account rhs) {

			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
	};
	/**
	 * Accounts with a display order come before those without one. Equal or both-null orders fall
	 * back to a case-insensitive name compare, so order 1 "bank" sorts before order 1 "Cash".
	 */
	public static final Comparator<Account> comparatorByDisplayOrderAndName = new Comparator<Account>() {

		@Override
		public int compare(Account lhs, Account rhs) {

			if (lhs.getDisplayOrder() == null && rhs.getDisplayOrder() != null) {
				return 1;
			}
			if (lhs.getDisplayOrder() != null && rhs.getDisplayOrder() == null) {
				return -1;
			}

			int res = 0;
			if (lhs.getDisplayOrder() != null && rhs.getDisplayOrder() != null) {
				res = lhs.getDisplayOrder().compareTo(rhs.getDisplayOrder());
			}

			if (res == 0) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}

			return res;
		}
	};
	private static final long serialVersionUID = -2394759960506090623L;
	/**
	 * A public flag that no method of this class sets or reads.
	 */
	public boolean objectWasUpdated = false;

	private Long id;
	private Date dateGID = new Date();
	/**
	 * The initial 0 is outside the accepted set {2, 3, 7}. getBalanceDisplayMode and
	 * setBalanceDisplayMode turn it into 3, but methods that read the field directly see 0 and
	 * apply no flags until one of those runs.
	 */
	private Integer balanceDisplayMode = 0;
	private Boolean clearTransactionOnCreation = false;
	private String currencyName = "";
	private Integer displayOrder = 0;
	private Boolean enableCheckbookRegister = false;
	private Boolean includeInNetworth = true;
	private Double fee = 0.0;// amount
	/**
	 * -1, like null, means the account belongs to no group; displayOrderConsideringGroup treats
	 * both that way.
	 */
	private Long groupId = -1L;
	private String info = "";
	private Double interest = 0.0;// float
	private Double interestPeriod = 0.0;// amount
	private String name = "";
	private Double openingBalance = 0.0;// amount
	private Boolean transactionsHistorySortAsc = false;
	private String transactionsHistorySortAttr = "date";
	private Long userId;
	private String type;
	// InvestmentAccount
	private Date lastUpdated;
	private Date cashAsOfDate;
	// CreditCardAccount
	private String accountType = "";
	private String cardCCV = "";
	private Date cardExpirationDate;
	private String cardNumber = "";
	private String cardOwnerName = "";
	private String cardPIN = "";
	private Integer cardType = CreditCardTypeEnum.CreditCardTypeNone;

	private Integer startChequeNumber = 0;
	// BankSavingAccount
	private Date depositDuration;
	private Double lastUsedDepositFee;
	// BankChequeAccount
	private Date feePeriod;
	private Double lastUsedTransferFee;
	private Double lastUsedWithdrawFee;

    private Long paymentPlanId;
	private Long scheduledTransferTransactionHandlerId;

	// LoanAccount
	private Double creditLimit = 0.0;// amount
	
	private Integer infoDisplayMode = CreditCardAccountBalanceDisplayModeEnum.CreditCardAccountBalanceDisplayModeBalance;

	/**
	 * While true, getBallance will not rebuild an empty cache and returns the last invalidated
	 * balance (or 0.0) instead.
	 */
	private boolean balanceRecalculateDisabled = false;

	/**
	 * Null means not computed yet. getBallance fills this, add/remove of a cleared transaction
	 * adjusts it, and invalidateBalanceCache clears it.
	 */
	private Double cachedAccountBalance = null;
	/**
	 * A copy of the last known balance that survives invalidateBalanceCache, so getBallance can
	 * still return a value while recalculation is disabled.
	 */
	private Double cachedInvalidatedAccountBalance = null;
	/**
	 * The pending and cleared sums are filled together by transactionsRealAmountPending; the
	 * forecasted sum is filled by transactionsRealAmountForecasted.
	 */
	private Double cachedTransactionsRealAmountPending = null;
	private Double cachedTransactionsRealAmountCleared = null;
	private Double cachedTransactionsRealAmountForecasted = null;

	private Date lastViewedByUserDate;
	
	private String iconFileName = "";

	private Double alertBalanceFallUnderAmount = 0.0;

	private Boolean alertCreditCardsExpire = false;
	private Boolean autoCategorizeOBTransactions = true;
	private Boolean autoCreateNewOBCategories = true;

	private Long onlineBankAccountId;

	// OnlineAccount
	private byte[] importLinkIDArray;

	/**
	 * Picks one currency for a set of accounts, falling back to the user's default currency. If
	 * checkForAccountGroup is set and every account has the same non-null groupId, the group's
	 * currency wins. Otherwise a currency is used only when all accounts share it. Example:
	 * accounts in USD and EUR outside a common group yield the default currency.
	 */
	public static String accountsCommonCurrency(List<Account> theAccounts,
			boolean checkForAccountGroup) {

		ObdeTraManager mngr = ObdeTraManager.sharedManager();
		String res = mngr.getUser().getAppSettings().getDefaultCurrency();
		if (theAccounts == null || theAccounts.size() == 0) {
			return res;
		}

		boolean allAccountsInSameGroup = false;
		if (checkForAccountGroup) {

			if (theAccounts.size() <= 0) {
				return mngr.getUser().getAppSettings().getDefaultCurrency();
			}
			// Only the first account's group is used as the reference; each other account must
			// equal it for the group currency to apply.
			Long contGroupId = theAccounts.get(0).groupId;
			if (contGroupId != null) {
				allAccountsInSameGroup = true;
				for(Account a : theAccounts) {
					if (!contGroupId.equals(a.groupId)) {
						allAccountsInSameGroup = false;
						break;
					}
				}
			}
		}

		if (allAccountsInSameGroup) {
			res = mngr.getAccountGroupById(theAccounts.get(0).groupId, mngr.getUser()).getGroupCurrency();
		} else {
			Set<String> cArr = new HashSet<String>();
			for(Account a : theAccounts) {
				cArr.add(a.getCurrencyName());
			}

			if (cArr.size() == 1) {
				res = cArr.iterator().next();
			}
		}

		return res;
	}

	/**
	 * Returns the index of the first element whose id equals obj's id, or -1 for a null list, a
	 * null object or no match. Identity of the instances is not compared.
	 */
	public static int arrayContainsObject(final List<Account> arr,
			final Account obj) {

		if (arr == null || obj == null) {
			return -1;
		}

		for (int i = 0; i < arr.size(); ++i) {
			if (arr.get(i).getId().longValue() == obj.getId().longValue()) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Transaction status values (1 pending, 2 cleared, per the comments below) equal the matching
	 * display-mode flags, so the value passes through unchanged;
	 * transactionsStatusFromBalanceDisplayMode is the inverse.
	 */
	public static int balanceDisplayModeFromTransactionsStatus(int status) {
		
		return status;
	}

	/**
	 * Computes the regular payment of an annuity loan with monthly rate r = interestRate/100/12,
	 * using a = P*(r + r/((1+r)^n - 1)). For a rate below 1e-7 it uses an even split P/n. It then
	 * adds interest for any first period longer than 30 days. Example: 1200 at 12% over 12
	 * payments gives r=0.01 and a≈106.62.
	 */
	private static double computeAStar(final double principal,
			final double interestRate, final int paymentCount,
			final Date startDate, final Date endDate) {

        double r = interestRate / 100.;
        r/= 12;
        double r1 = 1 + r;
        double rk1 = r + r / (Math.pow(r1, paymentCount) - 1);
        double a = principal * rk1;
        if (interestRate < 1e-7) { 
                a = principal / paymentCount;
        }

        // Only days beyond a 30-day first month earn the extra interest. For a 40-day gap:
        // 40-30=10, plus the end day gives 11, so the extra is 0.12*11/365*1200/12 ≈ 0.36 and the
        // payment becomes ≈106.98.
        int dInterval = DateHelper.daysBetweenFromDate(startDate, endDate);
        if (dInterval >= 30) {
                dInterval -= 30;
        } else {
                dInterval = 0;
        }
        // count the end day of the interval as well
        if (dInterval > 0) dInterval++;
        // When dInterval is 0, 365./0 is Infinity, so the extra term is 0 and the plain annuity
        // amount is returned.
        return a + interestRate / 100. / (365. / dInterval) * principal / paymentCount;
	}

	public static final class CreditCardTypeEnum {
		public static final int CreditCardTypeNone = 0;
		public static final int CreditCardTypeVisa = 1;
		public static final int CreditCardTypeVisaDebit = 2;
		public static final int CreditCardTypeVisaElectron = 3;
		public static final int CreditCardTypeMasterCard = 4;
		public static final int CreditCardTypeAmericanExpress = 5;
		public static final int CreditCardTypeDiscoverCard = 6;
		public static final int CreditCardTypeMaestro = 7;
		public static final int CreditCardTypeDinersClub = 8;
		public static final int CreditCardTypeChinaUnionPay = 9;
		public static final int CreditCardTypeInstaPayment = 10;
		public static final int CreditCardTypeJCB = 11;
		public static final int CreditCardTypeLaser = 12;
		public static final int CreditCardTypeSolo = 13;
		public static final int CreditCardTypeSwitch = 14;
		public static final int CreditCardTypeMasterCardDebit = 15;
		public static final int CreditCardTypesCount = 16;
	};

	public static final class CreditCardAccountBalanceDisplayModeEnum {
		public static final int CreditCardAccountBalanceDisplayModeBalance = 0;
		public static final int CreditCardAccountBalanceDisplayModeAvailableBalance = 1;
	};

	/**
	 * Collects the attributes shared by every account kind for objectDataXML. The icon name gets a
	 * ".png" suffix only when it is non-empty. "balance" is the current getBallance value, which
	 * may trigger a recalculation.
	 */
	private HashMap<String, String> generalAccountAttributesXML() {
		String newIconFileName = this.iconFileName;
		if (newIconFileName != null && newIconFileName.length() > 0) {
			newIconFileName += ".png";
		}

		HashMap<String, String> res = new HashMap<String, String>();
		res.put("objectGID", xmlValue(GID));
		res.put("name", xmlValue(name));
		res.put("info", xmlValue(info));
		res.put("opening_balance", xmlValue(openingBalance));
		res.put("balance", xmlValue(getBallance()));
		res.put("currency", xmlValue(currencyName));
		res.put("balanceDisplayMode", xmlValue(balanceDisplayMode));
		res.put("clearTransactionOnCreation",
				xmlValue(clearTransactionOnCreation));
		res.put("display_order", xmlValue(displayOrder));
		res.put("enableCheckbookRegister", xmlValue(enableCheckbookRegister));
		res.put("includeInNetworth", xmlValue(includeInNetworth));
		res.put("groupID", xmlValue(groupId));
		
		res.put("iconFileName", xmlValue(newIconFileName));

		res.put("alertBalanceFallUnderAmount",
				xmlValue(alertBalanceFallUnderAmount));
		res.put("alertCreditCardsExpire", xmlValue(alertCreditCardsExpire));
		res.put("autoCategorizeOBTransactions",
				xmlValue(autoCategorizeOBTransactions));
		res.put("autoCreateNewOBCategories",
				xmlValue(autoCreateNewOBCategories));

		res.put("lastViewedByUserDate", xmlValue(lastViewedByUserDate));

		return res;
	}

	/**
	 * Builds a plan without storing it, by delegating with isHypothetical true.
	 */
	public static ArrayList<PaymentPlanItem> generatePaymentPlan(
			final double amount, final double interestRate,
			final int paymentCount, final Date startDate,
			final Date endDate, final String currency) {

		return generatePaymentPlan(amount, interestRate, paymentCount,
				startDate, endDate, currency, true);
	}

	/**
	 * Produces paymentCount items. The first falls on endDate and later ones fall i-1 months after
	 * it. Each item's remaining principal is the previous item's lastP minus its principal part.
	 * Interest is taken from that remaining principal and principal is the payment minus interest.
	 * The last item instead takes all remaining principal as its principal. Items are stored in
	 * the database only when isHypothetical is false.
	 */
	public static ArrayList<PaymentPlanItem> generatePaymentPlan(
			final double amount, final double interestRate,
			final int paymentCount, final Date startDate,
			final Date endDate, final String currency, boolean isHypothetical) {

		// Compute aStar
		final double aStar = computeAStar(amount, interestRate, paymentCount,
				startDate, endDate);

		ArrayList<PaymentPlanItem> res = new ArrayList<PaymentPlanItem>();
		for (int i = 1; i <= paymentCount; ++i) {
			PaymentPlanItem paymentPlanItem = new PaymentPlanItem();
			int dInterval = 0;

			// Only the first payment measures the gap from startDate; later payments always use a
			// monthly interest rate.
			if (i == 1) {
				dInterval = DateHelper.daysBetweenFromDate(startDate, endDate);
				paymentPlanItem.setDate(endDate);
			} else {
				paymentPlanItem
						.setDate(DateHelper.dateWithStartDate(endDate, Calendar.MONTH, i - 1));
			}

			// Compute last P
			PaymentPlanItem prevPaymentPlanItem = null;
			// Example with 1200 at 12% and aStar 106.62: item 1 has P=1200, interest 12.00 and
			// principal 94.62, so item 2 starts from P=1105.38 with interest 11.05.
			double P = 0;
			if (i == 1) {
				P = amount;
			} else {

				if (res.size() > 0) {
					prevPaymentPlanItem = res.get(res.size() - 1);
				}
				double prevP = 0, prevRegularPayment = 0;
				if (prevPaymentPlanItem != null) {
					prevP = prevPaymentPlanItem.getLastP();
					prevRegularPayment = prevPaymentPlanItem.getPrincipalAmount();
				}
				P = prevP - prevRegularPayment;
			}

			// Limit to 2 digits after point
			paymentPlanItem.setPaymentAmount(NumberHelper
					.roundedNSNumberFromDouble(aStar));

			// The final payment clears whatever principal remains, and its interest is whatever is
			// left of aStar, which absorbs earlier rounding.
			if (i == paymentCount) {
				paymentPlanItem
						.setPrincipalAmount(NumberHelper.roundedNSNumberFromDouble(P));
				paymentPlanItem.setInterestAmount(NumberHelper
						.roundedNSNumberFromDouble(aStar - paymentPlanItem.getPrincipalAmount()));
			} else {
				if (i == 1) {

					// A first period longer than 31 days earns interest pro rata by days
					// (P*rate/100*days/365) instead of one month's worth.
					if (dInterval > 31) {

						paymentPlanItem.setInterestAmount(NumberHelper
								.roundedNSNumberFromDouble(P
										* interestRate / 100
										/ (365. / dInterval)));

					} else {
						paymentPlanItem.setInterestAmount(NumberHelper
								.roundedNSNumberFromDouble(P
										* interestRate / 100 / 12));
					}

					paymentPlanItem.setPrincipalAmount(NumberHelper
							.roundedNSNumberFromDouble(aStar - paymentPlanItem.getInterestAmount()));
				} else {
					paymentPlanItem.setInterestAmount(NumberHelper
							.roundedNSNumberFromDouble(P * interestRate / 100 / 12));

					paymentPlanItem.setPrincipalAmount(NumberHelper
							.roundedNSNumberFromDouble(aStar - paymentPlanItem.getInterestAmount()));
				}
			}

			paymentPlanItem.setLastP(NumberHelper.roundedNSNumberFromDouble(P));

			paymentPlanItem.setPaid(false);

			paymentPlanItem.setCurrencyName(currency);

			res.add(paymentPlanItem);
		}

		// Evenly distribute amortisationExtraOrInsufficientAmount between DP's
		double totalPrincipalAmount = 0;
		for(PaymentPlanItem r : res) {
			totalPrincipalAmount += r.getPrincipalAmount();
		}
		double amortisationExtraOrInsufficientAmount = (amount - totalPrincipalAmount)
				/ paymentCount;

		double accumulatedAmortExtraAmount = 0;
		// The per-item share is accumulated, and each time the running remainder exceeds one cent,
		// a cent moves from interest to principal (or back) on the current item. Small differences
		// therefore land on scattered items, and each item's payment total stays the same.
		for(int i = 0; i < res.size(); ++i) {
			accumulatedAmortExtraAmount += amortisationExtraOrInsufficientAmount;
			while (Math.abs(accumulatedAmortExtraAmount) > 0.01 /* 1 cent */) {
				res.get(i).setPrincipalAmount(
						res.get(i).getPrincipalAmount()
								+ (accumulatedAmortExtraAmount > 0 ? 1 : -1)
								* 0.01);
				res.get(i).setInterestAmount(res.get(i).getInterestAmount() - (accumulatedAmortExtraAmount > 0 ? 1 : -1)
								* 0.01);
				accumulatedAmortExtraAmount -= (accumulatedAmortExtraAmount > 0 ? 1
						: -1) * 0.01;

			}
		}

		// Each item is inserted only after the cent adjustments above, so stored rows match the
		// returned list.
		if (!isHypothetical) {
			for(PaymentPlanItem paymentPlanItem : res) {
				DatabaseLayer.getSharedLayer().insertPaymentPlanItem(
						paymentPlanItem);
			}
		}

		return res;
	}

	/**
	 * Cost of holdings by the cleared and pending flags. For investment accounts (type 0) it also
	 * adds the cash side: opening balance, the cleared movement (getBallance minus opening) and
	 * pending transactions. It reads the raw balanceDisplayMode field, so an un-normalized 0 adds
	 * only the opening balance.
	 */
	private double getAmountOfInvestment() {

		double res = 0;
		if ((balanceDisplayMode & BalanceDisplayModeEnum.BalanceDisplayModeCleared) != 0) {
			res += investmentHoldingsTotalCost();
		}
		if ((balanceDisplayMode & BalanceDisplayModeEnum.BalanceDisplayModePending) != 0) {
			res += investmentHoldingsPendingTotalCost();
		}
		if (getInvestmentObjectType() == 0) {
			res += this.openingBalance;
			if ((balanceDisplayMode & BalanceDisplayModeEnum.BalanceDisplayModeCleared) != 0) {
				res += -this.openingBalance + this.getBallance();
			}
			if ((balanceDisplayMode & BalanceDisplayModeEnum.BalanceDisplayModePending) != 0) {
				res += transactionsRealAmountPending();
			}

		}

		return res;
	}

	public static Collection<Account> getContentViewVisibleAccounts() {
		return sContentViewVisibleAccounts;
	}

	/**
	 * Sums each holding's forecasted total; totalAmount adds it only when the Scheduled flag is
	 * set.
	 */
	private double investmentHoldingsForecastedTotalCost() {

		double r = 0;
		for(InvestmentHolding holding : investmentHoldings()) {
			r += holding.getTotalForecastedPrice();
		}

		return r;
	}

	private double investmentHoldingsPendingTotalCost() {

		double r = 0;
		for(InvestmentHolding holding : investmentHoldings()) {
			r += holding.getTotalPendingPrice();
		}

		return r;
	}

	/**
	 * Subtracts the principal part of every plan item dated before now from principalBalance.
	 * Example: balance 1200 with two past items of 94.62 and 95.57 gives 1009.81. A null plan
	 * returns the balance unchanged.
	 */
	public static double remainingAmountForPrincipalBalance(double principalBalance, ArrayList<PaymentPlanItem> paymentPlan) {

        double r = 0;
        Date curDate = new Date();
        if (paymentPlan != null) { 
            for(PaymentPlanItem ppi : paymentPlan) {
                    if (ppi.getDate().getTime() < curDate.getTime()) {
			r += ppi.getPrincipalAmount();
                    }
            }
        }

        return principalBalance - r;
	}

	public static void setContentViewVisibleAccounts(
			Collection<Account> contentViewVisibleAccounts) {
		sContentViewVisibleAccounts = contentViewVisibleAccounts;
	}

	/**
	 * Gathers the named history list from every account of this user by calling the no-argument
	 * Account method named methodName on each. A name that does not resolve is logged and skipped
	 * for that account, so the result can be partial.
	 */
	private List<StringHistoryItem> sortedHistoryTransactionDescArrayFromSetFromAllAccounts(String methodName, boolean copyItems) {
		
		List<StringHistoryItem> res = new ArrayList<StringHistoryItem>();
		for (Account acc : this.getUser().getAccounts()) {
			try {
				Method m = Account.class.getMethod(methodName);
				List<StringHistoryItem> arr = (List<StringHistoryItem>) m.invoke(acc);
				
				res.addAll(arr);
			} catch (Exception e) {
				Log.e("Account", "sortedHistoryTransactionDescArrayFromSetFromAllAccounts, no selector found: " + 
										methodName, new Exception());
			}
		}
		
		return res;
	}
	
	public static int transactionsStatusFromBalanceDisplayMode(
			int balanceDisplayMode) {

		return balanceDisplayMode;
	}

	/**
	 * Null ids and ids already present are ignored. Otherwise the stored list is decoded, the id
	 * is appended, and the list is re-encoded into importLinkIDArray, so each id appears at most
	 * once.
	 */
	public void addImportLinkID(String linkID) {

		if (linkID == null) {
			return;
		}

		for(String dict : convertByteArrayToArrayListOfString(this.importLinkIDArray)) {
			if (linkID.equals(dict)) {
				return;
			}
		}

		ArrayList<String> arr = convertByteArrayToArrayListOfString(this.importLinkIDArray);

		arr.add(linkID);

		setImportLinkIDArray(convertArrayListToByteArrayOfString(arr));
	}

	/**
	 * Links the history item to this account by id and persists it immediately. The item must not
	 * be null. The three sibling methods do the same for reconcile, transfer and withdraw history.
	 */
	public void addLastUsedDepositDescsHistoryObject(StringHistoryItem value) {

		value.setAppSettingsLastUsedDepositHistoryStringId(this.getId());
		DatabaseLayer.getSharedLayer().updateEntity(value);
	}

	public void addLastUsedReconcileDescsHistoryObject(StringHistoryItem value) {

		value.setAppSettingsLastUsedReconcileHistoryStringId(this.getId());
		DatabaseLayer.getSharedLayer().updateEntity(value);
	}

	public void addLastUsedTransferDescsHistoryObject(StringHistoryItem value) {

		value.setAppSettingsLastUsedTransferHistoryStringId(this.getId());
		DatabaseLayer.getSharedLayer().updateEntity(value);
	}

	public void addLastUsedWithdrawDescsHistoryObject(StringHistoryItem value) {

		value.setAppSettingsLastUsedWithdrawHistoryStringId(this.getId());
		DatabaseLayer.getSharedLayer().updateEntity(value);
	}

	/**
	 * Reads the balance before attaching the transaction. If the cache is empty, getBallance then
	 * rebuilds from transactions without this one, so adding realAmount afterwards does not count
	 * it twice. Pending transactions leave the balance alone and only bump the pending sum, and
	 * only if that sum is already cached.
	 */
	public void addTransactionsHistoryObject(Transaction value) {

		Double prevBallance = value.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusCleared ? getBallance() : null;
		value.setAccount(this);
		DatabaseLayer.getSharedLayer().updateEntity(value);

		// status 2: cleared, status 1: pending
		if (value.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusCleared) {
			// prevBallance is non-null here because it was read under the same cleared-status
			// test. The cleared sum is adjusted only when already cached, so a missing cache is
			// left for the next full pass.
			this.cachedAccountBalance = prevBallance + value.realAmount();
			this.cachedInvalidatedAccountBalance = this.cachedAccountBalance;
			if (this.cachedTransactionsRealAmountCleared != null) {
				this.cachedTransactionsRealAmountCleared += value.realAmount();
			}
		} else if (value.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusPending) {
			if (this.cachedTransactionsRealAmountPending != null) {
				this.cachedTransactionsRealAmountPending += value.realAmount();
			}
		}
	}

    /**
     * Balance plus credit limit, for example -300 with a 1000 limit gives 700 available.
     */
    public Double availableBalance() {
        return (getBallance() + getCreditLimit());
    }

	/**
	 * Clears the caches first, so every call rebuilds the balance and the pending and forecasted
	 * sums from stored data. It starts from the opening balance and adds the parts the
	 * display-mode flags select. Example, mode CP (3): opening 100, balance 250, pending -30 gives
	 * 100+150-30 = 220.
	 */
	public Double balanceDisplayNumber()
	{
		invalidateBalanceCache();
		
		Double res = getOpeningBalance();
		
		if (getBalanceDisplayMode() != null && (getBalanceDisplayMode() & BalanceDisplayModeEnum.BalanceDisplayModeCleared) != 0) {
			res += getBallance() - getOpeningBalance();
		}
		if (getBalanceDisplayMode() != null && (getBalanceDisplayMode() & BalanceDisplayModeEnum.BalanceDisplayModePending) != 0) {
			res += transactionsRealAmountPending();
		}
		if (getBalanceDisplayMode() != null && (getBalanceDisplayMode() & BalanceDisplayModeEnum.BalanceDisplayModeScheduled) != 0) {
			// add forecasted
			res += transactionsRealAmountForecasted();
		}
		
		// Credit cards in available-balance mode also add the credit limit. Loan accounts keep the
		// sum as is. Investment and forex accounts discard it and use totalAmount, which also
		// counts holdings.
		if (this.entityName().equals(Account.ACCOUNT_ENTITY_NAME_CREDIT_NAME)) {
			if (this.getInfoDisplayMode().intValue() == 
					CreditCardAccountBalanceDisplayModeEnum.CreditCardAccountBalanceDisplayModeAvailableBalance) {
                            res += getCreditLimit();
			}
		} else if (this.entityName().equals(Account.ACCOUNT_ENTITY_NAME_LOAN_NAME)) {
			
		} else {
			if (this.entityName().equals(
					Account.ACCOUNT_ENTITY_NAME_INVESTMENT) || entityName().equals(Account.ACCOUNT_ENTITY_NAME_FOREX)) {
				res = totalAmount();
			}
		}
		
		return (res);
	}
	
	public String balanceString()
	{
		Double amount = balanceDisplayNumber();
		
		return NumberFormatHelper.formatBottomPanelBalance(amount, this.currencyName);
	}
	
    public List<Budget> budgetsArray() {
    	
    	List<Budget> res = new ArrayList<Budget>();
    	for(AccountBudgetLink abl : budgetsLinksMonitorydBy()) {
    		res.add(abl.getBudget());
    	}
    	
    	return res;
    }

	public List<AccountBudgetLink> budgetsLinksMonitorydBy() {

		return DatabaseLayer.getSharedLayer().getAccountBudgetLinkByAccount(
				this);
	}

	/**
	 * Editing is allowed only when the account has no transactions and no scheduled transactions.
	 * If counting throws, it falls back to checking that both lists are null.
	 */
	public boolean canOpeningBalanceBeEdited() {

        try
        {
	 	   if ((this.transactionsHistoryCount() == 0) && (this.scheduledTransactions().size() == 0)) {
			return true;
		   }
        }
        catch (Exception e) {
        	 if ((this.transactionsHistory() == null) && (this.scheduledTransactions() == null)) {
     			return true;
     		   }
        }

        return false;
	}

	public List<CreditCard> creditCardsArray() {

		return DatabaseLayer.getSharedLayer().getCreditCardsByAccount(this);
	}

	public void disableBalanceRecalculate() {

		this.balanceRecalculateDisabled = true;
	}

	/**
	 * Ranks grouped accounts by group first: (group order + 1) * 1000 + own order. Group order 2
	 * with account order 5 gives 3005. Ungrouped accounts keep their bare order and come first as
	 * long as that order stays below 1000.
	 */
	public Integer displayOrderConsideringGroup() {

		AccountGroup group = null;
		if (this.groupId != null && this.groupId != -1) {
			group = getAccountGroup();
		}
		if (group != null) {

			return ((Integer) (group.getDisplayOrder() + 1)) * 1000 + getDisplayOrder();
		}

		return getDisplayOrder();
	}

	public void enableBalanceRecalculate() {

		this.balanceRecalculateDisabled = false;
	}

	@Override
	public String entityName() {
		
		return this.getAccountType();
	}

	/**
	 * Two accounts are equal when their ids match, so both ids must be set. hashCode likewise uses
	 * only the id.
	 */
	@Override
	public boolean equals(Object obj) {
		
		if (obj == null) {
			return false;
		}
		
		if (obj == this) {
			return true;
		}
		
		if (!(obj instanceof Account)) {
			return false;
		}
		
		Account o = (Account) obj;
		
		return o.getId().longValue() == this.getId().longValue();
	}
	
	/**
	 * Sorts by date (ascending flag false), then keeps items whose upper-cased text contains the
	 * upper-cased filter. A null or empty filter keeps every item. Only the first item of each
	 * text, compared case-insensitively, is kept, so "rent" and "RENT" collapse to whichever comes
	 * first after sorting.
	 */
	public List<StringHistoryItem> filteredHistoryStringsArray(String filterTypeStr, List<StringHistoryItem> arr) {

		Locale locale = Locale.getDefault();
		
		String filterStr = filterTypeStr == null ? "" : filterTypeStr;
		filterStr = filterStr.toUpperCase(locale);

		List<StringHistoryItem> sortedItemsSet = ArrayHelper.sortStringHistoryItemArray(arr, "date", false);

		List<StringHistoryItem> res = new ArrayList<StringHistoryItem>();
		Set<String> foundStr = new HashSet<String>();

		for (StringHistoryItem item : sortedItemsSet) {

			String upperCasedStr = item.getString().toUpperCase(locale);
			boolean l = upperCasedStr.contains(filterStr);

			if ((filterStr.length() == 0 || l) && !foundStr.contains(upperCasedStr)) {
				foundStr.add(upperCasedStr);
				res.add(item);
			}
		}

		return res;
	}

	/**
	 * A duplicate needs a non-null payee with the same id and exactly the same string; with a null
	 * payee nothing ever matches.
	 */
	public StringHistoryItem findDuplicateHistoryString(String string, Payee payee, List<StringHistoryItem> arr) {

		if (arr != null) {
			for(StringHistoryItem item : arr) {
				if (payee != null && item.getPayee() != null && item.getPayee().getId().longValue() == payee.getId().longValue() && item.getString().equals(string)) {
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * Looks up the duplicate among the deposit history of relatedAccount, not of this account;
	 * relatedAccount must be non-null.
	 */
	public StringHistoryItem findDuplicateHistoryStringForDeposit(String string, Payee payee, Account relatedAccount) {
		
		
		return DatabaseLayer.getSharedLayer().findDuplicateHistoryStringForAccount(relatedAccount.getId(),
														"appSettingsLastUsedDepositHistoryString",
														string,
														payee);
	}

	public StringHistoryItem findDuplicateHistoryStringForReconciled(String string, Payee payee, Account relatedAccount) {
		return DatabaseLayer.getSharedLayer().findDuplicateHistoryStringForAccount(relatedAccount.getId(), "appSettingsLastUsedReconcileHistoryString", 
														string, payee);
	}

	public StringHistoryItem findDuplicateHistoryStringForTransfer(String string, Payee payee, Account relatedAccount) {
		return DatabaseLayer.getSharedLayer().findDuplicateHistoryStringForAccount(relatedAccount.getId(), "appSettingsLastUsedTransferHistoryString", 
																					string, payee);
	}

	public StringHistoryItem findDuplicateHistoryStringForWithdraw(String string, Payee payee, Account relatedAccount) {

		return DatabaseLayer.getSharedLayer().findDuplicateHistoryStringForAccount(relatedAccount.getId(), 
										"appSettingsLastUsedWithdrawHistoryString", string, payee);
	}

	/**
	 * Builds the upcoming transactions for this account. It collects scheduled transfers from
	 * other accounts whose recipient is this account, plus this account's own schedules. It drops
	 * schedules that have finished, then expands each remaining one into one DTO per execution
	 * from the distant past up to 31 days from today.
	 */
	public List<TransactionDTO> forecastedTransactionsDTO() {

		List<TransactionDTO> res = new ArrayList<TransactionDTO>();

		List<ScheduledTransactionHandler> arr = new ArrayList<ScheduledTransactionHandler>();
		
		if (this.getUser() != null) {
		
			for(Account acc : this.getUser().getAccounts()) {
				// Accounts and recipients are compared by reference, so a match depends on the
				// database layer returning the same instances.
				if (acc == this) {
					// skip self
					continue;
				}
	
				// transaction type 4: transfer
				for(ScheduledTransactionHandler sth : acc.scheduledTransactions()) {
					if (sth.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransfer) {
						if (sth.getRecipientAccount() == this) {
							arr.add(sth);
						}
					}
				}
			}
		}

		arr.addAll(this.scheduledTransactions());

		List<ScheduledTransactionHandler> arr2 = new ArrayList<ScheduledTransactionHandler>();
		for(ScheduledTransactionHandler obj : arr) {

			// A repeatable schedule is dropped when it has a last execute date and
			// DateHelper.isDateEarlierOrSameAsDate(executeDate, lastExecuteDate) is false. A
			// one-off schedule is dropped once it has executed at least once.
			if (obj.getIsRepeatable()) {
				if (obj.getLastExecuteDate() != null &&
						!DateHelper.isDateEarlierOrSameAsDate(obj.getExecuteDate(), obj.getLastExecuteDate())) {
					obj = null;
				}
			} else {
				if (obj.getExecutesCount() > 0) {
					obj = null;
				}
			}
			
			if (obj != null) {
				arr2.add(obj);
			}
		}
		arr = arr2;

		for(ScheduledTransactionHandler transactionHandler : arr) {

			Date startTimeframeDate = DateHelper.distantPast();
			Date endTimeframeDate = DateHelper.timelessDateFromDate(DateHelper.dateByAddingTimeInterval(new Date(), (int) TimeUnit.DAYS.toSeconds(31)));

			int firstNum = transactionHandler.firstExecuteDateNumFromDate(startTimeframeDate, endTimeframeDate);
			int lastNum = transactionHandler.lastExecuteDateNumFromDate(startTimeframeDate, endTimeframeDate);
			// Execution numbers below executesCount have already produced real transactions, so
			// the range starts at the count. For example, with firstNum 0 and three executions
			// done, spawning starts at 3.
			if (firstNum < transactionHandler.getExecutesCount()) {
				firstNum = transactionHandler.getExecutesCount();
			}
			// -1 from either bound means no execution falls inside the window, so that schedule
			// adds nothing.
			if (firstNum == -1 || lastNum == -1) {
				continue;
			}

			for (int spawnNum = firstNum; spawnNum <= lastNum; ++spawnNum) {

				TransactionDTO transactionDto = new TransactionDTO();

				// An incoming transfer scheduled on another account is copied from its deposit
				// side so that the amount is seen from this account.
				if (transactionHandler.getAccount() != this
						&& transactionHandler.transactionType() == Transaction.TransactionTypeEnum.TransactionTypeTransfer) {
					transactionDto
							.copyDataFromScheduledTransferDepositTransaction(transactionHandler);
				} else {
					transactionDto
							.copyDataFromScheduledTransaction(transactionHandler);
				}
				// The spawn number is appended to the GID so the several DTOs expanded from one
				// schedule stay distinct.
				transactionDto.setGID(transactionHandler.nextTransactionGID() + "-" + spawnNum);
				transactionDto.setDate(transactionHandler.nextExecuteDateAfterFirstExecuteDate(spawnNum));

				res.add(transactionDto);
			}
		}

		return res;
	}

	public AccountGroup getAccountGroup() {
		return DatabaseLayer.getSharedLayer().getAccountGroupForAccount(this);
	}
	
	public String getAccountType() {
		return accountType;
	}

	public Double getAlertBalanceFallUnderAmount() {
		return alertBalanceFallUnderAmount;
	}

	public Boolean getAlertCreditCardsExpire() {
		return alertCreditCardsExpire;
	}

	public Boolean getAutoCategorizeOBTransactions() {
		return autoCategorizeOBTransactions;
	}

	public Boolean getAutoCreateNewOBCategories() {
		return autoCreateNewOBCategories;
	}

	/**
	 * Normalizes any value other than 2, 3 or 7 (including the initial 0 and the pending-only 1
	 * and scheduled-only 4) to 3 in the field itself, so the getter can change state.
	 */
	public Integer getBalanceDisplayMode() {
		
		if (balanceDisplayMode != BalanceDisplayModeEnum.BalanceDisplayModeCleared &&
				balanceDisplayMode != BalanceDisplayModeEnum.BalanceDisplayModeCP &&
				balanceDisplayMode != BalanceDisplayModeEnum.BalanceDisplayModeCPS) {
			
			balanceDisplayMode = BalanceDisplayModeEnum.BalanceDisplayModeCP;
		}
		
		return balanceDisplayMode;
	}
	 /**
	  * Balance is the opening balance plus the real amount of every cleared transaction; pending
	  * ones are not included. The result is cached, and the same value is kept as the invalidated
	  * fallback.
	  */
	 public Double getBallance()
	  {
	    if ((this.cachedAccountBalance == null) && (!this.balanceRecalculateDisabled))
	    {
            double bal = openingBalance;
            // only cleared transactions (status 2) count
            for(Transaction t2 : transactionsHistory()) {
                    bal+= (t2.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusCleared ? t2.realAmount() : 0);
            }
            this.cachedAccountBalance = bal;
                    
            this.cachedInvalidatedAccountBalance = this.cachedAccountBalance;
	    }
	    
	    // With recalculation disabled and no cache, the last value saved by invalidateBalanceCache
	    // is returned, and 0.0 only when none was ever computed.
	    if (this.cachedAccountBalance != null) {
	      return this.cachedAccountBalance;
	    }
	    if (this.cachedInvalidatedAccountBalance != null) {
	      return this.cachedInvalidatedAccountBalance;
	    }
	    
	    return 0.0;
	  }

	public String getCardCCV() {
		return cardCCV;
	}

	public Date getCardExpirationDate() {
		return cardExpirationDate;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public String getCardOwnerName() {
		return cardOwnerName;
	}

	public String getCardPIN() {
		return cardPIN;
	}

	public Integer getCardType() {
		return cardType;
	}

	public Date getCashAsOfDate() {
		return cashAsOfDate;
	}

	public Boolean getClearTransactionOnCreation() {
		return clearTransactionOnCreation;
	}

	/**
	 * A null limit reads as 0, so availableBalance and balanceDisplayNumber can add it safely.
	 */
	public Double getCreditLimit() {
		if (this.creditLimit == null){
			return 0.;
		}
		return creditLimit;
	}

	public String getCurrencyName() {
		return currencyName;
	}

	public Date getDateGID() {
		return dateGID;
	}

	public Date getDepositDuration() {
		return depositDuration;
	}

	public Integer getDisplayOrder() {
		return displayOrder;
	}

	public Boolean getEnableCheckbookRegister() {
		return enableCheckbookRegister;
	}

	public Double getFee() {
		return fee;
	}

	public Date getFeePeriod() {
		return feePeriod;
	}

	public Long getGroupId() {
		return groupId;
	}

	public String getIconFileName() {
		return iconFileName;
	}

	public Long getId() {
		return id;
	}

	public byte[] getImportLinkIDArray() {
		return importLinkIDArray;
	}

	public Boolean getIncludeInNetworth() {
		return includeInNetworth;
	}

	public String getInfo() {
		return info;
	}

	public Integer getInfoDisplayMode() {
		return infoDisplayMode;
	}

	public Double getInterest() {
		return interest;
	}

	public Double getInterestPeriod() {
		return interestPeriod;
	}

	/**
	 * Maps the account kind to the code passed to the rates helper: 1 for forex, 0 for investment
	 * and -1 for everything else. getAmountOfInvestment and totalAmount add the cash side only for
	 * 0.
	 */
	public int getInvestmentObjectType() {

		if (this.accountType.equals(ACCOUNT_ENTITY_NAME_FOREX)) {
			return 1;
		} else if (this.accountType.equals(ACCOUNT_ENTITY_NAME_INVESTMENT)) {
			return 0;
		}

		return -1;
	}

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public Date getLastViewedByUserDate() {
        return lastViewedByUserDate;
    }

	public Double getLastUsedDepositFee() {
		return lastUsedDepositFee;
	}

	public Double getLastUsedTransferFee() {
		return lastUsedTransferFee;
	}

	public Double getLastUsedWithdrawFee() {
		return lastUsedWithdrawFee;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Renders, for example, name "Wallet" with currency "EUR" as "Wallet (EUR)".
	 */
	public String getNameWithCurrency()
	{
		return String.format("%s (%s)", name, getCurrencyName());
	}

	/**
	 * Follows account to online user to bank, returning null when the account has no online link.
	 */
	public OnlineBank getOnlineBank() {
		OnlineBankUser acc = this.getOnlineBankUser();
		if (acc != null) {
			return acc.getOnlineBank();
		}
		return null;
	}

	public OnlineBankAccount getOnlineBankAccount() {
		
		return DatabaseLayer.getSharedLayer().getOnlineBankAccountForMWAccount(this);
	}

	public Long getOnlineBankAccountId() {
		return onlineBankAccountId;
	}

	public OnlineBankUser getOnlineBankUser() {

		OnlineBankAccount acc = this.getOnlineBankAccount();
		if (acc != null) {
			return acc.getOnlineUser();
		}

		return null;
	}

	public Double getOpeningBalance() {
		return openingBalance;
	}

	public PaymentPlan getPaymentPlan() {

		return DatabaseLayer.getSharedLayer().getPaymentPlanById(
				this.paymentPlanId);
	}

    public Long getPaymentPlanId() {
        return paymentPlanId;
    }

    public ScheduledTransactionHandler getScheduledTransferTransactionHandler() {

		return DatabaseLayer.getSharedLayer().getScheduledTransactionHandlerById(scheduledTransferTransactionHandlerId);
	}

	public Long getScheduledTransferTransactionHandlerId() {
		return scheduledTransferTransactionHandlerId;
	}

	public Integer getStartChequeNumber() {
		return startChequeNumber;
	}

	public Boolean getTransactionsHistorySortAsc() {
		return transactionsHistorySortAsc;
	}

	public String getTransactionsHistorySortAttr() {
		return transactionsHistorySortAttr;
	}

	public double getTransactionsPendingSum() {
		
		return DatabaseLayer.getSharedLayer().getTransactionsPendingSumForAccount(this);
		
	}

	public String getType() {
		return type;
	}

	/**
	 * Stores only the id; each call fetches the user again from the database layer.
	 */
	public User getUser() {

		return DatabaseLayer.getSharedLayer().getUserWithId(this.userId);
	}

	public Long getUserId() {
		return userId;
	}

	/**
	 * Built from the id only, matching equals; an account without an id hashes to 29.
	 */
	@Override
	public int hashCode() {
		final int prime = 29;
		int result = 1;
		result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
		
		return result;
	}
	
	/**
	 * Searches deposit, withdraw, transfer and reconcile history in that order and returns the
	 * first item for this payee, so a deposit match hides any later withdraw match.
	 */
	public StringHistoryItem historyStringForPayeeFromAllAccounts(Payee payee) {
		
		StringHistoryItem r = lastUsedHistoryStringForPayee(payee, StringHistoryItem.sortedHistoryTransactionDescArrayFromSet("lastUsedDepositDescsHistory", false));
		if (r == null) {
			r = lastUsedHistoryStringForPayee(payee, StringHistoryItem.sortedHistoryTransactionDescArrayFromSet("lastUsedWithdrawDescsHistory", false));
			if (r == null) {
				r = lastUsedHistoryStringForPayee(payee, StringHistoryItem.sortedHistoryTransactionDescArrayFromSet("lastUsedTransferDescsHistory", false));
				if (r == null) {
					r = lastUsedHistoryStringForPayee(payee, StringHistoryItem.sortedHistoryTransactionDescArrayFromSet("lastUsedReconcileDescsHistory", false));
				}
			}
		}

		return r;
	}

	/**
	 * Keeps the current balance as a fallback before clearing. The cleared, pending and forecasted
	 * sums are dropped with it, so all are recomputed on next use.
	 */
	public void invalidateBalanceCache() {
		if (this.cachedAccountBalance != null) {
			this.cachedInvalidatedAccountBalance = this.cachedAccountBalance;
		}
		
		this.cachedAccountBalance = null;
		
		this.cachedTransactionsRealAmountCleared = null;
		this.cachedTransactionsRealAmountPending = null;
		this.cachedTransactionsRealAmountForecasted = null;
	}

	/**
	 * Matches symbols case-insensitively and returns the first hit, or null when none matches.
	 */
	public InvestmentHolding investmentHoldingForSymbol(String symbol) {
		
		for (InvestmentHolding holding : investmentHoldings()) {
			if(holding.getSymbol().equalsIgnoreCase(symbol)) {
				return holding;
			}
		}

		return null;
	}

	public ArrayList<InvestmentHolding> investmentHoldings() {
		return DatabaseLayer.getSharedLayer().investmentHoldingForAccount(this);
	}
    
    public ArrayList<InvestmentHolding> investmentHoldingsForChart() {
		return DatabaseLayer.getSharedLayer().investmentHoldingForAccount_chart(this);
	}

    public ArrayList<String> investmentHoldingsSymbols() {
    	return DatabaseLayer.getSharedLayer().investmentHoldingSymbolsForAccount(this);
    }

    /**
     * Sum of each holding's cleared total price.
     */
    public Double investmentHoldingsTotalCost() {
		double r = 0;
		for(InvestmentHolding holding : investmentHoldings()) {
			r += holding.getTotalClearedPrice();
		}
		
		return r;
	}

	public boolean isForexAccount() {
		return accountType.equals(ACCOUNT_ENTITY_NAME_FOREX);
	}

	public boolean isInvestmentAccount() {
		
		return accountType.equals(ACCOUNT_ENTITY_NAME_INVESTMENT);
	}

	/**
	 * True when the import account's link id exactly equals one stored by addImportLinkID.
	 */
	public boolean isLinkedWithImportAccount(FDIAccount acc) {
		String idString = acc.importLinkID();
		for(String dict : convertByteArrayToArrayListOfString(this.importLinkIDArray)) {

			if (dict.equals(idString)) {
				return true;
			}
		}

		return false;
	}

	public boolean isOnlineAccount() {
		return getOnlineBankAccount() != null;
	}

	/**
	 * Counts as syncing only for an online account whose link is syncing, whose opening balance is
	 * not yet valid, or whose online user is refreshing.
	 */
	public boolean isSyncing() {
		
		OnlineBankAccount e = this.getOnlineBankAccount();
		OnlineBankUser u = e != null ? e.getOnlineUser() : null;

		return this.isOnlineAccount() && ((e != null && e.isSyncing())
				|| (e != null && !e.getOpeningBalanceValid()) || (u != null && u
				.isRefreshing()));
	}

	public List<StringHistoryItem> lastUsedDepositDescsArray() {
		
		return StringHistoryItem.removeEmptyStringItems(StringHistoryItem.sortedHistoryTransactionDescArrayFromSet("lastUsedDepositDescsHistory", true));
	}

	/**
	 * Reflection target names passed here must match no-argument Account methods, such as
	 * lastUsedDepositDescsHistory, or the lookup logs and skips.
	 */
	public List<StringHistoryItem> lastUsedDepositDescsArrayFromAllAccounts() {
		
		return StringHistoryItem.removeEmptyStringItems(sortedHistoryTransactionDescArrayFromSetFromAllAccounts("lastUsedDepositDescsHistory", true));
	}

	public List<StringHistoryItem> lastUsedDepositDescsHistory() {
		
		return DatabaseLayer.getSharedLayer().getStringHistoryItemsByAccountAndFilter(this.getId(), null, "appSettingsLastUsedDepositHistoryString");
	}
	
	public StringHistoryItem lastUsedDepositHistoryStringForPayee(Payee payee) {
		return lastUsedHistoryStringForPayee(payee, StringHistoryItem.sortedHistoryTransactionDescArrayFromSet("lastUsedDepositDescsHistory", false));
	}
	
	/**
	 * Tries this account's deposit history for the payee, then runs the same lookup a second time
	 * when nothing is found.
	 */
	public StringHistoryItem lastUsedDepositHistoryStringForPayeeFromAllAccounts(Payee payee) {
		
		StringHistoryItem r = lastUsedDepositHistoryStringForPayee(payee);
		if (r == null) {
			r = lastUsedHistoryStringForPayee(payee, StringHistoryItem.sortedHistoryTransactionDescArrayFromSet("lastUsedDepositDescsHistory", false));
		}
		
		return r;
	}

	/**
	 * Returns null for a null payee or list. Otherwise it sorts by date (ascending flag false) and
	 * returns the first item whose payee id equals the given payee's id.
	 */
	public StringHistoryItem lastUsedHistoryStringForPayee(Payee payee, List<StringHistoryItem> arr) {
		
		if (payee == null || arr == null) {
			return null;
		}
		
		List<StringHistoryItem> sarr = ArrayHelper.sortStringHistoryItemArray(arr, "date", false); 
		
		for(StringHistoryItem item : sarr) {
			
			if (item.getPayee() != null && item.getPayee().getId().longValue() == payee.getId().longValue()) {
				
				return item;
			}
		}
		
		return null;
	}

	public List<StringHistoryItem> lastUsedReconcileDescsArray() {
		
		return StringHistoryItem.removeEmptyStringItems(StringHistoryItem.sortedHistoryTransactionDescArrayFromSet("lastUsedReconcileDescsHistory", true));
	}

	public List<StringHistoryItem> lastUsedReconcileDescsArrayFromAllAccounts() {
		
		return StringHistoryItem.removeEmptyStringItems(sortedHistoryTransactionDescArrayFromSetFromAllAccounts("lastUsedReconcileDescsHistory", true));
	}

	public List<StringHistoryItem> lastUsedReconcileDescsHistory() {
		
		return DatabaseLayer.getSharedLayer().getStringHistoryItemsByAccountAndFilter(this.getId(), null, "appSettingsLastUsedReconcileHistoryString");
	}

	public List<StringHistoryItem> lastUsedTransferDescsArrayFromAllAccounts() {
		
		return StringHistoryItem.removeEmptyStringItems(sortedHistoryTransactionDescArrayFromSetFromAllAccounts("lastUsedTransferDescsHistory", true));
	}

	public List<StringHistoryItem> lastUsedTransferDescsHistory() {

		return DatabaseLayer.getSharedLayer().
				getStringHistoryItemsByAccountAndFilter(this, "appSettingsLastUsedTransferHistoryString");
	}

	/**
	 * A null target account passes a null id, which leaves the transfer history unrestricted by
	 * recipient.
	 */
	public List<StringHistoryItem> lastUsedTransferDescsHistory(
                    Account limitToTransferToAccount) {

		return DatabaseLayer.getSharedLayer().getStringHistoryItemsByAccountAndFilter(this.getId(), 
				   limitToTransferToAccount != null ? limitToTransferToAccount.getId() : null,
				   "appSettingsLastUsedTransferHistoryString");
	}

	public List<StringHistoryItem> lastUsedWithdrawDescsArray() {

		return StringHistoryItem.removeEmptyStringItems(StringHistoryItem.sortedHistoryTransactionDescArrayFromSet("lastUsedWithdrawDescsHistory", true));
	}

	public List<StringHistoryItem> lastUsedWithdrawDescsArrayFromAllAccounts() {

		return StringHistoryItem.removeEmptyStringItems(sortedHistoryTransactionDescArrayFromSetFromAllAccounts("lastUsedWithdrawDescsHistory", true));
	}

	public List<StringHistoryItem> lastUsedWithdrawDescsHistory() {

		return DatabaseLayer.getSharedLayer().
				getStringHistoryItemsByAccountAndFilter(this.getId(), null, "appSettingsLastUsedWithdrawHistoryString");
	}

	public StringHistoryItem lastUsedWithdrawHistoryStringForPayee(Payee payee) {

		return lastUsedHistoryStringForPayee(payee, StringHistoryItem.sortedHistoryTransactionDescArrayFromSet("lastUsedWithdrawDescsHistory", false));
	}

	public StringHistoryItem lastUsedWithdrawHistoryStringForPayeeFromAllAccounts(Payee payee) {
		
		StringHistoryItem r = lastUsedWithdrawHistoryStringForPayee(payee);
		if (r == null) {
			r = lastUsedHistoryStringForPayee(payee, StringHistoryItem.sortedHistoryTransactionDescArrayFromSet("lastUsedWithdrawDescsHistory", false));
		}
		
		return r;
	}

	/**
	 * Keeps holdings whose share count, summed by the owning account's display-mode flags
	 * (cleared, pending, scheduled), is not zero within 1e-10. For example, 10 cleared and -10
	 * pending shares under mode CP are dropped.
	 */
	public ArrayList<InvestmentHolding> notEmptyInvestmentHoldings() {
		
		ArrayList<InvestmentHolding> res = new ArrayList<InvestmentHolding>();
		
		List<InvestmentHolding> allInvestments = investmentHoldings();
		if (allInvestments == null || allInvestments.size() == 0) {
			return res;
		}
		
		for(InvestmentHolding obj : allInvestments)
		{
		  double shares = 0.0F;
		  if ((obj.getInvestmentAccount().balanceDisplayMode & BalanceDisplayModeEnum.BalanceDisplayModeCleared) != 0) {
			shares += obj.getNumberOfShares();
		  }
		  
		  if ((obj.getInvestmentAccount().balanceDisplayMode & BalanceDisplayModeEnum.BalanceDisplayModePending) != 0) {
			shares += obj.getNumberOfPendingShares();
		  }
		  
		  if ((obj.getInvestmentAccount().balanceDisplayMode & BalanceDisplayModeEnum.BalanceDisplayModeScheduled) != 0) {
			shares += obj.getNumberOfForecastedShares();
		  }
		  if (Math.abs(shares) > 1e-10) {
			res.add(obj);
		  }
		}
		
		return res;
	}

	/**
	 * Emits the account as one objectData element with attributes, a budgets list and an empty
	 * creditCards element. The element is written only when the account kind is one of the seven
	 * handled below. Otherwise no "type" is set and an empty string is returned.
	 */
	@Override
	public String objectDataXML() {

		HashMap<String, String> attributesDictionary = generalAccountAttributesXML();
		if (entityName().equals(Account.ACCOUNT_ENTITY_NAME_CASH_NAME)) {
			attributesDictionary.put("type", Account.ACCOUNT_TYPE_CASH_NAME);
		} else if (entityName().equals(Account.ACCOUNT_ENTITY_NAME_CREDIT_NAME)) {
			attributesDictionary.put("type", Account.ACCOUNT_TYPE_CREDIT_NAME);
			attributesDictionary.put("credit_limit", xmlValue(creditLimit));
			attributesDictionary.put("info_panel_mode", xmlValue(infoDisplayMode));
		} else if (entityName().equals(Account.ACCOUNT_ENTITY_NAME_BANK_CHEQUE_NAME)) {
			attributesDictionary.put("type", Account.ACCOUNT_TYPE_BANK_CHEQUE_NAME);
		} else if (entityName().equals(Account.ACCOUNT_ENTITY_NAME_BANK_SAVING_NAME)) {
			attributesDictionary.put("type", Account.ACCOUNT_TYPE_BANK_SAVING_NAME);
		} else if (entityName().equals(Account.ACCOUNT_ENTITY_NAME_LOAN_NAME)) {
			attributesDictionary.put("type", Account.ACCOUNT_TYPE_LOAN_NAME);

			// Loans refer to their payment plan and scheduled transfer by GID, with an empty
			// string when either is missing.
			PaymentPlan paymentPlan = getPaymentPlan();
			String paymentPlanId = paymentPlan != null ? paymentPlan.getGID() : "";
			ScheduledTransactionHandler transactionHandler = getScheduledTransferTransactionHandler();
			String scheduledTransactionHandlerId = transactionHandler != null ? transactionHandler.getGID() : "";
			attributesDictionary.put("credit_limit", xmlValue(creditLimit));
			attributesDictionary.put("info_panel_mode", xmlValue(infoDisplayMode));
			attributesDictionary.put("paymentPlanId", paymentPlanId);
			attributesDictionary.put("scheduledTransferTransactionHandlerId", scheduledTransactionHandlerId);

		} else if (entityName().equals(Account.ACCOUNT_ENTITY_NAME_INVESTMENT)) {
			attributesDictionary.put("type", Account.ACCOUNT_TYPE_INVESTMENT);
			attributesDictionary.put("invType", xmlValue(type));
			attributesDictionary.put("lastUpdated", xmlValue(lastUpdated));
			attributesDictionary.put("cashAsOfDate", xmlValue(cashAsOfDate));
		} else if (entityName().equals(Account.ACCOUNT_ENTITY_NAME_FOREX)) {
			attributesDictionary.put("type", Account.ACCOUNT_TYPE_FOREX);
			attributesDictionary.put("invType", xmlValue(type));
			attributesDictionary.put("lastUpdated", xmlValue(lastUpdated));
			attributesDictionary.put("cashAsOfDate", xmlValue(cashAsOfDate));
		}

		OnlineBankAccount onlineBankAccount = getOnlineBankAccount();
		String onlineBankAccountId = onlineBankAccount != null ? onlineBankAccount.getGID()	: "";
		attributesDictionary.put("onlineBankAccountGID", xmlValue(onlineBankAccountId));

		StringBuilder sb = new StringBuilder(256);
		if (attributesDictionary.containsKey("type")) {

			sb.append("<objectData " + xmlStringWithAttributesDict(attributesDictionary) + ">");

			sb.append("<budgets>");
			// Each monitoring budget is listed by GID, and "(null)" is written when a link or its
			// budget is missing.
			for(AccountBudgetLink abl : budgetsLinksMonitorydBy()) {
				sb.append(String.format(Locale.US, "<budget GID='%s'></budget>",
						(abl != null && abl.getBudget() != null ? abl.getBudget().getGID() : "(null)")));
			}
			sb.append("</budgets>");

			sb.append("<creditCards>");
			sb.append("</creditCards>");

			sb.append("</objectData>");
		}

		return sb.toString();
	}

	/**
	 * Fetches quotes for every holding symbol on a background thread and applies new prices. The
	 * thread holds the manager's sync lock from before the request until the callback finishes.
	 * completeBlock receives null once the callback has run, whether or not quotes arrived.
	 */
	public void refreshHoldingsSharesPricesComplete(
			final CompleteBlock completeBlock) {

		// Symbols are gathered on the calling thread before the worker starts, so the request uses
		// the holdings as they were at call time.
		final List<String> holdingSymbols = new ArrayList<String>();
		for(InvestmentHolding holding : investmentHoldings()) {
			holdingSymbols.add(holding.getSymbol());
		}

		new Thread(new Runnable() {

			// Set before the request and cleared at the end of the callback. The worker polls it
			// to keep the sync lock held until the asynchronous reply is handled.
			volatile boolean isWorking = false;

			@Override
			public void run() {
				
				ObdeTraManager.sharedManager().lockSyncThread();

				isWorking = true;

				final int objType = 0;
				InvestmentsRatesHelper.getDefaultHelper()
						.getStocksInfoWithSymbolsArray(holdingSymbols,
								getInvestmentObjectType(), currencyName,
								objType,
								new CompleteBlock<Map<String, InvestmentObjectInfo>>() {
									@Override
									public void complete(
											Map<String, InvestmentObjectInfo> retVal) {

										// An empty or null reply changes nothing and posts no
										// events, but still reaches completeBlock below.
										if (retVal != null && retVal.size() > 0) {
											// ACCOUNT OBJECT
											Date date = new Date();
											setLastUpdated(date);
											ObdeTraManager.sharedManager()
													.postNotificationName(
															"MWM_EVENT_ACCOUNT_CHANGED",
															Account.this);

											// HOLDINGS
											for (InvestmentHolding holding : investmentHoldings()) {
												InvestmentObjectInfo xObj = retVal
														.get(holding.getSymbol());
												if (xObj != null) {

													// Prices within 0.00001 of the stored one are left
													// alone and the holding is not saved, though the
													// change event is still posted for every holding
													// with a quote.
													if (Math.abs(xObj
															.pricePerShare()
															- holding.getPricePerShare()) > 0.00001) {
														
														// The manual historical price date closest to now
														// decides between the server quote and a manually
														// entered price.
														Date lastHistoricalPriceDateFound = holding.manualHistoricalPastDateClosestToDate(date);
                                                                                                                if (lastHistoricalPriceDateFound == null && xObj.getDate() != null) {
                                                                                                                	// just update with server data, but only with a positive price

                                                                                                                	if (xObj.pricePerShare() > 0) {
                                                                                                                		holding.setPricePerShare(xObj.pricePerShare());
                                                                                                                	}
											} else if (lastHistoricalPriceDateFound != null && xObj.getDate() == null) {
												// update with history data
												holding.setPricePerShare(holding.getManualHistoricalPricesPerShare().get(lastHistoricalPriceDateFound));
                                                                                                                } else if (lastHistoricalPriceDateFound != null && xObj.getDate() != null) {
                                                                                                                	// use the price whose date is closest to now

                                                                                                                	Date convertToGMT = DateHelper.convertDateToUTC(DateHelper.timelessDateFromDate(xObj.getDate()));
                                                                                                                	
                                                                                                                	long diffHistoricalDate = DateHelper.timeIntervalSinceDate(lastHistoricalPriceDateFound, date);
                                                                                                                	long diffServerDate = DateHelper.timeIntervalSinceDate(convertToGMT, date);

                                                                                                                	// Both distances from now are compared by absolute
                                                                                                                	// value, and a tie keeps the manual price. The
                                                                                                                	// server date is reduced to midnight and converted
                                                                                                                	// to UTC before comparing.
                                                                                                                	if (Math.abs(diffHistoricalDate) <= Math.abs(diffServerDate)) {
                                                                                                                		holding.setPricePerShare(holding.getManualHistoricalPricesPerShare().get(lastHistoricalPriceDateFound));
                                                                                                                	} else {
                                                                                                                		holding.setPricePerShare(xObj.pricePerShare());
                                                                                                                	}
                                                                                                                }

                                                                                                                ObdeTraManager.sharedManager().updateEntity(holding);
                                                                                                        }

                                                                                                        ObdeTraManager
                                                                                                                        .sharedManager()
                                                                                                                        .postNotificationName(
                                                                                                                                        "MWM_EVENT_INVESTMENT_HOLDING_CHANGED",
                                                                                                                                        holding);
                                                                                                }
											}

                                            // persist all updated holding prices
										    ObdeTraManager.sharedManager().saveData();
										}

                                                                                                if (completeBlock != null) {
                                                                                                        completeBlock.complete(null);
                                                                                                }

                                                                                                isWorking = false;
                                                                                        }
                                                                                });
                                                        
                                                        // wait for the rates request to finish before releasing the sync lock
                                                        while (isWorking) {
                                                        	try {
																Thread.sleep(10);
															} catch (InterruptedException e) {
																e.printStackTrace();
															}
                                                        }

                                                        ObdeTraManager.sharedManager().unlockSyncThread();
					 }
                                                        
        }).start();
                     
    }

    /**
     * Mirrors addTransactionsHistoryObject. The balance is read before detaching so that a rebuild
     * still includes the transaction, which is then subtracted once. The pending and cleared sums
     * shrink only if they were cached.
     */
    public void removeTransactionsHistoryObject(Transaction t) {

    	Double prevBallance = t.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusCleared ? getBallance() : null;
    	t.setAccount(null);
    	DatabaseLayer.getSharedLayer().updateEntity(t);
        
        // status 2: cleared, status 1: pending
        if (t.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusCleared) {
            this.cachedAccountBalance = (prevBallance - t.realAmount());
            this.cachedInvalidatedAccountBalance = this.cachedAccountBalance;
            
            if (this.cachedTransactionsRealAmountCleared != null) {
                this.cachedTransactionsRealAmountCleared -= t.realAmount();
            }
        } else if (t.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusPending) {
            if (this.cachedTransactionsRealAmountPending != null) {
                this.cachedTransactionsRealAmountPending -= t.realAmount();
            }
        }

    }

	public List<ScheduledTransactionHandler> reverseScheduledTransferRecipientAccount() {

		return DatabaseLayer.getSharedLayer().getReverseScheduledTransferRecipientAccount(this);
	}

	/**
	 * Uses grouping by status by default.
	 */
	public Double runningBalanceForDate(Date withDate) {
		return runningBalanceForDate(withDate, true);
	}

	/**
	 * Finds the transaction dated exactly at withDate, or else the latest one before it, then asks
	 * a freshly loaded TransactionsBalanceResults (without forecasted items) for the balance at
	 * that transaction. With no transaction on or before withDate the opening balance is returned.
	 */
	public Double runningBalanceForDate(Date withDate, boolean groupTransactionsByStatus) {

		List<Transaction> arr = ArrayHelper.sortReportTransactions(transactionsHistory(), "date", true);

		Transaction transactionWithClosestDate = null;
		long closestDateInterval = Long.MAX_VALUE;
		
		for (int i = 0; i < arr.size(); ++i) {
			
			Transaction transaction = arr.get(i);
			Date currentDate = transaction.getDate();
			long interval = DateHelper.timeIntervalSinceDate(withDate, currentDate);
			
			if (interval == 0) {
				transactionWithClosestDate = transaction;
				break;
			}
			// if the withDate is earlier than current date, it means that we shouldn't try to search farther,
			// interval value will only get larger
			if (interval < 0) {
				break;
			} else if (interval > 0) {
				// With several transactions at the same earlier time, <= lets the last one in
				// sorted order win, so the balance includes all of them.
				if (interval <= closestDateInterval) {
					transactionWithClosestDate = transaction;
					closestDateInterval = interval;
				}
			}
		}
		
		if (transactionWithClosestDate != null) {
			
			TransactionsBalanceResults balanceObj = TransactionsBalanceResults.createWithAccount(this);
			balanceObj.setIncludeForecasted(false);
			balanceObj.setGroupTransactionsByStatus(groupTransactionsByStatus);
			
			balanceObj.load();

			return balanceObj.balanceForTransaction(transactionWithClosestDate);
		}

		return openingBalance;
	}

	/**
	 * Returns only the first scheduled handler, and only when its type is
	 * "ScheduledCreditTransactionHandler"; otherwise null.
	 */
	public ScheduledTransactionHandler scheduledTransactionHandler() {

		List<ScheduledTransactionHandler> xarr = DatabaseLayer.getSharedLayer().getScheduledTransactionHandlerForAccount(this);
		
		if (xarr != null && xarr.size() > 0) {

			if (xarr.get(0).getTransactionHandlerType().equals("ScheduledCreditTransactionHandler")) {
				return xarr.get(0);
			}
		}

		return null;
	}
	
	public List<ScheduledTransactionHandler> scheduledTransactions() {
		
		return DatabaseLayer.getSharedLayer().getScheduledTransactionHandlerForAccount(this);
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public void setAlertBalanceFallUnderAmount(Double alertBalanceFallUnderAmount) {
		this.alertBalanceFallUnderAmount = alertBalanceFallUnderAmount;
	}

	public void setAlertCreditCardsExpire(Boolean alertCreditCardsExpire) {
		this.alertCreditCardsExpire = alertCreditCardsExpire;
	}

	public void setAutoCategorizeOBTransactions(
			boolean autoCategorizeOBTransactions) {

		this.autoCategorizeOBTransactions = autoCategorizeOBTransactions;
	}

	public void setAutoCreateNewOBCategories(boolean autoCreateNewOBCategories) {

		this.autoCreateNewOBCategories = autoCreateNewOBCategories;
	}

	/**
	 * Accepts only 2, 3 and 7; null or any other value stores 3.
	 */
	public void setBalanceDisplayMode(Integer balanceDisplayMode) {

		if (balanceDisplayMode == null || (balanceDisplayMode != BalanceDisplayModeEnum.BalanceDisplayModeCleared &&
				balanceDisplayMode != BalanceDisplayModeEnum.BalanceDisplayModeCP &&
				balanceDisplayMode != BalanceDisplayModeEnum.BalanceDisplayModeCPS)) {
			
			this.balanceDisplayMode = BalanceDisplayModeEnum.BalanceDisplayModeCP;
			return;
		}
		
		this.balanceDisplayMode = balanceDisplayMode;
	}

	/**
	 * The given value is ignored; the call only clears the caches so the next read recomputes the
	 * balance from transactions.
	 */
	public void setBallance(Double newBallance) {
		invalidateBalanceCache();
	}

	public void setCardCCV(String cardCCV) {
		this.cardCCV = cardCCV;
	}

	public void setCardExpirationDate(Date cardExpirationDate) {
		this.cardExpirationDate = cardExpirationDate;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public void setCardOwnerName(String cardOwnerName) {
		this.cardOwnerName = cardOwnerName;
	}

	public void setCardPIN(String cardPIN) {
		this.cardPIN = cardPIN;
	}

	public void setCardType(Integer cardType) {
		this.cardType = cardType;
	}

	public void setCashAsOfDate(Date cashAsOfDate) {
		this.cashAsOfDate = cashAsOfDate;
	}

	public void setClearTransactionOnCreation(Boolean clearTransactionOnCreation) {
		this.clearTransactionOnCreation = clearTransactionOnCreation;
	}

	public void setCreditLimit(Double creditLimit) {
		this.creditLimit = creditLimit;
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	public void setDateGID(Date dateGID) {
		this.dateGID = dateGID;
	}

	public void setDepositDuration(Date depositDuration) {
		this.depositDuration = depositDuration;
	}

	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

	/**
	 * Null is stored as false so the Boolean field is never null through this setter.
	 */
	public void setEnableCheckbookRegister(Boolean enableCheckbookRegister) {
		if (enableCheckbookRegister == null) {
			this.enableCheckbookRegister = false;
		} else {
			this.enableCheckbookRegister = enableCheckbookRegister;
		}
	}

	public void setFee(Double fee) {
		this.fee = fee;
	}

	public void setFeePeriod(Date feePeriod) {
		this.feePeriod = feePeriod;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}

	public void setIconFileName(String iconFileName) {
		this.iconFileName = iconFileName;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setImportLinkIDArray(byte[] importLinkIDArray) {
		
		this.importLinkIDArray = importLinkIDArray;
	}

	public void setIncludeInNetworth(Boolean includeInNetworth) {
		this.includeInNetworth = includeInNetworth;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setInfoDisplayMode(Integer infoDisplayMode) {
		this.infoDisplayMode = infoDisplayMode;
	}

	public void setInterest(Double interest) {
		this.interest = interest;
	}

	public void setInterestPeriod(Double interestPeriod) {
		this.interestPeriod = interestPeriod;
	}
	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

    public void setLastViewedByUserDate(Date lastViewedByUserDate) {
        this.lastViewedByUserDate = lastViewedByUserDate;
    }

    public void setLastUsedDepositFee(Double lastUsedDepositFee) {
		this.lastUsedDepositFee = lastUsedDepositFee;
	}

	public void setLastUsedTransferFee(Double lastUsedTransferFee) {
		this.lastUsedTransferFee = lastUsedTransferFee;
	}

	public void setLastUsedWithdrawFee(Double lastUsedWithdrawFee) {
		this.lastUsedWithdrawFee = lastUsedWithdrawFee;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOnlineBankAccountId(Long onlineBankAccountId) {
		this.onlineBankAccountId = onlineBankAccountId;
	}

	/**
	 * Null is stored as 0.0, which keeps the arithmetic in getBallance and balanceDisplayNumber
	 * free of null unboxing.
	 */
	public void setOpeningBalance(Double openingBalance) {
                if (openingBalance == null)
                    this.openingBalance = 0.0;
                else
                    this.openingBalance = openingBalance;
	}

	public void setPaymentPlanId(Long paymentPlanId) {
		this.paymentPlanId = paymentPlanId;
	}

	public void setScheduledTransferTransactionHandlerId(
			Long scheduledTransferTransactionHandlerId) {
		this.scheduledTransferTransactionHandlerId = scheduledTransferTransactionHandlerId;
	}

	public void setStartChequeNumber(Integer startChequeNumber) {
		this.startChequeNumber = startChequeNumber;
	}

	public void setTransactionsHistorySortAsc(Boolean transactionsHistorySortAsc) {
		this.transactionsHistorySortAsc = transactionsHistorySortAsc;
	}

	public void setTransactionsHistorySortAttr(
			String transactionsHistorySortAttr) {
		this.transactionsHistorySortAttr = transactionsHistorySortAttr;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Only the user's id is kept; passing null clears it.
	 */
	public void setUser(User user) {
		this.userId = null;
		if (user != null) {
			this.userId = user.getId();
		}
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public boolean supportTransactionUnClearing() {
		return true;
	}

	@Override
	public int syncObjectType() {
		
		return 0;
	}
	
	@Override
	public String toString() {
		
		return 
		"Account: " + getName() + 
		"; cachedAccountBalance: " + cachedAccountBalance + 
		"; order: " + this.getDisplayOrder();
	}

	/**
	 * Holdings count by the display-mode flags: cleared, pending and forecasted totals. Investment
	 * accounts (type 0) add the cash side as well, from opening balance, cleared movement, pending
	 * and forecasted transactions. Example under CP: holdings 500 cleared and 20 pending, opening
	 * 100, balance 300, pending cash 10 gives 500+20+100+200+10 = 830.
	 */
	public double totalAmount() {

		double res = 0;
		if (balanceDisplayMode != null && (balanceDisplayMode & BalanceDisplayModeEnum.BalanceDisplayModeCleared) != 0) {
			res += investmentHoldingsTotalCost();
		}
		if (balanceDisplayMode != null && (balanceDisplayMode & BalanceDisplayModeEnum.BalanceDisplayModePending) != 0) {
			res += investmentHoldingsPendingTotalCost();
		}
		if (balanceDisplayMode != null && (balanceDisplayMode & BalanceDisplayModeEnum.BalanceDisplayModeScheduled) != 0) {
			res += investmentHoldingsForecastedTotalCost();
		}
		if (getInvestmentObjectType() == 0) {
			res += getOpeningBalance();
			if (balanceDisplayMode != null && (balanceDisplayMode & BalanceDisplayModeEnum.BalanceDisplayModeCleared) != 0) {
				res += -getOpeningBalance() + getBallance();
			}
			if (balanceDisplayMode != null && (balanceDisplayMode & BalanceDisplayModeEnum.BalanceDisplayModePending) != 0) {
				res += transactionsRealAmountPending();
			}
			if (balanceDisplayMode != null && (balanceDisplayMode & BalanceDisplayModeEnum.BalanceDisplayModeScheduled) != 0) {
				res += transactionsRealAmountForecasted();
			}
		}

		return res;
	}
	
	/**
	 * Returns total gain as a percentage of absolute cost basis, for example a gain of 50 on a
	 * basis of 1000 gives 5.0. A zero basis yields 0.
	 */
	public Double totalChangeTodayPercents()
	{
	  double changeToday = 0.0F;
	  double totalAmount = 0.0F;
	  // For investment accounts only holdings with a non-zero gain() count, and their cost basis
	  // forms the denominator. Other accounts use total price minus cost basis over all holdings.
	  if (this.isInvestmentAccount()) {
	    for (InvestmentHolding obj : isForexAccount() ? this.notEmptyInvestmentHoldings() : investmentHoldings())
	    {
	      double costBasisF_YD = obj.gain();
	      if (costBasisF_YD != 0.0F)
	      {
	        changeToday += costBasisF_YD;
	        totalAmount += obj.costBasis();
	      }
	    }
	  } else {
	    for (InvestmentHolding obj : investmentHoldings())
	    {
	      double obj_costBasis = obj.costBasis();
	      changeToday += (obj.getTotalPrice() - obj_costBasis);
	      totalAmount += obj_costBasis;
	    }
	  }
	  
	  double res = 0.0F;
	  if (totalAmount != 0.0F) {
	    res = changeToday * 100.0F / Math.abs(totalAmount);
	  }
	  
	  return res;
	}

	public List<Transaction> transactionsHistory() {

		return DatabaseLayer.getSharedLayer().getTransactionsForAccount(this);
	}

	public int transactionsHistoryCount() {

		return DatabaseLayer.getSharedLayer().getTransactionsCountForAccount(this);
	}

	public Date transactionsHistoryMaxDate() {

		return DatabaseLayer.getSharedLayer().getTransactionMaxDate(this);
	}

	public Date transactionsHistoryMinDate() {

		return DatabaseLayer.getSharedLayer().getTransactionMinDate(this);
	}

	/**
	 * Sums the amounts of the forecasted DTOs and caches the total until invalidateBalanceCache
	 * clears it.
	 */
	public double transactionsRealAmountForecasted() {

		if (this.cachedTransactionsRealAmountForecasted != null) {
			return this.cachedTransactionsRealAmountForecasted;
		}

		double res = 0;
		for(TransactionDTO transaction : forecastedTransactionsDTO()) {

			res += transaction.getAmount();
		}

		this.cachedTransactionsRealAmountForecasted = res;

		return this.cachedTransactionsRealAmountForecasted;
	}

	/**
	 * One pass over the transactions fills both the cleared and the pending caches. Statuses other
	 * than cleared or pending count toward neither.
	 */
	public double transactionsRealAmountPending() {
		if (this.cachedTransactionsRealAmountPending != null) {
			return this.cachedTransactionsRealAmountPending;
		}
		
		double resForCleared = 0;
		double res = 0;
		for (Transaction transaction : DatabaseLayer.getSharedLayer().getTransactionsForAccount(this)) {

			// status 2: cleared
			if (transaction.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusCleared) {
				resForCleared += transaction.realAmount();
				continue;
			}

			// status 1: pending
			if (transaction.getStatus() == Transaction.TransactionStatusEnum.TransactionStatusPending) {
				res += transaction.realAmount();
				continue;
			}
		}
		
		this.cachedTransactionsRealAmountCleared = resForCleared;
		this.cachedTransactionsRealAmountPending = res;
		return this.cachedTransactionsRealAmountPending;
	}

	/**
	 * The account kind names held in accountType; OnlineAccount has no matching entity constant
	 * above and no branch in objectDataXML.
	 */
	public static final class AccountTypeEnum {
		
		public static final String CashAccount = "CashAccount";
		public static final String CreditCardAccount = "CreditCardAccount";
		public static final String BankSavingAccount = "BankSavingAccount";
		public static final String BankChequeAccount = "BankChequeAccount";
		public static final String LoanAccount = "LoanAccount";
		public static final String OnlineAccount = "OnlineAccount";
		public static final String InvestmentAccount = "InvestmentAccount";
                public static final String ForexAccount = "ForexAccount";
	};

}

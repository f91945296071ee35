/*
 * Represents a loan payment plan stored as a SyncObject. It holds the loan terms (APR, duration in
 * months, start and first due dates, plan type, principal) and the ids of its payee, principal and
 * interest categories, and payment and loan accounts. The getters resolve those ids through the
 * shared DatabaseLayer on each call. objectDataXML builds the sync payload: it replaces each
 * related id with the GID of the resolved object and nests the XML of every PaymentPlanItem found
 * by this plan's id. The id must therefore be set before the plan is serialised.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PaymentPlan extends SyncObject implements Serializable
{
	private static final long serialVersionUID = -8329397848740730407L;

	/**
	 * Option key names, none of which is read within this class.
	 */
	public final static String kPaymentPlanOptionAccountForPaymentKey = "AccountForPayment";
	public final static String kPaymentPlanOptionAccountNameKey = "AccountName";
	public final static String kPaymentPlanOptionCategoryForInterest = "CategoryForInterest";
	public final static String kPaymentPlanOptionCategoryForPrincipal = "CategoryForPrincipal";
	public final static String kPaymentPlanOptionPayeeName = "PayeeName";
	public final static String kPaymentPlanOptionFirstDueDateKey = "FirstDueDate";
	public final static String kPaymentPlanOptionNumberOfMonthsKey = "NumberOfMonths";
	public final static String kPaymentPlanOptionPaymentPlan = "PaymentPlan";
	public final static String kPaymentPlanOptionPlanType = "PlanType";
	public final static String kPaymentPlanOptionPrinicpalAmountCurrencyKey = "PrincipalCurrency";
	public final static String kPaymentPlanOptionPrinicpalAmountKey = "PrincipalAmount";
	public final static String kPaymentPlanOptionStartDateKey = "StartDate";
	public final static String kPaymentPlanOptionAPRKey = "APR";

	private Long id;
	private Double apr;
	private Integer durationMonths;
	private Date firstDueDate;
	private Integer planType;
	private Double principalAmount;
	private Date startDate;
	private Long payeeId;
	private Long categoryPrincipalId;
	private Long categoryInterestId;
	private Long accountPaymentsId;
	private Long loanAccountId;

	/**
	 * Not transient, unlike Payee's flag, so it survives Java serialization.
	 */
	public boolean objectWasUpdated = false;

    private Date dateGID = new Date();

	public PaymentPlan()
	{
	}

	/**
	 * Maps a plan type to a label from the app's string resources. Any value other than 0 or 1,
	 * including PaymentPlanTypesCount (2), falls to the generic plan-type label.
	 */
	static public String planTypeNameForPlanType(int planType)
	{
		switch (planType)
		{
			case PaymentPlanType.PaymentPlanTypeEqualPayments:
			{
				return AppDelegate.getContext().getResources().getString(R.string.LABEL_EQUAL_PAYMENTS);
			}
			case PaymentPlanType.PaymentPlanTypeCustom:
			{
				return AppDelegate.getContext().getResources().getString(R.string.LABEL_CUSTOM_PLAN);
			}
			default:
			{
				return AppDelegate.getContext().getResources().getString(R.string.LABEL_PLAN_TYPE);
			}
		}
	}

	public Account getAccountPayments()
	{
		// Looked up on every call, with no cache; the same applies to getLoanAccount and getPayee.
		return DatabaseLayer.getSharedLayer().getAccountById(accountPaymentsId);
	}

	public Long getAccountPaymentsId()
	{
		return accountPaymentsId;
	}

	public Double getApr()
	{
		return apr;
	}

	public Category getCategoryInterest()
	{
		// A null id returns null without touching the database. The account and payee getters pass
		// their id straight through instead.
		if (categoryInterestId == null)
		{
			return null;
		}
		return DatabaseLayer.getSharedLayer().getCategoryWithId(categoryInterestId);
	}

	public Long getCategoryInterestId()
	{
		return categoryInterestId;
	}

	public Category getCategoryPrincipal()
	{
		if (categoryPrincipalId == null)
		{
			return null;
		}
		return DatabaseLayer.getSharedLayer().getCategoryWithId(categoryPrincipalId);
	}

	public Long getCategoryPrincipalId()
	{
		return categoryPrincipalId;
	}

	public Date getDateGID()
	{
		return dateGID;
	}

	public Integer getDurationMonths()
	{
		return durationMonths;
	}

	public Date getFirstDueDate()
	{
		return firstDueDate;
	}

	public Long getId()
	{
		return id;
	}

	public Account getLoanAccount()
	{
		return DatabaseLayer.getSharedLayer().getAccountById(loanAccountId);
	}

	public Long getLoanAccountId()
	{
		return loanAccountId;
	}

	public Payee getPayee()
	{
		return DatabaseLayer.getSharedLayer().getPayeeById(payeeId);
	}

	public Long getPayeeId()
	{
		return payeeId;
	}

	public ArrayList<PaymentPlanItem> getPaymentPlanItems()
	{
		// Items are fetched by this plan's id, so an unsaved plan with a null id has no stored
		// children to find.
		return DatabaseLayer.getSharedLayer().getPaymentPlanItemsByPaymentPlanId(id);
	}

	public Integer getPlanType()
	{
		return planType;
	}

	public Double getPrincipalAmount()
	{
		return principalAmount;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public String objectDataXML()
	{
		// for sync
		String payeeGID = "";

		// getPayee runs twice here, so a found payee costs two database lookups.
		if (getPayee() != null)
		{
			payeeGID = getPayee().getGID();
		}

		// GID is inserted unformatted, and every other value passes through xmlValue. Each
		// category and account getter is called once for the null check and again for the GID, so
		// a plan with all four links set runs eight lookups here.
		StringBuilder objectDataXML = new StringBuilder(String.format(Locale.US,
				"<objectData objectGID='%s' apr='%s' durationMonths='%s' firstDueDate='%s' planType='%s' principalAmount='%s' startDate='%s' payeeGID='%s' categoryPrincipalGID='%s' categoryInterestGID='%s' accountPaymentsGID='%s' loanAccountGID='%s'>",
				GID, xmlValue(apr), xmlValue(durationMonths), xmlValue(firstDueDate), xmlValue(planType), xmlValue(principalAmount),
				xmlValue(startDate), xmlValue(payeeGID),
				xmlValue(getCategoryPrincipal() == null ? "" : getCategoryPrincipal().getGID()),
				xmlValue(getCategoryInterest() == null ? "" : getCategoryInterest().getGID()),
				xmlValue(getAccountPayments() == null ? "" : getAccountPayments().getGID()),
				xmlValue(getLoanAccount() == null ? "" : getLoanAccount().getGID())));

		// children
		objectDataXML.append("<paymentPlanItems>");

		// Items are appended in the order the database returns them. A plan with no items still
		// gets an empty paymentPlanItems element.
		List<PaymentPlanItem> paymentPlan = getPaymentPlanItems();
		for (PaymentPlanItem paymentPlanItem : paymentPlan)
		{
			objectDataXML.append(paymentPlanItem.objectDataXML());
		}
		objectDataXML.append("</paymentPlanItems>");

		// Closed only after the children, so the item elements nest inside the plan's objectData
		// element.
		objectDataXML.append("</objectData>");

		return objectDataXML.toString();
	}

	public void setAccountPayments(Account account)
	{
		// Only the account id is kept; null clears the link. The two category setters follow the
		// same rule.
		if (account == null)
		{
			accountPaymentsId = null;
		}
		else
		{
			accountPaymentsId = account.getId();
		}
	}

	public void setAccountPaymentsId(Long accountPaymentsId)
	{
		this.accountPaymentsId = accountPaymentsId;
	}

	/**************************** public methods ******************************/

	public void setApr(Double apr)
	{
		this.apr = apr;
	}

	public void setCategoryInterest(Category categoryInterest)
	{
		if (categoryInterest == null)
		{
			categoryInterestId = null;
		}
		else
		{
			categoryInterestId = categoryInterest.getId();
		}
	}

	public void setCategoryInterestId(Long categoryInterestId)
	{
		this.categoryInterestId = categoryInterestId;
	}

	public void setCategoryPrincipal(Category categoryPrincipal)
	{
		if (categoryPrincipal == null)
		{
			categoryPrincipalId = null;
		}
		else
		{
			categoryPrincipalId = categoryPrincipal.getId();
		}
	}

	public void setCategoryPrincipalId(Long categoryPrincipalId)
	{
		this.categoryPrincipalId = categoryPrincipalId;
	}

	public void setDateGID(Date dateGID)
	{
		this.dateGID = dateGID;
	}

	public void setDurationMonths(Integer durationMonths)
	{
		this.durationMonths = durationMonths;
	}

	public void setFirstDueDate(Date firstDueDate)
	{
		this.firstDueDate = firstDueDate;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public void setLoanAccountId(Long loanAccountId)
	{
		this.loanAccountId = loanAccountId;
	}

	public void setPayeeId(Long payeeId)
	{
		this.payeeId = payeeId;
	}

	public void setPlanType(Integer planType)
	{
		this.planType = planType;
	}

	public void setPrincipalAmount(Double principalAmount)
	{
		this.principalAmount = principalAmount;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	@Override
	public int syncObjectType()
	{
		// Fixed sync type code for every payment plan.
		return 17;
	}

	/**
	 * Plan type values. PaymentPlanTypesCount is the number of types, not a type itself.
	 */
	static public final class PaymentPlanType
	{
		public static final int PaymentPlanTypeEqualPayments = 0;
		public static final int PaymentPlanTypeCustom = 1;
		public static final int PaymentPlanTypesCount = 2;
	}
}

/*
 * Represents one instalment of a payment plan: its date, the payment amount and its split into
 * principal and interest, a lastP amount, a paid flag and the owning plan's id. It is not synced
 * as an object of its own (syncObjectType is -1). Instead, PaymentPlan.objectDataXML embeds each
 * item's objectDataXML as a child element. Equality uses ids when both sides have one and GIDs
 * otherwise.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.NumberHelper;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class PaymentPlanItem extends SyncObject implements Serializable
{
	private static final long serialVersionUID = 1038548437268171652L;
	private Long id;
	private Date date;
	private Double interestAmount;
	private Double paymentAmount;
	private Double principalAmount;
	private Double lastP;
	private Long paymentPlanId;
	private Boolean paid;
	private String currencyName;

	public boolean objectWasUpdated = false;

    private Date dateGID = new Date();

    /** comparator to sort payment plan items by their date */
    public static final Comparator<PaymentPlanItem> comparatorByDate = new Comparator<PaymentPlanItem>()
    {
        public int compare(PaymentPlanItem object1, PaymentPlanItem object2)
        {
            // Orders items by ascending date. Both dates must be non-null.
            return object1.getDate().compareTo(object2.getDate());
        }
    };

	public PaymentPlanItem()
	{
	}

	public String getCurrencyName()
	{
		return currencyName;
	}

	public Date getDate()
	{
		return date;
	}

	public Date getDateGID()
	{
		return dateGID;
	}

	public Long getId()
	{
		return id;
	}

	public Double getInterestAmount()
	{
		return interestAmount;
	}

	public Double getLastP()
	{
		return lastP;
	}

	public Boolean getPaid()
	{
		return paid;
	}

	public Double getPaymentAmount()
	{
		return paymentAmount;
	}

	public Long getPaymentPlanId()
	{
		return paymentPlanId;
	}

	public Double getPrincipalAmount()
	{
		return principalAmount;
	}

	public String objectDataXML()
	{
		// The date is written with a pattern that includes the zone offset, and the amounts go
		// through formatDoubleForSync. paid is unboxed and written as 1 or 0, so it must be set
		// before this runs. The element carries no GID attribute.
		StringBuilder objectDataXML = new StringBuilder(
				String.format(
						Locale.US,
						"<paymentPlanItem date='%s' lastP='%s' principalAmount='%s' paid='%d' paymentAmount='%s' interestAmount='%s'></paymentPlanItem>",
						DateHelper.dateToString(date, "yyyy-MM-dd HH:mm:ss Z"), NumberHelper.formatDoubleForSync(lastP),
						NumberHelper.formatDoubleForSync(principalAmount), (paid ? 1 : 0), NumberHelper.formatDoubleForSync(paymentAmount),
						NumberHelper.formatDoubleForSync(interestAmount)));

		return objectDataXML.toString();
	}

	public void setCurrencyName(String currencyName)
	{
		this.currencyName = currencyName;
	}

	/**************************** public methods *****************************/
	public void setDate(Date date)
	{
		this.date = date;
	}

	public void setDateGID(Date dateGID)
	{
		this.dateGID = dateGID;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		else if (obj == this)
		{
			return true;
		}
		else if (!(obj instanceof PaymentPlanItem))
		{
			return false;
		}
		else
		{
			PaymentPlanItem paymentPlanItem = (PaymentPlanItem) obj;
			// Ids are compared only when both are set. Otherwise GIDs decide, so two unsaved items
			// with the same GID are equal.
			if (paymentPlanItem.getId() != null && this.getId() != null)
			{
				return paymentPlanItem.getId().longValue() == this.getId().longValue();
			}
			else
			{
				return paymentPlanItem.getGID().equals(this.getGID());
			}
		}
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public void setInterestAmount(Double interestAmount)
	{
		this.interestAmount = interestAmount;
	}

	public void setLastP(Double lastP)
	{
		this.lastP = lastP;
	}

	public void setPaid(int paid)
	{
		// Only 1 maps to true; 0, 2 and -1 all map to false.
		setPaid(Boolean.valueOf(paid == 1));
	}

	public void setPaid(Boolean paid)
	{
		this.paid = paid;
	}

	public void setPaymentAmount(Double paymentAmount)
	{
		this.paymentAmount = paymentAmount;
	}

	public void setPaymentPlanId(Long paymentPlanId)
	{
		this.paymentPlanId = paymentPlanId;
	}

	public void setPrincipalAmount(Double principalAmount)
	{
		this.principalAmount = principalAmount;
	}

	@Override
	public int syncObjectType()
	{
		// -1 sets items apart from the positive codes of synced entities such as PaymentPlan's 17.
		return -1;
	}
}

/*
 * Represents a payee that takes part in sync as a SyncObject. It holds an id, the owning user's
 * id, a name, and a list of import link strings kept encoded in a byte array. The list is decoded,
 * edited and re-encoded through the Payee.convert... helpers. Transactions, scheduled transactions
 * and history items that refer to the payee are not stored on it; they are queried from the shared
 * DatabaseLayer on every call. Equality and hashing depend on the id alone.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Payee extends SyncObject implements Serializable
{
	private static final long serialVersionUID = 2648035204765739024L;
	private Long id;
	private Long userId;
	private String name = "";
	/**
	 * Encoded list of import link strings, null until the first one is written. Every reader
	 * decodes it with convertByteArrayToArrayListOfString, and writers replace the whole array.
	 */
	private byte[] importLinkIDArray = null;
	
	/**
	 * Transient, so Java serialization does not keep it, and a deserialized payee reads false.
	 */
	public transient boolean objectWasUpdated = false;

    private Date dateGID = new Date();

    /** comparator to sort payees by their name, ignoring case */
    public static final Comparator<Payee> comparatorByName = new Comparator<Payee>()
    {
        public int compare(Payee object1, Payee object2)
        {
            // Uses compareToIgnoreCase, so "acme" and "Acme" sort as equal. Both names must be
            // non-null.
            return object1.getName().compareToIgnoreCase(object2.getName());
        }
    };
    
	public Payee()
	{
	}

	@Override
	public String entityName()
	{
		return "Payee";
	}

	@Override
	public int syncObjectType()
	{
		// Fixed sync type code for every payee, distinct from the 17 that PaymentPlan returns.
		return 8;
	}

	@Override
	public String objectDataXML()
	{
		// Locale.US keeps the formatting independent of the device locale. The name is escaped so
		// quotes or ampersands cannot break the single-quoted attribute, while GID is inserted as
		// it is.
		StringBuilder objectDataXML = new StringBuilder(String.format(Locale.US, "<objectData objectGID='%s' name='%s'></objectData>", GID, URLHelper.addXMLSpecialChars(name)));
		return objectDataXML.toString();
	}
	
	/**
	 * Returns the index of the first item whose id equals the payee's id, or -1 when either
	 * argument is null or nothing matches. The payee and every item it is compared with must have
	 * a non-null id, because longValue is called on both.
	 */
	static public int arrayContainsObject(List<Payee> array, Payee payee)
	{
		if (array == null || payee == null)
		{
			return -1;
		}

		for (int i = 0; i < array.size(); i++)
		{
			Payee item = array.get(i);
			if (item.getId().longValue() == payee.getId().longValue())
			{
				return i;
			}
		}

		return -1;
	}

	/************************* public methods *****************************/

	public void addImportLinkID(String importLinkID)
	{
		// The membership check is exact and case-sensitive, so "Shop" and "shop" are both kept.
		ArrayList<String> array = Payee.convertByteArrayToArrayListOfString(importLinkIDArray);
		for (String item : array)
		{
			if (importLinkID.equals(item))
			{
				// Redundant import link id
				return;
			}
		}

		// Decodes again, appends the new link and stores the re-encoded array in place of the old
		// one.
		array = Payee.convertByteArrayToArrayListOfString(importLinkIDArray);
		array.add(importLinkID);
		setImportLinkIDArray(Payee.convertArrayListToByteArrayOfString(array));
	}

	public Integer assigmentsCount()
	{
		// Sums the sizes of three separate database queries, all run on every call. For example, 3
		// transactions, 1 scheduled transaction and 2 history items give 6.
		return Integer.valueOf(transactions().size() + scheduledTransactions().size() + stringHistoryItems().size());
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
		else if (!(obj instanceof Payee))
		{
			return false;
		}
		else
		{
			Payee p = (Payee) obj;
			// Equality rests on the id alone, so an unsaved payee with a null id equals no other
			// payee.
			return this.getId() != null && this.getId().equals(p.getId());
		}
	}

	public Date getDateGID()
	{
		return dateGID;
	}

	@Override
	public String getGID()
	{
		return GID;
	}

	public Long getId()
	{
		return id;
	}

	public byte[] getImportLinkIDArray()
	{
		return importLinkIDArray;
	}

	public String getName()
	{
		return name;
	}

	public Long getUserId()
	{
		return userId;
	}

	@Override
	public int hashCode()
	{
		int result = 61;
		// Depends only on id, matching equals. Changing the id of a payee held in a hash set or
		// map makes it unreachable there.
		result = result + ((id == null) ? 0 : id.hashCode());

		return result;
	}

	public boolean isLinkedWithCategory(Category category)
	{
		// The match is case-insensitive because both sides are lower-cased. A stored link
		// "Food:Groceries" matches a category whose fullName is "food:groceries".
		String categoryFullName = category.fullName();
		categoryFullName = categoryFullName.toLowerCase();

		List<String> importLinkIDArray = Payee.convertByteArrayToArrayListOfString(this.importLinkIDArray);

		for (String importLinkID : importLinkIDArray)
		{
			if (importLinkID.toLowerCase().equals(categoryFullName))
			{
				return true;
			}
		}

		return false;
	}

	public boolean isLinkedWithImportPayee(String linkedPayeeName)
	{
		// Lower-cased once here. The method then matches either any stored import link or the
		// payee's own name. For example, a payee named "ACME" with no links returns true for
		// "acme".
		linkedPayeeName = linkedPayeeName.toLowerCase();
		List<String> linkedPayees = Payee.convertByteArrayToArrayListOfString(importLinkIDArray);
		
		if (linkedPayees != null)
		{
			for (String payeeName : linkedPayees)
			{
				if (payeeName.toLowerCase().equals(linkedPayeeName))
				{
					return true;
				}
			}
		}
		
		if (linkedPayeeName.equals(name.toLowerCase()))
		{
			return true;
		}
		
		return false;
		
	}

	public List<ScheduledTransactionHandler> scheduledTransactions()
	{
		return DatabaseLayer.getSharedLayer().getScheduledTransactionHandlerForPayee(this);
	}

	public void setDateGID(Date dateGID)
	{
		this.dateGID = dateGID;
	}

	@Override
	public void setGID(String GID)
	{
		this.GID = GID;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public void setImportLinkIDArray(byte[] importLinkIDArray)
	{
		this.importLinkIDArray = importLinkIDArray;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setUser(User user)
	{
		// Only the user's id is kept; passing null clears it.
		userId = null;
		if (user != null)
		{
			userId = user.getId();
		}
	}

	public void setUserId(Long userId)
	{
		this.userId = userId;
	}

	public List<StringHistoryItem> stringHistoryItems()
	{
		return DatabaseLayer.getSharedLayer().getStringHistoryItemsByPayee(this);
	}

	@Override
	public String toString()
	{
		return "ID: " + id + ", name: " + name;
	}

	public List<Transaction> transactions()
	{
		return DatabaseLayer.getSharedLayer().getTransactionsForPayee(this);
	}
}

/*
 * A named tag owned by a user, which takes part in sync through its SyncObject base by reporting
 * an entity name, a type code and an XML fragment. Linked transactions and scheduled transactions
 * are not stored in the object. Each getter fetches them from the shared DatabaseLayer on every
 * call.
 */
package com.obdetra.libmoneywiz.Core.CoreData.Tag;

import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class Tag extends SyncObject implements Serializable {

	private static final long serialVersionUID = 6726832580573400433L;

	public boolean objectWasUpdated = false;
	
	private Long id;
	private Long userId;
	/**
	 * Defaults to the moment the object is created.
	 */
	private Date dateGID = new Date();
	private String name = "";

	/**
	 * Orders tags by name ignoring case, so "apple" sorts before "Banana".
	 */
	public static final Comparator<Tag> comparatorByName = new Comparator<Tag>() {

		@Override
		public int compare(Tag obj1, Tag obj2) {
			return obj1.getName().compareToIgnoreCase(obj2.getName());
		}
		
	};
	
	@Override
	public String entityName() {
		return "Tag";
	}

	/**
	 * Two tags are equal when their ids match, whatever their names. Both ids must be non-null,
	 * because the comparison unboxes them.
	 */
	@Override
	public boolean equals(Object other) {

		if (null == other)
			return false;

		if (other == this)
			return true;

		if (other instanceof Tag) {
			Tag otherTag = (Tag)other;
			if (otherTag.getId().longValue() == getId().longValue()) {
				return true;
			}
		}

		return false;

	}

	public Date getDateGID() {
		return dateGID;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Runs a new query on each call; nothing is cached on the tag.
	 */
	public ArrayList<ScheduledTransactionHandler> getScheduledTransactions() {
		return DatabaseLayer.getSharedLayer().getScheduledTransactionsForTag(this);
	}
	
	public ArrayList<Transaction> getTransactions() {
		return DatabaseLayer.getSharedLayer().getTransactionsForTag(this);
	}

	public Long getUserId() {
		return userId;
	}

	@Override
	public String objectDataXML() {
		// The name passes through URLHelper.addXMLSpecialChars before it goes into the
		// single-quoted attribute, while the inherited GID is inserted as is. Locale.US keeps the
		// formatting independent of the device locale.
		return new StringBuilder(String.format(Locale.US, "<objectData objectGID='%s' name='%s'></objectData> ", GID, URLHelper.addXMLSpecialChars(name))).toString();
	}

	public void setDateGID(Date dateGID) {
		this.dateGID = dateGID;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Clears userId first, so a null user leaves the tag with no owner instead of keeping the
	 * previous one.
	 */
	public void setUser(User user) {
		userId = null;
		if (user != null) {
			userId = user.getId();
		}
	}
	
	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@Override
	public int syncObjectType() {
		return 18;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("ID: ").append(id).append(", name: ").append(name).toString();
	}

}

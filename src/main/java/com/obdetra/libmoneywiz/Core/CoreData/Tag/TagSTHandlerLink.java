/*
 * A join record that pairs one tag with one scheduled transaction handler by their ids. The linked
 * objects themselves are resolved through the shared DatabaseLayer only when asked for, with a
 * fresh lookup each time.
 */
package com.obdetra.libmoneywiz.Core.CoreData.Tag;

import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;

import java.util.Comparator;

public class TagSTHandlerLink {
	
	public boolean objectWasUpdated = false;

	private Long id;
	private Long tagId;
	private Long scheduledTransactionHandlerId;
	
	/**
	 * Sorts links by their own id in ascending order, so every link being sorted needs a non-null
	 * id.
	 */
	public static final Comparator<TagSTHandlerLink> comparator = new Comparator<TagSTHandlerLink>() {

		@Override
		public int compare(TagSTHandlerLink obj1, TagSTHandlerLink obj2) {
			return obj1.getId().compareTo(obj2.getId());
		}

	};

	public TagSTHandlerLink() {

	}

	/**
	 * Leaves id null until setId is called, so a link built this way cannot yet be compared or
	 * sorted.
	 */
	public TagSTHandlerLink(Long tagId,	Long scheduledTransactionHandlerId) {
		this.tagId = tagId;
		this.scheduledTransactionHandlerId = scheduledTransactionHandlerId;
	}
	
	/**
	 * Equality uses only the link id, not the tag or handler ids, so two links with the same pair
	 * but different ids are not equal.
	 */
	@Override
	public boolean equals(Object other) {

		if (null == other)
			return false;

		if (other == this)
			return true;

		if (other instanceof TagSTHandlerLink) {
			TagSTHandlerLink otherObj = (TagSTHandlerLink)other;
			if (otherObj.getId().longValue() == getId().longValue()) {
				return true;
			}
		}

		return false;

	}

	public Long getId() {
		return id;
	}

	/**
	 * Looks up the handler by the stored id on each call, so it reflects changes made to
	 * scheduledTransactionHandlerId.
	 */
	public ScheduledTransactionHandler getScheduledTransaction() {
		return DatabaseLayer.getSharedLayer().getScheduledTransactionHandlerById(scheduledTransactionHandlerId);
	}

	public Long getScheduledTransactionHandlerId() {
		return scheduledTransactionHandlerId;
	}

	public Tag getTag() {
		return DatabaseLayer.getSharedLayer().getTagById(tagId);
	}

	public Long getTagId() {
		return tagId;
	}

	public void setId(Long id) {
		this.id = id;
	}


	public void setScheduledTransactionHandlerId(
			Long scheduledTransactionHandlerId) {
		this.scheduledTransactionHandlerId = scheduledTransactionHandlerId;
	}

	public void setTagId(Long tagId) {
		this.tagId = tagId;
	}
}

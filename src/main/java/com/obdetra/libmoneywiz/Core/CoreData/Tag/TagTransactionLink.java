/*
 * Links one tag to one transaction by their ids and resolves each id to its object through the
 * shared DatabaseLayer whenever getTag or getTransaction is called. The link's own id, set apart
 * from the constructor, drives both sorting and equality.
 */
package com.obdetra.libmoneywiz.Core.CoreData.Tag;

import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;

import java.util.Comparator;

public class TagTransactionLink {

    public boolean objectWasUpdated = false;

    private Long id;
    private Long tagId;
    private Long transactionId;

    public TagTransactionLink() {}

    /**
     * Leaves id null; it must be set with setId before the link is compared or sorted.
     */
    public TagTransactionLink(Long tagId, Long transactionId) {
        this.tagId = tagId;
        this.transactionId = transactionId;
    }

    public Long getId() {
        return id;
    }

    /**
     * Looks the tag up on every call rather than caching it, so the result follows the current
     * tagId.
     */
    public Tag getTag() {
        return DatabaseLayer.getSharedLayer().getTagById(this.tagId);
    }

    public Long getTagId() {
        return tagId;
    }

    public Transaction getTransaction() {
        return DatabaseLayer.getSharedLayer().getTransactionById(this.transactionId);
    }

    public Long getTransactionId() {
        return transactionId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTagId(Long tagId) {
        this.tagId = tagId;
    }

    public void setTransactionId(Long transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Orders links by ascending id; getId().compareTo throws NullPointerException if either id is
     * null.
     */
    public static final Comparator<TagTransactionLink> comparator = new Comparator<TagTransactionLink>() {
        @Override
        public int compare(TagTransactionLink lhs, TagTransactionLink rhs) {
            return lhs.getId().compareTo(rhs.getId());
        }
    };

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (o == this)
            return true;
        if (!(o instanceof TagTransactionLink))
            return false;

        TagTransactionLink link = (TagTransactionLink)o;
        // Unboxes both ids, so a null id on either side throws NullPointerException.
        return link.getId().longValue() == this.getId().longValue();
    }
}

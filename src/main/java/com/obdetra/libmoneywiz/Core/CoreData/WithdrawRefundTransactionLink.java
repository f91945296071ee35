/*
 * Stores a persistent link that pairs a withdraw transaction with a refund transaction by their
 * ids. It holds only the ids and resolves each side to a Transaction through DatabaseLayer on
 * every call, so nothing is cached. Equality and hashing use only the link's own id.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;

public class WithdrawRefundTransactionLink {
	private Long id;
	private Long refundTransactionId; 	//Refund transaction id linked to this
	private Long withdrawTransactionId; //Withdraw transaction id linked to this

	public boolean objectWasUpdated = false;

	public WithdrawRefundTransactionLink() {
	}

	public WithdrawRefundTransactionLink(Long id) {
		this.id = id;
	}

	public WithdrawRefundTransactionLink(Long id, Long refundTransactionId, Long withdrawTransactionId) {
		this.id = id;
		this.refundTransactionId = refundTransactionId;
		this.withdrawTransactionId = withdrawTransactionId;
	}

	public String entityName() {
		return "WithdrawRefundTransactionLink";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof WithdrawRefundTransactionLink)) {
			return false;
		}
		WithdrawRefundTransactionLink other = (WithdrawRefundTransactionLink) obj;

		// A link with a null id equals only itself. Long.equals compares values, so two separate
		// Long objects holding 7 match.
		return getId() != null && getId().equals(other.getId());
	}

	public Long getId() {
		return id;
	}

	public Long getRefundTransactionId() {
		return refundTransactionId;
	}

	public Long getWithdrawTransactionId() {
		return withdrawTransactionId;
	}

	/**
	 * Depends only on id: 103 for null, otherwise 103 + id.hashCode(); for example, id 2 gives
	 * 105.
	 */
	@Override
	public int hashCode() {
		int hash = 1;
		hash = 103 * hash + ((id == null) ? 0 : id.hashCode());
		return hash;
	}

	/**
	 * Looks the transaction up on every call; the stored id, null included, is passed to
	 * getTransactionById as is.
	 */
	public Transaction refundTransaction() {
		return DatabaseLayer.getSharedLayer().getTransactionById(refundTransactionId);
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setRefundTransactionId(Long refundTransactionId) {
		this.refundTransactionId = refundTransactionId;
	}

	public void setWithdrawTransactionId(Long withdrawTransactionId) {
		this.withdrawTransactionId = withdrawTransactionId;
	}

	public Transaction withdrawTransaction() {
		return DatabaseLayer.getSharedLayer().getTransactionById(withdrawTransactionId);
	}

}

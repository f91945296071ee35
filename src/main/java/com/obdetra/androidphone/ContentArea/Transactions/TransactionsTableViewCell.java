/*
 * An abstract row view for a transaction list that switches between a first and a second display
 * state and declares the actions a row can offer on its transaction. Subclasses implement the
 * state changes with and without animation, the amount and type lookups, and deletion, while edit,
 * duplicate and refund default to doing nothing. toggleCellState picks the opposite of the current
 * state and is ignored while isAnimating is set. A TransactionCellArranger, once assigned,
 * supplies the type string and the checkbook number.
 */
package com.obdetra.androidphone.ContentArea.Transactions;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView.RegularTransactionsTableViewCell;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.UI.TransactionCellArranger;

public abstract class TransactionsTableViewCell extends RelativeLayout {
	
	public TransactionsTableViewCell(Context context) {
		super(context);
		
		commonInit();
	}
	
	public TransactionsTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		commonInit();
	}
	
	public TransactionsTableViewCell(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    
	    commonInit();
	}
	
	/**
	 * setCellInSecondState changes only this flag and runs none of the state methods.
	 */
	protected boolean isCellInSecondState = false;
	protected Animation animationForSecondState;
	protected boolean isAnimating = false;
	
	protected boolean cellDataIsDummy = true;
	
	protected boolean isPerformingTask = false;
	
	protected int indexPath;
	
	protected AlertDialog dialog;

	protected ActionSheetLikeViewButtons actionSheet;
	protected TransactionCellArranger cellArranger;
	
	protected RelativeLayout parentView;

	protected View viewForSelectedState;
    
    protected RegularTransactionsTableViewCell.OnTransactionsTableViewCell mOnTransactionsTableViewCell;
    
    protected void commonInit() {
    	
    }

    protected long transactionId;
    /**
     * The getter boxes the primitive field, so it never returns null; the value is 0 until
     * assigned.
     */
    public Long getTransactionId() {
    	return transactionId;
    }
    
    public boolean isCellInSecondState() {
    	return isCellInSecondState;
    }

    public void setCellInSecondState(boolean pValue) {
    	isCellInSecondState = pValue;
    }
	
    public abstract void setCellStateSecond();
    public abstract void setCellStateFirst();
    
    public void toggleCellState() {
    	// A toggle that arrives mid-animation is dropped rather than queued, so a quick second tap
    	// cannot reverse a transition halfway.
    	if (!isAnimating) {
    		if (isCellInSecondState()) {
	    		setCellStateFirst();
	    	}
	    	else {
	    		setCellStateSecond();
	    	}
		}
    }
    
    public abstract void setCellStateSecondWithoutAnimation();
    public abstract void setCellStateFirstWithoutAnimation();
   
    
    protected abstract Double getTransactionAmount();
    
	protected abstract int transactionType();
	
	protected String getTransactionType() {
		// Returns null when no arranger has been assigned.
		if (cellArranger == null) {
			return null;
		}
		return cellArranger.getTransactionType();
	}
    
	/**
	 * These defaults do nothing, so a subclass overrides only the actions it supports; deletion
	 * alone is abstract and must always be supplied.
	 */
	protected void wantEditTransaction(){};
	
	protected void wantDuplicateTransaction() {};
	
    protected abstract void wantDeleteTransaction();
    
    protected void wantMakeRefundTransaction(){};
	
    protected void wantMakeRefundFromIncome(){};
    
    protected int getNumberOfImages(){
    	return 0;
    };
	
	protected Account getTransactionAccount() {
		return null;
	}
	
	protected String getTransactionCheckbookChartNumber() {
		// Unlike getTransactionType, this reads cellArranger without a check, so it must be
		// assigned before this is called.
		return cellArranger.getTransactionCheckbookChartNumber();
	}
}

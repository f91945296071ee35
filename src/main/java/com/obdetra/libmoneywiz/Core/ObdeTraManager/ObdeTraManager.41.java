package com.obdetra.libmoneywiz.Core.ObdeTraManager;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.DataAccessor;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Currencies.CurrencyConverter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ObdeTraManager implements NotificationObserver{

    public DataAccessor dataAccessor;

    /**
     * Edit Transaction - Transfer Deposit
     */
    public Transaction editTransferDepositTransaction(Transaction transaction, Account newSenderAccount, Account newAccount, String desc, String notes, Double amount, Double exchangeRate, Double fee, Date date, List<Category> _categories, List<Double> _categoryAmounts, String payeeName, List<Image> images)
    {
        transaction.saveObjectDataXML();

        // Status 1 marks a completed transfer. Every other status takes the first branch, which
        // moves the stored account balances by hand before and after the edit.
        int isCompleted = transaction.getStatus().intValue() == 1 ? 1 : 0;

        Account oldSenderAccount = transaction.getSenderAccount();
        Account oldAccount = transaction.getAccount();

        Transaction recipientTransaction = transaction.getSenderTransaction();

        if ( isCompleted == 0)
        {
            /**
             * Editing transfer deposit transactions with disable status
             */

            int wasInNegative = transaction.getAccount().getBallance() < -0.001f ? 1 : 0;
            int wasSenderInNegative = transaction.getSenderAccount().getBallance() < -0.001f ? 1 : 0;
            int wasNewInNegative = newAccount.getBallance() < -0.001f ? 1 : 0;
            int wasNewSenderInNegative = newSenderAccount.getBallance() < -0.001f ? 1 : 0;

            // This takes the old transfer's effect off the sender balance (amount out, fee back)
            // before the new values are applied at line 139.
            transaction.getSenderAccount().setBallance( transaction.getSenderAccount().getBallance() - transaction.getAmount() + transaction.getFee());
            this.updateEntity( transaction.getSenderAccount());

            // This takes the old recipient-side amount off the receiving account. The new amount
            // is added back at line 138.
            transaction.getAccount().setBallance( transaction.getAccount().getBallance()-transaction.getRecipientTransaction().getAmount());
            this.updateEntity( transaction.getAccount());

            // When the account changes, the transaction must move between the two history lists.
            // Otherwise it stays listed under the old account.
            if ( (transaction.getAccount().getId().longValue() != newAccount.getId().longValue() ))
            {
                transaction.getAccount().removeTransactionsHistoryObject(transaction);
                newAccount.addTransactionsHistoryObject(transaction);

                transaction.setAccount(newAccount);
                this.updateEntity(transaction);
            }

            // The paired transaction moves to the new sender account. Both the recipient ids and
            // the sender id are rewritten so the two sides still point at each other.
            if ( (transaction.getSenderAccount().getId().longValue() != newSenderAccount.getId().longValue() ))
            {
                transaction.getSenderAccount().removeTransactionsHistoryObject(recipientTransaction);
                newSenderAccount.addTransactionsHistoryObject(recipientTransaction);

                recipientTransaction.setAccount(newSenderAccount);
                recipientTransaction.setRecipientAccountId(newAccount.getId());
                recipientTransaction.setRecipientTransactionId(transaction.getId());
                transaction.setSenderAccountId(newSenderAccount.getId());

                this.updateEntity(recipientTransaction);
                this.updateEntity(transaction);

            }

            boolean descChanged = false;
            String betweenDesc =  String.format(AppDelegate.getContext().getResources().getString(R.string.TRANSFER_BETWEEN_A_B), newSenderAccount.getName(), newAccount.getName());
            // The description is replaced only if it still equals the generated "between A and B"
            // text for the new accounts. A custom description is kept as typed on both sides.
            if ( betweenDesc.equals(desc) ) {

                desc = String.format(AppDelegate.getContext().getResources().getString(R.string.TRANSFER_FROM_A), newAccount.getName());
                descChanged = true;
            }

            transaction.setDesc(desc);
            this.updateEntity(transaction);

            String addedBetweenDesc = desc;

            if ( descChanged ) {
                addedBetweenDesc = String.format(AppDelegate.getContext().getResources().getString(R.string.TRANSFER_TO_A), newSenderAccount.getName());
            }

            recipientTransaction.setDesc(addedBetweenDesc);

            transaction.setNotes(notes);
            recipientTransaction.setNotes(notes);

            // In this branch the stored amount is negative. For example, amount 100 at rate 1.2
            // stores -120 here and -100 on the paired transaction.
            transaction.setAmount(-( amount * exchangeRate));
            recipientTransaction.setAmount(-amount);

            transaction.setCurrencyExchangeRate(exchangeRate);
            recipientTransaction.setCurrencyExchangeRate(exchangeRate);

            transaction.setFee(fee);
            recipientTransaction.setFee(fee);

            transaction.setDate(date);
            recipientTransaction.setDate(date);

            this.updateEntity(transaction);
            this.updateEntity(recipientTransaction);

            // Categories are cleared before they are re-added, so a repeated edit does not pile up
            // duplicates.
            dataAccessor.removeAllCategoriesFromTransaction(transaction);
            dataAccessor.addCategories(_categories, transaction);

            dataAccessor.removeAllCategoriesFromTransaction(recipientTransaction);
            dataAccessor.addCategories(_categories, recipientTransaction);

            // An empty or null payee name clears the payee. An unknown name creates a new payee
            // for the account's user.
            if ( payeeName != null && payeeName.length() > 0 )
            {
                Payee payee;
                payee = transaction.getAccount().getUser().findPayeeWithName(payeeName);
                if ( payee == null )
                    payee = createPayeeForUser(transaction.getAccount().getUser(), payeeName);
                transaction.setPayee( payee );
            }
            else
            {
                transaction.setPayee( null );
            }

            this.updateEntity(transaction);

            dataAccessor.setImagesObjects(images, transaction);
            dataAccessor.setImagesObjects(images, recipientTransaction);

            // The new amount and fee are applied to the current accounts, mirroring the reversal
            // at lines 47 and 50.
            transaction.getAccount().setBallance( transaction.getAccount().getBallance()+transaction.getAmount()-transaction.getFee()); this.updateEntity(transaction.getAccount());
            transaction.getSenderAccount().setBallance( transaction.getSenderAccount().getBallance()+recipientTransaction.getAmount()); this.updateEntity(transaction.getSenderAccount());
            // Balances are cleared on the current and old accounts before the comparisons below
            // read them again.
            transaction.getAccount().setBallance(null);
            transaction.getSenderAccount().setBallance(null);

            oldSenderAccount.setBallance(null);
            oldAccount.setBallance(null);

            int becomeSenderInNegative = 0, becomeInNegative = 0, becomeOldInNegative = 0, becomeNewSenderInNegative = 0;

            if ( wasNewSenderInNegative == 0 && ((transaction.getSenderAccount().getBallance()) < -0.001f)) becomeNewSenderInNegative = 1;
            if ( wasNewInNegative == 0 && ((transaction.getAccount().getBallance()) < -0.001f)) becomeInNegative = 1;


            if ( wasSenderInNegative == 0 && ((oldSenderAccount.getBallance()) < -0.001f)) becomeSenderInNegative = 1;

            if ( wasInNegative == 0 && ((oldAccount.getBallance()) < -0.001f)) becomeOldInNegative = 1;

            postNotificationName( "MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", transaction.getAccount());

            // When the sender account did not change, only one BECOME_NEGATIVE check is needed.
            // When it changed, both the new and the old account get their own CHANGED and
            // BECOME_NEGATIVE notices.
            if ( oldSenderAccount.getId().longValue() == transaction.getSenderAccount().getId().longValue()  )
            {
                if ( wasSenderInNegative == 0 && becomeSenderInNegative != 0)
                    postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", transaction.getSenderAccount());
            }
            else
            {
                if ( wasNewSenderInNegative == 0 && becomeNewSenderInNegative != 0 )
                    postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", transaction.getSenderAccount());

                postNotificationName( "MWM_EVENT_ACCOUNT_BALLANCE_CHANGED",  oldSenderAccount);

                if ( wasSenderInNegative == 0 && becomeSenderInNegative != 0)
                    postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", oldSenderAccount);
            }

            postNotificationName( "MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", transaction.getAccount());
            if ( oldAccount.getId().longValue() == transaction.getAccount().getId().longValue()  )
            {
                if ( wasInNegative == 0 && becomeOldInNegative != 0)
                    postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", transaction.getAccount());
            }
            else
            {
                if ( wasNewInNegative == 0 && becomeInNegative != 0)
                    postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", transaction.getAccount());

                postNotificationName( "MWM_EVENT_ACCOUNT_BALLANCE_CHANGED",  oldAccount);

                if ( wasInNegative == 0 && becomeOldInNegative != 0)
                    postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE", oldAccount);
            }
        }
        else
        {
            /**
             *  Edit enabled transaction:
             */
            if ( (transaction.getAccount().getId().longValue() != newAccount.getId().longValue() ))
            {
                transaction.getAccount().removeTransactionsHistoryObject(transaction);
                newAccount.addTransactionsHistoryObject(transaction);

                transaction.setAccount(newAccount);
                this.updateEntity(transaction);

                recipientTransaction.setRecipientAccountId(newAccount.getId());
                this.updateEntity(recipientTransaction);
            }

            // The recipient transaction is only moved when it exists. Line 218 still writes the
            // sender id in every case.
            if ( (transaction.getSenderAccount().getId().longValue() != newSenderAccount.getId().longValue() ) && recipientTransaction != null )
            {
                transaction.getSenderAccount().removeTransactionsHistoryObject(recipientTransaction);
                newSenderAccount.addTransactionsHistoryObject(recipientTransaction);

                transaction.setSenderAccountId(newSenderAccount.getId());

                this.updateEntity(transaction);
            }

            transaction.setSenderAccountId(newSenderAccount.getId());
            this.updateEntity(transaction);

            String descString = "";
            boolean descIsDefault = false;
            String descTransferTo = desc;
            String betweenDesc =  String.format(AppDelegate.getContext().getResources().getString(R.string.TRANSFER_BETWEEN_A_B), newSenderAccount.getName(), newAccount.getName());
            if ( betweenDesc.equals(desc) )
            {
                // IF user don't changed transaction desc then we change desc for both transactions to default (FORMAT: TRANSFER FROM %@%, TRANSFER TO %@)
                descString = String.format(AppDelegate.getContext().getResources().getString(R.string.TRANSFER_FROM_A), newAccount.getName());
                descIsDefault = true;

                descTransferTo = String.format(AppDelegate.getContext().getResources().getString(R.string.TRANSFER_TO_A), newSenderAccount.getName());

            }
            // Set description for received transaction (FORMAT: TRANSFER FROM %@%)
            transaction.setDesc(descIsDefault ? descString : desc);
            this.updateEntity(transaction);


            //Set description for sended transaction (FORMAT: TRANSFER TO %@)
            recipientTransaction.setDesc(descTransferTo);

            // Set notes for transactions
            transaction.setNotes(notes);
            recipientTransaction.setNotes(notes);

            // Set new amount for transactions
            transaction.setAmount(amount * exchangeRate);
            recipientTransaction.setAmount(-amount);

            transaction.setCurrencyExchangeRate(exchangeRate);
            recipientTransaction.setCurrencyExchangeRate(exchangeRate);

            // Set new fee for transactions
            transaction.setFee( fee);
            recipientTransaction.setFee( fee );

            // Set new date
            transaction.setDate(date);
            recipientTransaction.setDate(date);

            this.updateEntity(transaction);
            this.updateEntity(recipientTransaction);

            dataAccessor.removeAllCategoriesFromTransaction(transaction);
            dataAccessor.addCategories(_categories, transaction);

            dataAccessor.removeAllCategoriesFromTransaction(recipientTransaction);
            dataAccessor.addCategories(_categories, recipientTransaction);

            if ( payeeName != null && payeeName.length() > 0 )
            {
                Payee payee;
                payee = transaction.getAccount().getUser().findPayeeWithName(payeeName);
                if ( payee == null )
                    payee = createPayeeForUser(transaction.getAccount().getUser(), payeeName);
                transaction.setPayee( payee );
            }
            else
            {
                transaction.setPayee( null );
            }

            this.updateEntity(transaction);

            dataAccessor.setImagesObjects(images, transaction);
            dataAccessor.setImagesObjects(images, recipientTransaction);
        }

        // Both sides lose their "new" marker once they are edited.
        transaction.setMarkedAsNewSinceDate(null);
        recipientTransaction.setMarkedAsNewSinceDate(null);
        updateEntity(transaction);
        updateEntity(recipientTransaction);

        // Send notification that data changed

        postNotificationName( "MWM_EVENT_TRANSACTION_CHANGED", transaction );
        // The second change notice is only sent when a paired transaction exists.
        if ( recipientTransaction != null)
        {
            postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", recipientTransaction );
        }

        // The edit is only returned when saveData succeeds. A null result means the save failed,
        // even though the entities have already been changed in memory.
        if ( this.saveData() )
            return transaction;
        return null;

    }

    /**
     * Edit Transaction - Transfer Withdraw
     */

    public Transaction editTransferWithdrawTransaction(Transaction transaction, Account newAccount, Account newRecipientAccount, String desc, String notes, Double amount, String originalCurrency, Double originalExchangeRate, Double originalRecipientAmount, String originalRecipientCurrency, Double fee, String originalFeeCurrency, Date date, Date recipientDate, List<Category> _categories, List<Double> _categoryAmounts, String payeeName, List<Image> images, String checkbookChartNumber, ArrayList<String> tagNames)
    {
        // Accounts and budgets are captured before any change, so that line 541 can notify only
        // those whose values differ afterwards.
        List<Object> objects = snapshotAllAccountsAndBudgets();

        // The saved XML state is taken and then locked on both transactions. The many updates
        // below then do not overwrite it, and it is unlocked only after all edits at lines
        // 529-530.
        transaction.saveObjectDataXML();
        transaction.lockSaveObjectDataXML();

        Transaction recipientTransaction = transaction.getRecipientTransaction();
        recipientTransaction.saveObjectDataXML();
        recipientTransaction.lockSaveObjectDataXML();

        // Notifications stay off while the two sides are inconsistent mid-edit. They are turned
        // back on at line 527.
        this.disableNotifications();

        int isCompleted = transaction.getStatus().intValue() == 1 ? 1 : 0;

        Account oldAccount = transaction.getAccount();
        Account oldRecipientAccount = transaction.getRecipientAccount();

        transaction.setCheckbookChartNumber(checkbookChartNumber);

        recipientTransaction.setIsVoidCheque(transaction.isVoidCheque());
        recipientTransaction.setCheckbookChartNumber(checkbookChartNumber);

        // This is a reference comparison, so a different Account instance with the same id still
        // counts as a change.
        if ( transaction.getAccount() != newAccount )
        {
            transaction.getAccount().removeTransactionsHistoryObject(transaction);
            transaction.setAccount(newAccount);
            recipientTransaction.setSenderAccount(newAccount);
        }

        // Moving the recipient side also re-links it to its sender transaction and account, so
        // both halves of the transfer agree.
        if ( transaction.getRecipientAccount() != newRecipientAccount )
        {
            transaction.getRecipientAccount().removeTransactionsHistoryObject(recipientTransaction);

            newRecipientAccount.addTransactionsHistoryObject(recipientTransaction);

            recipientTransaction.setAccount(newRecipientAccount);
            recipientTransaction.setSenderAccount(newAccount);

            recipientTransaction.setSenderTransaction(transaction);
			transaction.setRecipientAccount(newRecipientAccount);
        }

        String descString = desc;
        boolean descIsDefault = false;
        String descTransferTo = desc;
        String betweenDesc =  String.format(AppDelegate.getContext().getResources().getString(R.string.TRANSFER_BETWEEN_A_B), newAccount.getName(), newRecipientAccount.getName());
        // The same default-description rule as the deposit edit applies, with the TO and FROM
        // texts the other way round for the withdraw side.
        if ( betweenDesc.equals(desc) )
        {
            descString = String.format(AppDelegate.getContext().getResources().getString(R.string.TRANSFER_TO_A), newRecipientAccount.getName());
            descIsDefault = true;


            descTransferTo = String.format(AppDelegate.getContext().getResources().getString(R.string.TRANSFER_FROM_A), newAccount.getName());

        }

        transaction.setDesc(descString);
        recipientTransaction.setDesc(descTransferTo);

        transaction.setCheckbookChartNumber(checkbookChartNumber);

        transaction.setNotes(notes);
        recipientTransaction.setNotes(notes);

        setTagsNames(tagNames, transaction, true);
        setTagsNames(tagNames, recipientTransaction, true);

        /**
         * Calculate amount for sender/recipient
         */
        Double senderAmount = -Math.abs(amount);
        Double recipientAmount = Math.abs(senderAmount * originalExchangeRate);

        // When the entered currency differs from the account's currency, the amount is converted
        // into the account's currency.
        if ( originalCurrency != null && !originalCurrency.equals( newAccount.getCurrencyName() )) {

            senderAmount = CurrencyConverter.convertCurrency(newAccount.getCurrencyName(), originalCurrency, senderAmount);
        }

        // When the recipient currency differs, the recipient amount comes from
        // originalRecipientAmount rather than from the rate product at line 384.
        if ( originalRecipientCurrency != null && !originalRecipientCurrency.equals(newRecipientAccount.getCurrencyName())) {

            recipientAmount = CurrencyConverter.convertCurrency(newRecipientAccount.getCurrencyName(), originalRecipientCurrency, originalRecipientAmount);
        }

        Double senderFee = null;
        Double recipientFee = null;

        /**
         * Calculate fee for sender/recipient
         */
        if ( originalFeeCurrency != null && originalFeeCurrency.length() > 0 )
        {
            if ( originalFeeCurrency.equals( originalCurrency ))
            {
                senderFee = CurrencyConverter.convertCurrency(newAccount.getCurrencyName(), originalFeeCurrency, fee);

                // Subtracting the fee makes the sender amount more negative. For example, -100
                // with a fee of 2 gives -102.
                senderAmount = senderAmount - senderFee;
            }
            else if ( originalFeeCurrency.equals( originalRecipientCurrency ))
            {
                recipientFee = CurrencyConverter.convertCurrency(newRecipientAccount.getCurrencyName(), originalFeeCurrency, fee);

                recipientAmount = recipientAmount - recipientFee;
            }
        }
        else
        {
            // Without a fee currency the fee is charged to the sender as is
            senderFee = fee;
            senderAmount = senderAmount - fee;
        }

        /*
         * Calculate currency exchange rate for two accounts
         */
        if ( senderFee == null ) senderFee = 0.;
        if ( recipientFee == null ) recipientFee = 0.;

        Double currencyExchangeRate = null;
        // The rate stays null when the sender amount is zero, which avoids dividing by zero. Fees
        // are added back so the rate reflects the transfer alone. For example, |(90 + 0) / (-102 +
        // 2)| = 0.9.
        if ( senderAmount != 0. )
            currencyExchangeRate = Math.abs((recipientAmount + recipientFee) / (senderAmount + senderFee));

        if ( !newAccount.isForexAccount() )
        {
            newRecipientAccount.isForexAccount();
        }

        /**
         * Save transactions
         */
        transaction.setAmount(senderAmount);
        // The original fields keep the values as entered, next to the converted, fee-adjusted
        // amounts stored above.
        transaction.setOriginalAmount(-Math.abs(amount));
        transaction.setOriginalCurrency(originalCurrency);
        transaction.setOriginalExchangeRate(originalExchangeRate);
        transaction.setCurrencyExchangeRate(currencyExchangeRate);
        transaction.setOriginalRecipientAmount(originalRecipientAmount);
        transaction.setOriginalRecipientCurrency(originalRecipientCurrency);

        recipientTransaction.setAmount(recipientAmount);
        recipientTransaction.setOriginalAmount(originalRecipientAmount);
        recipientTransaction.setOriginalCurrency(originalRecipientCurrency);
        recipientTransaction.setOriginalExchangeRate(originalExchangeRate);
        recipientTransaction.setCurrencyExchangeRate(currencyExchangeRate);
        recipientTransaction.setOriginalSenderAmount(-Math.abs(amount));
        recipientTransaction.setOriginalSenderCurrency(originalCurrency);

        transaction.setFee(senderFee);
        transaction.setOriginalFee(fee);
        transaction.setOriginalFeeCurrency(originalFeeCurrency);

        recipientTransaction.setFee(recipientFee);
        recipientTransaction.setOriginalFee(fee);
        recipientTransaction.setOriginalFeeCurrency(originalFeeCurrency);

        transaction.setDate(date);
        recipientTransaction.setDate(recipientDate);

         /**
          * Update categories for two transfer transactions
          */
        dataAccessor.removeAllCategoriesFromTransaction(transaction);

        // The amounts are copied and negated for the sender side, which leaves the caller's list
        // unchanged. The recipient gets the positive values at line 485.
        List<Double> transaction_categoryAmounts = new ArrayList<>(_categoryAmounts);
        for (int i = 0; i < transaction_categoryAmounts.size(); i++){
            transaction_categoryAmounts.set(i, -transaction_categoryAmounts.get(i));
        }

        dataAccessor.addCategories(_categories, transaction_categoryAmounts, transaction);

        if ( recipientTransaction != null )
        {
            dataAccessor.removeAllCategoriesFromTransaction(recipientTransaction);

            dataAccessor.addCategories(_categories, _categoryAmounts, recipientTransaction); // Attach categories to amounts
        }

        /**
         * Update payee for sender transaction
         */
        if(payeeName != null && payeeName.length() > 0) {

            Payee payee;
            payee = transaction.getAccount().getUser().findPayeeWithName(payeeName);
            if (payee == null)
                payee = createPayeeForUser(transaction.getAccount().getUser(), payeeName);
            transaction.setPayee(payee);

        } else {

            transaction.setPayee(null);
        }

        updateEntity(transaction);
        updateEntity(recipientTransaction);

        dataAccessor.setImagesObjects(images, transaction);

        // For transfers that are not completed, cached balances on the new and old accounts are
        // cleared so they are computed again.
        if ( isCompleted == 0) {

            transaction.getAccount().invalidateBalanceCache();
            transaction.getRecipientAccount().invalidateBalanceCache();
            transaction.getAccount().setBallance(null);
            transaction.getRecipientAccount().setBallance(null);

            oldAccount.setBallance(null);
            oldRecipientAccount.setBallance(null);
        }

        transaction.setMarkedAsNewSinceDate(null);
        recipientTransaction.setMarkedAsNewSinceDate(null);

        // For a default description, history records the FROM text built at line 365.
        String transactionDesc = descIsDefault ? descTransferTo : descString;

        addTransferTransactionDescToHistory( transactionDesc, newAccount, date, _categories, transaction.getPayee());

        this.enableNotifications();

        recipientTransaction.unlockSaveObjectDataXML();
        transaction.unlockSaveObjectDataXML();

        // Budget warnings are suppressed around the change notices, so only the snapshot
        // comparison at line 541 reports them.
        this.disableBudgetWarningNotification();

        postNotificationName( "MWM_EVENT_TRANSACTION_CHANGED", transaction);

        if ( recipientTransaction != null)
            postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", recipientTransaction);

        this.enableBudgetWarningNotification();

        notifyChangedAccountsAndBudgetsFromSnapshot(objects);


        if ( this.saveData() )
            return transaction;

        return null;
    }

    /**
     * This overload runs the full edit first and then adjusts the extra fee values. It reads
     * result without a null check, so a failed save reaches getRecipientTransaction on null.
     */
    public Transaction editTransferWithdrawTransaction(Transaction transaction, Account newAccount, Account newRecipientAccount, String desc, String notes, Double amount, String originalCurrency, Double originalExchangeRate, Double originalRecipientAmount, String originalRecipientCurrency, Double fee, String originalFeeCurrency, Date date, Date recipientDate, List<Category> _categories, List<Double> _categoryAmounts, String payeeName, List<Image> images,  String checkbookChartNumber, ArrayList<String> tagNames, String senderFeeCurrency, Double senderFeeExtra, String recipientFeeCurrency, Double recipientFeeExtra) {
		Transaction result = this.editTransferWithdrawTransaction(transaction, newAccount, newRecipientAccount, desc, notes, amount, originalCurrency, originalExchangeRate, originalRecipientAmount, originalRecipientCurrency, fee, originalFeeCurrency, date, recipientDate, _categories, _categoryAmounts, payeeName, images, checkbookChartNumber, tagNames);
		
		
	    // When the extra fee shares the fee currency, the fee already applied is taken out of it
	    // and the sender value is made negative. For example, extra 5 and fee 2 give -7.
	    if ( senderFeeCurrency != null && senderFeeCurrency.length() > 0 && senderFeeCurrency.equals( originalFeeCurrency) )
	    {
	    	senderFeeExtra = -senderFeeExtra - fee;
	    }
				
		// For the recipient, the sign is kept. For example, extra 5 and fee 2 give 3.
		if ( recipientFeeCurrency != null && recipientFeeCurrency.length() > 0 && recipientFeeCurrency.equals(originalFeeCurrency))
		{
			recipientFeeExtra = recipientFeeExtra - fee;
		}
			
		
		_updateTransactionSymbol(result, senderFeeCurrency, senderFeeExtra);
		_updateTransactionSymbol(result.getRecipientTransaction(), recipientFeeCurrency, recipientFeeExtra);
		
		return result;
	}

}

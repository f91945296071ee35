package com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ObdeTraManager  implements NotificationObserver
{

	private boolean editSyncTransactionWithSyncCommand(SyncCommandDTO syncCommand)
	{

		boolean result = false;
		// Negative-balance notifications for sync accounts are suppressed while the edit runs, so
		// intermediate balances do not raise warnings. They are switched back on further down,
		// inside the branch that edits an existing transaction.
		disableSyncAccountNegativeBalanceNotification();

		// The object data dictionary is filled lazily from the command's XML. It must be parsed
		// before any field below is read.
		if (!syncCommand.objectDataDictValid) {
			syncCommand.parseObjectDataXML();
		}

		String transactionType     	 	= (String)  syncCommand.objectDataDict.get("type");
		String objectGID     	 		= (String)  syncCommand.objectDataDict.get("objectGID");
		String transactionDesc     	 	= (String)  syncCommand.objectDataDict.get("desc");
		String transactionNotes     	= (String)  syncCommand.objectDataDict.get("notes");
		String transactionDateString 	= (String)  syncCommand.objectDataDict.get("date");

		String payeeName			 	= (String)  syncCommand.objectDataDict.get("payeeName");

		Double transactionAmount 	 	= parseSyncDouble(syncCommand.objectDataDict.get("amount"));
		Double transactionExcRate 	 	= parseSyncDouble(syncCommand.objectDataDict.get("currencyExchangeRate"));
		Integer transactionStatus 	 	= parseSyncInteger(syncCommand.objectDataDict.get("status"));
		Integer transactionFlags 	 	= parseSyncInteger(syncCommand.objectDataDict.get("flags"));

		// investment object data
		Date transactionDate 		    = DateHelper.dateFromString(transactionDateString, "yyyy-MM-dd HH:mm:ss Z");
		String symbol		 	    	= (String)syncCommand.objectDataDict.get("symbol");
		// An empty symbol is normalized to null. The holding lookup further down then runs only
		// for a real symbol.
		symbol = (symbol != null && symbol.length() > 0) ? symbol : null;
		Double numberOfShares		 	= parseSyncDouble(syncCommand.objectDataDict.get("numberOfShares"));
		Double pricePerShare		 	= parseSyncDouble(syncCommand.objectDataDict.get("pricePerShare"));
		// multiple currencies objects data
		String originalCurrency     	= (String)  syncCommand.objectDataDict.get("original_currency");
		Double originalExcRate 	 	    = parseSyncDouble(syncCommand.objectDataDict.get("original_exchange_rate"));
		Double originalTransactionAmount 	= parseSyncDouble(syncCommand.objectDataDict.get("original_amount"));

		Double fee = parseSyncDouble(syncCommand.objectDataDict.get("fee"));
		Double originalFee = parseSyncDouble(syncCommand.objectDataDict.get("originalFee"));
		String originalFeeCurrency = (String)  syncCommand.objectDataDict.get("originalFeeCurrency");

		// object creation date
		Long objectCreationDate = null;
		if (syncCommand.objectDataDict.containsKey("objectCreationDate1970")) {
			// The sync value is in seconds since 1970 and is stored in milliseconds. For example,
			// 1500000000.5 becomes 1500000000500 after the fraction below a millisecond is
			// truncated.
			double d = parseSyncDouble(syncCommand.objectDataDict.get("objectCreationDate1970")) * 1000; // convert secs to ms
			long ld = (long)d;
			objectCreationDate = ld;
		}

		Integer isVoidCheque = parseSyncInteger(syncCommand.objectDataDict.get("isVoidCheque"));
		Boolean isVoidChequeNumber = false;
		if (isVoidCheque != null && isVoidCheque == 1) {
			isVoidChequeNumber = true;
		}

		// investment Symbol
		String investmentSymbol = null;
		if (syncCommand.objectDataDict.containsKey("investmentSymbol")) {
			investmentSymbol = (String)syncCommand.objectDataDict.get("investmentSymbol");
		}

		// markedAsNewSinceDate
		Date markedAsNewSinceDate = null;
		if (syncCommand.objectDataDict.containsKey("markedAsNewSinceDate")) {
			String mra = (String)syncCommand.objectDataDict.get("markedAsNewSinceDate");
			markedAsNewSinceDate = DateHelper.dateFromString(mra, "yyyy-MM-dd HH:mm:ss Z");
		}

		// linked to auto skipped scheduled transaction gid
		String autoSkipLinkedScheduledTransactionGID = null;
		if (syncCommand.objectDataDict.containsKey("autoSkipLinkedScheduledTransactionGID")) {
			autoSkipLinkedScheduledTransactionGID = (String)syncCommand.objectDataDict.get("autoSkipLinkedScheduledTransactionGID");
		}

		// A missing or unparsable date falls back to the current time, so the edit helpers never
		// receive a null date.
		if (transactionDate == null) {
			transactionDate = new Date();
		}

		String checkbookNumber = (String) syncCommand.objectDataDict.get("checkbookNumber");
		// A missing status becomes -1. That value matches neither 1 nor 2 in the status sync
		// below, so the current clear state is kept.
		if (transactionStatus == null) {
			transactionStatus = -1;
		}

		ArrayList<Category> categories = new ArrayList<>();
		ArrayList<Double>   forCategoriesAmounts = new ArrayList<>();

		ArrayList<Object> categoryDictsArray = syncCommand.propertiesDictsArrayForPath("categories.category");
		for (HashMap<String, Object> categoryDict : (ArrayList<HashMap<String, Object>>) (ArrayList) categoryDictsArray)
		{

			String forCategoryGID = (String) categoryDict.get("objectGID");
			Category category = (Category)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(forCategoryGID);

			categories.add(category);

			double cAmount = parseSyncDouble((String)categoryDict.get("amount"));
			// A lone category sent with a zero amount (within 0.00001) takes the whole transaction
			// amount. For example, one category with amount 0 on a 45.0 transaction is assigned
			// 45.0. With two or more categories, zeros are kept as sent.
			if (Math.abs(cAmount) < 0.00001 && categoryDictsArray.size() == 1) {
				cAmount = transactionAmount;
			}

			forCategoriesAmounts.add(cAmount);
		}

		String accountGID = (String)syncCommand.objectDataDict.get("account_gid");
		Account account   = (Account)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(accountGID);

		Transaction aTransaction = getTransactionWithGID(objectGID);

		// Only a transaction that already exists locally is edited. A missing account is accepted
		// only for budget transfers, which move money between budgets rather than accounts.
		if (aTransaction != null && (account != null || transactionType.equals("Transfer budget transaction")))
		{

			// Without an original currency, the amounts are treated as already in the account's
			// currency: the rate is 1.0 and the original amount equals the amount.
			if (originalCurrency == null || (originalCurrency != null && originalCurrency.length() <= 0)) {
				originalCurrency = account != null ? account.getCurrencyName() : originalCurrency;
				originalExcRate = 1.0;
				originalTransactionAmount = transactionAmount;
			}

			// iteration: 1 - synchronize images
			ArrayList<Image> arrayOfImages 		        = new ArrayList<>();
			ArrayList<String> arrayOfImagesPathsToAdd   = new ArrayList<>();
			ArrayList<Object> imagesDictsArray = syncCommand.propertiesDictsArrayForPath("images.image");

			if (imagesDictsArray != null)
			{

				for (HashMap<String, Object> imageDict : (ArrayList<HashMap<String, Object>>) (ArrayList) imagesDictsArray)
				{
					String imageUrl = (String) imageDict.get("url");

					// The leading slash is dropped so the URL is joined as a relative path under
					// the images directory.
					if ((imageUrl.startsWith("/"))) {
						imageUrl = imageUrl.substring(1);
					}
					try {
						String imagesDirectory = String.valueOf(FSHelper.applicationImagesDirectory());
						imageUrl = imagesDirectory + "/" + imageUrl;
						// After joining, the canonical path must still lie inside the images
						// directory. A URL containing "../" segments that leads elsewhere is
						// logged and skipped.
						if (!isPathInsideDirectory(imagesDirectory, imageUrl)) {
							Log.e("mwm", "Image path outside of images directory ignored (editSyncTransactionWithSyncCommand): " + imageUrl);
							continue;
						}
						arrayOfImagesPathsToAdd.add(imageUrl);


					}catch (Exception e){
						Log.e("mwm", "Exception adding image to transaction from sync (editSyncTransactionWithSyncCommand): " + e);

					}
				}

				// synchronize images
				for (String aImageUrl : arrayOfImagesPathsToAdd)
				{

					// An image already known for this path is reused. Only unknown paths create a
					// new Image bound to this transaction.
					Image anImageForUrl = Image.imageForURL(aImageUrl);
					if (anImageForUrl == null) {
						anImageForUrl = new Image();
						anImageForUrl.setImageUrlStr(aImageUrl);
						anImageForUrl.setTransactionId(aTransaction.getId());
					}

					arrayOfImages.add(anImageForUrl);
				}
			}

			// iteration: 2 - synchronize tags.keys
			ArrayList<String> tagsList = new ArrayList<>();
			ArrayList<Object> tagsArray = syncCommand.propertiesDictsArrayForPath("tags_list.tag");
			if (tagsArray != null)
			{
				for (HashMap<String, Object> tagObject : (ArrayList<HashMap<String, Object>>) (ArrayList) tagsArray)
				{

					String tagGID = (String) tagObject  .get("objectGID");
					Tag aTag = (Tag)this.getObjectWithGID(tagGID);

					// Tags that do not resolve locally are left out. The edit helpers receive tag
					// names, not objects.
					if (aTag != null)
						tagsList.add(aTag.getName());
				}
			}
			Integer isReconciled = parseSyncInteger(syncCommand.objectDataDict.get("reconciled"));
			setTransactionReconciled(aTransaction, isReconciled != null && isReconciled == 1);
			Account recipientAccount = null;
			double recipientAccountBallance = 0.0;
			double recipientAccountOpeningBalance = 0.0;

			if (transactionType.equals("Income transaction")) {
				aTransaction = this.editDepositTransaction(aTransaction, account, transactionDesc, payeeName,
						originalCurrency, originalExcRate, originalTransactionAmount,
						transactionAmount, fee,
						transactionDate, categories, forCategoriesAmounts, checkbookNumber, arrayOfImages, transactionNotes, tagsList, investmentSymbol);
			}

			else if (transactionType.equals("Refund transaction")) {
				ArrayList<Object> withdrawTransactionLinksArray = syncCommand.propertiesDictsArrayForPath("withdrawTransactionsLinks.withdrawTransaction");

				// Exactly one linked withdraw transaction is expected. With more than one link,
				// the refund is not edited here.
				if (withdrawTransactionLinksArray.size() > 1) {
					// more than one linked withdraw transaction is not handled
				}else{
					HashMap<String, Object> withdrawTransactionDict = (HashMap<String, Object>)withdrawTransactionLinksArray.get(0);


					String withdrawTransactionGID = (String)withdrawTransactionDict.get("objectGID");
					Transaction withdrawTransaction = this.getTransactionWithGID(withdrawTransactionGID);
					if (withdrawTransaction != null) {

						aTransaction = this.editRefundTransaction(aTransaction, withdrawTransaction, account, transactionDesc, payeeName,
								originalCurrency, originalExcRate, originalTransactionAmount,
								transactionAmount, fee,
								transactionDate, categories, forCategoriesAmounts, checkbookNumber, arrayOfImages, transactionNotes, tagsList, investmentSymbol);

					}
				}
			}
			else if (transactionType.equals("Expense transaction"))
			{

				// make all amounts negative

				List<Double> aInvertedForCategoriesAmounts = new ArrayList<>(	forCategoriesAmounts);
				// Expense amounts arrive positive and are stored negative. The category amounts
				// are negated on a copy, so forCategoriesAmounts stays positive for the later
				// steps.
				for(int i = 0; i < aInvertedForCategoriesAmounts.size(); i++) {
					aInvertedForCategoriesAmounts.set(i, -aInvertedForCategoriesAmounts.get(i));
				}
				aTransaction = this.editWithdrawTransaction(
						aTransaction, account, transactionDesc, payeeName, originalCurrency, originalExcRate, -originalTransactionAmount, -transactionAmount, null, null,
						transactionDate, categories, aInvertedForCategoriesAmounts, checkbookNumber, arrayOfImages, transactionNotes, tagsList, investmentSymbol);
				aTransaction.setIsVoidCheque(isVoidChequeNumber);

			}
			else if (transactionType.equals("Reconcile transaction")) {
				// nothing to edit for reconcile transactions
			}
			else if (transactionType.equals("Transfer withdaw transaction"))
			{

				// Older commands carry the rate under "exchange_rate". "currencyExchangeRate" wins
				// when both are present.
				Double excRate = syncCommand.objectDataDict.containsKey("currencyExchangeRate") ?
						parseSyncDouble(syncCommand.objectDataDict.get("currencyExchangeRate")) :
						parseSyncDouble(syncCommand.objectDataDict.get("exchange_rate"));

				String recipientAccountGID = (String)syncCommand.objectDataDict.get("to_account_gid");

				recipientAccount = (Account)DatabaseLayer.getSharedLayer().fetchSyncObjectWithGID(recipientAccountGID);
				// The recipient balances are captured before the edit so they can be written back
				// after the final save.
				recipientAccountBallance = recipientAccount.getBallance();
				recipientAccountOpeningBalance = recipientAccount.getOpeningBalance();

				Integer defaultDesc = parseSyncInteger(syncCommand.objectDataDict.get("default_desc"));
				boolean useDefaultDesc = ( defaultDesc != null && defaultDesc == 1) ? true : false;

				// The description is rebuilt from the localized template with both account names
				// only when both accounts resolved.
				if (useDefaultDesc == true  && (account != null && recipientAccount != null)) {
					transactionDesc = String.format(AppDelegate.getContext().getResources().getString(R.string.TRANSFER_BETWEEN_A_B), account.getName(), recipientAccount.getName());
				}

				Double originalRecipientAmount = parseSyncDouble(syncCommand.objectDataDict.get("originalRecipientAmount"));
				String originalRecipientAmountCurrency = (String)syncCommand.objectDataDict.get("originalRecipientCurrency");

				// The original amount is preferred because it is in the source currency the
				// transfer helper expects. The sign is dropped and reapplied below.
				Double sourceAmount = originalTransactionAmount != null ? originalTransactionAmount : transactionAmount;

				aTransaction = (Transaction) this.editTransferWithdrawTransaction(aTransaction, account, recipientAccount, transactionDesc, transactionNotes,
						Math.abs(sourceAmount),
						originalCurrency != null ? originalCurrency : account.getCurrencyName(),
						excRate,
						originalRecipientAmount, originalRecipientAmountCurrency,
						originalFee, originalFeeCurrency,
						transactionDate, transactionDate, categories, forCategoriesAmounts, payeeName, arrayOfImages, checkbookNumber, tagsList);

				// The withdraw side of a transfer is always stored negative, whatever sign the
				// command carries.
				double newAmount = -Math.abs(parseSyncDouble(syncCommand.objectDataDict.get("amount")));
				aTransaction.setAmount(newAmount);

				// These overrides apply only when the key is listed in dataDictsArray, not merely
				// present in the object data.
				if (syncCommand.dataDictsArray.contains("original_exchange_rate"))
					aTransaction.setOriginalExchangeRate( parseSyncDouble(syncCommand.objectDataDict.get("original_exchange_rate")) );

				if (syncCommand.dataDictsArray.contains("currencyExchangeRate"))
					aTransaction.setCurrencyExchangeRate( parseSyncDouble(syncCommand.objectDataDict.get("currencyExchangeRate")) );

				Transaction recipientTransaction = aTransaction.getRecipientTransaction();

				if (recipientTransaction != null) {
					String toTransactionGID = (String)syncCommand.objectDataDict.get("to_transaction_gid");
					if (toTransactionGID != null)
						recipientTransaction.setGID(toTransactionGID);

					if (aTransaction.getAmount() != null && aTransaction.getCurrencyExchangeRate() != null) {
						// The recipient amount is derived from the sender side. For example, an
						// amount of -100, a fee of 2, a rate of 0.9 and a recipient fee of 1 give
						// (100 - 2) * 0.9 - 1 = 87.2.
						double amnt = aTransaction.getAmount();
						double summ = -amnt - aTransaction.getFee();
						double summ1 = summ * aTransaction.getCurrencyExchangeRate();
						double summ2 = summ1 - recipientTransaction.getFee();

						recipientTransaction.setAmount(summ2 );
					}

					if (aTransaction.getOriginalExchangeRate() != null)
						recipientTransaction.setOriginalExchangeRate(aTransaction.getOriginalExchangeRate());

					recipientTransaction.setCurrencyExchangeRate(aTransaction.getCurrencyExchangeRate() );

					// The recipient gets a holding for its symbol in its own account, created if
					// absent. Without a symbol, any holding is cleared.
					if (recipientTransaction.getSymbol() != null && recipientTransaction.getSymbol().length() > 0) {

						InvestmentHolding recipientInvestmentHolding;
						recipientInvestmentHolding = recipientTransaction.getAccount().investmentHoldingForSymbol(recipientTransaction.getSymbol());
						if (recipientInvestmentHolding == null) {

							recipientInvestmentHolding = this.createInvestmentHoldingForAccount(
									recipientTransaction.getAccount(),
									recipientTransaction.getSymbol());
						}

						recipientTransaction.setInvestmentHolding(recipientInvestmentHolding);
					} else {
						recipientTransaction.setInvestmentHolding(null);
					}
				}


			}
			else if (transactionType.equals("Transfer deposit transaction")) {

				// The rate is set from whichever key is present. If "currencyExchangeRate" parsed,
				// it is set again below from transactionExcRate.
				if (syncCommand.objectDataDict.containsKey("currencyExchangeRate"))
					aTransaction.setCurrencyExchangeRate(parseSyncDouble(syncCommand.objectDataDict.get("currencyExchangeRate")));
				else
					aTransaction.setCurrencyExchangeRate(parseSyncDouble(syncCommand.objectDataDict.get("exchange_rate")));

				aTransaction.setDate(transactionDate);


				aTransaction.setSymbol(symbol);
				aTransaction.setNumberOfShares(numberOfShares);
				aTransaction.setPricePerShare(pricePerShare);

				if (transactionAmount != null)
					aTransaction.setAmount(transactionAmount);

				if (originalTransactionAmount != null)
					aTransaction.setOriginalAmount(originalTransactionAmount);

				if (originalCurrency != null)
					aTransaction.setOriginalCurrency(originalCurrency);

				if (originalExcRate != null)
					aTransaction.setOriginalExchangeRate(originalExcRate);

				if (transactionExcRate != null)
					aTransaction.setCurrencyExchangeRate(transactionExcRate);
				
				if (syncCommand.objectDataDict.containsKey("originalSenderAmount"))

					aTransaction.setOriginalSenderAmount(parseSyncDouble(syncCommand.objectDataDict.get("originalSenderAmount")));


				if (syncCommand.objectDataDict.containsKey("originalSenderCurrency"))

					aTransaction.setOriginalSenderCurrency((String)syncCommand.objectDataDict.get("originalSenderCurrency"));


				// The deposit is saved here and again in the common save below. The sender
				// balances are read after this first save.
				updateEntity((Transaction)aTransaction);

				// remember the sender account balances to restore them after saving
				recipientAccount = aTransaction.getSenderAccount();
				// The sender account is the one whose balances are restored after the final save.
				// This reuses the recipientAccount slot of the withdraw branch.
				recipientAccountBallance = recipientAccount.getBallance();
				recipientAccountOpeningBalance = recipientAccount.getOpeningBalance();

				postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", aTransaction);
			}
			else if (transactionType.equals("Transfer budget transaction"))
			{

				String budgetFromGID = (String)syncCommand.objectDataDict.get("budgetFrom_gid");
				String budgetToGID   = (String)syncCommand.objectDataDict.get("budgetTo_gid");

				Budget budgetFrom = (Budget)getObjectWithGID(budgetFromGID);
				Budget budgetTo   = (Budget)getObjectWithGID(budgetToGID);

				if (budgetFrom != null && budgetTo != null) {


					aTransaction = editTransferBudgetTransaction(
							aTransaction,
							budgetFrom,
							budgetTo,
							transactionDesc,
							transactionNotes,
							transactionAmount, transactionExcRate, null, transactionDate, new ArrayList<>(arrayOfImages));
				}
			}
			else if (transactionType.equals("Investment buy transaction") ||
					 transactionType.equals("Investment sell transaction"))
			{

				InvestmentHolding investmentHolding = account.investmentHoldingForSymbol(symbol);
				if (investmentHolding == null)
				{

					investmentHolding = this.createInvestmentHoldingForAccount(account,
							account.getInvestmentObjectType(),
							null,
							null,
							null,
							null,
							symbol,
							0.0,
							0.0 );

					// in case share is not available online push history price if provided
					if (!investmentHolding.isPricePerShareAvailableOnline()){
						// A manual price is recorded only for a newly created holding with no
						// online price. It is keyed by the transaction day at midnight in UTC, so
						// it lines up with other daily prices.
						Date timelessDate = DateHelper.convertDateToUTC(DateHelper.timelessDateFromDate(transactionDate));

						HashMap<Date, Double> historicalPrices = new HashMap<>();
						historicalPrices.put(timelessDate,pricePerShare);
						investmentHolding.setManualHistoricalPricesPerShare(historicalPrices);

					}
				}

				// The current object data is stored before the fields are overwritten.
				aTransaction.saveObjectDataXML();
				aTransaction.setDesc(transactionDesc);
				aTransaction.setDate(transactionDate);
				aTransaction.setFee(fee);
				aTransaction.setOriginalFee(originalFee);
				aTransaction.setOriginalFeeCurrency(originalFeeCurrency);
				aTransaction.setAmount(transactionAmount);
				// Investment buys and sells take the original amount from the plain amount, not
				// from "original_amount".
				aTransaction.setOriginalAmount(transactionAmount);
				aTransaction.setOriginalCurrency(originalCurrency);
				aTransaction.setSymbol(symbol);
				aTransaction.setNumberOfShares(numberOfShares);
				aTransaction.setPricePerShare(pricePerShare);
				aTransaction.setInvestmentHolding(investmentHolding);

				updateEntity((Transaction)aTransaction);

				postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", aTransaction);
			}
			else if (transactionType.equals("Investment exchange transaction"))
			{

				String fromSymbol = (String)syncCommand.objectDataDict.get("fromSymbol");
				double fromNumberOfShares = parseSyncDouble(syncCommand.objectDataDict.get("fromNumberOfShares"));

				String toSymbol = (String)syncCommand.objectDataDict.get("toSymbol");
				double toNumberOfShares = parseSyncDouble(syncCommand.objectDataDict.get("toNumberOfShares"));

				InvestmentHolding fromInvestmentHolding = null;
				InvestmentHolding toInvestmentHolding = null;

				fromInvestmentHolding = account.investmentHoldingForSymbol(fromSymbol);
				if (fromInvestmentHolding == null)
				{

					fromInvestmentHolding = this.createInvestmentHoldingForAccount(account,
							account.getInvestmentObjectType(),
							null,
							null,
							fromSymbol,
							null,
							fromSymbol,
							0.0,
							0.0 );
				}

				toInvestmentHolding = account.investmentHoldingForSymbol(toSymbol);
				if (toInvestmentHolding == null)
				{

					toInvestmentHolding = this.createInvestmentHoldingForAccount(account,
							account.getInvestmentObjectType(),
							null,
							null,
							toSymbol,
							null,
							toSymbol,
							0.0,
							0.0 );
				}

				aTransaction.saveObjectDataXML();
				aTransaction.setFromSymbol(fromSymbol);
				aTransaction.setFromInvestmentHolding(fromInvestmentHolding);

				aTransaction.setToSymbol(toSymbol);
				aTransaction.setToInvestmentHolding(toInvestmentHolding);

				aTransaction.setFromNumberOfShares(fromNumberOfShares);
				aTransaction.setToNumberOfShares(toNumberOfShares);

				aTransaction.setDesc(transactionDesc);
				aTransaction.setDate(transactionDate);
				aTransaction.setFee(fee);
				aTransaction.setOriginalFee(originalFee);
				aTransaction.setOriginalFeeCurrency(originalFeeCurrency);
				aTransaction.setAmount(transactionAmount);
				aTransaction.setOriginalAmount(originalTransactionAmount);
				aTransaction.setOriginalCurrency(originalCurrency);

				// The holdings are resolved again through the transaction's own account. An empty
				// symbol clears the holding and is logged.
				if ( fromSymbol != null && fromSymbol.length() > 0 && aTransaction.getAccount() != null)
				{
					InvestmentHolding investmentHolding = aTransaction.getAccount().investmentHoldingForSymbol(fromSymbol);
					if (investmentHolding == null) {

						investmentHolding = this.createInvestmentHoldingForAccount( aTransaction.getAccount(),  fromSymbol);
					}

					aTransaction.setFromInvestmentHolding(investmentHolding);
				}
				else {
					Log.e("mwm", "Investment Exchange transaction should always have fromSymbol.");
					aTransaction.setFromInvestmentHolding(null);
				}

				if ( toSymbol != null && toSymbol.length() > 0 && aTransaction.getAccount() != null)
				{
					InvestmentHolding investmentHolding = aTransaction.getAccount().investmentHoldingForSymbol(toSymbol);
					if (investmentHolding == null) {

						investmentHolding = this.createInvestmentHoldingForAccount( aTransaction.getAccount(),  toSymbol);
					}

					aTransaction.setToInvestmentHolding(investmentHolding);
				}
				else {
					Log.e("mwm", "Investment Exchange transaction should always have toSymbol.");
					aTransaction.setToInvestmentHolding(null);
				}

				postNotificationName("MWM_EVENT_TRANSACTION_CHANGED", aTransaction);
			}


			// sync transaction status
			if (transactionStatus.intValue() != aTransaction.getStatus()) {

				if (transactionStatus == 1) {
					this.unclearTransaction(aTransaction);
				}
				else if (transactionStatus == 2) {
					this.clearTransaction(aTransaction);
				}
			}

				// Transfer branches already set their own exchange rates, so the generic rate must
				// not overwrite them.
				if (transactionType.equals("Transfer deposit transaction") ==false && transactionType.equals("Transfer withdaw transaction") == false) {

					if(transactionExcRate != null)
						aTransaction.setCurrencyExchangeRate(transactionExcRate);
				}

				// These common fields are applied after every type branch, so they override values
				// a branch may have set.
				aTransaction.setFee(fee);
				aTransaction.setOriginalFee(originalFee);
				aTransaction.setOriginalFeeCurrency(originalFeeCurrency);

				aTransaction.setSymbol(symbol);
				aTransaction.setNumberOfShares(numberOfShares);
				aTransaction.setPricePerShare(pricePerShare);
				aTransaction.setInvestmentSymbol(investmentSymbol);

				// set investment holding
				if (symbol != null && symbol.length() > 0)
				{
					// The holding is looked up on the command's account, but a new one is created
					// on the transaction's account.
					InvestmentHolding holding = account.investmentHoldingForSymbol(symbol);
					if (holding == null) {

						holding = this.createInvestmentHoldingForAccount( aTransaction.getAccount(),  aTransaction.getSymbol());
					}

					aTransaction.setInvestmentHolding(holding);

				}
				else {
					aTransaction.setInvestmentHolding(null);
				}

			aTransaction.setFlags(transactionFlags);
			aTransaction.setIsVoidCheque(isVoidChequeNumber);

			aTransaction.setMarkedAsNewSinceDate(markedAsNewSinceDate);

			aTransaction.setAutoSkipLinkedScheduledTransactionGID(autoSkipLinkedScheduledTransactionGID);

			if (objectCreationDate != null)
				aTransaction.setObjectCreationDate(objectCreationDate.longValue());

			// A single final save persists all the setters above. The restored balances are
			// written afterwards, so they are the ones that persist.
			updateEntity(aTransaction);

			// restore the recipient account balances
			if (recipientAccount != null)
			{

				// The balances captured before the edit are written back. This undoes balance
				// changes the transfer edit made on the other account.
				recipientAccount.setBallance(recipientAccountBallance);
				recipientAccount.setOpeningBalance(recipientAccountOpeningBalance);

				updateEntity(recipientAccount);

				this.postNotificationName("MWM_EVENT_ACCOUNT_BALLANCE_CHANGED", recipientAccount);

			}

			//enable negative ballance notification
			enableSyncAccountNegativeBalanceNotification();


			if (aTransaction != null)
				result = true;
		}

		return result;

	}

	/**
	 * Both paths are canonicalized, which resolves ".." and symbolic links. The base always ends
	 * with a separator, so a sibling directory such as "images2" is not accepted as inside
	 * "images".
	 */
	private static boolean isPathInsideDirectory(String directory, String path) throws IOException {
		String base = new File(directory).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Set only by enableBudgetWarningNotification. No reader appears in this class.
	 */
	private boolean isBudgetWarningEnabled;

	private void enableBudgetWarningNotification() {
		isBudgetWarningEnabled = true;
	}

}

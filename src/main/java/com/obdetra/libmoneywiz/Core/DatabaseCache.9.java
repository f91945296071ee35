package com.obdetra.libmoneywiz.Core;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.AccountBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.AccountGroup;
import com.obdetra.libmoneywiz.Core.CoreData.AppSettings;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.Category;
import com.obdetra.libmoneywiz.Core.CoreData.CategoryAssigment;
import com.obdetra.libmoneywiz.Core.CoreData.CommonSettings;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.CoreData.CustomFormsOption;
import com.obdetra.libmoneywiz.Core.CoreData.Image;
import com.obdetra.libmoneywiz.Core.CoreData.Investment.InvestmentHolding;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagSTHandlerLink;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagTransactionLink;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class DatabaseCache {
	public List<User> arrayCachedUsers = null;
	public List<CommonSettings> arrayCachedCommonSettings = null;
	public List<Category> arrayCachedCategories = null;
	public List<Account> arrayCachedAccounts = null;
	public List<AppSettings> arrayCachedAppSettings = null;
	public List<StringHistoryItem> arrayCachedStringHistoryItem = null;
	public List<Budget> arrayCachedBudgets = null;
	public List<WithdrawRefundTransactionLink> arrayCachedWithdrawRefundTransactionLinks = null;
	public List<Payee> arrayCachedPayees = null;
	public List<Transaction> arrayCachedTransactions = null;
	public TreeMap<Long, TreeMap<Long, AccountBudgetLink> > mapCachedAccountBudgetLinks = null;
	public List<TreeMap<Long, TreeMap<Long, CategoryAssigment> > > mapCachedCategoryAssigments = null;
	public List<ScheduledTransactionHandler> arrayCachedScheduledTransactionHandlers = null;
	public List<TreeMap<Long, TreeMap<Long, TransactionBudgetLink> > > mapCachedTransactionBudgetLinks = null;
	public List<Image> arrayCachedImages = null;
	public List<CreditCard> arrayCachedCreditCards = null;
	public List<CustomFormsOption> arrayCachedCustomFormsOptions = null;
	public List<AccountGroup> arrayCachedAccountGroups = null;
	public List<OnlineBankAccount> arrayCachedOnlineBankAccounts = null;
	public List<OnlineBank> arrayCachedOnlineBanks = null;
	public List<OnlineBankUser> arrayCachedOnlineBankUsers = null;
	public List<Tag> arrayCachedTags = null;
	public List<TagTransactionLink> arrayCachedTagTransactionLinks = null;
	public List<TagSTHandlerLink> arrayCachedTagSTHandlerLinks = null;
	public List<InvestmentHolding> arrayCachedInvestmentHoldings = null;
	public List<SyncCommand> arrayCachedSyncCommands = null;

	/**
	 * Routes an updated object to the matching cache by its simple class name. It marks
	 * objectWasUpdated and swaps it into that cache. Returns true when a branch was taken. An
	 * object whose type has no branch is left unmarked, and the method returns false.
	 */
	public boolean updateCacheObject(Object object_) {
		String type = object_.getClass().getSimpleName();
		// Names containing "$" are matched on the part before it, so "Account$1" is handled as
		// "Account". A name that starts with "$" is kept whole.
		if (type.indexOf("$") > 0)
			type = type.substring(0, type.indexOf("$"));
		boolean yes = false;

		// For the earlier types, the branch is taken only when that cache is loaded. Otherwise the
		// object is not marked and false is returned.
		if (type.equals("User") && arrayCachedUsers != null) { yes = true; ((User)object_).objectWasUpdated = true; updateUser((User)object_); }
		else if (type.equals("CommonSettings") && arrayCachedCommonSettings != null) { yes = true; CommonSettings CS = (CommonSettings)object_; if (CS != null){CS.objectWasUpdated = true; updateCommonSetting(CS);} }
		else if (type.equals("Category") && arrayCachedCategories != null) { yes = true; ((Category)object_).objectWasUpdated = true; updateCategory((Category)object_); }
		else if (type.equals("Account") && arrayCachedAccounts != null) { yes = true; ((Account)object_).objectWasUpdated = true; updateAccount((Account)object_); }
		else if (type.equals("AppSettings") && arrayCachedAppSettings != null) { yes = true; ((AppSettings)object_).objectWasUpdated = true; updateAppSettings((AppSettings)object_); }
		else if (type.equals("StringHistoryItem") && arrayCachedStringHistoryItem != null) { yes = true; ((StringHistoryItem)object_).objectWasUpdated = true; updateStringHistoryItem((StringHistoryItem)object_); }
		else if (type.equals("Budget") && arrayCachedBudgets != null) { yes = true; ((Budget)object_).objectWasUpdated = true; updateBudget((Budget)object_); }
		else if (type.equals("WithdrawRefundTransactionLink") && arrayCachedWithdrawRefundTransactionLinks != null) { yes = true; ((WithdrawRefundTransactionLink)object_).objectWasUpdated = true; updateWithdrawRefundTransactionLink((WithdrawRefundTransactionLink)object_); }
		else if (type.equals("AccountBudgetLink") && mapCachedAccountBudgetLinks != null) { yes = true; ((AccountBudgetLink)object_).objectWasUpdated = true; updateAccountBudgetLink((AccountBudgetLink)object_); }
		else if (type.equals("Payee") && arrayCachedPayees != null) { yes = true; ((Payee)object_).objectWasUpdated = true; updatePayee((Payee)object_); }
		else if (type.equals("Transaction") && arrayCachedTransactions != null) { yes = true; ((Transaction)object_).objectWasUpdated = true; updateTransaction((Transaction)object_); }
		else if (type.equals("CategoryAssigment") && mapCachedCategoryAssigments != null) { yes = true; ((CategoryAssigment)object_).objectWasUpdated = true; updateCategoryAssigment((CategoryAssigment)object_); }
		else if (type.equals("ScheduledTransactionHandler") && arrayCachedScheduledTransactionHandlers != null) { yes = true; ((ScheduledTransactionHandler)object_).objectWasUpdated = true; updateScheduledTransactionHandler((ScheduledTransactionHandler)object_); }
		else if (type.equals("TransactionBudgetLink") && mapCachedTransactionBudgetLinks != null) { TransactionBudgetLink TBL = (TransactionBudgetLink)object_; TBL.objectWasUpdated = true; updateTransactionBudgetLink(TBL); yes = true;}
		else if (type.equals("SyncCommand") && arrayCachedSyncCommands != null) { SyncCommand SC = (SyncCommand)object_; SC.objectWasUpdated = true; updateSyncCommand(SC); yes = true; }
		else if (type.equals("CreditCard") && arrayCachedCreditCards != null) { CreditCard obj = (CreditCard)object_; obj.objectWasUpdated = true; updateCreditCard(obj); yes = true; }
		else if (type.equals("CustomFormsOption") && arrayCachedCustomFormsOptions != null) { CustomFormsOption obj = (CustomFormsOption)object_; obj.objectWasUpdated = true; updateCustomFormsOption(obj); yes = true; }
		else if (type.equals("AccountGroup") && arrayCachedAccountGroups != null) { AccountGroup obj = (AccountGroup)object_; obj.objectWasUpdated = true; updateAccountGroup(obj); yes = true; }
		else if (type.equals("OnlineBankAccount")) { OnlineBankAccount obj = (OnlineBankAccount) object_; obj.objectWasUpdated = true; updateOnlineBankAccount(obj); yes = true; }
		else if (type.equals("OnlineBank")) { OnlineBank obj = (OnlineBank) object_; obj.objectWasUpdated = true; updateOnlineBank(obj); yes = true; }
		else if (type.equals("OnlineBankUser")) { OnlineBankUser obj = (OnlineBankUser) object_; obj.objectWasUpdated = true; updateOnlineBankUser(obj); yes = true;}
		else if (type.equals("Image")) { Image obj = (Image)object_; obj.objectWasUpdated = true; updateImage(obj); yes = true;}
		else if (type.equals("Tag")) { Tag obj = (Tag)object_; obj.objectWasUpdated = true; updateTag(obj); yes = true;}
		else if (type.equals("TagTransactionLink")){ TagTransactionLink TLL = (TagTransactionLink)object_; TLL.objectWasUpdated = true; updateTagTransactionLink(TLL); yes = true;}
		else if (type.equals("TagSTHandlerLink")){ TagSTHandlerLink TSH = (TagSTHandlerLink)object_; TSH.objectWasUpdated = true; updateTagSTHandlerLink(TSH); yes = true;}
        else if (type.equals("InvestmentHolding")) {InvestmentHolding IH = (InvestmentHolding)object_;IH.objectWasUpdated = true;updateInvestmentHolding(IH);yes = true;}
		return yes;
	}

	/**
	 * Only AccountGroup is handled here, and only while its cache is loaded. Every other type
	 * returns false without being marked.
	 */
	public boolean updateCacheObjectId(Object object_, Long oId) {
		String type = object_.getClass().getSimpleName();
		if (type.indexOf("$") > 0)
			type = type.substring(0, type.indexOf("$"));
		boolean yes = false;

		if (type.equals("AccountGroup") && arrayCachedAccountGroups != null) {
			yes = true; ((AccountGroup)object_).objectWasUpdated = true; updateAccountGroupId( (AccountGroup)object_, oId);
		}

		return yes;
	}

	public void updateCategory(Category category) {
		if (arrayCachedCategories == null) return;
		synchronized (arrayCachedCategories) {
			// Ids are compared as long values, so two distinct Long objects with the same id still
			// match. Only the first match is replaced, and an unknown id adds nothing.
			for (int i = 0; i < arrayCachedCategories.size(); i++) {
				if (arrayCachedCategories.get(i).getId().longValue() == category.getId().longValue()) {
					
					arrayCachedCategories.set(i, category);
					break;
				}
			}
			if (arrayCachedCategories.size() > 0) {
				// The list is re-sorted by id and replaced with a new ArrayList. Callers holding
				// the old list reference keep seeing the old object, not the re-sorted copy.
				List<Category> result = ArrayHelper.sortCategoryArray(arrayCachedCategories,"id", true);
				ArrayList<Category> arrayResult = new ArrayList<Category>();
				arrayResult.addAll(result);
				arrayCachedCategories = arrayResult;
			}			
		}
		
	}

	public void updateCategoryAssigment(CategoryAssigment obj) {
		if (mapCachedCategoryAssigments == null) return;
		synchronized (mapCachedCategoryAssigments) {
		
			
			// Only the first inner map whose values contain the object is changed, and the method
			// then returns. An object found nowhere leaves every map untouched.
			for(TreeMap<Long, TreeMap<Long, CategoryAssigment> >tree : mapCachedCategoryAssigments) {
			
				for(TreeMap<Long, CategoryAssigment> sub : tree.values()) {
					Collection<CategoryAssigment> values = sub.values();
					
					if (values.contains(obj)) {
						// Removing through the values view drops the old entry, which may sit
						// under a different key. The object is then stored again under its current
						// category id, so a changed category id moves it to the new key.
						values.remove(obj);
					
						sub.put(obj.getCategoryId(), obj);
						
						return;
					}
				}	
			}
			
		}
	}

	public void updateCreditCard(CreditCard cc) {
		if (arrayCachedCreditCards == null) return;
		synchronized (arrayCachedCreditCards) {
			for (int i = 0; i < arrayCachedCreditCards.size(); i++) {
				if (arrayCachedCreditCards.get(i).getId().longValue() == cc.getId().longValue()) {
					arrayCachedCreditCards.set(i, cc);
					break;
				}
			}
			if (arrayCachedCreditCards.size() > 0) {
				// The list is re-sorted in place after each replacement, so its order stays
				// consistent with CreditCard.comparator.
				Collections.sort(arrayCachedCreditCards, CreditCard.comparator);
			}
		}
	}

	public void updateCustomFormsOption(CustomFormsOption obj) {
		if (arrayCachedCustomFormsOptions == null) return;
		synchronized (arrayCachedCustomFormsOptions) {
			for (int i = 0; i < arrayCachedCustomFormsOptions.size(); i++) {
				if (arrayCachedCustomFormsOptions.get(i).getId().longValue() == obj.getId().longValue()) {
					arrayCachedCustomFormsOptions.set(i, obj);
					break;
				}
			}
			if (arrayCachedCustomFormsOptions.size() > 0) {
				// Re-sorting in place keeps the list ordered by CustomFormsOption.comparator after
				// the replaced entry changes.
				Collections.sort(arrayCachedCustomFormsOptions, CustomFormsOption.comparator);
			}
		}
	}

	public void updateImage(Image obj) {
		if (arrayCachedImages == null) return;
		synchronized (arrayCachedImages)
		{
			// The binary search assumes arrayCachedImages is already sorted by Image.comparator;
			// an image not found (negative index) is left out rather than inserted.
			int i =  Collections.binarySearch( arrayCachedImages, obj,  Image.comparator);
			if (i >= 0)
				arrayCachedImages.set(i, obj);
		}
	}

    void updateInvestmentHolding(InvestmentHolding obj) {
        if (arrayCachedInvestmentHoldings == null) return;
        synchronized (arrayCachedInvestmentHoldings) {
            // This list is not re-sorted after a replacement, so its order stays as it was loaded.
            for (int i = 0; i < arrayCachedInvestmentHoldings.size(); i++) {
                if (arrayCachedInvestmentHoldings.get(i).getId().longValue() == obj.getId().longValue()) {
                    arrayCachedInvestmentHoldings.set(i, obj);
                    break;
                }
            }
        }
    }

	public void updateOnlineBank(OnlineBank obj) {
		if (arrayCachedOnlineBanks == null) return;
		synchronized (arrayCachedOnlineBanks) {
			// This replaces the first entry with an equal id. A bank not already cached is not
			// added.
			for (int i = 0; i < arrayCachedOnlineBanks.size(); i++) {
				if (arrayCachedOnlineBanks.get(i).getId().longValue() == obj.getId().longValue()) {
					arrayCachedOnlineBanks.set(i, obj);
					break;
				}
			}
		}
	}

	public void updateOnlineBankAccount(OnlineBankAccount obj) {
		if (arrayCachedOnlineBankAccounts == null) return;
		synchronized (arrayCachedOnlineBankAccounts) {
			for (int i = 0; i < arrayCachedOnlineBankAccounts.size(); i++) {
				if (arrayCachedOnlineBankAccounts.get(i).getId().longValue() == obj.getId().longValue()) {
					arrayCachedOnlineBankAccounts.set(i, obj);
					break;
				}
			}
		}
	}

	public void updateOnlineBankUser(OnlineBankUser obj) {
		if (arrayCachedOnlineBankUsers == null)	return;
		synchronized (arrayCachedOnlineBankUsers)
		{
			// This replaces the first entry with an equal id and does not re-sort the list.
			for (int i = 0; i < arrayCachedOnlineBankUsers.size(); i++)	{
				if (arrayCachedOnlineBankUsers.get(i).getId().longValue() == obj.getId().longValue())
				{
					arrayCachedOnlineBankUsers.set(i, obj);
					break;
				}
			}
		}

	}

	public void updatePayee(Payee obj) {
		if (arrayCachedPayees == null) return;
		synchronized (arrayCachedPayees) {
			for (int i = 0; i < arrayCachedPayees.size(); i++) {
				if (arrayCachedPayees.get(i).getId().longValue() == obj.getId().longValue()) {
					arrayCachedPayees.set(i, obj);
					break;
				}
			}
			if (arrayCachedPayees.size() > 0) {
				// The replaced payee is re-sorted by name into a new ArrayList that takes the
				// place of the field. References held elsewhere to the previous list are not
				// updated.
				List<Payee> result = ArrayHelper.sortPayeeArray(arrayCachedPayees,"name", true);
				ArrayList<Payee> arrayResult = new ArrayList<Payee>();
				arrayResult.addAll(result);
				arrayCachedPayees = arrayResult;
			}
			
		}
		
	}

	public void updateScheduledTransactionHandler(ScheduledTransactionHandler obj) {
		if (arrayCachedScheduledTransactionHandlers == null) return;
		synchronized (arrayCachedScheduledTransactionHandlers) {
			// This replaces by id only. An unknown handler is left out of the cache.
			for (int i = 0; i < arrayCachedScheduledTransactionHandlers.size(); i++) {
				if (arrayCachedScheduledTransactionHandlers.get(i).getId().longValue() == obj.getId().longValue()) {
					arrayCachedScheduledTransactionHandlers.set(i, obj);
					break;
				}
			}
		}
		
	}

	public void updateStringHistoryItem(StringHistoryItem obj) {
		if (arrayCachedStringHistoryItem == null) return;
		synchronized (arrayCachedStringHistoryItem) {
			for (int i = 0; i < arrayCachedStringHistoryItem.size(); i++) {
				if (arrayCachedStringHistoryItem.get(i).getId().longValue() == obj.getId().longValue()) {
					arrayCachedStringHistoryItem.set(i, obj);
					break;
				}
			}
		}
	}

    public void updateSyncCommand(SyncCommand obj) {
        if (arrayCachedSyncCommands == null) return;
        synchronized (arrayCachedSyncCommands) {
            // The binary search assumes arrayCachedSyncCommands is kept sorted by
            // SyncCommand.comparator. A command that is not found is ignored, not inserted.
            int i = Collections.binarySearch(arrayCachedSyncCommands, obj, SyncCommand.comparator);
            if (i >= 0) {
                arrayCachedSyncCommands.set(i, obj);
            }
        }
    }
	
	public void updateTag(Tag tag) {
		if (arrayCachedTags == null) return;
		synchronized (arrayCachedTags) {
			for (int i =0; i < arrayCachedTags.size(); i++) {
				// Matching uses Tag.equals, not an id comparison, so the rule for what counts as
				// the same tag lives in Tag.
				if (arrayCachedTags.get(i).equals(tag)) {
					arrayCachedTags.set(i, tag);
					break;
				}
			}
		}
	}

	public void updateTagSTHandlerLink(TagSTHandlerLink obj) {
		if (arrayCachedTagSTHandlerLinks == null) return;
		synchronized (arrayCachedTagSTHandlerLinks) {
			for (int i =0; i < arrayCachedTagSTHandlerLinks.size(); i++) {
				// Matching relies on TagSTHandlerLink.equals to decide which cached entry is
				// replaced.
				if (arrayCachedTagSTHandlerLinks.get(i).equals(obj)) {
					arrayCachedTagSTHandlerLinks.set(i, obj);
					break;
				}
			}
		}
	}

	public void updateTagTransactionLink(TagTransactionLink obj) {
		if (arrayCachedTagTransactionLinks == null) return;
		synchronized (arrayCachedTagTransactionLinks) {
			for (int i =0; i < arrayCachedTagTransactionLinks.size(); i++) {
				// Matching relies on TagTransactionLink.equals to decide which cached entry is
				// replaced.
				if (arrayCachedTagTransactionLinks.get(i).equals(obj)) {
					arrayCachedTagTransactionLinks.set(i, obj);
					break;
				}
			}
		}
	}

	public void updateTransaction(Transaction obj) {
		if (arrayCachedTransactions == null) return;
		
		synchronized (arrayCachedTransactions)
		{
			// The binary search assumes arrayCachedTransactions is already sorted by
			// Transaction.comparator. A negative result means no match, and the transaction is not
			// added.
			int i =  Collections.binarySearch( arrayCachedTransactions, obj,  Transaction.comparator);
			if (i >= 0)
				arrayCachedTransactions.set(i, obj);
		}
	}

    public void updateUser(User obj) {
		if (arrayCachedUsers == null) return;
		synchronized (arrayCachedUsers) {
			// This replaces by id only. An unknown user is not appended.
			for (int i = 0; i < arrayCachedUsers.size(); i++) {
				if (arrayCachedUsers.get(i).getId().longValue() == obj.getId().longValue()) {
					arrayCachedUsers.set(i, obj);
					break;
				}
			}
		}
	}

	public void updateWithdrawRefundTransactionLink(WithdrawRefundTransactionLink obj) {
		if (arrayCachedWithdrawRefundTransactionLinks == null) return;
		synchronized (arrayCachedWithdrawRefundTransactionLinks) {
			// This replaces by id. An unknown link is not appended.
			for (int i = 0; i < arrayCachedWithdrawRefundTransactionLinks.size(); i++) {
				if (arrayCachedWithdrawRefundTransactionLinks.get(i).getId().longValue()== obj.getId().longValue()) {
					arrayCachedWithdrawRefundTransactionLinks.set(i, obj);
					break;
				}
			}
		}

	}
	

}

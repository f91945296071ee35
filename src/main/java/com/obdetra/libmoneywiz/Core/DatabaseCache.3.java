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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * In-memory cache of loaded entities. Each field stays null until filled, and every method here
 * treats null as "nothing cached" and does nothing.
 */
public class DatabaseCache
{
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
    /**
     * Maps keyed by id, each holding an inner map of links keyed by id. Links are removed only
     * through the inner maps.
     */
    public TreeMap<Long,TreeMap<Long,AccountBudgetLink>> mapCachedAccountBudgetLinks = null;
    /**
     * A list of two-level maps. Each list slot holds its own map of inner maps.
     */
    public List<TreeMap<Long,TreeMap<Long, CategoryAssigment>>> mapCachedCategoryAssigments = null;
    public List<ScheduledTransactionHandler> arrayCachedScheduledTransactionHandlers = null;
    /**
     * List slots are chosen by TransactionBudgetLinkTypeEnum values; the two budget methods below
     * read the TBL_BUDGET and TBL_PAST_PERIODS_BUDGET slots.
     */
    public List<TreeMap<Long,TreeMap<Long, TransactionBudgetLink>>> mapCachedTransactionBudgetLinks = null;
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
     * Removes one cached entity from the cache collection matching its class. Most lists match by
     * id; categories and transactions use a sorted search; link maps match by equals. Each branch
     * holds the lock of the collection it changes, so other code touching these collections should
     * synchronize on the same objects. Reassigning a cache field while it is in use breaks this
     * locking, because callers would lock different instances.
     */
    public boolean deleteCacheObject(Object object)
    {
        // Dispatch is by the simple class name, not by instanceof, so a subclass with a different
        // simple name matches no branch and the method returns false. A null argument throws
        // NullPointerException here.
        String objectClassName = object.getClass().getSimpleName();
        boolean foundAndRemoved = false;
        // A name with "$" after its first character is cut at the "$", so "Transaction$1" is
        // handled as "Transaction". A leading "$" (index 0) is left as it is.
        if(objectClassName.indexOf("$") > 0)
            objectClassName = objectClassName.substring(0,objectClassName.indexOf("$"));
                
        if(objectClassName.equals("User"))
        {
            User foundObject = (User)object;
            if(null != this.arrayCachedUsers)
            {
                synchronized(this.arrayCachedUsers)
                {
                    for(User obj:arrayCachedUsers)
                    {
                        // Ids are compared as primitive longs, so two distinct Long objects with
                        // the same value match. A null id on either side throws
                        // NullPointerException.
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedUsers.remove(obj);
                            foundAndRemoved = true;
                            // The break right after remove is required. Continuing the for-each
                            // over a list just changed would throw ConcurrentModificationException
                            // on the next step with standard lists. Only the first element with a
                            // matching id is removed.
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("CommonSettings"))
        {
            CommonSettings foundObject = (CommonSettings)object;
            if(null != this.arrayCachedCommonSettings)
            {
                synchronized(this.arrayCachedCommonSettings)
                {
                    for(CommonSettings obj:arrayCachedCommonSettings)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedCommonSettings.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("Category"))
        {
            Category foundObject = (Category)object;
            if(null != this.arrayCachedCategories)
            {
                synchronized(this.arrayCachedCategories)
                {
                    // Find index of object with this value
                    final int objectIndex = Collections.binarySearch(arrayCachedCategories, foundObject, Category.comparator);
                    if(objectIndex >= 0){
                    // If this object is still in List, remove it
                    arrayCachedCategories.remove(foundObject);
                    foundAndRemoved = true;
                    }
                }
            }
        }
        else if(objectClassName.equals("SyncCommand"))
        {
            SyncCommand foundObject = (SyncCommand)object;
            if(null != this.arrayCachedSyncCommands)
            {
                synchronized(this.arrayCachedSyncCommands)
                {
                    for(SyncCommand obj:arrayCachedSyncCommands)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedSyncCommands.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("Transaction"))
        {
            Transaction foundObject = (Transaction)object;
            if(null != this.arrayCachedTransactions)
            {
                synchronized(this.arrayCachedTransactions)
                {
                    // Find index of object with this value
                    int objectIndex = Collections.binarySearch(arrayCachedTransactions, foundObject, Transaction.comparator);
                    if(objectIndex >= 0){
                    // If this object is still in List, remove it
                    arrayCachedTransactions.remove(foundObject);
                    foundAndRemoved = true;
                    }
                }
            }
        }
        else if(objectClassName.equals("Account"))
        {
            Account foundObject = (Account)object;
            if(null != this.arrayCachedAccounts)
            {
                synchronized(this.arrayCachedAccounts)
                {
                    for(Account obj:arrayCachedAccounts)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedAccounts.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("AppSettings"))
        {
            AppSettings foundObject = (AppSettings)object;
            if(null != this.arrayCachedAppSettings)
            {
                synchronized(this.arrayCachedAppSettings)
                {
                    for(AppSettings obj:arrayCachedAppSettings)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedAppSettings.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("StringHistoryItem"))
        {
            StringHistoryItem foundObject = (StringHistoryItem)object;
            if(null != this.arrayCachedStringHistoryItem)
            {
                synchronized(this.arrayCachedStringHistoryItem)
                {
                    for(StringHistoryItem obj:arrayCachedStringHistoryItem)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedStringHistoryItem.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("AccountBudgetLink"))
        {
            AccountBudgetLink foundObject = (AccountBudgetLink)object;
            if(null != this.mapCachedAccountBudgetLinks)
            {
                synchronized(this.mapCachedAccountBudgetLinks)
                {
                    // The outer map is keyed first and then holds inner maps of links. The link is
                    // looked up by equals in each inner map's values view until one holds it.
                    for(TreeMap<Long,AccountBudgetLink> objects: mapCachedAccountBudgetLinks.values())
                    {
                        Collection<AccountBudgetLink> links = objects.values();
                        if(links.contains(foundObject))
                        {
                            // Removing through values() also removes the entry from the inner
                            // TreeMap, since the view is backed by the map. Only the first equal
                            // link is removed.
                            links.remove(foundObject);
                            // This returns at once rather than setting foundAndRemoved, so the
                            // lock is released on return. Reaching the end of the loops without a
                            // match falls through and returns false.
                            return true;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("Budget"))
        {
            Budget foundObject = (Budget)object;
            if(null != this.arrayCachedBudgets)
            {
                synchronized(this.arrayCachedBudgets)
                {
                    for(Budget obj:arrayCachedBudgets)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedBudgets.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("WithdrawRefundTransactionLink"))
        {
            WithdrawRefundTransactionLink foundObject = (WithdrawRefundTransactionLink)object;
            if(null != this.arrayCachedWithdrawRefundTransactionLinks)
            {
                synchronized(this.arrayCachedWithdrawRefundTransactionLinks)
                {
                    for(WithdrawRefundTransactionLink obj:arrayCachedWithdrawRefundTransactionLinks)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedWithdrawRefundTransactionLinks.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("Payee"))
        {
            Payee foundObject = (Payee)object;
            if(null != this.arrayCachedPayees)
            {
                synchronized(this.arrayCachedPayees)
                {
                    for(Payee obj:arrayCachedPayees)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedPayees.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("CategoryAssigment"))
        {
            CategoryAssigment foundObject = (CategoryAssigment)object;
            if(null != this.mapCachedCategoryAssigments)
            {
                synchronized(this.mapCachedCategoryAssigments)
                {
                    // Every map in the list is searched, so a CategoryAssigment is found whichever
                    // slot it was filed under. contains and remove both use equals.
                    for(TreeMap<Long,TreeMap<Long,CategoryAssigment>> list1:this.mapCachedCategoryAssigments)
                    {
                        for(TreeMap<Long,CategoryAssigment> list2:list1.values())
                        {
                            Collection<CategoryAssigment> dictionary = list2.values();
                            if(dictionary.contains(foundObject))
                            {
                                // The removal goes through the backed values view and updates the
                                // inner map directly. Inner maps left empty are not pruned.
                                dictionary.remove(foundObject);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("TransactionBudgetLink"))
        {
            TransactionBudgetLink foundObject = (TransactionBudgetLink)object;
            if(null != this.mapCachedTransactionBudgetLinks)
            {
                synchronized(this.mapCachedTransactionBudgetLinks)
                {
                    // As with category assignments, every slot of the list is searched and the
                    // first inner map holding an equal link loses it.
                    for(TreeMap<Long,TreeMap<Long,TransactionBudgetLink>> list1 : mapCachedTransactionBudgetLinks)
                    {
                        for(TreeMap<Long,TransactionBudgetLink> list2 : list1.values())
                        {
                            Collection<TransactionBudgetLink> links = list2.values();
                            if(links.contains(foundObject))
                            {
                                links.remove(foundObject);
                                // Returning here skips the shared return at the end, which is fine
                                // because the map branches never set foundAndRemoved.
                                return true;
                            }
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("ScheduledTransactionHandler"))
        {
            ScheduledTransactionHandler foundObject = (ScheduledTransactionHandler)object;
            if(null != this.arrayCachedScheduledTransactionHandlers)
            {
                synchronized(this.arrayCachedScheduledTransactionHandlers)
                {
                    for(ScheduledTransactionHandler obj:arrayCachedScheduledTransactionHandlers)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedScheduledTransactionHandlers.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("CreditCard"))
        {
            CreditCard foundObject = (CreditCard)object;
            if(null != this.arrayCachedCreditCards)
            {
                synchronized(this.arrayCachedCreditCards)
                {
                    for(CreditCard obj:arrayCachedCreditCards)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedCreditCards.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("CustomFormsOption"))
        {
            CustomFormsOption foundObject = (CustomFormsOption)object;
            if(null != this.arrayCachedCustomFormsOptions)
            {
                synchronized(this.arrayCachedCustomFormsOptions)
                {
                    for(CustomFormsOption obj:arrayCachedCustomFormsOptions)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedCustomFormsOptions.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("AccountGroup"))
        {
            AccountGroup foundObject = (AccountGroup)object;
            if(null != this.arrayCachedAccountGroups)
            {
                synchronized(this.arrayCachedAccountGroups)
                {
                    for(AccountGroup obj:arrayCachedAccountGroups)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedAccountGroups.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("OnlineBankAccount"))
        {
            OnlineBankAccount foundObject = (OnlineBankAccount)object;
            if(null != this.arrayCachedOnlineBankAccounts)
            {
                synchronized(this.arrayCachedOnlineBankAccounts)
                {
                    for(OnlineBankAccount obj:arrayCachedOnlineBankAccounts)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedOnlineBankAccounts.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("OnlineBank"))
        {
            OnlineBank foundObject = (OnlineBank)object;
            if(null != this.arrayCachedOnlineBanks)
            {
                synchronized(this.arrayCachedOnlineBanks)
                {
                    for(OnlineBank obj:arrayCachedOnlineBanks)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedOnlineBanks.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("OnlineBankUser"))
        {
            OnlineBankUser foundObject = (OnlineBankUser)object;
            if(null != this.arrayCachedOnlineBankUsers)
            {
                synchronized(this.arrayCachedOnlineBankUsers)
                {
                    for(OnlineBankUser obj:arrayCachedOnlineBankUsers)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedOnlineBankUsers.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("Image"))
        {
            Image foundObject = (Image)object;
            if(null != this.arrayCachedImages)
            {
                synchronized(this.arrayCachedImages)
                {
                    for(Image obj:arrayCachedImages)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedImages.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("Tag"))
        {
            Tag foundObject = (Tag)object;
            if(null != this.arrayCachedTags)
            {
                synchronized(this.arrayCachedTags)
                {
                    for(Tag obj:arrayCachedTags)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedTags.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("TagTransactionLink"))
        {
            TagTransactionLink foundObject = (TagTransactionLink)object;
            if(null != this.arrayCachedTagTransactionLinks)
            {
                synchronized(this.arrayCachedTagTransactionLinks)
                {
                    for(TagTransactionLink obj:arrayCachedTagTransactionLinks)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedTagTransactionLinks.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("TagSTHandlerLink"))
        {
            TagSTHandlerLink foundObject = (TagSTHandlerLink)object;
            if(null != this.arrayCachedTagSTHandlerLinks)
            {
                synchronized(this.arrayCachedTagSTHandlerLinks)
                {
                    for(TagSTHandlerLink obj:arrayCachedTagSTHandlerLinks)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedTagSTHandlerLinks.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        else if(objectClassName.equals("InvestmentHolding"))
        {
            InvestmentHolding foundObject = (InvestmentHolding)object;
            if(null != this.arrayCachedInvestmentHoldings)
            {
                synchronized(this.arrayCachedInvestmentHoldings)
                {
                    for(InvestmentHolding obj:arrayCachedInvestmentHoldings)
                    {
                        if(obj.getId().longValue() == foundObject.getId().longValue())
                        {
                            arrayCachedInvestmentHoldings.remove(obj);
                            foundAndRemoved = true;
                            break;
                        }
                    }
                }
            }
        }
        
        // This is true only when an element was actually removed from one of the lists. An unknown
        // class name, a null cache list or no match all give false.
        return foundAndRemoved;
    }

    /**
     * Drops every past-period transaction link held for this budget in one step by removing the
     * whole inner map under the budget's id.
     */
    void deletePastPeriodsTransactionsLinksFromBudget(Budget budget)
    {
        if(null != this.mapCachedTransactionBudgetLinks)
        {
            synchronized(this.mapCachedTransactionBudgetLinks)
            {
                // The slot for this link type is read while the list lock is held, so nothing else
                // holding that lock changes it between the get and the removal.
                TreeMap<Long,TreeMap<Long,TransactionBudgetLink>> tempDict = this.mapCachedTransactionBudgetLinks.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_PAST_PERIODS_BUDGET);
                // containsKey uses the TreeMap key order on Long, so an equal id value matches
                // even with a different Long instance. When the id is absent nothing changes.
                if(tempDict.containsKey(budget.getId()))
                {
                    tempDict.remove(budget.getId());
                }
            }
        }
    }

    /**
     * Same as the method above but for the current-budget slot, TBL_BUDGET. Both leave the other
     * slot untouched.
     */
    void deleteTransactionBudgetLinkFromBudget(Budget budget)
    {
        if(null != this.mapCachedTransactionBudgetLinks)
        {
            synchronized(this.mapCachedTransactionBudgetLinks)
            {
                TreeMap<Long,TreeMap<Long,TransactionBudgetLink>> tempDict = this.mapCachedTransactionBudgetLinks.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_BUDGET);
                if(tempDict.containsKey(budget.getId()))
                {
                    tempDict.remove(budget.getId());
                }
            }
        }
    }

    /**
     * Removes every cached transaction whose account id equals accountId. A null accountId, or a
     * transaction with a null account id, throws NullPointerException.
     */
    public void deleteTransactionsFromAccount(Long accountId)
    {
        if(null != this.arrayCachedTransactions)
        {
            synchronized (this.arrayCachedTransactions)
            {
                // Matches are gathered first and removed after the loop, because removing inside
                // the for-each would throw ConcurrentModificationException.
                List<Transaction> deletedTransactions = new ArrayList<Transaction>();
                for(Transaction transaction: arrayCachedTransactions)
                {
                    if(transaction.getAccountId().longValue() == accountId.longValue())
                    {
                        deletedTransactions.add(transaction);
                    }
                }
                // removeAll uses equals, so any other element equal to a collected transaction is
                // also removed. With no matches the list is left unchanged.
                arrayCachedTransactions.removeAll(deletedTransactions);
            }
        }
    }
}

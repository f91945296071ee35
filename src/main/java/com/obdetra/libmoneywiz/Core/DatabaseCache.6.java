package com.obdetra.libmoneywiz.Core;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBank;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankUser;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.StringHistoryItem;
import com.obdetra.libmoneywiz.Core.CoreData.SyncCommand;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagSTHandlerLink;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagTransactionLink;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Holds cached lists of database objects and the lookup methods that search them
 * for online banks, online bank users, payees, scheduled transaction handlers,
 * string history items, sync commands, tags and tag links.
 */
public class DatabaseCache {
    /**
     * Each cached list is null until it is loaded. Every lookup checks for null and locks the list
     * object itself while iterating, so writers that change a list should hold the same lock.
     */
    public List<StringHistoryItem> arrayCachedStringHistoryItem = null;
    public List<Payee> arrayCachedPayees = null;
    public List<ScheduledTransactionHandler> arrayCachedScheduledTransactionHandlers = null;
    /**
     * Indexed by link type, each entry maps a budget id to its links keyed by a second long.
     */
    public List<TreeMap<Long,TreeMap<Long,TransactionBudgetLink>>> mapCachedTransactionBudgetLinks = null;
    public List<OnlineBank> arrayCachedOnlineBanks = null;
    public List<OnlineBankUser> arrayCachedOnlineBankUsers = null;
    public List<Tag> arrayCachedTags = null;
    public List<TagTransactionLink> arrayCachedTagTransactionLinks = null;
    public List<TagSTHandlerLink> arrayCachedTagSTHandlerLinks = null;
    public List<SyncCommand> arrayCachedSyncCommands = null;

    /**
     * Linear search by id, returning the first match or null when the cache is not loaded. Values
     * are compared with longValue() because == on two Long objects would compare references.
     * onlineBankId must not be null.
     */
    public OnlineBank getOnlineBankById(Long onlineBankId) {
        if (arrayCachedOnlineBanks != null) {
            synchronized (arrayCachedOnlineBanks) {
                for (OnlineBank theOnlineBank : arrayCachedOnlineBanks) {
                    if (theOnlineBank.getId().longValue() == onlineBankId.longValue()) {
                        return theOnlineBank;
                    }
                }
            }
        }

        return null;
    }

    /**
     * GIDs are compared case-insensitively: both sides are lowercased, so "AB12" and "ab12"
     * resolve to the same user. A null gid returns null, and cached users whose GID is null are
     * skipped.
     */
    public OnlineBankUser getOnlineBankUserByGID(String gid) {
        if (gid == null) {
            return null;
        }

        // The argument is lowercased once here, outside the loop, and not again for every entry.
        String aGidLowercase = gid.toLowerCase();

        if (arrayCachedOnlineBankUsers != null) {
            synchronized (arrayCachedOnlineBankUsers) {
                for (OnlineBankUser theTestedOnlineBankUser : arrayCachedOnlineBankUsers) {
                    if ((theTestedOnlineBankUser.getGID() != null) && (theTestedOnlineBankUser.getGID().toLowerCase().equals(aGidLowercase))) {
                        return theTestedOnlineBankUser;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike the bank lookup, a null id is accepted here and returns null.
     */
    public OnlineBankUser getOnlineBankUserForId(Long onlineBankUserId) {
        if (onlineBankUserId == null) {
            return null;
        }

        if (arrayCachedOnlineBankUsers != null) {
            synchronized (arrayCachedOnlineBankUsers) {
                for (OnlineBankUser theTestedOnlineBankUser : arrayCachedOnlineBankUsers) {
                    if (theTestedOnlineBankUser.getId().longValue() == onlineBankUserId.longValue()) {
                        return theTestedOnlineBankUser;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns an empty list, never null, when the cache is not loaded or nothing matches. Banks
     * with a null user id are skipped, and userId must not be null.
     */
    public ArrayList<OnlineBank> getOnlineBanksByUserId(Long userId) {
        ArrayList theOnlineBanksHit = new ArrayList();

        if (arrayCachedOnlineBanks != null) {
            synchronized (arrayCachedOnlineBanks) {
                for (OnlineBank theTestedOnlineBank : arrayCachedOnlineBanks) {
                    if (theTestedOnlineBank.getUserId() != null && theTestedOnlineBank.getUserId().longValue() == userId.longValue()) {
                        theOnlineBanksHit.add(theTestedOnlineBank);
                    }
                }
            }
        }

        return theOnlineBanksHit;
    }

    public ArrayList<OnlineBankUser> getOnlineUsersByBankId(Long bankId) {
        ArrayList theOnlineBankUsersHit = new ArrayList();

        if (arrayCachedOnlineBankUsers != null) {
            synchronized (arrayCachedOnlineBankUsers) {
                for (OnlineBankUser theTestedOnlineBankUser : arrayCachedOnlineBankUsers) {
                    if ((theTestedOnlineBankUser.getOnlineBankId() != null) && (theTestedOnlineBankUser.getOnlineBankId().longValue() == bankId.longValue())) {
                        theOnlineBankUsersHit.add(theTestedOnlineBankUser);
                    }
                }
            }
        }

        return theOnlineBankUsersHit;
    }

    /**
     * Counts the users that getOnlineUsersByBankId would return, without building a list.
     */
    public int getOnlineUsersCountByBankId(Long bankId) {
        int resultCount = 0;

        if (arrayCachedOnlineBankUsers != null) {
            synchronized (arrayCachedOnlineBankUsers) {
                for (OnlineBankUser theTestedOnlineBankUser : arrayCachedOnlineBankUsers) {
                    if ((theTestedOnlineBankUser.getOnlineBankId() != null) && (theTestedOnlineBankUser.getOnlineBankId().longValue() == bankId.longValue())) {
                        resultCount++;
                    }
                }
            }
        }

        return resultCount;
    }

    /**
     * Collects users belonging to any of the given banks in a single pass over the cache. The bank
     * ids are gathered into a set first, so each user costs one hash lookup no matter how many
     * banks are passed. Users whose bank id is null never match, because bank ids come from
     * getId().
     */
    public ArrayList<OnlineBankUser> getOnlineUsers_byOnlineBanks(List<OnlineBank> theOnlineBanks) {
        ArrayList<OnlineBankUser> resultOnlineUsers = new ArrayList<OnlineBankUser>();

        if (arrayCachedOnlineBankUsers != null) {
            // The set also drops duplicate banks in the argument, so a user is never added twice.
            Set<Long> requestedBankIds = new HashSet<Long>();

            for (OnlineBank theTestedOnlineBank : theOnlineBanks) {
                requestedBankIds.add(theTestedOnlineBank.getId());
            }

            synchronized (arrayCachedOnlineBankUsers) {
                for (OnlineBankUser theTestedOnlineBankUser : arrayCachedOnlineBankUsers) {
                    // Set.contains compares with Long.equals, so boxed ids of equal value match
                    // even when they are not the same object.
                    if (requestedBankIds.contains(theTestedOnlineBankUser.getOnlineBankId())) {
                        resultOnlineUsers.add(theTestedOnlineBankUser);
                    }
                }
            }
        }

        return resultOnlineUsers;
    }

    /**
     * Returns every link stored for the budget under the past-periods type, in the key order of
     * the inner TreeMap. An unknown budget yields an empty list.
     */
    List<TransactionBudgetLink> getPastPeriodsTransactionsLinksByBudget(Long budgetId) {
        ArrayList<TransactionBudgetLink> resultTransactions = new ArrayList<TransactionBudgetLink>();

        if (mapCachedTransactionBudgetLinks != null) {
            synchronized (mapCachedTransactionBudgetLinks) {
                TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> dictionaryOfTransactionsTotalByBudget = mapCachedTransactionBudgetLinks.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_PAST_PERIODS_BUDGET);
                if (dictionaryOfTransactionsTotalByBudget.containsKey(budgetId)) {
                    TreeMap<Long, TransactionBudgetLink> dictionaryOfTransactionsTotal = dictionaryOfTransactionsTotalByBudget.get(budgetId);
                    resultTransactions.addAll(dictionaryOfTransactionsTotal.values());
                }
            }
        }

        return resultTransactions;
    }

    /**
     * Same case-insensitive GID match as for online bank users. The first matching payee in cache
     * order wins.
     */
    public Payee getPayeeWithGID(String gid) {
        if (gid == null) {
            return null;
        }

        String aGidLowercase = gid.toLowerCase();

        if (arrayCachedPayees != null) {
            synchronized (arrayCachedPayees) {
                for (Payee theTestedPayee : arrayCachedPayees) {
                    if ((theTestedPayee.getGID() != null) && (theTestedPayee.getGID().toLowerCase().equals(aGidLowercase))) {
                        return theTestedPayee;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear search by id. payeeId must not be null.
     */
    public Payee getPayeeWithId(Long payeeId) {
        if (arrayCachedPayees != null) {
            synchronized (arrayCachedPayees) {
                for (Payee theTestedPayee : arrayCachedPayees) {
                    if (theTestedPayee.getId().longValue() == payeeId.longValue()) {
                        return theTestedPayee;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds a user's payee by name, either exactly or ignoring case. Null or empty names return
     * null before the cache is scanned. Payees with a null user id never match, and theUser must
     * not be null.
     */
    public Payee getPayeeWithName(User theUser, String payeeName, boolean isCaseSensitive) {
        if (arrayCachedPayees != null) {
            if (payeeName == null) {
                return null;
            }

            if (payeeName.equals("")) {
                return null;
            }

            synchronized (arrayCachedPayees) {
                for (Payee theTestedPayee : arrayCachedPayees) {
                    if (isCaseSensitive) {
                        if ((theTestedPayee.getUserId() != null) && (theTestedPayee.getUserId().longValue() == theUser.getId().longValue()) && (theTestedPayee.getName().equals(payeeName))) {
                            return theTestedPayee;
                        }
                    } else {
                        // Both names are lowercased before comparing, so "Rent" and "RENT" match
                        // in this branch.
                        if ((theTestedPayee.getUserId() != null) && (theTestedPayee.getUserId().longValue() == theUser.getId().longValue()) && (theTestedPayee.getName().toLowerCase().equals(payeeName.toLowerCase()))) {
                            return theTestedPayee;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the payees of one user sorted by name, or an empty list when none match or the cache
     * is not loaded.
     */
    public ArrayList<Payee> getPayeesForUser(Long userId) {
        ArrayList<Payee> payees = new ArrayList<Payee>();

        if (arrayCachedPayees != null) {
            synchronized (arrayCachedPayees) {
                for (Payee theTestedPayee : arrayCachedPayees) {
                    if ((theTestedPayee.getUserId() != null) && (theTestedPayee.getUserId().longValue() == userId.longValue())) {
                        payees.add(theTestedPayee);
                    }
                }

                // Payees are sorted by name in ascending order only when at least one matched. The
                // sorted result is copied into a new ArrayList so that callers always get the
                // declared ArrayList type.
                if( payees.size() > 0 ) {
                    List<Payee> sortedPayees = ArrayHelper.sortPayeeArray(payees, "name", true);
                    ArrayList<Payee> resultPayees = new ArrayList<Payee>();
                    resultPayees.addAll(sortedPayees);
                    return resultPayees;
                }
            }
        }
        return payees;
    }

    /**
     * Scheduled handlers whose recipient account is the given one, meaning transfers that go into
     * it. Handlers without a recipient are skipped.
     */
    public List<ScheduledTransactionHandler> getReverseScheduledTransferRecipientAccount(Long recipientAccountId) {
        ArrayList<ScheduledTransactionHandler> scheduledTransactions = new ArrayList<ScheduledTransactionHandler>();

        if (arrayCachedScheduledTransactionHandlers != null) {
            synchronized (arrayCachedScheduledTransactionHandlers) {
                for (ScheduledTransactionHandler theTestedSTHandler : arrayCachedScheduledTransactionHandlers) {
                    if ((theTestedSTHandler.getRecipientAccountId() != null) && (theTestedSTHandler.getRecipientAccountId().longValue() == recipientAccountId.longValue())) {
                        scheduledTransactions.add(theTestedSTHandler);
                    }
                }
            }
        }

        return scheduledTransactions;
    }

    /**
     * Case-insensitive GID lookup. A null gid returns null without touching the cache.
     */
    public ScheduledTransactionHandler getScheduledTransactionHandlerByGID(String gid) {
        if (gid == null) {
            return null;
        }

        String aGidLowercase = gid.toLowerCase();

        if (arrayCachedScheduledTransactionHandlers != null) {
            synchronized (arrayCachedScheduledTransactionHandlers) {
                for (ScheduledTransactionHandler theTestedSTH : arrayCachedScheduledTransactionHandlers) {
                    if ((theTestedSTH.getGID() != null) && (theTestedSTH.getGID().toLowerCase().equals(aGidLowercase))) {
                        return theTestedSTH;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scheduled handlers whose source account is the given one.
     */
    public List<ScheduledTransactionHandler> getScheduledTransactionHandlerForAccount(Long accountId) {
        ArrayList<ScheduledTransactionHandler> scheduledTransactions = new ArrayList<ScheduledTransactionHandler>();

        if (arrayCachedScheduledTransactionHandlers != null) {
            synchronized (arrayCachedScheduledTransactionHandlers) {
                for (ScheduledTransactionHandler theTestedSTHandler : arrayCachedScheduledTransactionHandlers) {
                    if ((theTestedSTHandler.getAccountId() != null) && (theTestedSTHandler.getAccountId().longValue() == accountId.longValue())) {
                        scheduledTransactions.add(theTestedSTHandler);
                    }
                }
            }
        }

        return scheduledTransactions;
    }

    /**
     * Scheduled handlers that use the given payee. Handlers without a payee are skipped.
     */
    public List<ScheduledTransactionHandler> getScheduledTransactionHandlerForPayee(Long payeeId) {
        ArrayList<ScheduledTransactionHandler> scheduledTransactions = new ArrayList<ScheduledTransactionHandler>();

        if (arrayCachedScheduledTransactionHandlers != null) {
            synchronized (arrayCachedScheduledTransactionHandlers) {
                for (ScheduledTransactionHandler theTestedSTHandler : arrayCachedScheduledTransactionHandlers) {
                    if ((theTestedSTHandler.getPayeeId() != null) && (theTestedSTHandler.getPayeeId().longValue() == payeeId.longValue())) {
                        scheduledTransactions.add(theTestedSTHandler);
                    }
                }
            }
        }

        return scheduledTransactions;
    }

    /**
     * Linear search by id. shtHandlerId must not be null.
     */
    public ScheduledTransactionHandler getScheduledTransactionHandlerWithId(Long shtHandlerId) {
        if (arrayCachedScheduledTransactionHandlers != null) {
            synchronized (arrayCachedScheduledTransactionHandlers) {
                for (ScheduledTransactionHandler theTestedSTH : arrayCachedScheduledTransactionHandlers) {
                    if (theTestedSTH.getId().longValue() == shtHandlerId.longValue()) {
                        return theTestedSTH;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns each scheduled transaction handler linked to the tag once. The HashSet removes
     * duplicates when several links point at the same handler, so the order of the returned list
     * follows set iteration and not cache order. Links whose handler resolves to null are skipped.
     */
    ArrayList<ScheduledTransactionHandler> getScheduledTransactionsForTag(Tag theTag) {
        Set<ScheduledTransactionHandler> resultHandlersSet = new HashSet<ScheduledTransactionHandler>();

        if (arrayCachedTagSTHandlerLinks != null) {
            synchronized (arrayCachedTagSTHandlerLinks) {
                for (TagSTHandlerLink theTestedLink : arrayCachedTagSTHandlerLinks) {
                    if ((theTestedLink.getTagId() != null) && (theTestedLink.getTagId().longValue() == theTag.getId().longValue())) {
                        ScheduledTransactionHandler theHandler = theTestedLink.getScheduledTransaction();
                        if (theHandler != null) {
                            resultHandlersSet.add(theHandler);
                        }
                    }
                }
            }
        }

        ArrayList<ScheduledTransactionHandler> theResultHandlers = new ArrayList<ScheduledTransactionHandler>(resultHandlersSet);
        return theResultHandlers;
    }

    /**
     * Linear search by id. Items with a null id are skipped, so a cached item that has not been
     * saved yet cannot match.
     */
    public StringHistoryItem getStringHistoryItemById(Long historyId) {
        if (arrayCachedStringHistoryItem != null) {
            synchronized (arrayCachedStringHistoryItem) {
                for (StringHistoryItem currentStringHistoryItem : arrayCachedStringHistoryItem) {
                    if ((currentStringHistoryItem.getId() != null) && (currentStringHistoryItem.getId().longValue() == historyId.longValue())) {
                        return currentStringHistoryItem;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Looks up history strings for an account under one of four filter names, in cache order.
     * Unlike the overload taking ids, this one has no budget transfer filter and applies no
     * deposit or transfer cross-checks. An unknown filter yields an empty list.
     */
    public List<StringHistoryItem> getStringHistoryItemsByAccountAndFilter(Account account, String filter) {
        ArrayList<StringHistoryItem> result = new ArrayList<StringHistoryItem>();

        if (arrayCachedStringHistoryItem != null) {
            synchronized (arrayCachedStringHistoryItem) {
                for (StringHistoryItem currentStringHistoryItem : arrayCachedStringHistoryItem) {
                    if (filter.equals("appSettingsLastUsedDepositHistoryString")) {
                        if ((currentStringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId().longValue() == account.getId().longValue())) {
                            result.add(currentStringHistoryItem);
                        }
                    } else if (filter.equals("appSettingsLastUsedTransferHistoryString")) {
                        if ((currentStringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId().longValue() == account.getId().longValue())) {
                            result.add(currentStringHistoryItem);
                        }
                    } else if (filter.equals("appSettingsLastUsedReconcileHistoryString")) {
                        if ((currentStringHistoryItem.getAppSettingsLastUsedReconcileHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedReconcileHistoryStringId().longValue() == account.getId().longValue())) {
                            result.add(currentStringHistoryItem);
                        }
                    } else if (filter.equals("appSettingsLastUsedWithdrawHistoryString")) {
                        if ((currentStringHistoryItem.getAppSettingsLastUsedWithdrawHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedWithdrawHistoryStringId().longValue() == account.getId().longValue())) {
                            result.add(currentStringHistoryItem);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks up history strings for an account under one of five filter names, visiting the cache
     * in reverse order. An unrecognised filter yields an empty list, and a null filter throws.
     * accountId must not be null for the filters that compare against it.
     */
    public List<StringHistoryItem> getStringHistoryItemsByAccountAndFilter(Long accountId, Long depositAccountId, String filter) {
        ArrayList<StringHistoryItem> result = new ArrayList<StringHistoryItem>();

        if (arrayCachedStringHistoryItem != null) {
            List<StringHistoryItem> theOrderedListOfHistoryItems = new ArrayList<StringHistoryItem>();
            theOrderedListOfHistoryItems.addAll(arrayCachedStringHistoryItem);

            // The cached history list is copied and then reversed, so items are visited from the
            // end of the cache back to the start and the result keeps that reversed order; the
            // cached list itself is left in its original order.
            Collections.reverse(theOrderedListOfHistoryItems);

            synchronized (theOrderedListOfHistoryItems) {
                for (StringHistoryItem currentStringHistoryItem : theOrderedListOfHistoryItems) {
                    if (filter.equals("appSettingsLastUsedDepositHistoryString")) {
                        if ((currentStringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId().longValue() == accountId.longValue())) {
                            // A deposit entry is kept only when it has no transfer id, or a
                            // transfer id of 0, so deposit-side records of transfers do not show
                            // up as plain deposits.
                            if ((currentStringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId() == null) || (currentStringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId().longValue() == 0)) {
                                result.add(currentStringHistoryItem);
                            }
                        }
                    } else if (filter.equals("appSettingsLastUsedTransferHistoryString")) {
                        // With no deposit account given, every transfer entry from this account
                        // matches whatever its deposit id is; with one given, the entry's deposit
                        // id must equal it as well.
                        if ((currentStringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId().longValue() == accountId.longValue()) && (depositAccountId == null)) {
                            result.add(currentStringHistoryItem);
                        } else if ((currentStringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedTransferHistoryStringId().longValue() == accountId.longValue()) && (currentStringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId() != null) && (depositAccountId != null)) {
                            if (currentStringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId().longValue() == depositAccountId.longValue()) {
                                result.add(currentStringHistoryItem);
                            }
                        }
                    } else if (filter.equals("appSettingsLastUsedReconcileHistoryString")) {
                        if ((currentStringHistoryItem.getAppSettingsLastUsedReconcileHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedReconcileHistoryStringId().longValue() == accountId.longValue())) {
                            result.add(currentStringHistoryItem);
                        }
                    } else if (filter.equals("appSettingsLastUsedWithdrawHistoryString")) {
                        if ((currentStringHistoryItem.getAppSettingsLastUsedWithdrawHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedWithdrawHistoryStringId().longValue() == accountId.longValue())) {
                            result.add(currentStringHistoryItem);
                        }
                    } else if (filter.equals("appSettingsLastUsedBudgetTransferHistoryString")) {
                        // Budget transfers follow the same two-way rule as ordinary transfers: a
                        // null depositAccountId matches any destination, otherwise the stored
                        // deposit id must match.
                        if ((currentStringHistoryItem.getAppSettingsLastUsedBudgetTransferHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedBudgetTransferHistoryStringId().longValue() == accountId.longValue()) && (depositAccountId == null)) {
                            result.add(currentStringHistoryItem);
                        } else if ((currentStringHistoryItem.getAppSettingsLastUsedBudgetTransferHistoryStringId() != null) && (currentStringHistoryItem.getAppSettingsLastUsedBudgetTransferHistoryStringId().longValue() == accountId.longValue()) && (currentStringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId() != null) && (depositAccountId != null)) {
                            if (currentStringHistoryItem.getAppSettingsLastUsedDepositHistoryStringId().longValue() == depositAccountId.longValue()) {
                                result.add(currentStringHistoryItem);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns every history string tied to the payee, in cache order. thePayee must not be null.
     */
    public List<StringHistoryItem> getStringHistoryItemsByPayee(Payee thePayee) {
        ArrayList<StringHistoryItem> arrayStringHistory = new ArrayList<StringHistoryItem>();

        if (arrayCachedStringHistoryItem != null) {
            synchronized (arrayCachedStringHistoryItem) {
                for (StringHistoryItem currentStringHistoryItem : arrayCachedStringHistoryItem) {
                    if (currentStringHistoryItem.getPayeeId() != null) {
                        if (currentStringHistoryItem.getPayeeId().longValue() == thePayee.getId().longValue()) {
                            arrayStringHistory.add(currentStringHistoryItem);
                        }
                    }
                }
            }
        }

        return arrayStringHistory;
    }

    /**
     * A null user returns an empty list, not null, so callers can iterate the result directly.
     */
    public List<SyncCommand> getSyncCommandByUser(User theUser) {
        List<SyncCommand> theResultSyncCommands = new ArrayList<SyncCommand>();

        if (theUser == null) {
            return theResultSyncCommands;
        }

        if (arrayCachedSyncCommands != null) {
            synchronized (arrayCachedSyncCommands) {
                for (SyncCommand theTestedSyncCommands : arrayCachedSyncCommands) {
                    if ((theTestedSyncCommands.getUserId() != null) && (theTestedSyncCommands.getUserId().longValue() == theUser.getId().longValue())) {
                        theResultSyncCommands.add(theTestedSyncCommands);
                    }
                }
            }
        }
        return theResultSyncCommands;
    }

    /**
     * Case-insensitive GID lookup for tags. A null gid returns null.
     */
    public Tag getTagByGID(String gid) {
        if (gid == null) {
            return null;
        }

        String aGidLowercase = gid.toLowerCase();

        if (arrayCachedTags != null) {
            synchronized (arrayCachedTags) {
                for (Tag theTestedTag : arrayCachedTags) {
                    if ((theTestedTag.getGID() != null) && (theTestedTag.getGID().toLowerCase().equals(aGidLowercase))) {
                        return theTestedTag;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear search by id. tagId must not be null.
     */
    public Tag getTagById(Long tagId) {
        if (arrayCachedTags != null) {
            synchronized (arrayCachedTags) {
                for (Tag theTestedTag : arrayCachedTags) {
                    if (theTestedTag.getId().longValue() == tagId.longValue()) {
                        return theTestedTag;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The id is a primitive long, so a null id cannot be passed in. Links without a handler id are
     * skipped.
     */
    public ArrayList<TagSTHandlerLink> getTagSTHandlerLinks(long shtHandlerId) {
        ArrayList<TagSTHandlerLink> theResultTagSTHandlerLinks = new ArrayList<TagSTHandlerLink>();

        if (arrayCachedTagSTHandlerLinks != null) {
            synchronized (arrayCachedTagSTHandlerLinks) {
                for (TagSTHandlerLink theTestedTagSTHandlerLink : arrayCachedTagSTHandlerLinks) {
                    if ((theTestedTagSTHandlerLink.getScheduledTransactionHandlerId() != null) && (theTestedTagSTHandlerLink.getScheduledTransactionHandlerId().longValue() == shtHandlerId)) {
                        theResultTagSTHandlerLinks.add(theTestedTagSTHandlerLink);
                    }
                }
            }
        }
        return theResultTagSTHandlerLinks;
    }

    /**
     * The id is a primitive long. Links without a transaction id are skipped.
     */
    public ArrayList<TagTransactionLink> getTagTransactionLinks(long transactionId) {
        ArrayList<TagTransactionLink> theResultTagTransactionLinks = new ArrayList<TagTransactionLink>();

        if (arrayCachedTagTransactionLinks != null) {
            synchronized (arrayCachedTagTransactionLinks) {
                for (TagTransactionLink theTestedTagTransactionLink : arrayCachedTagTransactionLinks) {
                    if ((theTestedTagTransactionLink.getTransactionId() != null) && (theTestedTagTransactionLink.getTransactionId().longValue() == transactionId)) {
                        theResultTagTransactionLinks.add(theTestedTagTransactionLink);
                    }
                }
            }
        }
        return theResultTagTransactionLinks;
    }
}

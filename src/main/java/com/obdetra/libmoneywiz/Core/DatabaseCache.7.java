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
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagSTHandlerLink;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.TagTransactionLink;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.CoreData.TransactionBudgetLink;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.CoreData.WithdrawRefundTransactionLink;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.obdetra.libmoneywiz.Utils.DateHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class DatabaseCache {
	/**
	 * holds array of Users - list of cached User objects
	 */

	public List<User> arrayCachedUsers = null;

	/**
	 * holds array of CommonSettings - list of cached CommonSettings objects
	 */

	public List<CommonSettings> arrayCachedCommonSettings = null;

	/**
	 * holds array of Category - list of cached Category objects, kept sorted
	 * by id on insertion
	 */

	public List<Category> arrayCachedCategories = null;

	/**
	 * holds array of Account - list of cached Account objects, kept sorted by
	 * display order and name on insertion
	 */

	public List<Account> arrayCachedAccounts = null;

	/**
	 * holds array of AppSettings - list of cached AppSettings objects
	 */

	public List<AppSettings> arrayCachedAppSettings = null;

	/**
	 * holds array of Budget - list of cached Budget objects, kept sorted by
	 * name on insertion
	 */

	public List<Budget> arrayCachedBudgets = null;

	/**
	 * holds array of WithdrawRefundTransactionLink - list of cached
	 * WithdrawRefundTransactionLink objects
	 */

	public List<WithdrawRefundTransactionLink> arrayCachedWithdrawRefundTransactionLinks = null;

	/**
	 * holds array of Transaction - list of all cached transactions
	 */

	public List<Transaction> arrayCachedTransactions = null;

	/**
	 * holds map of TransactionBudgetLink - list of maps, one per link type;
	 * each map is keyed by the id of the related object and holds a map of
	 * links keyed by the id of the other object in the link
	 */

	public List<TreeMap<Long, TreeMap<Long, TransactionBudgetLink>>> mapCachedTransactionBudgetLinks = null;

	/**
	 * holds array of Image - list of cached Image objects
	 */

	public List<Image> arrayCachedImages = null;

	/**
	 * holds array of CreditCard - list of cached CreditCard objects
	 */

	public List<CreditCard> arrayCachedCreditCards = null;

	/**
	 * holds array of CustomFormsOption - list of cached CustomFormsOption
	 * objects, kept sorted on insertion
	 */

	public List<CustomFormsOption> arrayCachedCustomFormsOptions = null;

	/**
	 * holds array of AccountGroup - list of cached AccountGroup objects, kept
	 * sorted on insertion
	 */

	public List<AccountGroup> arrayCachedAccountGroups = null;

	/**
	 * holds array of Tag - list of cached Tag objects; tags are related to
	 * users
	 */

	public List<Tag> arrayCachedTags = null;

	/**
	 * holds array of TagTransactionLink - flat list of cached tag-transaction
	 * links
	 */

	public List<TagTransactionLink> arrayCachedTagTransactionLinks = null;

	/**
	 * holds array of TagSTHandlerLink - flat list of cached tag-scheduled
	 * transaction handler links
	 */

	public List<TagSTHandlerLink> arrayCachedTagSTHandlerLinks = null;

	/**
	 * obtain Tag object with given ID, only if the tag cache is loaded
	 * 
	 * @param tagId
	 * 
	 * @return Tag object
	 */

	public Tag getTagWithId(Long tagId) {
		Tag resultTag = null;

		if (this.arrayCachedTags != null) {
			synchronized (this.arrayCachedTags) {
				for (Tag tag : this.arrayCachedTags) {
					// Ids are compared as long values, so distinct Long objects with equal values
					// still match. A null tagId throws when the tag cache exists.
					if (tag.getId().longValue() == tagId.longValue()) {
						resultTag = tag;

						break;
					}
				}
			}
		}

		return resultTag;
	}

	/**
	 * Get tag with given name and belonging to user Name can be compared case
	 * sensitive / insensitive
	 * 
	 * @param user
	 * @param name
	 * @return
	 */

	public Tag getTagWithName(User user, String name, boolean caseSensitive) {
		Tag resultTag = null;

		// A null or empty name returns null without scanning. user must be non-null whenever the
		// tag cache exists.
		if (this.arrayCachedTags != null && name != null && !name.equals("")) {
			synchronized (this.arrayCachedTags) {
				for (Tag tag : this.arrayCachedTags) {
					// check case sensitive first
					if (caseSensitive && tag.getUserId() != null
							&& tag.getUserId().longValue() == user.getId().longValue()
							&& tag.getName().equals(name)) {
						resultTag = tag;

						break;
					}

					// check case insensitive second
					if (!caseSensitive && tag.getUserId() != null
							&& tag.getUserId().longValue() == user.getId().longValue()
							&& tag.getName().toLowerCase().equals(name.toLowerCase())) {
						resultTag = tag;

						break;
					}
				}
			}
		}

		return resultTag;
	}

	/**
	 * get tags for given scheduled transaction handler
	 * 
	 * @param scheduledTransactionHandler
	 * @return tags linked to the scheduled transaction handler
	 */

	public ArrayList<Tag> getTags(ScheduledTransactionHandler scheduledTransactionHandler) {
		ArrayList<Tag> tagArray = new ArrayList<Tag>();

		if (this.arrayCachedTagSTHandlerLinks != null) {
			synchronized (this.arrayCachedTagSTHandlerLinks) {
				for (TagSTHandlerLink tagSTHandlerLink : this.arrayCachedTagSTHandlerLinks) {
					if (tagSTHandlerLink.getScheduledTransactionHandlerId() != null
							&& tagSTHandlerLink.getScheduledTransactionHandlerId().longValue() == scheduledTransactionHandler.getId().longValue()) {
						// Tags are added once per link, so duplicate links produce duplicate tags
						// in the result.
						tagArray.add(tagSTHandlerLink.getTag());
					}
				}
			}
		}

		return tagArray;
	}

	/**
	 * get tags for given transaction
	 * 
	 * @param transaction
	 * @return
	 */

	public ArrayList<Tag> getTags(Transaction transaction) {
		ArrayList<Tag> tagArray = new ArrayList<Tag>();

		// The tag cache must be loaded as well, even though only the link list is scanned; while
		// arrayCachedTags is null, the result is empty.
		if (this.arrayCachedTags != null && this.arrayCachedTagTransactionLinks != null) {
			synchronized (this.arrayCachedTagTransactionLinks) {
				for (TagTransactionLink tagTransactionLink : this.arrayCachedTagTransactionLinks) {
					if (tagTransactionLink.getTransactionId() != null
							&& tagTransactionLink.getTransactionId().longValue() == transaction.getId().longValue()) {
						tagArray.add(tagTransactionLink.getTag());
					}
				}
			}
		}

		return tagArray;
	}

	/**
	 * get tags for given user ID
	 * 
	 * @param userId
	 * @return
	 */

	public ArrayList<Tag> getTagsForUser(Long userId) {
		ArrayList<Tag> tagArray = new ArrayList<Tag>();

		if (this.arrayCachedTags != null) {
			synchronized (this.arrayCachedTags) {
				for (Tag tag : this.arrayCachedTags) {
					if (tag.getUserId() != null && tag.getUserId().longValue() == userId.longValue()) {
						tagArray.add(tag);
					}
				}
			}
		}

		return tagArray;
	}

	/**
	 * get top categories - those without a parent or whose parent is not in
	 * the cache - including deleted categories, sorted by id
	 * 
	 * @return
	 */

	public List<Category> getTopCategoriesWithDeletedCategories() {
		ArrayList<Category> categoryArray = new ArrayList<Category>();

		if (this.arrayCachedCategories != null) {
			synchronized (arrayCachedCategories) {
				for (Category category : this.arrayCachedCategories) {
					boolean hasParent = false;

					// A category counts as a top category when its parentId is null or when no
					// cached category has that id. Orphans whose parent is not cached are
					// therefore listed as top categories. The check is O(n²) over the cache.
					for (Category category_Child : this.arrayCachedCategories) {
						if (category.getParentId() != null
								&& category.getParentId().longValue() == category_Child.getId().longValue()) {
							hasParent = true;
							break;
						}
					}

					if (category.getParentId() == null || hasParent == false) {
						categoryArray.add(category);
					}
				}
			}
		}

		// The sort is skipped when the result is empty, and the empty list is returned unchanged.
		if (categoryArray.size() > 0) {
			List<Category> mutableTopCategories = ArrayHelper.sortCategoryArray(
					categoryArray, "id", true);
			ArrayList<Category> conversion = new ArrayList<Category>();
			conversion.addAll(mutableTopCategories);
			categoryArray = conversion;
		}

		return categoryArray;
	}

	TransactionBudgetLink getTransactionBudgetLink(Long linkId) {
		TransactionBudgetLink transactionBudgetLink = null;

		if (this.mapCachedTransactionBudgetLinks != null) {

			synchronized (this.mapCachedTransactionBudgetLinks) {
				for (TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> currentMapTransactionBudgetLink : this.mapCachedTransactionBudgetLinks) {
					for (TreeMap<Long, TransactionBudgetLink> currentTreeMap : currentMapTransactionBudgetLink
							.values()) {
						for (TransactionBudgetLink currentTransactionBudgetLink : currentTreeMap
								.values()) {
							// This is a linear scan over every link of every type, stopping at the
							// first link whose id matches. The two checks below break out of the
							// outer loops once a match has been found.
							if (currentTransactionBudgetLink.getId().longValue() == linkId.longValue()) {
								transactionBudgetLink = currentTransactionBudgetLink;
								break;
							}
						}

						if (transactionBudgetLink != null) {
							break;
						}
					}

					if (transactionBudgetLink != null) {
						break;
					}
				}
			}
		}

		return transactionBudgetLink;
	}

	/**
	 * get transaction budget links for known budget
	 * 
	 * @param budgetId
	 * @return
	 */

	List<TransactionBudgetLink> getTransactionBudgetLinkByBudget(Long budgetId) {
		ArrayList<TransactionBudgetLink> transactionBudgetLinks = new ArrayList<TransactionBudgetLink>();

		if (this.mapCachedTransactionBudgetLinks != null) {

			synchronized (this.mapCachedTransactionBudgetLinks) {
				// map of budget-transaction links

				TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> map = this.mapCachedTransactionBudgetLinks
						.get(TransactionBudgetLink.TransactionBudgetLinkTypeEnum.TBL_BUDGET);

				if (map.containsKey(budgetId)) {
					transactionBudgetLinks.addAll(map.get(budgetId).values());
				}
			}
		}

		return transactionBudgetLinks;
	}

	/**
	 * get transaction budget links for known transaction
	 * 
	 * @param transactionId
	 * @return
	 */

	List<TransactionBudgetLink> getTransactionBudgetLinkByTransaction(Long transactionId) {
		ArrayList<TransactionBudgetLink> transactionBudgetLinks = new ArrayList<TransactionBudgetLink>();

		if (this.mapCachedTransactionBudgetLinks != null) {

			synchronized (this.mapCachedTransactionBudgetLinks) {
				for (TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> currentMapTransactionBudgetLink : this.mapCachedTransactionBudgetLinks) {
					for (TreeMap<Long, TransactionBudgetLink> currentTreeMap : currentMapTransactionBudgetLink
							.values()) {
						// Each inner map is keyed by the id of the other side of the link. A
						// transaction id is looked up in every inner map of every link type, so an
						// id that happens to match a key from another link type is also returned.
						if (currentTreeMap.containsKey(transactionId)) {
							transactionBudgetLinks.add(currentTreeMap.get(transactionId));
						}
					}
				}
			}
		}

		return transactionBudgetLinks;
	}

	/**
	 * get transaction budget links for id
	 * 
	 * @param linkId
	 * @return
	 */

	TransactionBudgetLink getTransactionBudgetLinkWithId(Long linkId) {
		TransactionBudgetLink transactionBudgetLink = null;

		if (this.mapCachedTransactionBudgetLinks != null) {

			synchronized (this.mapCachedTransactionBudgetLinks) {
				for (TreeMap<Long, TreeMap<Long, TransactionBudgetLink>> currentMapTransactionBudgetLink : this.mapCachedTransactionBudgetLinks) {
					for (TreeMap<Long, TransactionBudgetLink> currentTreeMap : currentMapTransactionBudgetLink
							.values()) {
						for (TransactionBudgetLink currentTransactionBudgetLink : currentTreeMap
								.values()) {
							if (currentTransactionBudgetLink.getId().longValue() == linkId.longValue()) {
								transactionBudgetLink = currentTransactionBudgetLink;
								break;
							}
						}

						if (transactionBudgetLink != null) {
							break;
						}
					}

					if (transactionBudgetLink != null) {
						break;
					}
				}
			}
		}

		return transactionBudgetLink;
	}

	/**
	 * get transaction using gid value single-value search
	 * 
	 * @param gid
	 * @return
	 */

	public Transaction getTransactionByGID(String gid) {
		Transaction transaction = null;

		if (gid == null) {
			return null;
		}

		// GIDs are compared without regard to case: both sides are lower-cased, so "AbC" matches
		// "abc". A null gid returns null before the cache is touched.
		gid = gid.toLowerCase();

		if (this.arrayCachedTransactions != null) {
			synchronized (this.arrayCachedTransactions) {
				for (Transaction currentTransaction : this.arrayCachedTransactions) {
					if (currentTransaction.getGID() != null
							&& currentTransaction.getGID().toLowerCase().equals(gid)) {
						transaction = currentTransaction;
						break;
					}
				}
			}
		}

		return transaction;
	}

	/**
	 * get transaction using id value, by binary search on the cached
	 * transaction array
	 * 
	 * @param transactionId
	 * @return
	 */

	public Transaction getTransactionById(Long transactionId) {
		Transaction transaction = null;

		if (this.arrayCachedTransactions != null) {
			synchronized (this.arrayCachedTransactions) {
				// relies on the cached list being ordered by Transaction.comparator
				int searchIndex = Collections.binarySearch(this.arrayCachedTransactions,
						new Transaction(transactionId), Transaction.comparator);

				// A negative result from binarySearch means the id is absent; its value encodes
				// the insertion point and is never used as an index here.
				if (searchIndex >= 0) {
					transaction = this.arrayCachedTransactions.get(searchIndex);
				}
			}
		}

		return transaction;
	}

	/**
	 * get transaction for which image exists - based on image URL; the first
	 * matching image decides
	 * 
	 * @param imageUrlStr
	 * @return
	 */

	public Transaction getTransactionForImageUrl(String imageUrlStr) {
		Transaction transaction = null;

		if (this.arrayCachedImages != null) {
			synchronized (this.arrayCachedImages) {
				for (Image image : this.arrayCachedImages) {
					// Only the first image with an exactly matching URL is used; its transaction
					// is then found by id through the binary search.
					if (image.getImageUrlStr() != null && image.getImageUrlStr().equals(imageUrlStr)) {

						// getTransactionById takes the transactions lock while the images lock is
						// held, so the locks are acquired in the order images, then transactions.
						transaction = getTransactionById(image.getTransactionId());

						break;
					}
				}
			}
		}

		return transaction;
	}

	/**
	 * @param accountId
	 * 
	 * @return Date representing Max transaction date
	 */

	public Date getTransactionMaxDate(Long accountId) {
		Date maxDate = null;

		if (accountId == null) {
			return maxDate;
		}

		if (this.arrayCachedTransactions != null) {
			synchronized (this.arrayCachedTransactions) {
				for (Transaction currentTransaction : this.arrayCachedTransactions) {
					if (currentTransaction.getAccountId() != null
							&& currentTransaction.getAccountId().longValue() == accountId.longValue()) {

						// The latest date for the account is kept. A null accountId returns null,
						// and so does an account with no transactions.
						if (maxDate == null || DateHelper.isDateEarlierThanDate(maxDate, currentTransaction.getDate())) {
							maxDate = currentTransaction.getDate();
						}
					}
				}
			}
		}

		return maxDate;
	}

	/**
	 * @param accountId
	 * 
	 * @return Date representing Min transaction date
	 */

	public Date getTransactionMinDate(Long accountId) {
		Date minDate = null;

		if (accountId == null) {
			return minDate;
		}

		if (this.arrayCachedTransactions != null) {
			synchronized (this.arrayCachedTransactions) {
				for (Transaction currentTransaction : this.arrayCachedTransactions) {
					if (currentTransaction.getAccountId() != null
							&& currentTransaction.getAccountId().longValue() == accountId.longValue()) {

						// The earliest date for the account is kept, mirroring the max-date scan
						// above.
						if (minDate == null || DateHelper.isDateLaterThanDate(minDate, currentTransaction.getDate())) {
							minDate = currentTransaction.getDate();
						}
					}
				}
			}
		}

		return minDate;
	}

	/**
	 * @param forAccountId
	 * @return
	 */

	public ArrayList<Transaction> getTransactionsForAccount(Long forAccountId) {
		ArrayList<Transaction> transactions = new ArrayList<Transaction>();

		// A null account id yields an empty list rather than the transactions that have no
		// account.
		if (forAccountId == null)
			return transactions;

		if (this.arrayCachedTransactions != null) {
			synchronized (this.arrayCachedTransactions) {
				for (Transaction currentTransaction : this.arrayCachedTransactions) {
					if ((currentTransaction.getAccountId() != null && currentTransaction.getAccountId().longValue() == forAccountId.longValue())
							|| (currentTransaction.getAccountId() == null && forAccountId == null)) {
						transactions.add(currentTransaction);
					}
				}
			}
		}

		return transactions;
	}

	/**
	 * @param investmentHoldingId
	 * @return
	 */

	public ArrayList<Transaction> getTransactionsForInvestmentHolding(Long investmentHoldingId) {
		ArrayList<Transaction> transactions = new ArrayList<Transaction>();

		if (this.arrayCachedTransactions != null) {
			synchronized (this.arrayCachedTransactions) {
				for (Transaction currentTransaction : this.arrayCachedTransactions) {
					if (currentTransaction.getInvestmentHoldingId() != null
							&& currentTransaction.getInvestmentHoldingId().longValue() == investmentHoldingId.longValue()) {
						transactions.add(currentTransaction);
					}
				}
			}
		}

		return transactions;
	}

	/**
	 * get array of transactions for payee, iterating over all cached
	 * transactions
	 * 
	 * @param payeeId
	 * @return
	 */

	public ArrayList<Transaction> getTransactionsForPayee(Long payeeId) {
		ArrayList<Transaction> transactions = new ArrayList<Transaction>();

		if (this.arrayCachedTransactions != null) {
			synchronized (this.arrayCachedTransactions) {
				for (Transaction currentTransaction : this.arrayCachedTransactions) {
					if (currentTransaction.getPayeeId() != null
							&& currentTransaction.getPayeeId().longValue() == payeeId.longValue()) {
						transactions.add(currentTransaction);
					}
				}
			}
		}

		return transactions;
	}

	/**
	 * get array of transactions for given tag, without duplicates
	 * 
	 * @return
	 */

	ArrayList<Transaction> getTransactionsForTag(Tag forTag) {
		// A HashSet drops duplicate links to the same transaction. As a result, the order of the
		// returned list is not defined.
		Set<Transaction> resultArray = new HashSet<Transaction>();

		if (this.arrayCachedTagTransactionLinks != null) {
			synchronized (this.arrayCachedTagTransactionLinks) {
				for (TagTransactionLink object : this.arrayCachedTagTransactionLinks) {
					if (object.getTagId() != null && object.getTagId().longValue() == forTag.getId().longValue()) {
						Transaction transaction = object.getTransaction();
						if (transaction != null) {
							resultArray.add(transaction);
						}
					}
				}
			}
		}

		return new ArrayList<Transaction>(resultArray);
	}

	/**
	 * Get transactions pending sum
	 * 
	 * @param accountId
	 * 
	 * @return double value representing transactions pending sum
	 */

	public double getTransactionsPendingSumForAccount(Long accountId) {
		double sum = 0;

		if (this.arrayCachedTransactions != null) {
			synchronized (this.arrayCachedTransactions) {
				for (Transaction currentTransaction : this.arrayCachedTransactions) {
					// status 1 marks a pending transaction
					if (currentTransaction.getAccountId() != null
							&& currentTransaction.getAccountId().longValue() == accountId.longValue()
							&& currentTransaction.getStatus().intValue() == 1) {

						sum += currentTransaction.realAmount();
					}
				}
			}
		}

		return sum;
	}

	/**
	 * get user with given ID
	 * 
	 * @param userId
	 * @return
	 */

	public User getUserWithId(Long userId) {
		User foundUser = null;

		// check the user cache if there is anything

		if (this.arrayCachedUsers != null) {
			synchronized (this.arrayCachedUsers) {
				for (User user : this.arrayCachedUsers) {
					if (user.getId().longValue() == userId.longValue()) {
						foundUser = user;
						break;
					}
				}
			}
		}

		return foundUser;
	}

	/**
	 * get transaction links for transaction id as refund
	 * 
	 * @param forRefundTransactionId
	 * @return
	 */

	public List<WithdrawRefundTransactionLink> getWithdrawRefundTransactionLinkByTransactionRefund(
			Long forRefundTransactionId) {
		ArrayList<WithdrawRefundTransactionLink> objects = new ArrayList<WithdrawRefundTransactionLink>();

		if (this.arrayCachedWithdrawRefundTransactionLinks != null) {
			synchronized (this.arrayCachedWithdrawRefundTransactionLinks) {
				for (WithdrawRefundTransactionLink object : this.arrayCachedWithdrawRefundTransactionLinks) {
					if (object.getRefundTransactionId() != null
							&& object.getRefundTransactionId().longValue() == forRefundTransactionId.longValue()) {
						objects.add(object);
					}
				}
			}
		}

		return objects;
	}

	/**
	 * get transaction links for transaction id as withdraw
	 * 
	 * @param forWithdrawTransactionId
	 * @return
	 */

	public List<WithdrawRefundTransactionLink> getWithdrawRefundTransactionLinkByTransactionWithdraw(
			Long forWithdrawTransactionId) {
		ArrayList<WithdrawRefundTransactionLink> objects = new ArrayList<WithdrawRefundTransactionLink>();

		if (this.arrayCachedWithdrawRefundTransactionLinks != null) {
			synchronized (this.arrayCachedWithdrawRefundTransactionLinks) {
				for (WithdrawRefundTransactionLink object : this.arrayCachedWithdrawRefundTransactionLinks) {
					if (object.getWithdrawTransactionId() != null
							&& object.getWithdrawTransactionId().longValue() == forWithdrawTransactionId.longValue()) {
						objects.add(object);
					}

				}
			}
		}

		return objects;
	}

	/**
	 * get image for given URL
	 * 
	 * @param urlStr
	 * @return
	 */

	public Image imageForURL(String urlStr) {
		Image image = null;

		if (this.arrayCachedImages != null) {
			synchronized (this.arrayCachedImages) {
				for (Image currentImage : this.arrayCachedImages) {
					if (currentImage.getImageUrlStr() != null
							&& currentImage.getImageUrlStr().equals(urlStr)) {
						image = currentImage;
						break;
					}
				}
			}
		}

		return image;
	}

	/**
	 * used to update cache whenever new account has been added; inserts
	 * account and keeps the list sorted by display order and name
	 * 
	 * @param account
	 */

	public void insertAccount(Account account) {
		// The lazy creation happens outside any lock, so two threads inserting first at the same
		// time could each create a list.
		if (this.arrayCachedAccounts == null) {
			this.arrayCachedAccounts = new ArrayList<Account>();
		}

		// The lock is taken on the list object, but the field is then pointed at a new sorted
		// copy, so later callers lock on that new list. A thread still holding the old list's
		// monitor is not excluded from the new one.
		synchronized (this.arrayCachedAccounts) {
			this.arrayCachedAccounts.add(account);

			List<Account> mutableAccounts = this.arrayCachedAccounts;

			if (mutableAccounts.size() > 0) {
				ArrayList<Account> accountList = new ArrayList<Account>(mutableAccounts);

				// get new array with original content, sort and put back to
				// cache

				Collections.sort(accountList, Account.comparatorByDisplayOrderAndName);

				// Replacing the list instead of sorting it in place means any caller still holding
				// the old reference keeps an unsorted snapshot that no longer receives inserts.
				this.arrayCachedAccounts = accountList;
			}
		}
	}

	/**
	 * used to update cache whenever new accountBudgetLink has been added
	 * inserts accountBudgetLink into map
	 * 
	 * @param accountBudgetLink
	 */

	public void insertAccountBudgetLink(AccountBudgetLink accountBudgetLink) {
		// The single link goes through the same map-insertion path used for bulk loads.
		addAccountBudgetLinksToMap(Collections.singletonList(accountBudgetLink));
	}

	/**
	 * used to update cache whenever new accountGroup has been added; inserts
	 * accountGroup and keeps the list sorted
	 * 
	 * @param accountGroup
	 */

	public void insertAccountGroup(AccountGroup accountGroup) {
		if (this.arrayCachedAccountGroups == null) {
			this.arrayCachedAccountGroups = new ArrayList<AccountGroup>();
		}

		synchronized (this.arrayCachedAccountGroups) {
			this.arrayCachedAccountGroups.add(accountGroup);

			if (this.arrayCachedAccountGroups.size() > 0) {
				// Sorting happens in place here, so the field keeps the same list object and the
				// lock stays valid for later callers.
				Collections.sort(this.arrayCachedAccountGroups, AccountGroup.comparator);
			}
		}
	}

	/**
	 * used to update cache whenever new AppSettings has been added; inserts
	 * app settings into the cached list
	 * 
	 * @param appSettings
	 */

	public void insertAppSettings(AppSettings appSettings) {
		if (this.arrayCachedAppSettings == null) {
			this.arrayCachedAppSettings = new ArrayList<AppSettings>();
		}

		synchronized (this.arrayCachedAppSettings) {
			this.arrayCachedAppSettings.add(appSettings);
		}
	}

	/**
	 * used to update cache whenever new budget has been added; inserts budget
	 * and keeps the list sorted by name
	 * 
	 * @param budget
	 */

	public void insertBudget(Budget budget) {
		if (this.arrayCachedBudgets == null) {
			this.arrayCachedBudgets = new ArrayList<Budget>();
		}

		synchronized (this.arrayCachedBudgets) {
			this.arrayCachedBudgets.add(budget);

			if (this.arrayCachedBudgets.size() > 0) {
				// The sorted result is copied into a fresh ArrayList because the list returned by
				// ArrayHelper is not assumed to be an ArrayList; the field then points at this
				// copy.
				List<Budget> mutableTopBudgets = ArrayHelper.sortBudgetArray(
						this.arrayCachedBudgets, "name", true);
				ArrayList<Budget> conversion = new ArrayList<Budget>();
				conversion.addAll(mutableTopBudgets);
				this.arrayCachedBudgets = conversion;
			}
		}
	}

	/**
	 * used to update cache whenever new category has been added; inserts
	 * category and keeps the list sorted by id
	 * 
	 * @param category
	 */

	public void insertCategory(Category category) {
		if (this.arrayCachedCategories == null) {
			this.arrayCachedCategories = new ArrayList<Category>();
		}

		synchronized (this.arrayCachedCategories) {
			this.arrayCachedCategories.add(category);

			if (this.arrayCachedCategories.size() > 0) {
				// This re-sorts the whole list by id on every insert, so adding n categories one
				// at a time costs about n sorts. The lock is taken on the old list while the field
				// ends up on the new copy.
				List<Category> mutableTopCategories = ArrayHelper.sortCategoryArray(
						this.arrayCachedCategories, "id", true);
				ArrayList<Category> conversion = new ArrayList<Category>();
				conversion.addAll(mutableTopCategories);
				this.arrayCachedCategories = conversion;
			}
		}
	}

	/**
	 * used to update cache whenever new categoryAssigment has been added
	 * 
	 * @param categoryAssigment
	 */

	public void insertCategoryAssigment(CategoryAssigment categoryAssigment) {
		// The single assignment goes through the same map-insertion path used for bulk loads.
		addCategoryAssigmentsToMap(Collections.singletonList(categoryAssigment));
	}

	/**
	 * used to update cache whenever new CommonSettings has been added; inserts
	 * common settings into the cached list
	 * 
	 * @param commonSettings
	 */

	public void insertCommonSetting(CommonSettings commonSettings) {
		if (this.arrayCachedCommonSettings == null) {
			this.arrayCachedCommonSettings = new ArrayList<CommonSettings>();
		}

		synchronized (this.arrayCachedCommonSettings) {
			this.arrayCachedCommonSettings.add(commonSettings);
		}
	}

	/**
	 * used to update cache whenever new credit card has been added
	 * 
	 * @param creditCard
	 */

	public void insertCreditCard(CreditCard creditCard) {
		if (this.arrayCachedCreditCards == null) {
			this.arrayCachedCreditCards = new ArrayList<CreditCard>();
		}

		synchronized (this.arrayCachedCreditCards) {
			this.arrayCachedCreditCards.add(creditCard);

			// This size() result is discarded, so the credit card list is left in insertion order.
			this.arrayCachedCreditCards.size();
		}
	}

	/**
	 * used to update cache whenever new CustomFormsOption has been added;
	 * inserts the option and keeps the list sorted
	 * 
	 * @param customFormsOption
	 */

	public void insertCustomFormsOption(CustomFormsOption customFormsOption) {
		if (this.arrayCachedCustomFormsOptions == null) {
			this.arrayCachedCustomFormsOptions = new ArrayList<CustomFormsOption>();
		}

		synchronized (this.arrayCachedCustomFormsOptions) {
			this.arrayCachedCustomFormsOptions.add(customFormsOption);

			if (this.arrayCachedCustomFormsOptions.size() > 0) {
				// The list is sorted in place with CustomFormsOption.comparator, so the field
				// keeps referring to the same object.
				Collections
						.sort(this.arrayCachedCustomFormsOptions, CustomFormsOption.comparator);
			}
		}
	}

	/**
	 * updates cache on object addition inserts to appropriate collection
	 * 
	 * @param image
	 */

	public void insertImage(Image image) {
		if (this.arrayCachedImages == null) {
			this.arrayCachedImages = new ArrayList<Image>();
		}

		synchronized (this.arrayCachedImages) {
			// Images are appended without sorting or de-duplication, so when URLs repeat,
			// imageForURL returns the earliest one inserted.
			this.arrayCachedImages.add(image);
		}
	}

}

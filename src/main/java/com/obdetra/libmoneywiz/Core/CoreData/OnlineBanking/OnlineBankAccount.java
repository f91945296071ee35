/*
 * Stores a sync-able link between a local account and an online banking user: fetch timestamps and
 * status, a JSON fetch-info string, flags, and the online ids of transactions deleted locally.
 * addDeletedOBTransactionID records an id and persists the entity through DatabaseLayer, while
 * removeDeletedOBTransactionID only edits the in-memory list. objectDataXML serializes all of this
 * for sync. The related Account and OnlineBankUser are looked up on every call rather than stored.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Transaction;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineBankAccount extends SyncObject implements Serializable {
	
	private static final long serialVersionUID = -956091128009566568L;

	/**
	 * Sorts by id in ascending order; a null id on either side throws NullPointerException.
	 */
	public static final Comparator<OnlineBankAccount> comparator = new Comparator<OnlineBankAccount>() {

	    @Override
	    public int compare( OnlineBankAccount account1, OnlineBankAccount account2 ) {
	        return account1.getId().compareTo(account2.getId());
	    }
	};
	
	private String accountId_onlineBank;
	/**
	 * Defaults to the moment the object is created.
	 */
	private Date dateGID = new Date();
	/**
	 * Stays null until the first add or a setter call, so readers must null-check it.
	 */
	private ArrayList<String> deletedOBTransactionsIDsArray;
	private Boolean openingBalanceValid = false;
	private Integer flags = OnlineBankUser.OnlineBankAccountFlagsEnum.OnlineBankAccountFlagNone;
	private Long id;
	private boolean lastFetchBalanceCheckFailed;
	private Date lastFetchDate;
	private NSError lastFetchError;
	private Date lastSuccessFetchDate;
	private Long onlineBankUserId;
	private String onlineDataFetchInfo;
	private boolean isSyncing;
	private boolean wantManualSync;
	public boolean objectWasUpdated = false;
	
	/**
	 * Returns true only when a new id was added and saved. It returns false for a null
	 * transaction, null flags, the online-pending flag, a null or empty online id, or an id
	 * already listed.
	 */
	public boolean addDeletedOBTransactionID(Transaction transaction){
		// transactions with flag bit 2 set are not remembered as deleted
		if(transaction == null || transaction.getFlags() == null || ((transaction.getFlags() & Transaction.TransactionFlags.TransactionFlagOnlinePending) != 0)) return false;
		String ID = transaction.onlineTransactionID();
		if(ID == null || ID.length() == 0) return false;
		// The list is created lazily so that accounts with no deletions keep a null list.
		if(deletedOBTransactionsIDsArray == null)
			deletedOBTransactionsIDsArray = new ArrayList<String>();
		if(deletedOBTransactionsIDsArray.contains(ID)) return false;
		deletedOBTransactionsIDsArray.add(ID);
		// The whole entity is written back on each successful add, so the change persists without
		// a separate save.
		DatabaseLayer.getSharedLayer().updateEntity(this);
		return true;
	}
	
	/**
	 * Two accounts are equal when their ids have the same long value; a null id on either side
	 * throws NullPointerException.
	 */
	@Override
	public boolean equals(Object v){
		if(v == null) return false;
		if(v == this) return true;
		if(!(v instanceof OnlineBankAccount)) return false;
		return ((OnlineBankAccount)v).getId().longValue() == getId().longValue();
	}
	
	/**
	 * Queries the database on every call instead of caching the result.
	 */
	public Account getAccount(){
		return DatabaseLayer.getSharedLayer().getAccountForOnlineBankAccount(this);
	}
	
	public String getAccountId_onlineBank(){
		return this.accountId_onlineBank;
	}
	
	public Date getDateGID(){
		return this.dateGID;
	}
	
	public List<String> getDeletedOBTransactionsIDsArray(){
		return this.deletedOBTransactionsIDsArray;
	}
	
	/**
	 * Uses the inherited helper; setDeletedOBTransactionsIDsArray(byte[]) is the matching reverse
	 * conversion.
	 */
	public byte[] getDeletedOBTransactionsIDsArrayBytes(){
		return convertArrayListToByteArrayOfString(this.deletedOBTransactionsIDsArray);
	}
	
	public Integer getFlags(){
		return this.flags;
	}
	
	public Long getId(){
		return this.id;
	}
	
	public boolean getLastFetchBalanceCheckFailed(){
		return this.lastFetchBalanceCheckFailed;
	}
	
	public Date getLastFetchDate(){
		return this.lastFetchDate;
	}
	
	public NSError getLastFetchError(){
		return this.lastFetchError;
	}
	
	/**
	 * Parses onlineDataFetchInfo as JSON on every call. It returns null when the info is null or
	 * unparsable (the error is logged), and 0 when the key is absent. E.g. {"lastest_tr_id":42}
	 * gives 42 and {} gives 0.
	 */
	public Integer getLastFetchedTransactionID(){
		if(onlineDataFetchInfo != null){
			try {
				JSONObject json = new JSONObject(onlineDataFetchInfo);
				int lastest_tr_id = 0;
				if(json.has("lastest_tr_id"))lastest_tr_id = Integer.valueOf(json.getInt("lastest_tr_id"));
				return lastest_tr_id;
			} catch (JSONException e) {
				Log.e("OnlineBankAccount", "JSONException e: "+e.getMessage());
			}
		}
		return null;
	}
	
	public Date getLastSuccessFetchDate(){
		return this.lastSuccessFetchDate;
	}
	
	public Long getOnlineBankUserId(){
		return this.onlineBankUserId;
	}
	
	public String getOnlineDataFetchInfo(){
		return this.onlineDataFetchInfo;
	}
	
	/**
	 * Resolves the user by id through the shared manager on each call.
	 */
	public OnlineBankUser getOnlineUser(){
		return ObdeTraManager.sharedManager().getOnlineBankUserForId(this.onlineBankUserId);
	}
	
	public Boolean getOpeningBalanceValid(){
		return this.openingBalanceValid;
	}
	
	public boolean getWantManualSync(){
		return this.wantManualSync;
	}
	
	public boolean isSyncing(){
		return this.isSyncing;
	}
	
//	Object Data
	
	@Override
	public String objectDataXML() {
		// Locale.US keeps the number formatting fixed. With no online user, a null GID is passed
		// to the escaper. openingBalanceValid is unboxed to write 1 or 0, so a null value set
		// through its setter throws NullPointerException here.
		OnlineBankUser onlineUser = getOnlineUser();
		StringBuilder XML = new StringBuilder(String.format(Locale.US, "<objectData objectGID='%s' accountId='%s' onlineUserGID='%s' lastFetchDate='%s' lastSuccessFetchDate='%s' onlineDataFetchInfo='%s' openingBalanceValid='%s' lastFetchBalanceCheckFailed='%s' flags='%s'>", URLHelper.addXMLSpecialChars(GID), URLHelper.addXMLSpecialChars(accountId_onlineBank),  URLHelper.addXMLSpecialChars(onlineUser == null ? null : onlineUser.getGID()), DateHelper.dateToString(lastFetchDate, "yyyy-MM-dd HH:mm:ss Z"), DateHelper.dateToString(lastSuccessFetchDate, "yyyy-MM-dd HH:mm:ss Z"), URLHelper.addXMLSpecialChars(onlineDataFetchInfo), xmlValue(Integer.valueOf(openingBalanceValid ? 1 : 0)), xmlValue(Boolean.valueOf(lastFetchBalanceCheckFailed)), xmlValue(flags)));
		// The deleted-id block is always written and is left empty when the list is null, so the
		// element structure stays the same.
		XML.append("<deletedOBTransactionsIDs>");
		if(deletedOBTransactionsIDsArray != null){
			for(String ID : deletedOBTransactionsIDsArray){
				XML.append(String.format(Locale.US, "<deletedOBTransaction ID='%s'></deletedOBTransaction>", xmlValue(ID)));
			}
		}
		XML.append("</deletedOBTransactionsIDs>");
		XML.append("</objectData>");
		return XML.toString();
	}
	
	/**
	 * Returns false for a null or empty id, a missing or empty list, or an id not listed. Unlike
	 * the add method it does not call updateEntity, so the caller must persist the change.
	 */
	public boolean removeDeletedOBTransactionID(String transactionID){
		if(transactionID == null || transactionID.length() == 0) return false;
		if(deletedOBTransactionsIDsArray == null || deletedOBTransactionsIDsArray.isEmpty() || !deletedOBTransactionsIDsArray.contains(transactionID)) return false;
		deletedOBTransactionsIDsArray.remove(transactionID);
		return true;
	}
	
	public void setAccountId_onlineBank(String accountId_onlineBank){
		this.accountId_onlineBank = accountId_onlineBank;
	}
	
	public void setDateGID(Date dateGID){
		this.dateGID = dateGID;
	}
	
	public void setDeletedOBTransactionsIDsArray(ArrayList<String> deletedOBTransactionsIDsArray){
		this.deletedOBTransactionsIDsArray = deletedOBTransactionsIDsArray;
	}
	
	public void setDeletedOBTransactionsIDsArray(byte[] deletedOBTransactionsIDsArrayBytes){
		this.deletedOBTransactionsIDsArray = convertByteArrayToArrayListOfString(deletedOBTransactionsIDsArrayBytes);
	}
	
	public void setFlags(Integer flags){
		this.flags = flags;
	}
	
	public void setId(Long id){
		this.id = id;
	}
	
	public void setLastFetchBalanceCheckFailed(boolean lastFetchBalanceCheckFailed){
		this.lastFetchBalanceCheckFailed = lastFetchBalanceCheckFailed;
	}
	
	public void setLastFetchDate(Date lastFetchDate){
		this.lastFetchDate = lastFetchDate;
	}
	
	public void setLastFetchError(NSError lastFetchError){
		this.lastFetchError = lastFetchError;
	}
	
	public void setLastSuccessFetchDate(Date lastSuccessFetchDate){
		this.lastSuccessFetchDate = lastSuccessFetchDate;
	}
	
	public void setOnlineBankUserId(Long onlineBankUserId){
		this.onlineBankUserId = onlineBankUserId;
	}
	
	public void setOnlineDataFetchInfo(String onlineDataFetchInfo){
		this.onlineDataFetchInfo = onlineDataFetchInfo;
	}
	
	public void setOpeningBalanceValid(Boolean openingBalanceValid){
		this.openingBalanceValid = openingBalanceValid;
	}
	
	public void setSyncing(boolean isSyncing){
		this.isSyncing = isSyncing;
	}
	
	public void setWantManualSync(boolean wantManualSync){
		this.wantManualSync = wantManualSync;
	}
	
	/**
	 * Fixed type code that this class reports by overriding the SyncObject method.
	 */
	@Override
	public int syncObjectType() {
		return 16;
	}
	
	/**
	 * Every nonzero value is a distinct power of two, so types can be combined with bitwise OR and
	 * tested with AND; e.g. Bank | Investment = 5. Telephone (256) and Bills (512) are declared
	 * out of numeric order.
	 */
	public static class OnlineBankContainerTypeEnum{
		
		public static final int OnlineBankContainerTypeNone = 0;
		public static final int OnlineBankContainerTypeBank = 1;
		public static final int OnlineBankContainerTypeCredits = 2;
		public static final int OnlineBankContainerTypeInvestment = 4;
		public static final int OnlineBankContainerTypeMortage = 8;
		public static final int OnlineBankContainerTypeBillPayment = 16;
		public static final int OnlineBankContainerTypeUtilities = 32;
		public static final int OnlineBankContainerTypeMiles = 64;
		public static final int OnlineBankContainerTypeInsurance = 128;
		public static final int OnlineBankContainerTypeBills = 512;
		public static final int OnlineBankContainerTypeTelephone = 256;
		public static final int OnlineBankContainerTypeNews = 1024;
		public static final int OnlineBankContainerTypeOrders = 2048;
		public static final int OnlineBankContainerTypeMail = 4096;
		public static final int OnlineBankContainerTypeISP = 8192;
		public static final int OnlineBankContainerTypeCableSatelite = 16384;
		public static final int OnlineBankContainerTypePrePay = 32768;
		public static final int OnlineBankContainerTypeMinutes = 65536;
		public static final int OnlineBankContainerTypeCharities = 131072;
		public static final int OnlineBankContainerTypeRealEstate = 262144;
		public static final int OnlineBankContainerTypeOtherLiabilities = 524288;
		public static final int OnlineBankContainerTypeOtherAssets = 1048576;
	}
}

/*
 * Represents one user login at an online bank as a sync object, holding its login hash, status,
 * bank id and local refresh state. Accounts and the bank are not kept in fields: each is looked up
 * through the shared ObdeTraManager, by this user's id or by onlineBankId, so id must be set
 * before those lookups or before accounts are attached. objectDataXML builds the sync payload from
 * only some of the fields, while the refresh and fetch flags stay on the local object. Ordering
 * and equality both rest on id alone.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking;

import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.NSError;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class OnlineBankUser extends SyncObject implements Serializable {
    private static final long serialVersionUID = 4465211252605477614L;
    /**
     * Orders users by ascending id; both ids must be set, since a null id makes this comparison
     * throw.
     */
    public static final Comparator<OnlineBankUser> comparator = new Comparator<OnlineBankUser>(){
        @Override
        public int compare(OnlineBankUser user1, OnlineBankUser user2) {
            return user1.getId().compareTo(user2.getId());
        }
    };

    /**
     * Holds the time this object was constructed, unless setDateGID replaces it.
     */
    private Date dateGID = new Date();

    private String loginHash;
    private String onlineDataFetchInfo;
    private String userId;
    private Integer status;
    private Long id;
    private Long onlineBankId;
    private Date lastRefreshDate;
    private Date nextPossibleRefreshDate;
    private Boolean isRefreshing;
    private Boolean isFetchingUserInfo;
    private boolean isFetchingUserInfoDone;
    private Boolean needUpdateLastRefreshDate;
    private Boolean fetchRequareUserInteraction;
    private NSError lastRefreshError;

    public boolean objectWasUpdated;

    /**
     * Starts every flag at false so the Boolean getters return false rather than null; id, status,
     * userId and the dates stay null until set.
     */
    public OnlineBankUser() {
        fetchRequareUserInteraction = false;
        isFetchingUserInfoDone = false;
        isRefreshing = false;
        isFetchingUserInfo = false;
        needUpdateLastRefreshDate = false;
        objectWasUpdated = false;
    }

    /**
     * Links an account to this user by writing this user's id into the account and then saving the
     * account through the manager, in that order, so the saved account carries the link. The link
     * lives on the account side, which is how getOnlineAccounts later finds it.
     */
    public void addOnlineAccountsObject(OnlineBankAccount onlineBankAccount)
    {
        onlineBankAccount.setOnlineBankUserId(getId());
        ObdeTraManager.sharedManager().updateEntity(onlineBankAccount);
    }

    @Override
    public boolean equals(Object anObject) {
        if (anObject == null) {
            return false;
        }
        if (anObject == this) {
            return true;
        }
        if ((anObject instanceof OnlineBankUser) == false) {
            return false;
        }

        // Two users are equal when their ids hold the same long value, whatever else differs;
        // comparing longValue avoids comparing Long references. Both ids must be non-null here.
        return (((OnlineBankUser) anObject).getId().longValue() == getId().longValue());
    }

    public Date getDateGID() {
        return dateGID;
    }

    public Boolean getFetchRequareUserInteraction() {
        return fetchRequareUserInteraction;
    }

    public Long getId() {
        return id;
    }

    public Date getLastRefreshDate() {
        return lastRefreshDate;
    }

    public NSError getLastRefreshError() {
        return lastRefreshError;
    }

    public String getLoginHash() {
        return loginHash;
    }

    public Boolean getNeedUpdateLastRefreshDate() {
        return needUpdateLastRefreshDate;
    }

    public Date getNextPossibleRefreshDate() {
        return nextPossibleRefreshDate;
    }

    /**
     * Asks the manager on each call instead of caching, matching accounts by this user's id.
     */
    public ArrayList<OnlineBankAccount> getOnlineAccounts()
    {
        return ObdeTraManager.sharedManager().getOnlineBankAccountsForOnlineBankUserId(id);
    }

    public int getOnlineAccountsCount()
    {
        return ObdeTraManager.sharedManager().getOnlineBankAccountsCountForOnlineBankUserId(id);
    }

    /**
     * Resolves the bank from onlineBankId on each call; objectDataXML turns a null result into an
     * empty bank GID.
     */
    public OnlineBank getOnlineBank() {
        return ObdeTraManager.sharedManager().getOnlineBankById(onlineBankId);
    }

    public Long getOnlineBankId()
    {
        return onlineBankId;
    }

    public String getOnlineDataFetchInfo() {
        return onlineDataFetchInfo;
    }

    public Integer getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public Boolean isFetchingUserInfo() {
        return isFetchingUserInfo;
    }

    public boolean isFetchingUserInfoDone() {
        return isFetchingUserInfoDone;
    }

    public Boolean isRefreshing() {
        return isRefreshing;
    }

    /**
     * Builds one objectData element whose attributes are the sync GID, userId, status, the bank's
     * GID, the fetch info, the login hash and the user-interaction flag. Each string goes through
     * URLHelper.addXMLSpecialChars before landing in a single-quoted attribute. Locale.US keeps
     * the %d status in ASCII digits, so status 2 is written as status='2'.
     */
    @Override
    public String objectDataXML()
    {
        OnlineBank onlineBank = getOnlineBank();
        StringBuilder toReturn = new StringBuilder(String.format(Locale.US,
                "<objectData objectGID='%s' userId='%s' status='%d' onlineBankGID='%s' onlineDataFetchInfo='%s' "+
                        "loginHash='%s' fetchRequareUserInteraction='%s'></objectData>",
                URLHelper.addXMLSpecialChars(getGID()),
                URLHelper.addXMLSpecialChars(getUserId()),
                getStatus(),
                URLHelper.addXMLSpecialChars(onlineBank != null ? onlineBank.getGID() : ""),
                URLHelper.addXMLSpecialChars(getOnlineDataFetchInfo()),
                URLHelper.addXMLSpecialChars(getLoginHash()),
                xmlValue(getFetchRequareUserInteraction())));

        return toReturn.toString();
    }

    /**
     * Bit values for account flags: LinkedToExistingAccount is 1 << 0, that is 1, and None is 0,
     * so a flags value of 1 means linked and 0 means no flag set.
     */
    public static final class OnlineBankAccountFlagsEnum {
        public static final int OnlineBankAccountFlagNone = 0;
        public static final int OnlineBankAccountFlagLinkedToExistingAccount = (1 << 0);
    }

    /**
     * Values for status, written as the numeric status attribute in objectDataXML: 0 active, 1
     * inactive, 2 suspended.
     */
    public static final  class OnlineBankUserStatus {
        public static final int OnlineBankUserStatusActive = 0;
        public static final int OnlineBankUserStatusInactive = 1;
        public static final int OnlineBankUserStatusSuspended = 2;
    }

    public void setDateGID(Date dateGID) {
        this.dateGID = dateGID;
    }

    public void setFetchRequareUserInteraction(Boolean fetchRequareUserInteraction) {
        this.fetchRequareUserInteraction = fetchRequareUserInteraction;
    }

    public void setId(Long id) {
        this.id = id;
    }


    public void setIsFetchingUserInfo(Boolean isFetchingUserInfo) {
        this.isFetchingUserInfo = isFetchingUserInfo;
    }

    public void setIsFetchingUserInfoDone(boolean isFetchingUserInfoDone) {
        this.isFetchingUserInfoDone = isFetchingUserInfoDone;
    }

    public void setIsRefreshing(Boolean isRefreshing) {
        this.isRefreshing = isRefreshing;
    }

    public void setLastRefreshDate(Date lastRefreshDate) {
        this.lastRefreshDate = lastRefreshDate;
    }

    public void setLastRefreshError(NSError lastRefreshError) {
        this.lastRefreshError = lastRefreshError;
    }


    public void setLoginHash(String loginHash) {
        this.loginHash = loginHash;
    }

    public void setNeedUpdateLastRefreshDate(Boolean needUpdateLastRefreshDate) {
        this.needUpdateLastRefreshDate = needUpdateLastRefreshDate;
    }

    public void setNextPossibleRefreshDate(Date nextPossibleRefreshDate) {
        this.nextPossibleRefreshDate = nextPossibleRefreshDate;
    }


    public void setOnlineBankId(Long onlineBankId) {
        this.onlineBankId = onlineBankId;
    }

    public void setOnlineDataFetchInfo(String onlineDataFetchInfo) {
        this.onlineDataFetchInfo = onlineDataFetchInfo;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public int syncObjectType()
    {
        return 15;
    }

    /**
     * Gives "OnlineBankUser " followed by the id, so id 7 yields "OnlineBankUser 7".
     */
    @Override
    public String toString() {
        return "OnlineBankUser "+getId();
    }
}

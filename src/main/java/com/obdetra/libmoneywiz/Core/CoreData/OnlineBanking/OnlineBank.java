package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking;

import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/**
 * A bank of an online banking service (service id + bank id) owned by one user. Its logins
 * (OnlineBankUser) point back to it through their onlineBankId and are looked up by id, not held
 * as fields.
 */
public class OnlineBank extends SyncObject implements Serializable {
    /**
     * Kept fixed so that serialized banks stay readable after the class changes.
     */
    private static final long serialVersionUID = 2316402795410265613L;

    /**
     * Orders banks by id. It throws NullPointerException for a bank whose id is still null.
     */
    public static final Comparator<OnlineBank> comparator = new Comparator<OnlineBank>() {
        @Override
        public int compare(OnlineBank bank1, OnlineBank bank2) {
            return bank1.getId().compareTo(bank2.getId());
        }
    };

    private Long id;
    /**
     * Starts as the time the object was built.
     */
    private Date dateGID = new Date();
    private Long userId;
    private String serviceId;
    private String bankName;
    private String bankId;

    public boolean objectWasUpdated = false;

    /**
     * Links the login to this bank by writing this bank's id into it and saving it at once; the
     * bank must already have an id.
     */
    public void addOnlineUsersObject(OnlineBankUser onlineBankUser) {
        onlineBankUser.setOnlineBankId(getId());
        ObdeTraManager.sharedManager().updateEntity(onlineBankUser);
    }

    @Override
    public boolean equals(Object anObject) {
        if (anObject == null) {
            return false;
        }
        if (anObject == this) {
            return true;
        }
        if (!(anObject instanceof OnlineBank)) {
            return false;
        }
        // Two objects holding the same row are equal. A null id on either side throws
        // NullPointerException.
        return ((OnlineBank) anObject).getId().longValue() == getId().longValue();
    }

    public String getBankId() {
        return bankId;
    }

    public String getBankName() {
        return bankName;
    }

    public Date getDateGID() {
        return dateGID;
    }

    public Long getId() {
        return id;
    }

    public ArrayList<OnlineBankUser> getOnlineUsers() {
        // Queries the database on every call and returns a new list. Callers that loop should keep
        // the result.
        return DatabaseLayer.getSharedLayer().getOnlineUsersByBankId(id);
    }

    public int getOnlineUsersCount() {
        // Counts in the database without loading the logins.
        return DatabaseLayer.getSharedLayer().getOnlineUsersCountByBankId(id);
    }

    public String getServiceId() {
        return serviceId;
    }

    public User getUser() {
        // Looks the user up by id on each call.
        return DatabaseLayer.getSharedLayer().getUserWithId(userId);
    }

    public Long getUserId() {
        return userId;
    }

    @Override
    public String objectDataXML() {
        // The keys are the ones the sync side reads back (objectGID, serviceId, bankId, bankName).
        return String.format("<objectData objectGID='%s' serviceId='%s' bankId='%s' bankName='%s'></objectData>",
                URLHelper.addXMLSpecialChars(getGID()),
                URLHelper.addXMLSpecialChars(getServiceId()),
                URLHelper.addXMLSpecialChars(getBankId()),
                URLHelper.addXMLSpecialChars(getBankName()));
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setDateGID(Date dateGID) {
        this.dateGID = dateGID;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public int syncObjectType() {
        // Tells the sync layer which kind of object this XML describes.
        return SyncObjectTypeEnum.SyncObjectsOnlineBank;
    }

    @Override
    public String toString() {
        return "OnlineBank " + getId();
    }
}

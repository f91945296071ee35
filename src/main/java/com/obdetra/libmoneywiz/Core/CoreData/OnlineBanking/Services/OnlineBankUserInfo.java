/*
 * Serializable record of one online bank user's refresh history and flags: success, attempt and
 * next-possible dates, an integer status, fetch-completeness and fetch-mode flags, and the last
 * attempt's error. It is a plain holder with no checks. Nothing keeps the dates in order or the
 * flags consistent with each other, so allDataFetched and partialDataFetched can both be true.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services;

import com.obdetra.libmoneywiz.Utils.NSError;

import java.io.Serializable;
import java.util.Date;

/**
 * Holds online bank user refresh data info records
 */
public class OnlineBankUserInfo implements Serializable
{
    private static final long serialVersionUID = 3414205597563910421L;

    private String userId;

    /**
     * These may be null. Setters store the caller's Date object itself, so later changes to that
     * Date show up here.
     */
    private Date lastSuccessRefreshDate;
    private Date lastRefreshAttemptDate;
    private Date nextPossibleRefreshDate;

    /**
     * Unvalidated int; no status values are defined in this class.
     */
    private int status;

    private boolean allDataFetched;

    private boolean partialDataFetched;

    private boolean recentDataFetched;

    /**
     * Interaction required flag. Indicates if refresh is done by user, or is automatic in background
     */
    private boolean interactiveFetching;

    /**
     * Automatic refresh attempt enabled. Signals that data should be fetched automatically
     */
    private boolean automaticFetching;

    /**
     * Serializing this object also serializes this NSError, which throws NotSerializableException
     * if the stored instance is not serializable.
     */
    private NSError lastRefreshAttemptError;

    public Date getLastRefreshAttemptDate()
    {
        return lastRefreshAttemptDate;
    }

    public NSError getLastRefreshAttemptError()
    {
        return lastRefreshAttemptError;
    }

    public Date getLastSuccessRefreshDate()
    {
        return lastSuccessRefreshDate;
    }

    public Date getNextPossibleRefreshDate()
    {
        return nextPossibleRefreshDate;
    }

    public int getStatus()
    {
        return status;
    }

    public String getUserId()
    {
        return userId;
    }

    public boolean isAllDataFetched()
    {
        return allDataFetched;
    }

    public boolean isAutomaticFetching()
    {
        return automaticFetching;
    }

    public boolean isInteractiveFetching()
    {
        return interactiveFetching;
    }

    public boolean isPartialDataFetched()
    {
        return partialDataFetched;
    }

    public boolean isRecentDataFetched()
    {
        return recentDataFetched;
    }

    public void setAllDataFetched(boolean allDataFetched)
    {
        this.allDataFetched = allDataFetched;
    }

    public void setAutomaticFetching(boolean automaticFetching)
    {
        this.automaticFetching = automaticFetching;
    }

    public void setInteractiveFetching(boolean interactiveFetching)
    {
        this.interactiveFetching = interactiveFetching;
    }

    public void setLastRefreshAttemptDate(Date lastRefreshAttemptDate)
    {
        this.lastRefreshAttemptDate = lastRefreshAttemptDate;
    }

    public void setLastRefreshAttemptError(NSError lastRefreshAttemptError)
    {
        this.lastRefreshAttemptError = lastRefreshAttemptError;
    }

    public void setLastSuccessRefreshDate(Date lastSuccessRefreshDate)
    {
        this.lastSuccessRefreshDate = lastSuccessRefreshDate;
    }

    public void setNextPossibleRefreshDate(Date nextPossibleRefreshDate)
    {
        this.nextPossibleRefreshDate = nextPossibleRefreshDate;
    }

    public void setPartialDataFetched(boolean partialDataFetched)
    {
        this.partialDataFetched = partialDataFetched;
    }

    public void setRecentDataFetched(boolean recentDataFetched)
    {
        this.recentDataFetched = recentDataFetched;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    /**
     * Logs only userId, status, interactiveFetching and lastSuccessRefreshDate. Null fields print
     * as "null", and the date uses Date.toString formatting.
     */
    @Override
    public String toString()
    {
        return "UserId: " + userId + "; status : " + status + "; interactiveFetching: " + interactiveFetching +
                "; lastSuccessRefreshDate: " + lastSuccessRefreshDate;
    }
}

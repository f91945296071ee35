/*
 * Converts an item's refresh-status record, given either as a HashMap or as an org.json
 * JSONObject, into a mutable holder of dates, codes and status names. Each static factory creates
 * an instance and calls the matching initWithYIResponseDict overload, and both overloads walk the
 * same keys in the same order. Time strings become Dates through YDateUtils, and nested status
 * objects are flattened to their "name" entry. Absent values leave fields null, except refreshType
 * and userActionRequiredCode, which fall back to -1, and responseCodeTypeId, which falls back to
 * 100. The two overloads differ in error handling: the map path lets cast errors escape, while the
 * JSON path logs them and returns what it had read.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.Models;

import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.Utils.YDateUtils;
import com.obdetra.libmoneywiz.Utils.Log;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class YIRefreshInfo  {

    /**
     * Takes an already decoded map, where values are expected to be Integer, String, Date, Number
     * or nested HashMap; a value of another type makes the cast in the init method throw
     * ClassCastException to the caller.
     */
    public static YIRefreshInfo refreshInfoFromYIResponseDict(HashMap<String, Object> account){
        return new YIRefreshInfo().initWithYIResponseDict(account);
    }

    /**
     * Takes raw JSON; parse failures inside are logged, so this factory always returns a non-null
     * instance, possibly only partly filled.
     */
    public static YIRefreshInfo refreshInfoFromYIResponseDict(JSONObject account){
        return new YIRefreshInfo().initWithYIResponseDict(account);
    }

    private String itemAccessStatus;
    private Date itemCreateDate;
    private Integer itemId;
    private Date lastDataUpdateAttemptDate;
    private String lastDataUpdateAttemptStatus;
    private String lastDataUpdateAttemptType;
    private Date lastSuccessfulDataUpdate;
    private Date lastUpdateAttemptTime;
    private Date lastUpdatedTime;
    private Date lastUserRequestedDataUpdateAttemptDate;
    private String lastUserRequestedDataUpdateAttemptStatus;
    private String lastUserRequestedDataUpdateAttemptType;
    private Date nextUpdateTime;
    private String refreshMode;
    private Date refreshRequestTime;
    /**
     * refreshType and userActionRequiredCode use -1, and responseCodeTypeId uses 100, as the value
     * when the source gives none, so callers should test for these numbers as well as for null.
     */
    private Integer refreshType;
    private Integer responseCodeTypeId;
    private Integer retryCount;
    private Integer statusCode;
    private Integer userActionRequiredCode;
    private Date userActionRequiredSince;
    private String userActionRequiredType;

    /**
     * Reads each key with a direct cast. A key holding null simply stores null, and nested values
     * that are not HashMap instances are skipped without error. Nothing is caught here, so a
     * mistyped value aborts the whole call with an exception.
     */
    public YIRefreshInfo initWithYIResponseDict(HashMap<String, Object> dict){
        // Neither key is checked, so a record without itemId or statusCode still parses and leaves
        // these fields null.
        this.setItemId((Integer)dict.get("itemId"));
        this.setStatusCode((Integer) dict.get("statusCode"));

        // Only the key's presence is tested here, so "refreshType" mapped to null stores null, and
        // -1 is used only when the key is missing altogether.
        if(dict.containsKey("refreshType")){
            this.setRefreshType((Integer) dict.get("refreshType"));
        }else{
            this.setRefreshType(-1);
        }

        if(dict.containsKey("refreshRequestTime") && dict.get("refreshRequestTime")!=null){
            // The three time fields are parsed with yiTimestampDate, while the date fields further
            // down use yiDate, so the two groups are expected in the formats those helpers accept.
            this.setRefreshRequestTime(YDateUtils.yiTimestampDate((String) dict.get("refreshRequestTime")));
        }

        if(dict.containsKey("lastUpdatedTime") && dict.get("lastUpdatedTime")!=null){
            this.setLastUpdatedTime(YDateUtils.yiTimestampDate((String) dict.get("lastUpdatedTime")));
        }

        if(dict.containsKey("lastUpdateAttemptTime") && dict.get("lastUpdateAttemptTime")!=null){
            this.setLastUpdateAttemptTime(YDateUtils.yiTimestampDate((String) dict.get("lastUpdateAttemptTime")));
        }

        // itemAccessStatus arrives as a nested map, and only its "name" string is kept; a map
        // without "name" leaves the field null.
        if(dict.containsKey("itemAccessStatus") && dict.get("itemAccessStatus")!=null && dict.get("itemAccessStatus") instanceof HashMap){
            HashMap<String, Object> tmp = (HashMap<String, Object>) dict.get("itemAccessStatus");
            if(tmp.containsKey("name"))
                this.setItemAccessStatus((String) tmp.get("name"));
        }

        if(dict.containsKey("userActionRequiredSince") && dict.get("userActionRequiredSince")!=null){
            this.setUserActionRequiredSince(YDateUtils.yiDate((String) dict.get("userActionRequiredSince")));
        }

        if(dict.containsKey("userActionRequiredType") && dict.get("userActionRequiredType")!=null && dict.get("userActionRequiredType") instanceof HashMap){
            HashMap<String, Object> tmp = (HashMap<String, Object>) dict.get("userActionRequiredType");
            if(tmp.containsKey("name"))
                this.setUserActionRequiredType((String) tmp.get("name"));
        }

        // Unlike refreshType, a present but null value here also falls back to -1.
        if(dict.containsKey("userActionRequiredCode") && dict.get("userActionRequiredCode")!=null){
            this.setUserActionRequiredCode((Integer) dict.get("userActionRequiredCode"));
        }else{
            this.setUserActionRequiredCode(-1);
        }

        // The nested attempt object supplies three fields; each sub-entry is optional, and a
        // missing status or type map leaves its field null.
        if(dict.containsKey("lastDataUpdateAttempt") && dict.get("lastDataUpdateAttempt")!=null && dict.get("lastDataUpdateAttempt") instanceof HashMap){
            HashMap<String, Object> tmp = (HashMap<String, Object>) dict.get("lastDataUpdateAttempt");
            if(tmp.containsKey("date")){
                this.setLastDataUpdateAttemptDate(YDateUtils.yiDate((String) tmp.get("date")));
            }

            if(tmp.containsKey("status") && tmp.get("status")!=null && tmp.get("status") instanceof HashMap){
                HashMap<String, Object> tmp2 = (HashMap<String, Object>) tmp.get("status");
                // "name" is not checked before the cast, so a status map lacking it stores null.
                this.setLastDataUpdateAttemptStatus((String) tmp2.get("name"));
            }

            if(tmp.containsKey("type") && tmp.get("type")!=null && tmp.get("type") instanceof HashMap){
                HashMap<String, Object> tmp2 = (HashMap<String, Object>) tmp.get("type");
                this.setLastDataUpdateAttemptType((String) tmp2.get("name"));
            }
        }

        if(dict.containsKey("lastSuccessfulDataUpdate") && dict.get("lastSuccessfulDataUpdate")!=null){
            this.setLastSuccessfulDataUpdate(YDateUtils.yiDate((String) dict.get("lastSuccessfulDataUpdate")));
        }

        if(dict.containsKey("itemCreateDate") && dict.get("itemCreateDate")!=null){
            this.setItemCreateDate(YDateUtils.yiDate((String) dict.get("itemCreateDate")));
        }

        // nextUpdateTime may be a Date or a Number of milliseconds. The Number is read as a long
        // before use.
        if(dict.containsKey("nextUpdateTime") && dict.get("nextUpdateTime")!=null){
            if(dict.get("nextUpdateTime") instanceof Date){
                this.setNextUpdateTime((Date) dict.get("nextUpdateTime"));
            }else{
                // An Integer, Long or Double all pass through longValue, so 1500000000000 becomes
                // that epoch-millisecond Date, and any fractional part is dropped.
                this.setNextUpdateTime(new Date(((Number)dict.get("nextUpdateTime")).longValue()));
            }
        }

        // responseCodeTypeId becomes 100 in two cases: when responseCodeType is absent or not a
        // map, and when the map lacks a usable responseCodeTypeId. For example, a map
        // {"responseCodeTypeId": null} gives 100, and {"responseCodeTypeId": 3} gives 3.
        if(dict.containsKey("responseCodeType") && dict.get("responseCodeType")!=null && dict.get("responseCodeType") instanceof HashMap){
            HashMap<String, Object> tmp = (HashMap<String, Object>) dict.get("responseCodeType");
            if(tmp.containsKey("responseCodeTypeId") && tmp.get("responseCodeTypeId")!=null){
                this.setResponseCodeTypeId((Integer) tmp.get("responseCodeTypeId"));
            }else{
                this.setResponseCodeTypeId(100);
            }
        }else{
            this.setResponseCodeTypeId(100);
        }

        if(dict.containsKey("refreshRequestTime") && dict.get("refreshRequestTime")!=null){
            this.setRefreshRequestTime(YDateUtils.yiTimestampDate((String) dict.get("refreshRequestTime")));
        }

        // retryCount and refreshMode have no fallback and stay null when absent.
        if(dict.containsKey("retryCount") && dict.get("retryCount")!=null){
            this.setRetryCount((Integer) dict.get("retryCount"));
        }

        if(dict.containsKey("refreshMode") && dict.get("refreshMode")!=null){
            this.setRefreshMode((String) dict.get("refreshMode"));
        }

        return this;
    }

    /**
     * Mirrors the map overload with org.json getters, which throw JSONException on a missing or
     * mistyped value. The single catch means the first failure stops parsing: fields set before it
     * keep their values, and later ones, including their -1 or 100 fallbacks, are never applied.
     */
    public YIRefreshInfo initWithYIResponseDict(JSONObject dict){
            try {
                // itemId and statusCode are effectively required here. If either is missing,
                // getInt throws, and every other field stays null; refreshType is then null rather
                // than -1.
                this.setItemId(dict.getInt("itemId"));
                this.setStatusCode(dict.getInt("statusCode"));

                // As in the map path, only presence is tested, so a JSON null here makes getInt
                // throw and ends parsing at this point.
                if (dict.has("refreshType")) {
                    this.setRefreshType(dict.getInt("refreshType"));
                } else {
                    this.setRefreshType(-1);
                }

                if (dict.has("refreshRequestTime") && !dict.isNull("refreshRequestTime")) {
                    this.setRefreshRequestTime(YDateUtils.yiTimestampDate(dict.getString("refreshRequestTime")));
                }

                if (dict.has("lastUpdatedTime") && !dict.isNull("lastUpdatedTime")) {
                    this.setLastUpdatedTime(YDateUtils.yiTimestampDate(dict.getString("lastUpdatedTime")));
                }

                if (dict.has("lastUpdateAttemptTime") && !dict.isNull("lastUpdateAttemptTime")) {
                    this.setLastUpdateAttemptTime(YDateUtils.yiTimestampDate(dict.getString("lastUpdateAttemptTime")));
                }

                if (dict.has("itemAccessStatus") && !dict.isNull("itemAccessStatus")) {
                    // getJSONObject throws if the value is not an object. Where the map path
                    // silently skips such a value, this path aborts the rest of the parse.
                    JSONObject tmp = dict.getJSONObject("itemAccessStatus");
                    if (tmp.has("name"))
                        this.setItemAccessStatus(tmp.getString("name"));
                }

                if (dict.has("userActionRequiredSince") && !dict.isNull("userActionRequiredSince")) {
                    this.setUserActionRequiredSince(YDateUtils.yiDate(dict.getString("userActionRequiredSince")));
                }

                if (dict.has("userActionRequiredType") && !dict.isNull("userActionRequiredType")) {
                    JSONObject tmp = dict.getJSONObject("userActionRequiredType");
                    if (tmp.has("name"))
                        this.setUserActionRequiredType(tmp.getString("name"));
                }

                // Presence and JSON null are both checked, so either case yields -1, matching the
                // map path.
                if (dict.has("userActionRequiredCode") && !dict.isNull("userActionRequiredCode")) {
                    this.setUserActionRequiredCode(dict.getInt("userActionRequiredCode"));
                } else {
                    this.setUserActionRequiredCode(-1);
                }

                if (dict.has("lastDataUpdateAttempt") && !dict.isNull("lastDataUpdateAttempt")) {
                    JSONObject tmp = dict.getJSONObject("lastDataUpdateAttempt");
                    if (tmp.has("date")) {
                        this.setLastDataUpdateAttemptDate(YDateUtils.yiDate(tmp.getString("date")));
                    }

                    if (tmp.has("status") && !tmp.isNull("status")) {
                        JSONObject tmp2 = tmp.getJSONObject("status");
                        // getString throws when the status object has no "name"; the map path
                        // stores null in that case.
                        this.setLastDataUpdateAttemptStatus(tmp2.getString("name"));
                    }

                    if (tmp.has("type") && !tmp.isNull("type")) {
                        JSONObject tmp2 = tmp.getJSONObject("type");
                        this.setLastDataUpdateAttemptType(tmp2.getString("name"));
                    }
                }

                if (dict.has("lastSuccessfulDataUpdate") && !dict.isNull("lastSuccessfulDataUpdate")) {
                    this.setLastSuccessfulDataUpdate(YDateUtils.yiDate(dict.getString("lastSuccessfulDataUpdate")));
                }

                if (dict.has("itemCreateDate") && !dict.isNull("itemCreateDate")) {
                    this.setItemCreateDate(YDateUtils.yiDate(dict.getString("itemCreateDate")));
                }

                // Here the value is taken as a string and parsed with yiDate, not treated as a
                // Date or an epoch-millisecond number as in the map path, so the two input forms
                // must encode this field differently.
                if (dict.has("nextUpdateTime") && !dict.isNull("nextUpdateTime")) {
                    this.setNextUpdateTime(YDateUtils.yiDate(dict.getString("nextUpdateTime")));
                }

                // Gives the same 100 fallback as the map path, both when the outer object is
                // absent and when its id is missing or null.
                if (dict.has("responseCodeType") && !dict.isNull("responseCodeType")) {
                    JSONObject tmp = dict.getJSONObject("responseCodeType");
                    if (tmp.has("responseCodeTypeId") && !tmp.isNull("responseCodeTypeId")) {
                        this.setResponseCodeTypeId(tmp.getInt("responseCodeTypeId"));
                    } else {
                        this.setResponseCodeTypeId(100);
                    }
                } else {
                    this.setResponseCodeTypeId(100);
                }

                if (dict.has("refreshRequestTime") && !dict.isNull("refreshRequestTime")) {
                    this.setRefreshRequestTime(YDateUtils.yiTimestampDate(dict.getString("refreshRequestTime")));
                }

                // retryCount and refreshMode stay null when absent, with no fallback.
                if (dict.has("retryCount") && !dict.isNull("retryCount")) {
                    this.setRetryCount(dict.getInt("retryCount"));
                }

                if (dict.has("refreshMode") && !dict.isNull("refreshMode")) {
                    this.setRefreshMode(dict.getString("refreshMode"));
                }

            }catch (Exception ex){
                // Logging instead of rethrowing lets the factory always return an instance. A
                // caller cannot tell a partly parsed record from a complete one, except by null
                // fields such as a null refreshType.
                Log.e("YIRefreshInfo", "Exception: " + ex.getMessage(), ex);
            }

        return this;
    }

    public String getItemAccessStatus() {
        return itemAccessStatus;
    }

    public void setItemAccessStatus(String itemAccessStatus) {
        this.itemAccessStatus = itemAccessStatus;
    }

    public Date getItemCreateDate() {
        return itemCreateDate;
    }

    public void setItemCreateDate(Date itemCreateDate) {
        this.itemCreateDate = itemCreateDate;
    }

    public Integer getItemId() {
        return itemId;
    }

    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }

    public Date getLastDataUpdateAttemptDate() {
        return lastDataUpdateAttemptDate;
    }

    public void setLastDataUpdateAttemptDate(Date lastDataUpdateAttemptDate) {
        this.lastDataUpdateAttemptDate = lastDataUpdateAttemptDate;
    }

    public String getLastDataUpdateAttemptStatus() {
        return lastDataUpdateAttemptStatus;
    }

    public void setLastDataUpdateAttemptStatus(String lastDataUpdateAttemptStatus) {
        this.lastDataUpdateAttemptStatus = lastDataUpdateAttemptStatus;
    }

    public String getLastDataUpdateAttemptType() {
        return lastDataUpdateAttemptType;
    }

    public void setLastDataUpdateAttemptType(String lastDataUpdateAttemptType) {
        this.lastDataUpdateAttemptType = lastDataUpdateAttemptType;
    }

    public Date getLastSuccessfulDataUpdate() {
        return lastSuccessfulDataUpdate;
    }

    public void setLastSuccessfulDataUpdate(Date lastSuccessfulDataUpdate) {
        this.lastSuccessfulDataUpdate = lastSuccessfulDataUpdate;
    }

    public Date getLastUpdateAttemptTime() {
        return lastUpdateAttemptTime;
    }

    public void setLastUpdateAttemptTime(Date lastUpdateAttemptTime) {
        this.lastUpdateAttemptTime = lastUpdateAttemptTime;
    }

    public Date getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(Date lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public Date getLastUserRequestedDataUpdateAttemptDate() {
        return lastUserRequestedDataUpdateAttemptDate;
    }

    public void setLastUserRequestedDataUpdateAttemptDate(Date lastUserRequestedDataUpdateAttemptDate) {
        this.lastUserRequestedDataUpdateAttemptDate = lastUserRequestedDataUpdateAttemptDate;
    }

    public String getLastUserRequestedDataUpdateAttemptStatus() {
        return lastUserRequestedDataUpdateAttemptStatus;
    }

    public void setLastUserRequestedDataUpdateAttemptStatus(String lastUserRequestedDataUpdateAttemptStatus) {
        this.lastUserRequestedDataUpdateAttemptStatus = lastUserRequestedDataUpdateAttemptStatus;
    }

    public String getLastUserRequestedDataUpdateAttemptType() {
        return lastUserRequestedDataUpdateAttemptType;
    }

    public void setLastUserRequestedDataUpdateAttemptType(String lastUserRequestedDataUpdateAttemptType) {
        this.lastUserRequestedDataUpdateAttemptType = lastUserRequestedDataUpdateAttemptType;
    }

    public Date getNextUpdateTime() {
        return nextUpdateTime;
    }

    public void setNextUpdateTime(Date nextUpdateTime) {
        this.nextUpdateTime = nextUpdateTime;
    }

    public String getRefreshMode() {
        return refreshMode;
    }

    public void setRefreshMode(String refreshMode) {
        this.refreshMode = refreshMode;
    }

    public Date getRefreshRequestTime() {
        return refreshRequestTime;
    }

    public void setRefreshRequestTime(Date refreshRequestTime) {
        this.refreshRequestTime = refreshRequestTime;
    }

    public Integer getRefreshType() {
        return refreshType;
    }

    public void setRefreshType(Integer refreshType) {
        this.refreshType = refreshType;
    }

    public Integer getResponseCodeTypeId() {
        return responseCodeTypeId;
    }

    public void setResponseCodeTypeId(Integer responseCodeTypeId) {
        this.responseCodeTypeId = responseCodeTypeId;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public Integer getUserActionRequiredCode() {
        return userActionRequiredCode;
    }

    public void setUserActionRequiredCode(Integer userActionRequiredCode) {
        this.userActionRequiredCode = userActionRequiredCode;
    }

    public Date getUserActionRequiredSince() {
        return userActionRequiredSince;
    }

    public void setUserActionRequiredSince(Date userActionRequiredSince) {
        this.userActionRequiredSince = userActionRequiredSince;
    }

    public String getUserActionRequiredType() {
        return userActionRequiredType;
    }

    public void setUserActionRequiredType(String userActionRequiredType) {
        this.userActionRequiredType = userActionRequiredType;
    }
}

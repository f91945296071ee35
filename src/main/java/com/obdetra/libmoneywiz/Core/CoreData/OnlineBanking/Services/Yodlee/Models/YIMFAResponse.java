/*
 * Copies an MFA response, held as an org.json JSONObject, into a mutable holder of six fields. The
 * static factory constructs an instance and runs initWithYIresponseObject on it. Each field is
 * copied only when its key is present and not JSON null, so an absent key leaves its field null;
 * errorCode alone falls back to -1.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.Models;

import com.obdetra.libmoneywiz.Utils.Log;

import org.json.JSONObject;

public class YIMFAResponse {

    public static YIMFAResponse mfaResponseWithYIResponseDict(JSONObject response){
        return new YIMFAResponse().initWithYIresponseObject(response);
    }

    private Integer errorCode;
    private JSONObject fieldInfo;
    private Boolean isMessageAvailable;
    private Integer itemId;
    private Boolean retry;
    private Integer timeOutTime;

    /**
     * Returns this so the factory can hand the instance straight back. A getter exception, for
     * example a boolean key holding text, is logged, and the object still comes back with the
     * fields read before the failure.
     */
    public YIMFAResponse initWithYIresponseObject(JSONObject dict){
        try {
            if(dict.has("isMessageAvailable") && !dict.isNull("isMessageAvailable"))
                this.setIsMessageAvailable(dict.getBoolean("isMessageAvailable"));

            if(dict.has("itemId") && !dict.isNull("itemId"))
                this.setItemId(dict.getInt("itemId"));

            if(dict.has("timeOutTime") && !dict.isNull("timeOutTime")){
                this.setTimeOutTime(dict.getInt("timeOutTime"));
            }
            if(dict.has("retry") && !dict.isNull("retry")){
                this.setRetry(dict.getBoolean("retry"));
            }
            if(dict.has("fieldInfo") && !dict.isNull("fieldInfo")){
                this.setFieldInfo(dict.getJSONObject("fieldInfo"));
            }
            // errorCode is read last. If an earlier getter throws, it stays null rather than -1,
            // so -1 marks only a response that parsed fully but carried no code.
            if(dict.has("errorCode") && !dict.isNull("errorCode"))
                this.setErrorCode(dict.getInt("errorCode"));
            else
                this.setErrorCode(-1);
        }catch (Exception ex){
            Log.e("YIMFAResponse", "Exception: " + ex.getMessage(), ex);
        }

        return this;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public JSONObject getFieldInfo() {
        return fieldInfo;
    }

    public void setFieldInfo(JSONObject fieldInfo) {
        this.fieldInfo = fieldInfo;
    }

    public Boolean getIsMessageAvailable() {
        return isMessageAvailable;
    }

    public void setIsMessageAvailable(Boolean isMessageAvailable) {
        this.isMessageAvailable = isMessageAvailable;
    }

    public Integer getItemId() {
        return itemId;
    }

    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }

    public Boolean getRetry() {
        return retry;
    }

    public void setRetry(Boolean retry) {
        this.retry = retry;
    }

    public Integer getTimeOutTime() {
        return timeOutTime;
    }

    public void setTimeOutTime(Integer timeOutTime) {
        this.timeOutTime = timeOutTime;
    }
}

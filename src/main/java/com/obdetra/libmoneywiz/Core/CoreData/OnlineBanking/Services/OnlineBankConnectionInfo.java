/*
 * Serializable carrier that keeps a bank's OnlineBankInfo, the user's OnlineBankUserInfo and a
 * login hash together, so they can be passed on or stored as one object; each field starts null
 * and is filled only through its setter.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services;

import java.io.Serializable;

public class OnlineBankConnectionInfo implements Serializable{
    private static final long serialVersionUID = -4444297035514337938L;

    private OnlineBankInfo bankInfo;
    private OnlineBankUserInfo bankUserInfo;
    private String loginHash;

    public OnlineBankInfo getBankInfo() {
        return bankInfo;
    }

    public OnlineBankUserInfo getBankUserInfo() {
        return bankUserInfo;
    }

    public String getLoginHash() {
        return loginHash;
    }

    public void setBankInfo(OnlineBankInfo bankInfo) {
        this.bankInfo = bankInfo;
    }

    public void setBankUserInfo(OnlineBankUserInfo bankUserInfo) {
        this.bankUserInfo = bankUserInfo;
    }

    public void setLoginHash(String loginHash) {
        this.loginHash = loginHash;
    }
}

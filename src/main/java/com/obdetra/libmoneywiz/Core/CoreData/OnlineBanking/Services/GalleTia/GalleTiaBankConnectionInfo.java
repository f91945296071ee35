/*
 * Carries three string credentials, a customer secret, a login id and a login secret, on top of
 * the connection data it inherits, through plain getters and setters that store whatever they are
 * given.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.GalleTia;

import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankConnectionInfo;

import java.io.Serializable;

public class GalleTiaBankConnectionInfo extends OnlineBankConnectionInfo implements Serializable {
    /**
     * Fixed id, so serialized instances stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 7886941089718429225L;

    /**
     * Each of the three fields stays null until its setter is called.
     */
    private String customerSecret;
    private String loginId;
    private String loginSecret;

    public String getCustomerSecret() {
        return customerSecret;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getLoginSecret() {
        return loginSecret;
    }

    public void setCustomerSecret(String customerSecret) {
        this.customerSecret = customerSecret;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public void setLoginSecret(String loginSecret) {
        this.loginSecret = loginSecret;
    }

}

/*
 * Holds a token string and its expiry date and tells whether it is still usable.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API;

import java.io.Serializable;
import java.util.Date;

public class YIToken implements Serializable {

    private String token;
    private Date expireDate;

    public Date getExpireDate() {
        return expireDate;
    }

    public String getToken() {
        return token;
    }

    /**
     * Expired if the token is null or empty, the expiry is null, or now is after it; an expiry
     * exactly equal to now still counts as valid.
     */
    public boolean isExpired() {
        return (token == null || token.length() <= 0) || (expireDate == null || new Date().after(expireDate));
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public void setToken(String token) {
        this.token = token;
    }
}

/*
 * Extends OnlineBankConnectionInfo with the item id and the login and password used for one
 * connection. It implements Serializable so the whole connection record can be written out and
 * restored.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee;

import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankConnectionInfo;

import java.io.Serializable;

public class YIBankConnectionInfo extends OnlineBankConnectionInfo implements Serializable {

    /**
     * Fixed so serialized connection records stay readable after the class changes.
     */
    private static final long serialVersionUID = 8305297735887801091L;

    private String                  itemId;
    private String                  consLogin;
    private String                  consPassword;

    public String getConsLogin() {
        return consLogin;
    }

    public String getConsPassword() {
        return consPassword;
    }

    public String getItemId() {
        return itemId;
    }

    public void setConsLogin(String consLogin) {
        this.consLogin = consLogin;
    }

    public void setConsPassword(String consPassword) {
        this.consPassword = consPassword;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * Prints *** when a password is set and null when it is not, so logs show only whether a
     * password exists.
     */
    @Override
    public String toString() {
        // the password is masked so it never ends up in logs
        return String.format("consLogin: %s; consPassword: %s; itemId: %s", consLogin, consPassword != null ? "***" : null, itemId);
    }
}

/*
 * Serializable holder for two credential pairs, the cob name and password and the cons login and
 * password, each with its own session token. Setting a different cons login or password clears the
 * cons token so it isn't reused with new credentials, while setting an equal value keeps it.
 */
package com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API;

import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;

import java.io.Serializable;

public class YISession implements Serializable
{
    private static final long serialVersionUID = -3142660617592800202L;
    private String cobName;

    private String cobPassword;

    private YIToken cobSessionToken;

    private String consLogin;

    private String consPassword;

    private YIToken consSessionToken;

    /**
     * Clears only the cons token; the cob token stays.
     */
    private void resetConsSession()
    {
        consSessionToken = null;
    }

    public String getCobName()
    {
        return cobName;
    }

    public String getCobPassword()
    {
        return cobPassword;
    }

    public YIToken getCobSessionToken()
    {
        return cobSessionToken;
    }

    public String getConsLogin()
    {
        return consLogin;
    }

    public String getConsPassword()
    {
        return consPassword;
    }

    public YIToken getConsSessionToken()
    {
        return consSessionToken;
    }

    public void setCobName( String cobName )
    {
        this.cobName = cobName;
    }

    public void setCobPassword( String cobPassword )
    {
        this.cobPassword = cobPassword;
    }

    public void setCobSessionToken( YIToken cobSessionToken )
    {
        this.cobSessionToken = cobSessionToken;
    }

    public void setConsLogin( String consLogin )
    {
        // Compared through ObdeTraManager.safeEquals, so re-setting the same login keeps an
        // existing session.
        if (!ObdeTraManager.safeEquals(consLogin, this.consLogin))
        {
            this.consLogin = consLogin;
            resetConsSession();
        }
    }

    public void setConsPassword( String consPassword )
    {
        if (!ObdeTraManager.safeEquals(consPassword, this.consPassword))
        {
            this.consPassword = consPassword;
            resetConsSession();
        }
    }

    public void setConsSessionToken( YIToken consSessionToken )
    {
        this.consSessionToken = consSessionToken;
    }

    @Override
    public String toString()
    {
        // The cons password prints as "********" when set and as "null" when not; the cob password
        // isn't printed at all.
        return String.format( "CobName: %s; consLogin: %s; consPassword: %s", cobName, consLogin,
            consPassword != null ? "********" : null );
    }

}

/*
 * Handles a failed Yodlee request for a YodleeConnectVC, receiving the error as an NSError. The
 * screen may be reconnecting a user or refreshing an account. In that case, if the Yodlee error
 * detail names the item id being refreshed, each linked account is first disconnected through the
 * shared manager. The error code then decides between sending the screen back to the login form
 * and showing its error state.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import java.util.List;
import java.util.ArrayList;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.YodleeBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.API.YIError;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.OnlineBankAccount;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.NSError;

public final class YodleeConnectVCErrorListener implements CompleteBlock {
    private final YodleeConnectVC viewController;

    public YodleeConnectVCErrorListener(YodleeConnectVC yodleeConnectVC) {
        this.viewController = yodleeConnectVC;
    }

    @Override
    public final void complete(Object obj) {
        NSError error = (NSError) obj;
        YodleeConnectVC vc = this.viewController;

        // If Yodlee no longer knows the item, disconnect the accounts linked to it
        if ((vc.onlineBankUserToReconnect != null || vc.accountToRefresh != null) && error instanceof YIError)
        {
            String errorDetail = ((YIError) error).getErrorDetail();
            // Built from itemIdToRefresh, so only an error about the item this screen was
            // refreshing matches; if itemIdToRefresh is null, String.format puts the text null in
            // its place.
            String remoteErrorMessage = String.format("Argument value not found: %s", vc.itemIdToRefresh);
            if (errorDetail != null && errorDetail.equals(remoteErrorMessage))
            {
                List<OnlineBankAccount> accounts = null;
                // When both are set, onlineBankUserToReconnect takes precedence over
                // accountToRefresh; either way the account list is copied before the loop runs.
                if (vc.onlineBankUserToReconnect != null)
                    accounts = new ArrayList<>(vc.onlineBankUserToReconnect.getOnlineAccounts());
                else if (vc.accountToRefresh != null)
                    accounts = new ArrayList<>(vc.accountToRefresh.getOnlineBankAccount().getOnlineUser().getOnlineAccounts());
                if (accounts != null)
                {
                    for (OnlineBankAccount e : accounts)
                    {
                        // Online accounts with no local account attached are skipped.
                        if (e.getAccount() != null)
                        {
                            ObdeTraManager.sharedManager().disconnectAccountFromOnlineBaniking(e.getAccount(), false);
                        }
                    }
                }
            }
        }

        // This runs for every error, including one that led to disconnecting above; the cast
        // assumes the screen's service is a YodleeBankService.
        if (((YodleeBankService) vc.onlineBankService).isErrorCodeRequareCredentialsUpdate(error.code))
        {
            vc.hideAllUI();
            vc.setState(YodleeConnectVC.YodleeConnectVCStateEnum.YodleeConnectVCStateRequestLoginForm);
        }
        else
        {
            vc.moveToErrorState(error);
        }
    }
}

/*
 * Success callback for a Yodlee login or MFA step: it hides the screen's progress dialog, then
 * passes the result, cast to String, to loginOrMFASuccessed.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import com.obdetra.libmoneywiz.Utils.CompleteBlock;

public final class YodleeConnectVCUpdateStateListener implements CompleteBlock {
    private final YodleeConnectVC viewController;

    public YodleeConnectVCUpdateStateListener(YodleeConnectVC yodleeConnectVC) {
        this.viewController = yodleeConnectVC;
    }

    @Override
    public final void complete(Object obj) {
        this.viewController.progressDialog.hide();
        this.viewController.loginOrMFASuccessed((String) obj);
    }
}

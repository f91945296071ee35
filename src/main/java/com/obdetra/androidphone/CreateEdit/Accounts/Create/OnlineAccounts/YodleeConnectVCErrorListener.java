package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import com.obdetra.libmoneywiz.Utils.CompleteBlock;
import com.obdetra.libmoneywiz.Utils.NSError;

/**
 * Error callback that hands an NSError back to its YodleeConnectVC.
 */
public final class YodleeConnectVCErrorListener implements CompleteBlock {
    private final YodleeConnectVC f$0;

    public YodleeConnectVCErrorListener(YodleeConnectVC yodleeConnectVC) {
        this.f$0 = yodleeConnectVC;
    }

    @Override
    public final void complete(Object obj) {
        // The NSError cast throws ClassCastException if the result is of another type.
        YodleeConnectVC.onErrorResponse(this.f$0, (NSError) obj);
    }
}

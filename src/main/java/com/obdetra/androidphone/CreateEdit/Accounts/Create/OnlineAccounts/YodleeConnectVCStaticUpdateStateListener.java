/*
 * Shared no-op completion callback: the single stateless INSTANCE is reused, and complete ignores
 * whatever it is handed.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import com.obdetra.libmoneywiz.Utils.CompleteBlock;

public final class YodleeConnectVCStaticUpdateStateListener implements CompleteBlock {
    public static final YodleeConnectVCStaticUpdateStateListener INSTANCE = new YodleeConnectVCStaticUpdateStateListener();

    private YodleeConnectVCStaticUpdateStateListener() {
    }

    @Override
    public final void complete(Object obj) {
        // Refresh started: nothing to do.
    }
}

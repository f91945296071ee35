package com.obdetra.androidphone.ContentArea.Accounts;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;

import java.util.ArrayList;

/**
 * Completion callback for a rate refresh; it keeps the list and account captured at call time and
 * passes them with the result to tapRefreshRates' lambda body.
 */
public final class _$$Lambda$AccountDetailsFragment$kkfh912WVuNTo10w_jt7hyCr1OU implements CompleteBlock {
    private final AccountDetailsFragment fragment;
    private final ArrayList list;
    private final Account account;

    public _$$Lambda$AccountDetailsFragment$kkfh912WVuNTo10w_jt7hyCr1OU(AccountDetailsFragment accountDetailsFragment, ArrayList arrayList, Account account) {
        this.fragment = accountDetailsFragment;
        this.list = arrayList;
        this.account = account;
    }

    @Override
    public final void complete(Object result) {
        AccountDetailsFragment._lambda$tapRefreshRates$8(this.fragment, this.list, this.account, result);
    }
}

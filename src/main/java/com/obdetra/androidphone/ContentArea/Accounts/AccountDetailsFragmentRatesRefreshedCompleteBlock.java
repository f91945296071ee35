/*
 * Implements the library's CompleteBlock so a rate refresh can report back to the account details
 * fragment; the block itself holds no logic.
 */
package com.obdetra.androidphone.ContentArea.Accounts;

import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Utils.CompleteBlock;

import java.util.ArrayList;

/**
 * Completion callback for a rate refresh; it keeps the list and account captured at call time and
 * passes them with the result to onAccountRatesRefreshed.
 */
public final class AccountDetailsFragmentRatesRefreshedCompleteBlock implements CompleteBlock {
    private final AccountDetailsFragment fragment;
    /**
     * Raw ArrayList with no element type; it is stored, not copied, so changes its owner makes
     * before complete runs are what the handler sees.
     */
    private final ArrayList list;
    private final Account account;

    public AccountDetailsFragmentRatesRefreshedCompleteBlock(AccountDetailsFragment accountDetailsFragment, ArrayList arrayList, Account account) {
        this.fragment = accountDetailsFragment;
        this.list = arrayList;
        this.account = account;
    }

    @Override
    public final void complete(Object result) {
        // This class does not switch threads, so the handler runs on whichever thread calls
        // complete.
        AccountDetailsFragment.onAccountRatesRefreshed(this.fragment, this.list, this.account, result);
    }
}

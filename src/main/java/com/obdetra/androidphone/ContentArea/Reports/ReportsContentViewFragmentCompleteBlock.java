/*
 * A CompleteBlock adapter: when complete is called, the result object is handed, together with the
 * fragment given at construction, to the static ReportsContentViewFragment.onGravatarLoaded.
 */
package com.obdetra.androidphone.ContentArea.Reports;

import com.obdetra.libmoneywiz.Utils.CompleteBlock;

public final class ReportsContentViewFragmentCompleteBlock implements CompleteBlock {
    private final ReportsContentViewFragment fragment;

    public ReportsContentViewFragmentCompleteBlock(ReportsContentViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override // com.obdetra.libmoneywiz.Utils.CompleteBlock
    public final void complete(Object obj) {
        ReportsContentViewFragment.onGravatarLoaded(this.fragment, obj);
    }
}

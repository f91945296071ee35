/*
 * Runnable that, when run, passes its stored list to the wizard's static highlightInvalidFields.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create;

import java.util.List;

public final class TapDoneListRunnable implements Runnable {
    private final List list;

    public TapDoneListRunnable(List list) {
        this.list = list;
    }

    @Override
    public final void run() {
        CreateAccountWizardPageViewActivity.highlightInvalidFields(list);
    }
}

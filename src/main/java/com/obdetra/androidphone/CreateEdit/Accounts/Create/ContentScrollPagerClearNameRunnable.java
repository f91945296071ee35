/*
 * Defers clearing the account name in the account wizard's page adapter, so the clearing can be
 * queued instead of run at once.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create;

/**
 * Runnable that calls the adapter's clear-name handler when run, typically after being
 * posted to a view or handler.
 */
public final class ContentScrollPagerClearNameRunnable
        implements Runnable {
    private final CreateAccountWizardPageViewActivity.ContentScrollPagerAdapter adapter;

    public ContentScrollPagerClearNameRunnable(CreateAccountWizardPageViewActivity.ContentScrollPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        // A static method on the nested adapter class, handed the adapter captured at
        // construction.
        CreateAccountWizardPageViewActivity.ContentScrollPagerAdapter.clearAccountName(adapter);
    }
}

/*
 * Defers showing the keyboard for the account name in the account wizard's page adapter, so the
 * caller can run it later.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create;

/**
 * Runnable that calls the adapter's show-keyboard handler when run, typically after being
 * posted to a view or handler.
 */
public final class ContentScrollPagerShowKeyboardRunnable
        implements Runnable {
    private final CreateAccountWizardPageViewActivity.ContentScrollPagerAdapter adapter;

    public ContentScrollPagerShowKeyboardRunnable(CreateAccountWizardPageViewActivity.ContentScrollPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        // Uses the adapter captured at construction; nothing here checks whether that page is
        // still shown.
        CreateAccountWizardPageViewActivity.ContentScrollPagerAdapter.showAccountNameKeyboard(adapter);
    }
}

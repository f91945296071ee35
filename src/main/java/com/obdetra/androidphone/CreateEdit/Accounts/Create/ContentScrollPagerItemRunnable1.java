package com.obdetra.androidphone.CreateEdit.Accounts.Create;

/**
 * Runnable that calls the adapter's first instantiateItem handler when run, typically after being
 * posted to a view or handler.
 */
public final class ContentScrollPagerItemRunnable1
        implements Runnable {
    private final CreateAccountWizardPageViewActivity.ContentScrollPagerAdapter adapter;

    public ContentScrollPagerItemRunnable1(CreateAccountWizardPageViewActivity.ContentScrollPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        CreateAccountWizardPageViewActivity.ContentScrollPagerAdapter.showAccountNameKeyboard(adapter);
    }
}

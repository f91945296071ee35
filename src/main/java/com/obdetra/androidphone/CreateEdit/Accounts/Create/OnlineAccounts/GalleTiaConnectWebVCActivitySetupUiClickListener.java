package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.view.View;

/**
 * Back button listener: goes back from the activity it was built with.
 */
public final class GalleTiaConnectWebVCActivitySetupUiClickListener implements View.OnClickListener {
    private final GalleTiaConnectWebVCActivity activity;

    public GalleTiaConnectWebVCActivitySetupUiClickListener(GalleTiaConnectWebVCActivity galleTiaConnectWebVCActivity) {
        this.activity = galleTiaConnectWebVCActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onBackPressed();
    }
}

package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.view.View;

/**
 * Back button listener: goes back from the activity it was built with.
 */
public final class GalleTiaConnectWebVCActivitySetupUiClickListener implements View.OnClickListener {
    private final GalleTiaConnectWebVCActivity f$0;

    public GalleTiaConnectWebVCActivitySetupUiClickListener(GalleTiaConnectWebVCActivity galleTiaConnectWebVCActivity) {
        this.f$0 = galleTiaConnectWebVCActivity;
    }

    @Override
    public final void onClick(View view) {
        this.f$0.onBackPressed();
    }
}

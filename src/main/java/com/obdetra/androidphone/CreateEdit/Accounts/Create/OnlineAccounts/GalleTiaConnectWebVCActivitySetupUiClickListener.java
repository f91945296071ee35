package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import android.view.View;

/**
 * Forwards view clicks to the activity's static handler, passing the activity it was built with.
 */
public final class GalleTiaConnectWebVCActivitySetupUiClickListener implements View.OnClickListener {
    private final GalleTiaConnectWebVCActivity f$0;

    public GalleTiaConnectWebVCActivitySetupUiClickListener(GalleTiaConnectWebVCActivity galleTiaConnectWebVCActivity) {
        this.f$0 = galleTiaConnectWebVCActivity;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed through unchanged so the handler can tell which control
        // fired.
        GalleTiaConnectWebVCActivity.onSetupUiViewClick(this.f$0, view);
    }
}

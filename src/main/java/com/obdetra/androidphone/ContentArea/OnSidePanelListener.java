/*
 * Single-method callback that receives a Fragment through onTapBack.
 */
package com.obdetra.androidphone.ContentArea;

import android.support.v4.app.Fragment;

public interface OnSidePanelListener {
    void onTapBack(Fragment fragment);
}

/*
 * Called when a Yodlee refresh needs multi-factor input. It hides the progress dialog and records
 * the returned item id both on the screen and in its connection info. It then builds the MFA form
 * from the response's field info, replaces the visible UI with that form and sets the matching
 * state.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.Models.YIMFAResponse;

public final class YodleeConnectVCRefreshStateListener implements OnlineBankService.StartRefreshWithMFACheckDelegate {
    private final YodleeConnectVC viewController;

    public YodleeConnectVCRefreshStateListener(YodleeConnectVC yodleeConnectVC) {
        this.viewController = yodleeConnectVC;
    }

    @Override
    public final void completeBlock(String itemId, YIMFAResponse yIMFAResponse) {
        // Both values are used as received, with no null check here.
        this.viewController.progressDialog.hide();
        this.viewController.itemIdToRefresh = itemId;
        this.viewController.onlineBankConnectionInfo.setItemId(itemId);
        this.viewController.buildMFAForm(yIMFAResponse.getFieldInfo());
        this.viewController.hideAllUI();
        this.viewController.showMFAForm();

        this.viewController.setState(YodleeConnectVC.YodleeConnectVCStateEnum.YodleeConnectVCStateMFAForm);
    }
}

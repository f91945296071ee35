package com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts;

import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.OnlineBankService;
import com.obdetra.libmoneywiz.Core.CoreData.OnlineBanking.Services.Yodlee.Models.YIMFAResponse;

/**
 * Refresh callback that passes a String and an MFA response back to the YodleeConnectVC it holds.
 */
public final class YodleeConnectVCRefreshStateListener implements OnlineBankService.StartRefreshWithMFACheckDelegate {
    private final YodleeConnectVC f$0;

    public YodleeConnectVCRefreshStateListener(YodleeConnectVC yodleeConnectVC) {
        this.f$0 = yodleeConnectVC;
    }

    @Override
    public final void completeBlock(String str, YIMFAResponse yIMFAResponse) {
        // Both values are used as received, with no null check here.
        this.f$0.progressDialog.hide();
        this.f$0.itemIdToRefresh = str;
        this.f$0.onlineBankConnectionInfo.setItemId(str);
        this.f$0.buildMFAForm(yIMFAResponse.getFieldInfo());
        this.f$0.hideAllUI();
        this.f$0.showMFAForm();

        this.f$0.setState(YodleeConnectVC.YodleeConnectVCStateEnum.YodleeConnectVCStateMFAForm);
    }
}

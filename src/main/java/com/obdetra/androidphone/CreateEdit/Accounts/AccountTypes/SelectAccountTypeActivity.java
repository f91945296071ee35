/*
 * A screen that offers two ways to add an account: an online-banking path that opens
 * SelectOnlineBankDataProviderVC under request code 668, and a manual path that opens
 * CreateAccountWizardActivity. The online path checks for internet first and shows an alert
 * instead when there is none. When the manual wizard reports RESULT_OK this screen finishes, and
 * an online result with code 1 or an account to connect is handed to this screen's caller before
 * it closes. The back button and both containers share one click handler keyed on view id.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.AccountTypes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CreateEdit.Accounts.Create.OnlineAccounts.SelectOnlineBankDataProviderVC;
import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomUi.UiHelper;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.R;

public class SelectAccountTypeActivity extends ProtectedActivity implements View.OnClickListener {

  private static final int ACTIVITY_RESULT_SELECT_ACCOUNT_TYPE = 1;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == CreateAccountWizardActivity.ACTIVITY_RESULT_CREATE_ACCOUNT) {
      if (resultCode == RESULT_OK) {
        // Finishes without setting a result, so this screen's caller receives the default cancel
        // code.
        finish();
      }
    } else if (requestCode == 668) { // connect to online bank
      // A result code of 1 or an EXTRA_ACCOUNT_TO_CONNECT extra each forward the result and data
      // to the caller and go back; the two checks are independent of each other.
      if (resultCode == 1) {
        setResult(resultCode, data);
        onBackPressed();
      }

      if (data != null && data.hasExtra("EXTRA_ACCOUNT_TO_CONNECT")) {
        setResult(resultCode, data);
        onBackPressed();
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onBackPressed() {
    if (passwordScreenVisible) {
      return;
    }
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    screenName = "New Account / Select Account Type";
    // Layouts and ids come from the app's R, written fully qualified because the imported R is the
    // library's, which supplies the alert strings.
    setContentView(com.brivivik.androidphone_free.R.layout.layout_activity_select_account_type);
    GraphicsHelper.applyCustomFont(this, findViewById(com.brivivik.androidphone_free.R.id.viewParent));

    RelativeLayout onlineBankingContainer = (RelativeLayout) findViewById(com.brivivik.androidphone_free.R.id.containerOnlineBanking);
    RelativeLayout manualTransactionsContainer = (RelativeLayout) findViewById(com.brivivik.androidphone_free.R.id.containerManualTransactions);

    // All three clickable views reach onClick through UiHelper.preventRepeatedClick.
    UiHelper.preventRepeatedClick(findViewById(com.brivivik.androidphone_free.R.id.btnBack), this);
    UiHelper.preventRepeatedClick(onlineBankingContainer, this);
    UiHelper.preventRepeatedClick(manualTransactionsContainer, this);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case com.brivivik.androidphone_free.R.id.btnBack:
      onBackPressed();
      break;
    case com.brivivik.androidphone_free.R.id.containerOnlineBanking:
      tapContainerOnlineBanking();
      break;
    case com.brivivik.androidphone_free.R.id.containerManualTransactions:
      tapContainerManualTransactions();
      break;
    }
  }

  private void tapContainerOnlineBanking() {
    // Without internet, only the alert is shown and no activity is started.
    if (!ObdeTraManager.sharedManager().isInternetAvailableWithMaxTimeout()) {
      new AlertDialog.Builder(this)
          .setMessage(R.string.ALERT_NEED_INTERNET_FOR_THIS_FEATURE)
          .setNegativeButton(R.string.BTN_CANCEL, null)
          .show();
    } else {
      Intent intent = new Intent(this, SelectOnlineBankDataProviderVC.class);
      intent.putExtra("EXTRA_ACTION_TYPE", 1);
      // Request code 668 routes the reply to the matching branch in onActivityResult.
      startActivityForResult(intent, 668);
    }
  }

  private void tapContainerManualTransactions() {
    Intent intent = new Intent(this, CreateAccountWizardActivity.class);
    // A RESULT_OK from the wizard makes onActivityResult finish this screen, so both screens close
    // once an account is created.
    startActivityForResult(intent, CreateAccountWizardActivity.ACTIVITY_RESULT_CREATE_ACCOUNT);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
  }
}

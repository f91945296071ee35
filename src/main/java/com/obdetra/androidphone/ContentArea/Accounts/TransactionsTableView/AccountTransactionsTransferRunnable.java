/*
 * Holds a transactions controller, a message text and action-sheet buttons, so the transfer-done
 * dialog can be shown later, at whatever point this Runnable is run.
 */
package com.obdetra.androidphone.ContentArea.Accounts.TransactionsTableView;

import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;

public final class AccountTransactionsTransferRunnable implements Runnable {
    private final AccountTransactionsTableViewController controller;
    private final String text;
    private final ActionSheetLikeViewButtons buttons;

    public AccountTransactionsTransferRunnable(AccountTransactionsTableViewController controller, String text, ActionSheetLikeViewButtons buttons) {
        this.controller = controller;
        this.text = text;
        this.buttons = buttons;
    }

    @Override
    public final void run() {
        // Passes the three captured values unchanged to the controller's static helper.
        AccountTransactionsTableViewController.showTransferDoneDialog(this.controller, this.text, this.buttons);
    }
}

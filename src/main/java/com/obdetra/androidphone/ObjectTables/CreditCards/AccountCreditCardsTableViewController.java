/*
 * Shows one account's payment cards as a drag-sortable list with an add row at the bottom, and
 * keeps its own list of cards in step with the data manager. Cards are loaded through
 * setCreditCards. After that, create, change and delete notifications from ObdeTraManager add,
 * replace or remove entries, and a drop reorders the list and hands the new display order to the
 * manager. A tap opens an options sheet and a long press opens a delete confirmation; both record
 * the tapped position, which the later edit or delete reads. Deletes are only requested from the
 * manager, and the row is removed by the delete notification handler.
 */
package com.obdetra.androidphone.ObjectTables.CreditCards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.obdetra.androidphone.CreateEdit.Accounts.Create.CreateCreditCardActivity;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.DragableSortListView.DragSortListView;
import com.obdetra.androidphone.ObjectTables.AddTableViewCell;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class AccountCreditCardsTableViewController extends DragSortListView

        implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        AddTableViewCell.OnAddTableViewCellListener, NotificationObserver, ActionSheetLikeViewButtons.OnActionSheetListener {

    private InnerAdapter adapter;
    /**
     * True only while the new display order is passed to the manager, so change notifications
     * delivered during that call leave the list as it is.
     */
    private boolean selfEditingInAction;
    private Account account = null;
    /**
     * Position of the last tapped or long-pressed row, used as the index into creditCardsArray by
     * the edit and delete actions that follow.
     */
    private int indexSelectedCellOption = -1;

    /**
     * The options dialog opened by onItemClick; the action sheet callbacks dismiss it.
     */
    private AlertDialog dialog ;

    /**
     * Backing list for the adapter; the row at position p shows element p.
     */
    private List<CreditCard> creditCardsArray = new ArrayList<CreditCard> ();
    public AccountCreditCardsTableViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public AccountCreditCardsTableViewController(Context context) {
        super(context);
        commonInit();
    }

    private void commonInit() {
        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);

        // The add row is a footer, so it sits after the card rows and is handled by its own
        // listener.
        AddTableViewCell addTableViewCell =  new AddTableViewCell(getContext());
        addTableViewCell.setOnAddTableViewCellListener(this);
        addTableViewCell.setCellText(com.obdetra.libmoneywiz.R.string.BTN_ADD_PAYMENT_CARD);
        addFooterView(addTableViewCell);
        adapter = new InnerAdapter();
        setAdapter(adapter);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        // Registers for all three card events; notifDetected handles them.
        ObdeTraManager.addObserver(this, "MWM_EVENT_CREDIT_CARD_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CREDIT_CARD_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_CREDIT_CARD_DELETED");

        setDropListener(onDrop);

    }

    /**
     * Finds the card with indexOf, so matching uses CreditCard's equals; a card that is not in
     * this list is ignored.
     */
    private void onCreditCardDeleted(Object anObject) {
        CreditCard creditCard = (CreditCard)anObject;
        int ind = creditCardsArray.indexOf(creditCard);
        if (ind >= 0) {
            creditCardsArray.remove(ind);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<CreditCard> creditCardsArray() {
        return creditCardsArray;
    }

    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Moves the item and then reports the new order. For [A, B, C], drop(0, 2)
                    // removes A to give [B, C] and inserts it at 2 to give [B, C, A]; the
                    // reordered list, A and 2 are then passed to the manager.
                    if (from != to) {
                        CreditCard item = creditCardsArray.get(from);
                        creditCardsArray.remove(from);
                        creditCardsArray.add(to, item);
                        // The flag is set only for the length of this call, so only change
                        // notifications delivered during it are skipped.
                        selfEditingInAction = true;
                        ObdeTraManager.sharedManager().updateCreditCardDisplayOrder(creditCardsArray, item, to);
                        selfEditingInAction = false;
                        adapter.notifyDataSetChanged();
                    }
                }
            };

    @Override
    public void filesAddTableViewCellDidPressed(AddTableViewCell cell) {
        // Opens the create screen for this view's account, which may be null. The cast requires
        // the context to be an Activity.
        Intent intent = new Intent(getContext(), CreateCreditCardActivity.class);
        intent.putExtra("account", account);
        ((Activity)getContext()).startActivityForResult(intent, CreateCreditCardActivity.ACTIVITY_RESULT_CREATE_CREDIT_CARD);
    }

    /**
     * Returns true only when every card has an expiry date. An empty list gives false.
     */
    public boolean isAllCreditCardsExpireDateAvailable() {

        for (int i = 0; i < creditCardsArray.size(); i++) {
            CreditCard creditCard = creditCardsArray.get(i);

            if (creditCard.getExpiryDate() == null )
                return false;
        }
        return creditCardsArray.size() > 0;
    }

    @Override
    public void notifDetected(String aKey, Object anObject, Object anObject2) {
        if (aKey.equals("MWM_EVENT_CREDIT_CARD_CREATED")) {
            CreditCard cc = (CreditCard)anObject;
            // A new card is taken when its account id equals this view's account id, or when
            // neither has an account; other cards are ignored.
            if ( (cc.getAccountId() != null && account != null && account.getId() != null && cc.getAccountId().longValue() == account.getId().longValue()) ||
                    (account == null && cc.getAccountId() == null) ) {
                // Appends the card at the end and stores that order first: with three cards
                // listed, the new card gets display order 3.
                cc.setDisplayOrder(creditCardsArray.size());
                ObdeTraManager.sharedManager().updateEntity(cc);
                creditCardsArray.add(cc);
                adapter.notifyDataSetChanged();
            }
        } else if (aKey.equals("MWM_EVENT_CREDIT_CARD_CHANGED")) {
            // Skips changes this view caused through its own reorder.
            if (selfEditingInAction)
                return;
            CreditCard cc = (CreditCard)anObject;
            // Matches by id and replaces only the first entry with that id with the notified
            // object.
            for (int i = 0; i < creditCardsArray.size(); i++) {
                if (creditCardsArray.get(i).getId().longValue() == cc.getId().longValue()) {
                    creditCardsArray.set(i, cc);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        } else if (aKey.equals("MWM_EVENT_CREDIT_CARD_DELETED")) {
            onCreditCardDeleted(anObject);
        }
    }

    @Override
    public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons sheet, int index) {

        // Index 0 of the sheet takes no action here beyond closing the options dialog below. Index
        // 1 opens the edit screen for the chosen card, and index 2 asks to confirm a delete.
        if (index == 1) {
            Intent intent = new Intent(getContext(), CreateCreditCardActivity.class);
            intent.putExtra("creditCardToEdit", creditCardsArray.get(indexSelectedCellOption));
            ((Activity) getContext()).startActivityForResult(intent, CreateCreditCardActivity.ACTIVITY_RESULT_CREATE_CREDIT_CARD);
        } else if(index == 2) {
            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                    .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_DELETE_CATEGORY)
                    .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
                    .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_DELETE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only asks the manager to delete; the row is removed when the delete
                            // notification reaches notifDetected.
                            ObdeTraManager manager = ObdeTraManager.sharedManager();
                            CreditCard creditCard = creditCardsArray.get(indexSelectedCellOption);
                            manager.deleteCreditCard(creditCard);


                        }
                    }).show();


        }


        // Closes the options dialog whichever button was chosen.
        dialog.dismiss();

    }

    @Override
    public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons sheet) {
        dialog.dismiss();
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        this.indexSelectedCellOption = position;
        // The order of the titles must match the indexes handled in
        // onActionSheetClickedButtonAtIndex.
        String[] buttonTitles = new String[3];
        buttonTitles[0] = "BTN_VIEW";
        buttonTitles[1] = getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_EDIT);
        buttonTitles[2] = getResources().getString(com.obdetra.libmoneywiz.R.string.BTN_DELETE);

        ActionSheetLikeViewButtons button = new ActionSheetLikeViewButtons(getContext());
        button.setButtonTitles(buttonTitles);
        button.setCancelButtonTitle(com.obdetra.libmoneywiz.R.string.BTN_CANCEL);
        button.setOnActionSheetListener(this);
        button.setTag("CUSTOM");
        dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext()).setTitle(com.obdetra.libmoneywiz.R.string.BTN_OPTIONS)
                .setView(button).show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AccountCreditCardsTableViewController.this.dialog.dismiss();
            }
        });

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Uses the same delete confirmation as the sheet's delete button, without the options
        // dialog.
        this.indexSelectedCellOption = position;
        new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_DELETE_CATEGORY)
                .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
                .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_DELETE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ObdeTraManager manager = ObdeTraManager.sharedManager();
                        CreditCard creditCard = creditCardsArray.get(indexSelectedCellOption);
                        manager.deleteCreditCard(creditCard);


                    }
                }).show();


        // Returning true consumes the long press, so onItemClick is not also called for it.
        return true;
    }

    /**
     * Setters
     */

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Copies the given cards into this view's own list, replacing what was there; null leaves the
     * list empty.
     */
    public void setCreditCards(List<CreditCard> creditCards) {
        creditCardsArray.clear();
        if (creditCards != null) {
            creditCardsArray.addAll(creditCards);
        }

        adapter.notifyDataSetChanged();
    }


    /**
     * Inner classes
     */
    private class InnerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return creditCardsArray.size();
        }

        /**
         * getItem and getItemId carry no data; rows are found by their position in
         * creditCardsArray.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            AccountCreditCardsTableViewCell cell = null;
            // Reuses a recycled view only when it is a card cell; otherwise a new cell is
            // inflated.
            if (convertView instanceof AccountCreditCardsTableViewCell) {
                cell = (AccountCreditCardsTableViewCell) convertView;
            }

            if (cell == null) {
                cell = new AccountCreditCardsTableViewCell(getContext(), parent);
            }

            CreditCard creditCard = creditCardsArray.get(position);
            cell.setCreditCard(creditCard);

            return cell;
        }
    }
}

/*
 * Shows the user's payees in an editable list with an alphabetical side index, plus buttons to add
 * a payee or go back. onViewCreated wires the buttons and the table controller, links side-index
 * touches to list selection, fills the list and the index, and only then registers for payee
 * created, changed and deleted events. Each of those events rebuilds the side index on the UI
 * thread; the list itself is not reloaded by this class. onDestroy unregisters both this fragment
 * and the table controller from the manager.
 */
package com.obdetra.androidphone.AppSettings.Payees;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.CustomObjects.ListViewSideIndex;
import com.obdetra.androidphone.CustomUi.UiHelper;
import com.obdetra.androidphone.ObjectTables.Payees.PayeesSelectTableViewController;
import com.obdetra.libmoneywiz.Core.CoreData.Payee;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;

import java.util.ArrayList;
import java.util.List;

public class PayeesSettingsFragment extends MainScreenFragment implements View.OnClickListener, NotificationObserver {

    private View btnNewPayee;
    private View btnBack;
    private PayeesSelectTableViewController payeesTableViewController;
    private ListViewSideIndex viewSideIndex;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        this.screenName = "Settings / Payees";

        this.btnNewPayee = view.findViewById(com.brivivik.androidphone_free.R.id.btnNewPayee);
        // The click handler is this fragment, so onClick tells the buttons apart by comparing view
        // identity.
        UiHelper.preventRepeatedClick(btnNewPayee, this);

        this.btnBack = view.findViewById(com.brivivik.androidphone_free.R.id.btnBack);
        UiHelper.preventRepeatedClick(btnBack, this);

        this.payeesTableViewController = (PayeesSelectTableViewController) view.findViewById(com.brivivik.androidphone_free.R.id.listViewPayeeTableViewController);
        // Edit mode is switched on before any data is set, so the first reloadData already renders
        // in that mode.
        this.payeesTableViewController.enableEditMode();

        this.viewSideIndex = (ListViewSideIndex) view.findViewById(com.brivivik.androidphone_free.R.id.viewSideIndex);
        this.viewSideIndex.setOnListViewSideIndexListener(new ListViewSideIndex.OnListViewSideIndexListener() {
            @Override
            public void onSideIndexTouched(final ListViewSideIndex viewSideIndex, final int sectionIndex, final int position) {
                // Only the flat list position is used to move the list; the section index is
                // ignored.
                payeesTableViewController.selectItemAtIndex(position);
            }
        });

        // The list and the index each read payeesSortedArray separately, so both see the same sort
        // order.
        reloadData();
        setupTableIndexes();

        // Registered after the first load, so the initial fill does not depend on an event
        // arriving.
        ObdeTraManager.addObserver(this, "MWM_EVENT_PAYEE_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_PAYEE_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_PAYEE_DELETED");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_payees_rearange_settings_activity, container, false);
    }

    @Override
    public void onDestroy()
    {
        ObdeTraManager.removeObserver(this);
        // The table controller is unregistered here too, so it stops receiving manager events once
        // this fragment is gone.
        ObdeTraManager.removeObserver(payeesTableViewController);
        super.onDestroy();
    }

    private void reloadData()
    {
        List<Object> payees = new ArrayList<>();
        // The sorted payees are copied into a new List<Object>, which is the list type handed to
        // the table controller.
        payees.addAll(ObdeTraManager.sharedManager().getUser().payeesSortedArray());

        this.payeesTableViewController.setPayees(payees);
        this.payeesTableViewController.reloadData();
    }

    private void setupTableIndexes()
    {
        final  List<String> words = new ArrayList<>();
        // Names are added in the same sorted order as the list rows, so a word's place in the
        // index matches its row position.
        for(final Payee payee : ObdeTraManager.sharedManager().getUser().payeesSortedArray()) {
            words.add(payee.getName());
        }
        this.payeesTableViewController.getPayeesNamesArray();
        this.viewSideIndex.setListWords(words);
    }

    @Override
    public void onClick(View v) {
        // A new payee opens PayeesCreateSettingsFragment with isEditMode false and the add-payee
        // title.
        if (v == btnNewPayee)
        {
            Bundle argsBundle = new Bundle();
            argsBundle.putBoolean("isEditMode", false);
            argsBundle.putString("lblTitle", getString(R.string.LBL_ADD_NEW_PAYEE));

            final Intent intent = new Intent(getContext(), PayeesCreateSettingsFragment.class);
            intent.putExtras(argsBundle);

            startFragment(intent);
        }
        else if (v == btnBack)
        {
            // Back is handed to the hosting activity rather than handled by the fragment.
            getActivity().onBackPressed();
        }
    }

    @Override
    public void notifDetected(final String notifName, final Object notifObject, Object param) {
        // Notifications can arrive off the main thread, so the index rebuild is posted to the UI
        // thread; all three event names take the same path.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                setupTableIndexes();
            } });
    }
}

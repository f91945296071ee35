/*
 * Shows a modal screen that hosts the sort selector list and hands the chosen sort back to the
 * caller. It reads an optional title, "sortField" and "sortAsc" from the launch extras and applies
 * them to the controller after it is built. Leaving by the system back key, the back button or
 * picking a field all return RESULT_OK with the current "sortAsc" and "sortField" extras.
 */
package com.obdetra.androidphone.ContentArea.Scheduled.Filters;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.brivivik.androidphone_free.R;

public class ScheduledTransactionsSortSelectorViewActivity extends ModalActivity implements View.OnClickListener, ScheduledTransactionsSortSelectorViewController.OnScheduledTransactionsSortSelectorViewController {

    private Button btnBack;

    private RelativeLayout viewContent;

    private ScheduledTransactionsSortSelectorViewController scheduledTransactionsSortSelectorViewController;

    /**
     * Puts the result before calling super, because super finishes the activity and the result
     * must already be set when that happens.
     */
    @Override
    public void onBackPressed() {

        Intent data = new Intent();
        data.putExtra("sortAsc", scheduledTransactionsSortSelectorViewController.getSortAsc());
        data.putExtra("sortField", scheduledTransactionsSortSelectorViewController.getSortFieldName());

        setResult(RESULT_OK, data);

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Calls super.onBackPressed directly, so this override is skipped and the same result has
        // to be built again here.
        if (v == btnBack) {

            Intent data = new Intent();
            data.putExtra("sortAsc", scheduledTransactionsSortSelectorViewController.getSortAsc());
            data.putExtra("sortField", scheduledTransactionsSortSelectorViewController.getSortFieldName());

            setResult(RESULT_OK, data);

            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Must run before setContentView, since window features cannot be requested after content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_modal_template);

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        // Hidden with INVISIBLE rather than GONE, so it still takes up its space in the template
        // layout.
        findViewById(R.id.btnDone).setVisibility(View.INVISIBLE);

        // Assumes the launching intent carries extras; each key below is applied only when
        // present.
        Bundle extras = getIntent().getExtras();

        if (extras.containsKey("lblTitle")) {
            TextView lblTitle = (TextView) findViewById(R.id.lblTitle);
            lblTitle.setText(extras.getString("lblTitle"));
        }

        viewContent = (RelativeLayout) findViewById(R.id.viewContent);

        scheduledTransactionsSortSelectorViewController = new ScheduledTransactionsSortSelectorViewController(this);
        scheduledTransactionsSortSelectorViewController.setOnScheduledTransactionsSortSelectorViewController(this);
        viewContent.addView(scheduledTransactionsSortSelectorViewController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Applied only after the controller exists, because setSortField and setSortAsc work on
        // its list and header buttons.
        if (extras.containsKey("sortField")) {
            scheduledTransactionsSortSelectorViewController.setSortField(extras.getString("sortField"));
        }

        if (extras.containsKey("sortAsc")) {
            scheduledTransactionsSortSelectorViewController.setSortAsc(extras.getBoolean("sortAsc"));
        }
    }

    @Override
    public void sortFieldNameDidSelected(String fieldName) {

        onBackPressed();
    }

    /**
     * Left empty, so an order change is only kept in the controller and is returned when the
     * screen closes.
     */
    @Override
    public void sortOrderDidSelected(boolean asc) {

    }



}

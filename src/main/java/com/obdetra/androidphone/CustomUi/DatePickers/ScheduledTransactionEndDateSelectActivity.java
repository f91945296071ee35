/*
 * Shows a modal screen for choosing when a repeating transaction stops. It embeds a
 * ScheduledTransactionEndDateSelectController list, seeds it with the installments count from the
 * launching intent, and returns the chosen count. When a row is tapped, the controller calls
 * didSelectInstallments, which puts the controller's updated count into the result intent and
 * closes the screen. The back button closes the screen without setting a result here.
 */
package com.obdetra.androidphone.CustomUi.DatePickers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.brivivik.androidphone_free.R;

public class ScheduledTransactionEndDateSelectActivity extends ModalActivity implements ScheduledTransactionEndDateSelectController.ScheduledTransactionEndDateSelectControllerListener {

	private ScheduledTransactionEndDateSelectController scheduledTransactionEndDateSelectController;

	public static final String EXTRA_INSTALMENTS = "installments";
	public static final int ACTIVITY_RESULT_PICK_INSTALMENTS = 624;

	@Override
	public void didSelectInstallments(int index) {

		// The index argument is not used. The count is read back from the controller, which has
		// already converted the row position: row 0 gives 0, and row n gives n + 1.
		Intent data = new Intent();
		data.putExtra(EXTRA_INSTALMENTS, scheduledTransactionEndDateSelectController.getInstallments());

		setResult( RESULT_OK, data);
		super.onBackPressed();
	}

	@Override
	public void onCreate ( Bundle savedInstanceState) {
		// This must run before setContentView, because window features cannot be requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate ( savedInstanceState );
		setContentView ( R.layout.layout_select_timeunit_modal );

		((TextView)findViewById(R.id.lblTitle)).setText(com.obdetra.libmoneywiz.R.string.LBL_ST_END_REPEATING);

		Bundle extras = getIntent().getExtras();

		scheduledTransactionEndDateSelectController = new ScheduledTransactionEndDateSelectController(this);
		// When the EXTRA_INSTALMENTS key is absent, getInt yields 0, which the list shows as the
		// Never row.
		scheduledTransactionEndDateSelectController.setInstallments(extras.getInt(EXTRA_INSTALMENTS));
		scheduledTransactionEndDateSelectController.setScheduledTransactionEndDateSelectControllerListener ( this );
		((RelativeLayout)findViewById(R.id.viewContent)).addView(scheduledTransactionEndDateSelectController, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

}

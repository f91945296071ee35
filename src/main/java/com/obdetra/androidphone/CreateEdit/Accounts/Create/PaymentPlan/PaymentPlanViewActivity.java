/*
 * Shows a loan's payment schedule as a list with one header row and three footer rows totalling
 * interest, principal and payments, and returns the schedule to the caller when done is tapped.
 * The schedule, the equal-payments flag and the expected principal come in as extras. Tapping a
 * row opens PaymentPlanDetailsViewActivity for that item; an edited item that comes back replaces
 * its match, the list is sorted by date again, and the rows and totals are redrawn. Done is
 * refused with an alert while the principal total differs from the expected amount.
 */
package com.obdetra.androidphone.CreateEdit.Accounts.Create.PaymentPlan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.obdetra.libmoneywiz.Core.CoreData.PaymentPlanItem;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.NumberFormatHelper;

import java.util.ArrayList;
import java.util.Collections;

public class PaymentPlanViewActivity extends ProtectedActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	public static final String EXTRA_EQUAL_PAYMENTS = "EXTRA_EQUAL_PAYMENTS";
    public static final String EXTRA_PAYMENT_PLAN = "EXTRA_PAYMENT_PLAN";
    public static final String EXTRA_PAYMENT_AMOUNT = "EXTRA_PAYMENT_AMOUNT";

    public static final int ACTIVITY_RESULT_PAYMENT_PLAN_VIEW = 0xA5; // 165
	
	private ListView tblData;
	private InnerAdapter adapter;
    private ImageButton btnDone;
	
	private boolean equalPayments;
	private ArrayList<PaymentPlanItem> paymentPlan;
    /**
     * Expected principal, boxed; onClick compares the summed principal of the items against it.
     */
    private Double paymentAmount;
    
    private PaymentPlanViewCell headerCell;
    private PaymentPlanViewCell totalPrincipalCell;
    private PaymentPlanViewCell totalInterestCell;
    private PaymentPlanViewCell totalCell;
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		
		setContentView(com.brivivik.androidphone_free.R.layout.layout_payment_plan_view_activity);
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null)
		{
			if (extras.containsKey(EXTRA_EQUAL_PAYMENTS))
				this.equalPayments = extras.getBoolean(EXTRA_EQUAL_PAYMENTS);
			if (extras.containsKey(EXTRA_PAYMENT_AMOUNT))
                this.paymentAmount = extras.getDouble(EXTRA_PAYMENT_AMOUNT);
			if (extras.containsKey(EXTRA_PAYMENT_PLAN))
				this.paymentPlan = (ArrayList<PaymentPlanItem>)extras.getSerializable(EXTRA_PAYMENT_PLAN);
		}
		
		btnDone = (ImageButton) findViewById(com.brivivik.androidphone_free.R.id.btnDone);
		btnDone.setOnClickListener(this);
		
		tblData = (ListView) findViewById(com.brivivik.androidphone_free.R.id.tblData);
        tblData.setDivider(null);
        tblData.setSelector(android.R.color.transparent);
        tblData.setOnItemClickListener(this);

        headerCell = new PaymentPlanViewCell(this, tblData);
        headerCell.setIsHeader(true);
        tblData.addHeaderView(headerCell);
        
        String currencyIso = null;
        
        // All totals use the currency of the first item; an empty plan formats them with a null
        // currency.
        if(paymentPlan.size() > 0)
        	currencyIso = paymentPlan.get(0).getCurrencyName();
        
        totalInterestCell = new PaymentPlanViewCell(this, tblData);
        totalInterestCell.setisFooter(true);
        totalInterestCell.setDateText(this.getResources().getString(R.string.LBL_TOTAL_INTEREST));
        
        double amount = 0;
        
        // Each footer sums one amount over all items; reloadTableData repeats these sums after an
        // edit.
        for (PaymentPlanItem plan : paymentPlan)
        	amount += plan.getInterestAmount();
	        	                
        totalInterestCell.setTotalValueText(NumberFormatHelper.stringFromCurrencyNumber(amount, currencyIso));
        tblData.addFooterView(totalInterestCell);
        
        totalPrincipalCell = new PaymentPlanViewCell(this, tblData);
        totalPrincipalCell.setisFooter(true);
        totalPrincipalCell.setDateText(this.getResources().getString(R.string.LBL_TOTAL_PRINCIPAL));
        
        amount = 0;
        
        for(PaymentPlanItem item: paymentPlan)
        {
        	amount += item.getPrincipalAmount();
        }
        
        totalPrincipalCell.setTotalValueText(NumberFormatHelper.stringFromCurrencyNumber(amount, currencyIso));
        tblData.addFooterView(totalPrincipalCell);
        
        totalCell = new PaymentPlanViewCell(this, tblData);
        totalCell.setisFooter(true);
        totalCell.setDateText(this.getResources().getString(com.brivivik.androidphone_free.R.string.LBL_TOTAL));
        
        amount = 0;
        
        for(PaymentPlanItem item: paymentPlan)
        {
        	amount += item.getPaymentAmount();
        }
        
        totalCell.setTotalValueText(NumberFormatHelper.stringFromCurrencyNumber(amount, currencyIso));
        tblData.addFooterView(totalCell);
        
        // Both resource ids are 0 because getView builds its own cells; the adapter holds no items
        // itself and reads paymentPlan directly.
        adapter = new InnerAdapter(this,0,0);
        tblData.setAdapter(adapter);
              
	}

    /**
     * Refreshes the adapter and recomputes the footer totals from the current plan.
     */
    private void reloadTableData()
    {
        // Recomputes the three totals in one pass, the same way onCreate does, so the footers
        // match the edited plan.
        String currencyIso = paymentPlan.size() > 0 ? paymentPlan.get(0).getCurrencyName() : null;
        double interest = 0, principal = 0, total = 0;
        for (PaymentPlanItem item : paymentPlan)
        {
            interest += item.getInterestAmount();
            principal += item.getPrincipalAmount();
            total += item.getPaymentAmount();
        }
        totalInterestCell.setTotalValueText(NumberFormatHelper.stringFromCurrencyNumber(interest, currencyIso));
        totalPrincipalCell.setTotalValueText(NumberFormatHelper.stringFromCurrencyNumber(principal, currencyIso));
        totalCell.setTotalValueText(NumberFormatHelper.stringFromCurrencyNumber(total, currencyIso));
    	// Rebinds the visible rows after an item was replaced and the list sorted.
    	adapter.notifyDataSetChanged();
    }
	
	@Override
    public void onClick(View v)
    {
        double totalPrincipalAmount = 0;
        
        for (PaymentPlanItem paymentPlanItem : paymentPlan)
            totalPrincipalAmount += paymentPlanItem.getPrincipalAmount();
        
        // Uses a tolerance of 0.0001: a principal total of 999.99999 against 1000 passes, while
        // 999.99 shows the alert.
        if (Math.abs(totalPrincipalAmount - paymentAmount) > 0.0001)
        {
            new AlertDialog.Builder(this)
            							.setMessage(R.string.ALERT_DIFFERENT_PRINCIPAL_AMOUNT)
            							.setNegativeButton(R.string.BTN_DISMISS, null)                            
                                        .show();
            // The screen stays open and no result is set.
            return;
        }
        
        Intent returnIntent = new Intent();
		
		returnIntent.putExtra(EXTRA_PAYMENT_PLAN, paymentPlan);
		
		setResult(RESULT_OK, returnIntent);
		
		onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        PaymentPlanViewCell cell = (PaymentPlanViewCell)view;

        // Header and footer rows have no item of their own and open nothing.
        if (cell.isFooter || cell.isHeader)
            return;

        Intent intent = new Intent(this, PaymentPlanDetailsViewActivity.class);
        intent.putExtra(EXTRA_EQUAL_PAYMENTS, equalPayments);

        // The list position counts header rows, so one header is subtracted; with one header,
        // position 1 opens item 0.
        intent.putExtra("EXTRA_PAYMENT_PLAN_ITEM", paymentPlan.get(position - tblData.getHeaderViewsCount()));

        startActivityForResult(intent, PaymentPlanDetailsViewActivity.ACTIVITY_RESULT_PAYMENT_PLAN_DETAILS_VIEW);
    }
	
	private class InnerAdapter extends ArrayAdapter<PaymentPlanItem>
    {
        public InnerAdapter(Context context,int idResource,int id2Resource)
        {
            super(context, idResource, id2Resource);
        }

        @Override
        public int getCount() {
            // The count comes from paymentPlan, so the list follows whatever that field holds when
            // notified.
            return paymentPlan.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            // A reused row is rebound rather than rebuilt; only a null convertView creates a new
            // cell.
            PaymentPlanViewCell view = (PaymentPlanViewCell)convertView;

            if (view == null)
            {
                view = new PaymentPlanViewCell(PaymentPlanViewActivity.this, parent);
            }

            view.setPaymentPlanItem(paymentPlan.get(position));

            return view;
        }
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PaymentPlanDetailsViewActivity.ACTIVITY_RESULT_PAYMENT_PLAN_DETAILS_VIEW && resultCode == RESULT_OK)
        {
            if (data.hasExtra("EXTRA_PAYMENT_PLAN_ITEM"))
            {
                PaymentPlanItem paymentPlanItem = (PaymentPlanItem)data.getSerializableExtra("EXTRA_PAYMENT_PLAN_ITEM");

                // indexOf matches the returned object through PaymentPlanItem's equals; with no
                // match nothing is replaced, but the list is still sorted and reloaded.
                int index = paymentPlan.indexOf(paymentPlanItem);
                
                if (index != -1)
                	paymentPlan.set(index, paymentPlanItem);
                
                // Keeps rows in date order after the edited item has been put back.
                Collections.sort(paymentPlan, PaymentPlanItem.comparatorByDate);
                
                reloadTableData();
            }
        }
    }
}

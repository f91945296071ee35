/*
 * Shows the current user's saved reports as a list and keeps the list in step with report events.
 * commonInit styles the list and registers for four named events. Outside the layout editor, it
 * also loads the reports. The inner adapter reads the shared reportsArray field directly and fills
 * recycled MWSavedReportsTableViewCell rows from it. Events arrive through notifDetected and are
 * moved onto the UI thread; each one then either rebuilds reportsArray from the user's saved
 * reports or removes one entry, and ends in notifyDataSetChanged. Taps and long presses go to an
 * optional delegate listener as open and delete requests.
 */
package com.obdetra.androidphone.ContentArea.Reports.SavedReports;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.libmoneywiz.Core.CoreData.CustomReport;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.ArrayHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class MWSavedReportsTableViewController extends ListView implements NotificationObserver, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
    private InnerAdapter adapter;
    /**
     * Backing list that the adapter reads instead of ArrayAdapter's own storage; it changes during
     * construction and inside the UI-thread runnable posted by notifDetected.
     */
    private List<CustomReport> reportsArray = new ArrayList<>();

    public MWSavedReportsTableViewController(Context context) {
        super(context);
        commonInit();
    }

    public MWSavedReportsTableViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public MWSavedReportsTableViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    private void commonInit() {
        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);
        setPadding(0, (int) getContext().getResources().getDimension(R.dimen.listViewPaddingTop), 0, (int) getContext().getResources().getDimension(R.dimen.listViewPaddingBottom));
        // With padding clipping off, rows scroll under the top and bottom padding instead of being
        // cut off at its edge.
        setClipToPadding(false);
        setClipChildren(false);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tableDefaultBackground));

        if(!isInEditMode())
        {
            // These names must match the strings compared in notifDetected exactly; a name
            // registered here but not compared there would be received and ignored.
            ObdeTraManager.addObserver(this, "MWM_EVENT_REPORT_SAVED");
            ObdeTraManager.addObserver(this, "MWM_EVENT_REPORT_DELETED");
            ObdeTraManager.addObserver(this, "MWM_EVENT_USER_SWITCHED");
            ObdeTraManager.addObserver(this, "MWM_EVENT_ALL_DATA_DELETED");

        }

        // Resource ids are 0 because getView builds its own cells and getCount reads reportsArray,
        // so the adapter's own layout and item list are not used.
        adapter = new InnerAdapter(getContext(), 0, 0);
        setAdapter(adapter);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);

        // Loading reads the shared manager's current user, so it is skipped in the layout editor
        // preview and the list stays empty there.
        if(!isInEditMode())
            updateReportsArray();
    }

    private void onAllDataDeleted(Object object)
    {
        updateReportsArray();
    }

    private void onReportCreated(Object object)
    {
        CustomReport report = (CustomReport)object;

        // updateReportsArray clears the list and refills it from the user's saved reports, so the
        // final contents and their order come from that reload, not from this add.
        reportsArray.add(report);

        this.updateReportsArray();
    }

    private void onReportDeleted(Object object)
    {
        CustomReport report = (CustomReport) object;
        // arrayContainsObject returns -1 when the report is not in the list; nothing is then
        // removed and the list is not refreshed.
        int idx = CustomReport.arrayContainsObject(reportsArray, report);

        if (idx != -1)
        {
            // List.remove(Object) drops the first element that equals report, not the element at
            // idx.
            reportsArray.remove(report);

            this.reloadTableData();
        }
    }

    private void onUserSwitched(Object object)
    {
        updateReportsArray();
    }

    private void reloadTableData()
    {
        adapter.notifyDataSetChanged();
    }

    private void updateReportsArray()
    {
        // Cleared first so that after a user switch or a full data wipe, none of the previous
        // reports remain.
        reportsArray.clear();

        // saved reports of the current user, newest first
        List<CustomReport> reportsArray =  ArrayHelper.sortCustomReportArray(ObdeTraManager.sharedManager().getUser().savedCustomReports(), "creationDate", false);
        // The local list declared above shadows the field; this.reportsArray is the field the
        // adapter reads, now holding the user's reports newest first.
        this.reportsArray.addAll(reportsArray);

        this.reloadTableData();

        // Fast scroll turns on at 100 or more reports, so 99 leaves it off and 100 turns it on; it
        // is re-evaluated on every call.
        this.setFastScrollEnabled(this.reportsArray.size() >= 100);
    }

    /**
     * The work is posted through runOnUiThread so the list and adapter change on the UI thread;
     * the view's context must be an Activity for the cast to succeed.
     */
    @Override
    public void notifDetected(final String notificationName, final Object notifObject, Object arg) {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(notificationName.equals("MWM_EVENT_REPORT_SAVED"))
                {
                    onReportCreated(notifObject);
                }
                else if(notificationName.equals("MWM_EVENT_REPORT_DELETED"))
                {
                    onReportDeleted(notifObject);
                }
                else if(notificationName.equals("MWM_EVENT_USER_SWITCHED"))
                {
                    onUserSwitched(notifObject);
                }
                else if(notificationName.equals("MWM_EVENT_ALL_DATA_DELETED"))
                {
                    onAllDataDeleted(notifObject);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An open request is sent only when a listener is set and the clicked row is a report
        // cell; the report is taken from the cell, not looked up by position.
        if(mOnReportsTableViewControllerDelegateListener!=null && view instanceof MWSavedReportsTableViewCell)
        {
            mOnReportsTableViewControllerDelegateListener.wantOpenReport(this, ((MWSavedReportsTableViewCell)view).getReport());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if(mOnReportsTableViewControllerDelegateListener!=null)
        {
            mOnReportsTableViewControllerDelegateListener.wantDeleteReport(this, ((MWSavedReportsTableViewCell)view).getReport());
        }
        // Returning true consumes the long press, so the same gesture does not also deliver an
        // item click.
        return true;
    }

    private class InnerAdapter extends ArrayAdapter<CustomReport>{

        public InnerAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getCount() {
            return reportsArray.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row maps by index into reportsArray; reloadTableData is called after each
            // change to keep the two in step.
            CustomReport report = reportsArray.get(position);

            MWSavedReportsTableViewCell cell = null;
            // A recycled view is reused only if it is a report cell; anything else, including
            // null, is replaced by a new cell.
            if (convertView instanceof MWSavedReportsTableViewCell) {
                cell = (MWSavedReportsTableViewCell) convertView;
            }

            if (cell == null)
                cell = new MWSavedReportsTableViewCell(getContext());

            cell.setReport(report, position);
            return cell;
        }
    }

    /**
     * The listener may stay null; taps and long presses are then ignored.
     */
    public void setOnReportsTableViewControllerDelegateListener(
            OnReportsTableViewControllerDelegateListener listener) {
        this.mOnReportsTableViewControllerDelegateListener = listener;
    }

    private OnReportsTableViewControllerDelegateListener mOnReportsTableViewControllerDelegateListener;

    /**
     * Of these five callbacks, this class calls only wantOpenReport and wantDeleteReport.
     */
    public interface OnReportsTableViewControllerDelegateListener
    {
         void reportsTableViewControllerDidStartSearch(MWSavedReportsTableViewController ctrl);

         void reportsTableViewControllerSearchResultChanged(MWSavedReportsTableViewController ctrl,
                                                                   List<CustomReport> list, boolean isSearching);

         void reportDidSelected(MWSavedReportsTableViewController ctrl, CustomReport report);

         void  wantOpenReport(MWSavedReportsTableViewController ctrl, CustomReport report);

         void  wantDeleteReport(MWSavedReportsTableViewController ctrl,CustomReport report);

    }
}

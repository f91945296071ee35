/*
 * A list view that shows the current user's tags as alternating rows, opens a tag for editing on
 * tap and asks to delete it on long press. It keeps its own copy of the user's tag list, which the
 * inner adapter reads directly for its count, ids and rows. reloadData refreshes that copy and
 * notifies the adapter. While attached to a window it observes the tag created, changed and
 * deleted events and reloads on each one, scrolling to a newly created tag.
 */
package com.obdetra.androidphone.AppSettings.Tags;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class TagsTableViewController extends ListView  implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, NotificationObserver {

    /**
     * Reads tagsArray instead of ArrayAdapter's own storage, so the list changes only through that
     * field.
     */
    private InnerAdaper adapter;
    /**
     * Filled in place, so the adapter keeps reading the same list object.
     */
    private List<Tag> tagsArray = new ArrayList<>();

    public TagsTableViewController(Context context) {
        super(context);
        commonInit();
    }

    public TagsTableViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public TagsTableViewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    /**
     * Called by every constructor; the transparent selector shows no highlight when a row is
     * pressed.
     */
    private void commonInit() {
        setDivider(null);
        setCacheColorHint(getContext().getResources().getColor(R.color.color_tblCacheColorHint));
        setSelector(android.R.color.transparent);

        setOnItemClickListener(this);
        setOnItemLongClickListener(this);

        // Resource id 0 is never inflated because getView is overridden.
        adapter = new InnerAdaper(getContext(), 0);
        setAdapter(adapter);

        reloadData();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reloads on attach because changes made while detached arrive with no observer
        // registered.
        reloadData();

        ObdeTraManager.addObserver(this, "MWM_EVENT_TAG_CREATED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TAG_CHANGED");
        ObdeTraManager.addObserver(this, "MWM_EVENT_TAG_DELETED");
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the same three events registered on attach so nothing reaches a detached list.
        ObdeTraManager.removeObserver(this, "MWM_EVENT_TAG_CREATED");
        ObdeTraManager.removeObserver(this, "MWM_EVENT_TAG_CHANGED");
        ObdeTraManager.removeObserver(this, "MWM_EVENT_TAG_DELETED");
        super.onDetachedFromWindow();
    }

    private void reloadData() {
        tagsArray.clear();
        tagsArray.addAll(ObdeTraManager.sharedManager().getUser().getTagsArray());

        reloadTableData();
    }

    private void reloadTableData() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void scrollToTag(final Tag tag) {
        // Linear search by tag id; if no row matches, idx ends equal to the count. For example,
        // with 5 tags and the match at index 2, row is 2.
        int idx = 0;
        while (idx < adapter.getCount() && adapter.getItemId(idx) != tag.getId()) idx++;

        final int row = idx;

        View v = this;
        // Scrolls after 600 ms, and only if the list has child views by then.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getChildCount() > 0) {
                    smoothScrollToPositionFromTop(row, 0);
                }
            }
        }, 600);
    }

    //
    // Notifications
    //

    @Override
    public void notifDetected(final String notificationName, final Object notifObject, Object notifExtraObject) {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            // Notifications may arrive off the UI thread, so handling is posted to the activity's
            // UI thread; the context must be an Activity.
            @Override
            public void run() {
                if (notificationName.equals("MWM_EVENT_TAG_CREATED")) {
                    // The created event carries the new Tag, whose id is used to find its row
                    // after the reload.
                    Tag tag = (Tag)notifObject;
                    reloadData();
                    scrollToTag(tag);
                } else if (notificationName.equals("MWM_EVENT_TAG_CHANGED")) {
                    reloadData();
                } else if (notificationName.equals("MWM_EVENT_TAG_DELETED")) {
                    reloadData();
                }
            }
        });
    }

    //
    // Click / touch
    //

    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id)
    {
        // Show edit tag
        Intent intent = new Intent(getContext(), TagsCreateSettingsFragment.class);
        // The tag at the tapped row goes in as an extra, which opens the create screen in edit
        // mode; the context must be an ObdeTraActivity.
        intent.putExtra(TagsCreateSettingsFragment.EXTRA_TAG_TO_EDIT, tagsArray.get(position));
        ((ObdeTraActivity)getContext()).startFragment(intent);
    }

    @Override
    public boolean onItemLongClick( AdapterView<?> parent, View view, final int position, long id)
    {
        // The position is captured at press time, and the tag at that position is deleted only if
        // the user confirms.
        new AlertDialog.Builder(getContext())
        .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_DELETE_TAG)
        .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CANCEL, null)
        .setPositiveButton(com.obdetra.libmoneywiz.R.string.BTN_DELETE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ObdeTraManager.sharedManager().deleteTag(tagsArray.get(position));
            }
        })
        .show();

        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
    }

    //
    // Adapter
    //

    private class InnerAdaper extends ArrayAdapter<Tag>
    {
        public InnerAdaper(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            return tagsArray.size();
        }

        @Override
        public long getItemId(int position) {
            // Row ids are tag ids, which scrollToTag compares against.
            return tagsArray.get(position).getId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, and every row this adapter creates is a TagCell.
            TagCell tagCell = (TagCell)convertView;
            if (tagCell == null) tagCell = new TagCell(getContext());
            final Tag tag = tagsArray.get(position);

            // TagCell's two-argument setTag, not View.setTag(Object); the position drives the
            // alternating background.
            tagCell.setTag(tag, position);

            return tagCell;
        }
    }
}

/*
 * Provides a bottom bar that inflates component_bottom_bar into itself and reports taps on its
 * info panel to one registered listener as InfoPanelClick. setViewInfoPanel can swap the inflated
 * panel for a caller-supplied view, which is laid out 44dp tall and kept left of the sibling with
 * id btnShowTransactionOptions.
 */
package com.obdetra.androidphone.ContentArea.Transactions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.brivivik.androidphone_free.R;

public class MWBottomBarView extends RelativeLayout implements View.OnClickListener
{
    public enum MWBottomBarView_Action{
        AddNewEntity,
        InfoPanelClick
    }

    public static interface OnMWBottomBarViewListener
    {
        public void onMWBottomBarButtonClicked(MWBottomBarView_Action action);
    }

    /**
     * Only one listener is held; while it is null, onClick ignores every tap.
     */
    private OnMWBottomBarViewListener mOnMWBottomBarViewListener;

    /**
     * Holds the inflated panel until setViewInfoPanel replaces it with the caller's view.
     */
    private View viewInfoPanel;

    public MWBottomBarView(Context context)
    {
        super(context);

        commonInit();
    }

    private void commonInit()
    {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout's views are added to this bar and v is the bar
        // itself, so findViewById searches the inflated children.
        View v = mInflater.inflate(R.layout.component_bottom_bar, this, true);

        viewInfoPanel = v.findViewById(R.id.viewInfoPanel);
        viewInfoPanel.setOnClickListener(this);
    }

    public void disableViewInfoPanelClickEvent()
    {
        // Affects only the panel held now; a panel installed later by setViewInfoPanel is a
        // different view and keeps its own clickable state.
        viewInfoPanel.setClickable(false);
    }

    @Override
    public void onClick(View view)
    {
        if(mOnMWBottomBarViewListener!=null)
        {
            // Only the info panel is tested, so this class itself only ever emits InfoPanelClick.
            if(view==viewInfoPanel)
            {
                mOnMWBottomBarViewListener.onMWBottomBarButtonClicked(MWBottomBarView_Action.InfoPanelClick);
            }
        }
    }

    public void setOnMWBottomBarViewListener(OnMWBottomBarViewListener onMWBottomBarViewListener)
    {
        mOnMWBottomBarViewListener = onMWBottomBarViewListener;
    }

    public void setViewInfoPanel(View v)
    {
        // Both the current and the new panel must be non-null; otherwise an error is logged and
        // the current panel stays in place.
        if(viewInfoPanel!=null && v!=null) {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int)GraphicsHelper.pxFromDp(getContext(), 44));
            params.addRule(RelativeLayout.LEFT_OF, R.id.btnShowTransactionOptions);
            params.addRule(RelativeLayout.CENTER_VERTICAL);

            // Detaches the current panel from its parent first; the cast requires that parent to
            // be a RelativeLayout.
            if(viewInfoPanel.getParent()!=null){
                ((RelativeLayout)viewInfoPanel.getParent()).removeView(viewInfoPanel);
            }

            viewInfoPanel = v;
            addView(viewInfoPanel, params);
        }
        else{
            Log.e("MWBottomBarView", "set viewInfoPanel");
        }


    }
}

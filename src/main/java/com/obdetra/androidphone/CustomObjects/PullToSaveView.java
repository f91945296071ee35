/*
 * Shows a progress indicator for a pull gesture. Each constructor inflates the same layout into
 * this linear layout, and callers then drive the inner progress bar through setIndeterminate or
 * setProgress.
 */
package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.brivivik.androidphone_free.R;

public class PullToSaveView extends LinearLayout
{
    private ProgressBar progressBar;

    public PullToSaveView(Context context) {
        super(context);
        commonInit();
    }

    public PullToSaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public PullToSaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        commonInit();
    }

    /**
     * Inflates without attaching and then adds the child explicitly, so the layout params come
     * from this parent. The bar is looked up inside that child.
     */
    private void commonInit() {

        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View child = vi.inflate(R.layout.component_pull_to_save, this, false);
        addView(child);


        progressBar = (ProgressBar) child.findViewById(com.obdetra.libmoneywiz.R.id.progressBar);
        // Progress values are therefore percentages; for example, setProgress(50) fills half the
        // bar.
        progressBar.setMax(100);

    }

    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

};

/*
 * A list row view that inflates the payee cell layout into itself, keeps references to its name
 * label and background view, and shows one tag's name on a background that alternates by row
 * position. setTag relies on the child views found in the single-argument constructor, which is
 * the one the tags list adapter uses.
 */
package com.obdetra.androidphone.AppSettings.Tags;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.Tag.Tag;
import com.brivivik.androidphone_free.R;

public class TagCell extends RelativeLayout {

    private TextView nameLabel;
    private ImageView accesoryButton;
    private RelativeLayout parentView;

    public TagCell(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View include = inflater.inflate(R.layout.cell_payee, this, true);
        nameLabel = (TextView)include.findViewById(R.id.nameLabel);
        accesoryButton = (ImageView)include.findViewById(R.id.accesoryButton);
        parentView =  (RelativeLayout)include.findViewById(R.id.parentView);

        // Custom fonts are applied only at runtime, so the layout editor preview skips the helper.
        if (!isInEditMode()) {
            GraphicsHelper.applyCustomFont(getContext(), this);
        }
    }

    public TagCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Even indexes get the first background and odd indexes the second, e.g. index 3 gives 3 % 2 =
     * 1 and so bgd_cell_alternative2, so neighbouring rows always differ.
     */
    public void setTag(Tag tag, int tagIdx)
    {
        nameLabel.setText(tag.getName());

        // Use different row colors
        if (tagIdx % 2 == 0)
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative1);
        else
            parentView.setBackgroundResource(R.drawable.bgd_cell_alternative2);
    }




}

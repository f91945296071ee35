/*
 * Builds a check-mark image view that fills its parent. The white check drawable is recolored
 * light gray through GraphicsHelper.filledImageFrom and set over a light blue background.
 * CENTER_INSIDE centers the image and shrinks it only when it is larger than the view.
 */
package com.obdetra.androidphone.CustomUi.Helpers;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.brivivik.androidphone_free.R;

public final class ComponentHelper {

    public static View createTickMarkView(Context context) {
        AppCompatImageView imageView = new AppCompatImageView(context);
        imageView.setImageResource(R.drawable.vector_ic_check_white_153dp);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        GraphicsHelper.filledImageFrom(imageView, ContextCompat.getColor(context, R.color.APP_COLOR_LIGHT_GRAY));
        imageView.setBackgroundResource(R.color.APP_COLOR_MW3_BG_LIGHT_BLUE);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        return imageView;
    }

}

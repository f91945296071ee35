/*
 * Shows a web page filling the modal template's content area. The URL comes from the
 * EXTRA_URL_TO_LOAD extra and the title from an optional lblTitle extra; Back goes through
 * onBackPressed and Done is hidden.
 */
package com.obdetra.androidphone.CustomObjects.CustomActivity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;

public class WebviewActivity extends ProtectedActivity {
    public static final String EXTRA_URL_TO_LOAD = "EXTRA_URL_TO_LOAD";
    /**
     * Same key that ModalActivity reads for its screen name.
     */
    public static final String EXTRA_LBL_TITLE = "lblTitle";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_modal_template);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // INVISIBLE rather than GONE, so the button still takes up its space in the template.
        findViewById(R.id.btnDone).setVisibility(View.INVISIBLE);

        Bundle extras = getIntent().getExtras();

        // Created in code and added to viewContent with MATCH_PARENT in both directions, so it
        // fills the content area.
        WebView webView = new WebView(this);
        ViewGroup layoutContent = (ViewGroup) findViewById(R.id.viewContent);
        layoutContent.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        webView.loadUrl(extras.getString(EXTRA_URL_TO_LOAD));

        // Without this extra, the title text keeps the layout's default.
        if( extras.containsKey(EXTRA_LBL_TITLE) ) {
            ((TextView) findViewById(R.id.lblTitle)).setText(extras.getString(EXTRA_LBL_TITLE));
        }
    }
}

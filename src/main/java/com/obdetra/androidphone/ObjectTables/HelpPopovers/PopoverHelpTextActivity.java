/*
 * Shows the "helpText" string extra from the launching intent in one sans-serif label, with a back
 * button that calls onBackPressed.
 */
package com.obdetra.androidphone.ObjectTables.HelpPopovers;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.brivivik.androidphone_free.R;

public class PopoverHelpTextActivity extends ModalActivity{


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before setContentView, as Android requires.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_popover_help_text_activity);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Bundle extras = getIntent().getExtras();
        TextView label = (TextView)findViewById(R.id.textLabel);
        label.setText(extras.getString("helpText"));
        label.setTypeface(Typeface.SANS_SERIF);
    }
}

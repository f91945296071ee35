/*
 * Shows the "helpText" intent extra as a main paragraph followed by collapsible titled items.
 * setText splits the text on blank lines and turns each later paragraph of the form "Title: body"
 * into a header row and a body TextView inside linearScrollView. After layout it records each
 * body's height and collapses the body to zero. onClick uses expandedParagraph and
 * previousHelpItemExpanded to close the open item when another is tapped, animating the arrow icon
 * and the body height. Header rows are tagged with their item index, and body views with their
 * full height in pixels.
 */
package com.obdetra.androidphone.ObjectTables.HelpPopovers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ModalActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.brivivik.androidphone_free.R;

import java.util.ArrayList;
import java.util.List;

public class PopoverHelpDynamicTextActivity extends ModalActivity implements View.OnClickListener {

    private List<String> subParagraphTitlesArray = new ArrayList<>();
    private List<String> subParagraphTextArray = new ArrayList<>();
    /**
     * Arrow icon of each header, indexed like the title and text lists; onClick uses it to rotate
     * back the icon of the item being closed.
     */
    private List<ImageView> subParagraphButtonsArray = new ArrayList<>();

    private String text = "";

    private TextView mainParagraphTextLabel;
    private LinearLayout linearScrollView;

    /**
     * Index of the item last tapped, -1 before any tap; previousHelpItemExpanded says whether that
     * item is currently open.
     */
    private int expandedParagraph = -1;
    private boolean previousHelpItemExpanded = true;

    private void setText(String s)
    {
        this.text = s;
        // Example: "Intro\n\nSync: How it works" sets "Intro" as the main text and adds one item
        // titled "Sync" with body "How it works".
        String[] tmpArray = s.split("\n\n");

        if(tmpArray.length > 0)
            mainParagraphTextLabel.setText(tmpArray[0]);
        else
            return;

        for(int i = 1; i < tmpArray.length; ++i)
        {

            String sss = tmpArray[i];
            int index = sss.indexOf(": ");
            // Paragraphs without ": " are dropped, and only the first ": " splits, so a body may
            // itself contain ": ".
            if(index != -1)
            {
                subParagraphTitlesArray.add(sss.substring(0, index));
                subParagraphTextArray.add(sss.substring(index + 2));
            }
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Each item adds a header and then a body, so with one child ahead of the first header,
        // item i's body sits at child (i + 1) * 2, the position onClick looks up.
        for(int i = 0; i < subParagraphTitlesArray.size(); ++i)
        {
            String text1 = subParagraphTitlesArray.get(i);

            RelativeLayout rl;

            rl = (RelativeLayout)inflater.inflate(R.layout.component_help_item, linearScrollView, false);
            rl.setTag(i);
            rl.setOnClickListener(this);

            ImageView iv = (ImageView)rl.findViewById(R.id.btnExpand);

            TextView tv = (TextView)rl.findViewById(R.id.txtName);
            tv.setText(text1);

            if(i == subParagraphTitlesArray.size() - 1)
                rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

            subParagraphButtonsArray.add(iv);

            linearScrollView.addView(rl);

            TextView textView = new TextView(this);
            textView.setText(subParagraphTextArray.get(i));
            textView.setTextColor(getResources().getColor(R.color.grey85));
            LinearLayout.LayoutParams params  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT);
            // The body is indented 58dp; the collapse step below sets the same margin again
            // because it replaces the layout params.
            params.setMargins((int) GraphicsHelper.pxFromDp(this, 58), 0, 0, 0);
            textView.setLayoutParams(params);
            linearScrollView.addView(textView);
        }

        // A 30dp empty layout is added as the last child, and the collapse loop stops before it.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)GraphicsHelper.pxFromDp(this, 30)));

        linearScrollView.addView(linearLayout);

        // After layout, remember each paragraph's measured height and collapse it
        linearScrollView.post(new Runnable() {
            @Override
            public void run() {
                // This runs after layout, so getMeasuredHeight is the full text height; storing it
                // in the tag before setting the height to 0 gives onClick its expand target. The
                // loop skips the first and last children, and the TextView check skips header
                // rows.
                for(int i = 1; i < linearScrollView.getChildCount() - 1; ++i)
                {
                    if(linearScrollView.getChildAt(i) instanceof TextView) {
                        TextView tv = (TextView)linearScrollView.getChildAt(i);
                        tv.setTag(tv.getMeasuredHeight());

                        LinearLayout.LayoutParams params  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                        0);
                        params.setMargins((int) GraphicsHelper.pxFromDp(PopoverHelpDynamicTextActivity.this, 58), 0, 0, 0);
                        tv.setLayoutParams(params);
                    }
                }
            }
        });

        GraphicsHelper.applyCustomFont(this, findViewById(R.id.viewParent));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView, as Android requires.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_popover_help_dynamic_text_activity);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Both views must be looked up before setText, which writes into them.
        linearScrollView  = (LinearLayout)findViewById(R.id.linearScrollView);

        Bundle extras = getIntent().getExtras();

        mainParagraphTextLabel = (TextView)findViewById(R.id.mainParagraphTextLabel);

        // The launching intent must carry a "helpText" string extra.
        setText(extras.getString("helpText"));
    }

    @Override
    public void onClick(View view) {

        RelativeLayout currentLayout = null;
        int currentIndex = -1;

        if(view instanceof RelativeLayout)
        {
            currentLayout = (RelativeLayout)view;
            currentIndex = (Integer)currentLayout.getTag();
        }

        GraphicsHelper gh = new GraphicsHelper();

        // Closes the previously open item first, unless it is the one tapped or its last tap
        // already closed it.
        if(expandedParagraph != -1 && expandedParagraph != currentIndex && previousHelpItemExpanded) {

            ImageView accessoryIcon = subParagraphButtonsArray.get(expandedParagraph);

            if (accessoryIcon != null) {

                RotateAnimation ra = new RotateAnimation(90, 0,
                        GraphicsHelper.pxFromDp(this, 14), GraphicsHelper.pxFromDp(this, 14));

                ra.setDuration(250);
                ra.setFillAfter(true);
                accessoryIcon.setAnimation(ra);
                accessoryIcon.startAnimation(ra);
            }

            // Uses the same (index + 1) * 2 child position as setText; the body shrinks from its
            // stored height to 0.
            if(linearScrollView.getChildAt((expandedParagraph + 1) * 2) instanceof TextView) {
                TextView tv = (TextView) linearScrollView.getChildAt((expandedParagraph + 1) * 2);

                tv.startAnimation(gh.new ExpandHeightAnimation(tv, (Integer) tv.getTag(),
                        (int)GraphicsHelper.pxFromDp(this, 0), 250));
            }
        }
        if(view instanceof RelativeLayout) {

            int startAngle = 0;
            int endAngle = 0;

            TextView textView = null;

            ImageView accessoryIcon = null;

            // The arrow is found as the first ImageView inside the tapped header.
            for(int i = 0; i < currentLayout.getChildCount(); ++i) {
                if (currentLayout.getChildAt(i) instanceof ImageView) {
                    accessoryIcon = (ImageView) currentLayout.getChildAt(i);
                    break;
                }
            }

            if(linearScrollView.getChildAt((currentIndex + 1) * 2) instanceof TextView)
                textView =  (TextView)linearScrollView.getChildAt((currentIndex + 1) * 2);

            int startHeight = 0;
            int endHeight = 0;

            // Tapping a different item always opens it; tapping the same item opens or closes it
            // depending on previousHelpItemExpanded.
            if(currentIndex != expandedParagraph) {
                startAngle = 0;
                endAngle = 90;

                startHeight = 0;
                endHeight = (Integer)textView.getTag();
            }
            else
            {
                if(previousHelpItemExpanded)
                {
                    startAngle = 90;
                    endAngle = 0;

                    startHeight = (Integer)textView.getTag();
                    endHeight = 0;
                }
                else
                {
                    startAngle = 0;
                    endAngle = 90;

                    startHeight = 0;
                    endHeight = (Integer)textView.getTag();
                }
            }

            // The rotation pivots 14dp from the icon's top-left, and fillAfter holds the end angle
            // once the 250 ms run finishes.
            if(accessoryIcon != null) {
                RotateAnimation ra = new RotateAnimation(startAngle, endAngle,
                        GraphicsHelper.pxFromDp(this, 14), GraphicsHelper.pxFromDp(this, 14));

                ra.setDuration(250);
                ra.setFillAfter(true);
                accessoryIcon.setAnimation(ra);
                accessoryIcon.startAnimation(ra);
            }

            if(textView != null)
                textView.startAnimation(gh.new ExpandHeightAnimation(textView, startHeight, endHeight, 250));

            // Trace: tapping 0 opens it (flag true), tapping 0 again closes it (flag false), then
            // tapping 1 skips closing 0 and opens 1 (flag true).
            if(expandedParagraph == currentIndex)
                previousHelpItemExpanded = !previousHelpItemExpanded;
            else
                previousHelpItemExpanded = true;

            expandedParagraph = currentIndex;
        }
    }
}

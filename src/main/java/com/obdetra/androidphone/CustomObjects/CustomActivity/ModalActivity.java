/*
 * Base for modal screens: before the parent onCreate runs, it turns off swipe-back, marks the
 * activity as modal and names the screen from a lblTitle extra. It then overrides the open and
 * back transitions with its slide animations.
 */
package com.obdetra.androidphone.CustomObjects.CustomActivity;

import android.os.Bundle;

import com.brivivik.androidphone_free.R;

public abstract class ModalActivity extends ProtectedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isActivityAllowedToSwipeBack = false;
        isModalActivity = true;

        // Without a lblTitle extra, screenName keeps whatever value it had.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("lblTitle"))
            screenName = "Modal View / " + extras.getString("lblTitle");
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_up,R.anim.slide_out_up);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_up,R.anim.slide_in_up2);
    }
}

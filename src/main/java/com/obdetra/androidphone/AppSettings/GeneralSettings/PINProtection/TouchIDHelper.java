/*
 * Lays a fingerprint prompt over a caller-supplied view group and reports each scan result to a
 * delegate. authenticate returns early unless the user enabled the feature and the helper reports
 * fingerprint support. Otherwise it inflates the overlay, adds it to the parent, wires both
 * buttons and starts the scan. The overlay and parent are kept in fields so that
 * cancelAuthentication, reached from either button or from the third consecutive failure, can stop
 * the scan and remove the overlay.
 */
package com.obdetra.androidphone.AppSettings.GeneralSettings.PINProtection;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.brivivik.androidphone_free.R;

public class TouchIDHelper {

    /**
     * Called with false after every failed scan and true after a success.
     */
    interface TouchIDDelegate{
        void onProtectionValidate(boolean validated);
    }
    private final FingerPrintHelper mHelper;
    /**
     * Counts failures since the last success; only a successful scan resets it.
     */
    private int noConsecutiveFailedAuthecations = 0;


    private TextView txtMessage;
    private View btnEnterPassword;
    private View btnCancel;

    private View authenticationView;
    private ViewGroup parentView;

    /**
     * The helper may be null, which the null checks in the other methods handle.
     */
    public TouchIDHelper(Context context) {
        mHelper = FingerPrintHelper.getHelper(context);
    }

    private void showFailedUI(Context context) {

        // The first and second failures shake the message; the third cancels the scan and removes
        // the overlay.
        noConsecutiveFailedAuthecations ++;
        if(noConsecutiveFailedAuthecations == 3){
            // Disable touch ID
            cancelAuthentication();
        } else {
            // txtMessage is only assigned in authenticate, so this path relies on the overlay
            // having been inflated.
            txtMessage.setVisibility(View.VISIBLE);
            final Animation animShake = AnimationUtils.loadAnimation(context, R.anim.anim_shake);
            txtMessage.startAnimation(animShake);
        }
    }

    // ----- Authenticate
    public void authenticate(final Context context, ViewGroup parentView, final TouchIDDelegate delegate) {

        // Both early returns leave the delegate uncalled and add no overlay.
        if (!ObdeTraManager.sharedManager().getUser().getTouchIDEnabled()){
            return;
        }

        if (mHelper == null || !mHelper.isFingerPrintAvailable()) {
            return;
        }

        this.parentView = parentView;

        final LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.authenticationView = vi.inflate(R.layout.component_fingerprint_authentication, parentView, false);

        // setElevation exists from API 21; double the default elevation raises the overlay above
        // its siblings.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            this.authenticationView.setElevation(context.getResources().getDimension(R.dimen.elevationDefault) * 2);
        }
        parentView.addView(authenticationView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        txtMessage = (TextView) authenticationView.findViewById(R.id.txtMessage);

        btnEnterPassword = authenticationView.findViewById(R.id.btnEnterPassword);
        // Both buttons only cancel and remove the overlay; neither reports to the delegate.
        btnEnterPassword.setOnClickListener((v) -> onClick(btnEnterPassword));

        btnCancel = authenticationView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener((v) -> onClick(btnCancel));

        mHelper.authenticate(new FingerPrintHelper.AuthenticationListener() {
            @Override
            public void onAuthenticationFailed() {
                // The delegate hears of the failure before the counter and UI are updated.
                delegate.onProtectionValidate(false);
                showFailedUI(context);
            }

            @Override
            public void onAuthenticationSucces() {
                delegate.onProtectionValidate(true);
                noConsecutiveFailedAuthecations = 0;
            }
        });
    }

    void cancelAuthentication(){
        // With no helper, the overlay is not removed either.
        if (mHelper == null) return;
        mHelper.cancelAuthentication();
        if (parentView != null && authenticationView != null) {
            parentView.removeView(authenticationView);
        }
    }

    public boolean isTouchIDAvailable() {
        if (mHelper ==null) return false;
        return mHelper.isFingerPrintAvailable();
    }


    public void onClick(View v) {
        // Clicks from any other view are ignored.
        if (v == btnCancel || v == btnEnterPassword) {
            cancelAuthentication();
        }
    }
}

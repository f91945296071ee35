/*
 * Base fragment that sends navigation to its host activity, passes results from one fragment to
 * another, and shows or hides a subscription warning banner in the top bar. startFragmentForResult
 * builds the next fragment by reflection, records this fragment weakly as its result target along
 * with the request code, and pushes it. When setFragmentResult is called on that pushed fragment,
 * onActivityResult is delivered to the recorded target after a delay. Each time a view is created,
 * the banner is added or removed to match the user's sync login and subscription state, and the
 * top bar children are shifted to make room. onResume clears isPerformingTask, and onDestroyView
 * removes this fragment from ObdeTraManager's observers.
 */
package com.obdetra.androidphone.CustomObjects.CustomActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.AlertDialog;
import com.obdetra.androidphone.CustomObjects.SYNCSubscriptionWarningView;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.libmoneywiz.Billing.BillingManager;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.Log;
import com.brivivik.androidphone_free.R;

import java.lang.ref.WeakReference;

/**
 * Base for screens shown inside a ObdeTraActivity; navigation helpers forward to that activity
 * and do nothing when hosted elsewhere.
 */
public class MainScreenFragment extends Fragment {

    protected String screenName;
    /**
     * Request code handed back to the result target; stays -1 until setActivityResultContext sets
     * it.
     */
    private int activityRequestCode = -1;
    /**
     * Weak, so a launched fragment does not keep its launcher from being collected; once the
     * target is cleared, setFragmentResult drops the result.
     */
    private WeakReference<MainScreenFragment> activityResultTarget;
    private int containerId;

    /**
     * Reset to false on every resume, so a flag set before leaving the screen does not carry over.
     */
    protected boolean isPerformingTask;
    /**
     * Lets one sign-up produce at most one success alert; showSignUpSuccessAlert clears it once
     * the alert is scheduled.
     */
    protected boolean signUpProcess;
    /**
     * Holds the banner that was found or added, so the hide branch can remove that same view.
     */
    private SYNCSubscriptionWarningView warningView;

    public void gotoMainScreen() {

    }


    /**
     * True when the child is placed below a sibling (BELOW has a nonzero anchor id); such children
     * move with their anchor, so they are skipped when margins change.
     */
    private boolean hasLayoutBelowRule(RelativeLayout.LayoutParams params) {
        return params.getRules()[RelativeLayout.BELOW] != 0;
    }


    private int getActivityRequestCode() {
        return activityRequestCode;
    }

    private MainScreenFragment getActivityResultTarget() {
        return activityResultTarget != null ? activityResultTarget.get() : null;
    }

    /**
     * Called on the newly created fragment, so a later setFragmentResult on it reaches this
     * launcher.
     */
    private void setActivityResultContext(MainScreenFragment cont, int requestCode){
        activityResultTarget = new WeakReference<MainScreenFragment>(cont);
        activityRequestCode = requestCode;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ObdeTraManager.removeObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        isPerformingTask = false;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public int getContainerId() {
        return containerId;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Checked again for each new view because the banner lives in the view hierarchy and is
        // looked up from it.
        showOrHideSyncRequireSubscriptionWarningView();
    }



    public void showSignup() {
        if( getActivity() instanceof  ObdeTraActivity){
            ((ObdeTraActivity)getActivity()).showSignup();
        }
    }

    /**
     * Same as the four-argument form with bCanUseEmptyCredentials set to false.
     */
    protected void showLogin(String szEmail, String szPassword, boolean bTriggeredFromFirstScreen ) {
        showLogin(szEmail, szPassword, bTriggeredFromFirstScreen, false);
    }

    protected void showLogin(String szEmail, String szPassword, boolean bTriggeredFromFirstScreen, boolean bCanUseEmptyCredentials) {
        if( getActivity() instanceof  ObdeTraActivity){
            ((ObdeTraActivity)getActivity()).showLogin(szEmail, szPassword, bTriggeredFromFirstScreen, bCanUseEmptyCredentials);
        }
    }

    protected void showSyncbitsSettings() {
        if( getActivity() instanceof  ObdeTraActivity){
            ((ObdeTraActivity)getActivity()).showSyncbitsSettings();
        }
    }

    protected void showSignUpSuccessAlert() {
        if( signUpProcess ) {
            // The alert shows 2000 ms later; by then the fragment may be detached, so a null
            // context skips it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getContext() == null) return;
                    new AlertDialog.Builder(getContext())
                            .setMessage(com.obdetra.libmoneywiz.R.string.ALERT_SYNC_ACCOUNT_CREATED)
                            .setNegativeButton(com.obdetra.libmoneywiz.R.string.BTN_CONTINUE, null)
                            .show();
                }
            }, 2000);
            signUpProcess = false;
        }
    }

    /**
     * Delivers onActivityResult to the launcher 200 ms later. The request code is read when the
     * runnable runs, not when it is posted. If the target was never set or has been collected, a
     * warning is logged and the result is dropped.
     */
    public void setFragmentResult(final int resultCode, final Intent data) {
        final MainScreenFragment target = getActivityResultTarget();
        if (target != null){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run () {
                    target.onActivityResult(getActivityRequestCode(), resultCode, data);
                }
            },200);
        }else{
            Log.w("setFragmentResult","skipped because the fragment target doesn't exist. data:"+data);
        }
    }

    public void startFragment( Intent intent ) {
        if( getActivity() instanceof  ObdeTraActivity){
            ((ObdeTraActivity) getActivity()).startFragment(intent);
        }
    }

    /**
     * For example, an intent whose component names a MainScreenFragment subclass gives a new
     * instance with the intent's extras as arguments. Any of these failures is caught and only
     * logged: class not found, no usable no-argument constructor, a class that is not a
     * MainScreenFragment, or a host that is not a ObdeTraActivity.
     */
    public void startFragmentForResult( Intent intent, int requestCode ) {
        String szInfoToEval = new String(intent.getComponent().getClassName());

        try {
            Class fragmentClass = Class.forName(szInfoToEval);
            MainScreenFragment nextFragment = (MainScreenFragment) fragmentClass.newInstance();
            nextFragment.setArguments(intent.getExtras());
            nextFragment.setActivityResultContext(this, requestCode);
            ((ObdeTraActivity) getActivity()).pushFragment(nextFragment, true);
        } catch (Exception e) {
            Log.e("startActivityForResult", "failed to instantiante an object for class name:" + szInfoToEval, e);
        }
    }


    /**
     * Null when there is no view yet or it has no child with id warningView.
     */
    private SYNCSubscriptionWarningView syncRequireSubscriptionWarning(){
            if(this.getView() == null) return null;
            return ( SYNCSubscriptionWarningView )this.getView().findViewById(R.id.warningView);
    }
    public void showOrHideSyncRequireSubscriptionWarningView(){

        User user = ObdeTraManager.sharedManager().getUser();
        // Shown only for a user with a sync login and neither premium nor standard active, and
        // only inside a ObdeTraActivity.
        boolean shouldBeVisible = (user.getSyncLogin() != null &&
                !user.getSyncLogin().isEmpty() &&
                !BillingManager.sharedInstance().isPremiumActive() &&
                !BillingManager.sharedInstance().isStandardActive() &&
                (getActivity() != null && (getActivity() instanceof ObdeTraActivity)));

        warningView = syncRequireSubscriptionWarning();

        // Nothing changes when the banner's presence already matches: it should show and was
        // found, or it should hide and is absent.
        if(shouldBeVisible && warningView!=null || (!shouldBeVisible && warningView == null))
            return;

        // The banner is placed only in a top bar with id viewTopBar; screens without one are left
        // as they are.
        if( getView()!= null && getView().findViewById(R.id.viewTopBar) != null ) {
            RelativeLayout viewTopBar = ( RelativeLayout ) getView().findViewById(R.id.viewTopBar);

            if ( viewTopBar == null) return;
            if ( shouldBeVisible ) {

                warningView = new SYNCSubscriptionWarningView(getActivity());
                // Every child without a BELOW rule gets a top margin of warningViewHeight (pixels,
                // truncated to int) so it sits under the banner; the banner is added after the
                // loop so it is not shifted itself.
                for( int i = 0; i < viewTopBar.getChildCount(); i++ ){
                    View theView = viewTopBar.getChildAt(i);
                    RelativeLayout.LayoutParams theParam = (RelativeLayout.LayoutParams) theView.getLayoutParams();
                    if (!hasLayoutBelowRule(theParam)) {
                        theParam.topMargin = (int)getActivity().getResources().getDimension(R.dimen.warningViewHeight);
                        theView.setLayoutParams( theParam );
                    }
                }
                viewTopBar.addView(warningView);
            }
            else {

                // Reverses the show branch: margins of unanchored children go back to zero,
                // including the banner's own if it has no BELOW rule, and then the banner is
                // removed.
                for( int i = 0; i < viewTopBar.getChildCount(); i++ ){
                    View theView = viewTopBar.getChildAt(i);
                    RelativeLayout.LayoutParams theParam = (RelativeLayout.LayoutParams) theView.getLayoutParams();
                    if (!hasLayoutBelowRule(theParam)) {
                        theParam.topMargin = 0;
                        theView.setLayoutParams( theParam );
                    }
                }
                viewTopBar.removeView(warningView);
            }
        }
    }

}

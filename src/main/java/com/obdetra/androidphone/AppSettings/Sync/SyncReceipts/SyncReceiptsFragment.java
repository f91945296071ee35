/*
 * Runs the settings screen where the user links a cloud provider for receipt sync, sees which
 * provider is linked, unlinks it, and chooses whether sync is limited to Wi-Fi. onViewCreated
 * wires the views, restores the Wi-Fi checkbox from the "MW_PREFFS" preferences and subscribes to
 * the sign-in notification. onResume then picks up a Dropbox token left by the auth flow and
 * redraws the screen for the service the factory reports as logged in. Taps route to
 * tryAuthenticateWithProvider or disconnectProvider, and every layout switch goes through
 * setupViewForProvider, which also records the provider in providerForSyncReceiptsSelected.
 */
package com.obdetra.androidphone.AppSettings.Sync.SyncReceipts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.core.android.Auth;
import com.obdetra.androidphone.CustomObjects.ActionSheetLikeViewButtons;
import com.obdetra.androidphone.CustomObjects.CheckBoxButton;
import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.R;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.libSyncEverything.Receipts.DropboxCloudService;
import com.obdetra.libmoneywiz.libSyncEverything.Receipts.SyncReceiptsService;
import com.obdetra.libmoneywiz.libSyncEverything.Receipts.SyncReceiptsServicesFactory;

/**
 * Acts as its own click, checkbox and notification listener, so each callback tells its sources
 * apart by comparing the view or the notification name.
 */
public class SyncReceiptsFragment extends MainScreenFragment implements View.OnClickListener, CheckBoxButton.OnCheckedChangeListener, NotificationObserver {

    /**
     * Exactly one of these two containers is visible at a time, depending on whether a provider is
     * set.
     */
    private View viewChooseProvider;
    private View viewAuthenticated;

    private ImageView imgAuthenticatedProvider;
    private TextView lblDeviceAuthenticatedWith;
    private CheckBoxButton chkSyncOverWifi;

    /**
     * btnAmazon is hidden in onViewCreated, so users can only reach the Dropbox and Disconnect
     * branches of onClick.
     */
    private View btnAmazon;
    private View btnDropbox;
    private View btnDisconnect;

    // 0 = no provider, 1 = Amazon, 2 = Dropbox
    private int providerForSyncReceiptsSelected = SyncReceiptsService.ProvidersEnum.PROVIDER_NONE;

    //-------------------------------------------------------------------------------------------------------
    //region Private Methods
    // -----------


    private void disconnectProvider() {
        // Blocks a second tap from stacking another dialog. Every exit path (either button,
        // cancel, or any dismissal) clears the flag again.
        if (isPerformingTask) {
            return;
        }
        isPerformingTask = true;

        final ActionSheetLikeViewButtons question = new ActionSheetLikeViewButtons(getContext());
        // Button order matters: index 0 keeps receipts and index 1 deletes them, which is what the
        // buttonIndex == 1 check below relies on.
        question.setButtonTitles(new int[]{R.string.LBL_KEEP_RECEIPTS, R.string.LBL_DELETE_RECEIPTS});
        question.setCancelButtonTitle(R.string.BTN_CANCEL);
        question.setTag("CUSTOM");

        final AlertDialog dialog = new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext()).setMessage(R.string.QUESTION_KEEP_LOCAL_COPY_OF_RECEIPTS)
                .setView(question)
                .create();

        /*
        *
        * Keep Receipts || Delete Receipts || Cancel
        * */

        question.setOnActionSheetListener(new ActionSheetLikeViewButtons.OnActionSheetListener() {
            @Override
            public void onActionSheetClickedButtonAtIndex(ActionSheetLikeViewButtons actionSheet, int buttonIndex) {
                isPerformingTask = false;
                dialog.dismiss();

                //get current provider
                final SyncReceiptsService syncReceiptsService = SyncReceiptsServicesFactory.getLoggedInService();
                // With no logged-in service the handler returns early, so neither logout nor local
                // deletion happens, even if Delete was picked.
                if (syncReceiptsService == null) {
                    return;
                }

                //log out of the provider
                syncReceiptsService.logoutService(new SyncReceiptsService.OnSyncReceiptsLoginListener() {
                    @Override
                    public void onSuccess(SyncReceiptsService service) {
                        setupViewForProvider(SyncReceiptsService.ProvidersEnum.PROVIDER_NONE);
                    }

                    @Override
                    public void onCancel(SyncReceiptsService service) {

                    }

                    @Override
                    public void onError(SyncReceiptsService service) {

                    }
                });

                //delete local copies of receipts
                if (buttonIndex == 1) {
                    ObdeTraManager.sharedManager().deleteLocalReceipts();
                }
            }

            @Override
            public void onActionSheetClickedCancelButton(ActionSheetLikeViewButtons actionSheet) {
                isPerformingTask = false;
                dialog.dismiss();
            }
        });

        // Covers back-press or outside-tap dismissals. Without it the flag would stay set and
        // disconnect would be ignored from then on.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog2) {
                isPerformingTask = false;
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks the factory which service type is signed in and shows that state; a type of
     * PROVIDER_NONE brings back the chooser.
     */
    private void setupViewForLoggedInProvider() {
        setupViewForProvider(SyncReceiptsServicesFactory.getLoggedInServiceType());
    }

    /**
     * Posts to the UI thread because it is also called from login/logout listeners and the
     * notification callback. It needs the fragment to be attached, since it calls getActivity().
     */
    private void setupViewForProvider(final int provider) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                providerForSyncReceiptsSelected = provider;

                if (providerForSyncReceiptsSelected == SyncReceiptsService.ProvidersEnum.PROVIDER_NONE) {
                    viewChooseProvider.setVisibility(View.VISIBLE);
                    viewAuthenticated.setVisibility(View.GONE);
                } else {
                    viewChooseProvider.setVisibility(View.GONE);
                    viewAuthenticated.setVisibility(View.VISIBLE);

                    // The label below uses this service's provider name for both format arguments
                    // of the string resource.
                    SyncReceiptsService loggedInService = SyncReceiptsServicesFactory.getLoggedInService();
                    // A provider value other than Dropbox or Amazon leaves whatever image was
                    // shown before.
                    if (providerForSyncReceiptsSelected == SyncReceiptsService.ProvidersEnum.PROVIDER_DROPBOX) {
                        imgAuthenticatedProvider.setImageResource(com.brivivik.androidphone_free.R.drawable.dropbox_logo);
                    } else if (providerForSyncReceiptsSelected == SyncReceiptsService.ProvidersEnum.PROVIDER_AMAZON) {
                        imgAuthenticatedProvider.setImageResource(com.brivivik.androidphone_free.R.drawable.amazon_logo);
                    }
                    lblDeviceAuthenticatedWith.setText(getResources().getString(R.string.LBL_DEVICE_ENABLED_FOR_SYNC_RECEIPTS, loggedInService.getProviderName(), loggedInService.getProviderName()));
                }
            }
        });
    }

    /**
     * Example: Wi-Fi is off and Dropbox is tapped. A warning appears; choosing to continue
     * unchecks the box, stores false, and calls this again with ignoreWifi true, which skips the
     * check.
     */
    private void tryAuthenticateWithProvider(final int provider, boolean ignoreWifi) {
        if (!ObdeTraManager.sharedManager().isConnectedWifi(getContext()) && !ignoreWifi) {

            new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(getContext())
                    .setMessage(R.string.LBL_YOU_ARE_NOT_ON_WIFI_LARGE_TRAFFIC)
                    .setNegativeButton(R.string.BTN_CANCEL, null)
                    .setPositiveButton(R.string.LBL_CONTINUIE_WITHOUT_WIFI, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    chkSyncOverWifi.setChecked(false);
                    // Called directly so the stored preference matches the unchecked box before
                    // login starts.
                    onCheckedChanged(chkSyncOverWifi, false);
                    tryAuthenticateWithProvider(provider, true);
                }
            }).show();

            return;
        }


        // The factory may return null for a provider it cannot build, in which case the tap does
        // nothing.
        final SyncReceiptsService syncReceiptsService = SyncReceiptsServicesFactory.getService(provider, getContext());
        if (syncReceiptsService == null) {
            return;
        }

        // Success and cancel need no action here, because the authenticated view is reached
        // through the sign-in notification. Error falls back to provider selection.
        syncReceiptsService.loginService(getContext(), new SyncReceiptsService.OnSyncReceiptsLoginListener() {
            @Override
            public void onSuccess(SyncReceiptsService service) {

            }

            @Override
            public void onCancel(SyncReceiptsService service) {

            }

            @Override
            public void onError(SyncReceiptsService service) {
                setupViewForProvider(SyncReceiptsService.ProvidersEnum.PROVIDER_NONE);
            }
        });
    }

    //endregion

    //-------------------------------------------------------------------------------------------------------
    //region NotificationObserver Methods
    // -----------


    @Override
    public void notifDetected(String notificationName, Object sender, Object data) {
        // Only the sign-in notification is handled; it is the one name this fragment registers for
        // in onViewCreated.
        if (notificationName.equals("MWM_SYNC_RECEIPTS_USER_SIGNED_IN")) {
            //check service type
            if (sender instanceof SyncReceiptsService) {
                SyncReceiptsService service = (SyncReceiptsService) sender;
                // When the sender is a service, its own type is used; otherwise the factory's
                // logged-in type is the fallback.
                providerForSyncReceiptsSelected = service.getProviderType();
            } else {
                providerForSyncReceiptsSelected = SyncReceiptsServicesFactory.getLoggedInServiceType();
            }

            // The field is read when the runnable runs, so a later notification arriving first
            // would win.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupViewForProvider(providerForSyncReceiptsSelected);
                }
            });
        }
    }

    //endregion

    //-------------------------------------------------------------------------------------------------------
    //region OnCheckedChangeLister Method
    // -----------

    @Override
    public void onCheckedChanged(CheckBoxButton weakSelf, boolean isChecked) {
        //set sync over wi-fi
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).edit();
        // Read back in onViewCreated with a default of true, so sync is limited to Wi-Fi until the
        // user unchecks the box.
        editor.putBoolean("PREFS_NAME_SYNC_OVER_WIFI_ONLY", isChecked);
        editor.apply();
    }

    //endregion

    //-------------------------------------------------------------------------------------------------------
    //region OnClickListener Method
    // -----------

    @Override
    public void onClick(View v) {
        // Views are compared by identity, so only the exact instances found in onViewCreated
        // match.
        if (v == btnAmazon) {
            tryAuthenticateWithProvider(SyncReceiptsService.ProvidersEnum.PROVIDER_AMAZON, false);
        } else if (v == btnDropbox) {
            tryAuthenticateWithProvider(SyncReceiptsService.ProvidersEnum.PROVIDER_DROPBOX, false);
        } else if (v == btnDisconnect) {
            disconnectProvider();
        }
    }

    //endregion

    //-------------------------------------------------------------------------------------------------------
    //region Fragments Lifecycle Methods
    // -----------

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.brivivik.androidphone_free.R.layout.layout_sync_receipts, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same preferences file and name used by the Wi-Fi checkbox and the Dropbox token keys.
        final SharedPreferences prefs = getActivity().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE);

        // The cast assumes the factory returns a DropboxCloudService for the Dropbox type; a null
        // result skips the token pickup below.
        final DropboxCloudService service = (DropboxCloudService) SyncReceiptsServicesFactory.getService(SyncReceiptsService.ProvidersEnum.PROVIDER_DROPBOX, getContext());

        // Runs only while no Dropbox token is stored, so returning from the Dropbox sign-in flow
        // is when a new token gets picked up.
        if (!prefs.contains("DROPBOX_AUTHENTICATION_ACCESS_TOKEN") && service != null) {
            //pick up the token returned by the Dropbox auth flow
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String accessToken = prefs.getString("DROPBOX_AUTHENTICATION_ACCESS_TOKEN", null);
                    if (accessToken == null) {
                        //Try to get token from Auth.getOAuth2Token()
                        String tmp = Auth.getOAuth2Token();
                        if (tmp != null) {
                            // The empty default means any non-null token passes unless it equals
                            // the token recorded as revoked, which stops a revoked token from
                            // being stored and used again.
                            String accessTokenAlreadyRevoked = prefs.getString("PREFS_AUTHENTICATION_DROPBOX_ACCESS_TOKEN_REVOKED", "");
                            if (!accessTokenAlreadyRevoked.equals(tmp)) {
                                //store token
                                service.storeAuth();

                                //init service
                                service.initService();

                                //notify observers that the user signed in
                                ObdeTraManager.sharedManager().postNotificationName("MWM_SYNC_RECEIPTS_USER_SIGNED_IN", null);

                                // Logged only when a new token has actually been stored and the
                                // service started.
                                Log.logOnlineInfo("DropboxReceiptSync", "accessToken received");
                            }
                        }
                    }
                }
            });
        }

        // Refreshes from the factory on every resume, so a login that finished while the screen
        // was hidden shows up.
        setupViewForLoggedInProvider();
    }

    //endregion

    //-------------------------------------------------------------------------------------------------------
    //region Fragments LifeCycle Methods
    // -----------

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Screen name is set on the base class field.
        screenName = "Settings / Sync Receipts";

        view.findViewById(com.brivivik.androidphone_free.R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        viewChooseProvider = view.findViewById(com.brivivik.androidphone_free.R.id.viewChooseProvider);

        btnAmazon = view.findViewById(com.brivivik.androidphone_free.R.id.btnAmazon);
        btnAmazon.setVisibility(View.GONE);
        btnAmazon.setOnClickListener(this);

        btnDropbox = view.findViewById(com.brivivik.androidphone_free.R.id.btnDropbox);
        btnDropbox.setOnClickListener(this);

        viewAuthenticated = view.findViewById(com.brivivik.androidphone_free.R.id.viewAuthenticated);

        lblDeviceAuthenticatedWith = (TextView) view.findViewById(com.brivivik.androidphone_free.R.id.lblDeviceAuthenticatedWith);
        // Initial text only; setupViewForProvider rewrites it with the real provider name once a
        // provider is shown.
        lblDeviceAuthenticatedWith.setText(getResources().getString(R.string.LBL_DEVICE_ENABLED_FOR_SYNC_RECEIPTS, "Amazon", "Amazon"));

        imgAuthenticatedProvider = (ImageView) view.findViewById(com.brivivik.androidphone_free.R.id.imgAuthenticatedProvider);

        btnDisconnect = view.findViewById(com.brivivik.androidphone_free.R.id.btnDisconnect);
        btnDisconnect.setOnClickListener(this);

        chkSyncOverWifi = (CheckBoxButton) view.findViewById(com.brivivik.androidphone_free.R.id.chkSyncOverWifi);
        // Defaults to true when the preference has never been written.
        chkSyncOverWifi.setChecked(getActivity().getSharedPreferences("MW_PREFFS", Context.MODE_PRIVATE).getBoolean("PREFS_NAME_SYNC_OVER_WIFI_ONLY", true));
        // The listener is attached after restoring the state, so restoring the checkbox does not
        // write the preference back.
        chkSyncOverWifi.setOnCheckedChangeListener(this);

        // Starts in provider-selection state; onResume then switches to the logged-in provider, if
        // any.
        setupViewForProvider(SyncReceiptsService.ProvidersEnum.PROVIDER_NONE);

        // Subscribes to the notification that onResume posts after storing a Dropbox token, which
        // is what updates this screen after sign-in.
        ObdeTraManager.addObserver(this, "MWM_SYNC_RECEIPTS_USER_SIGNED_IN");
    }

    //endregion
    // ***********************************************************************************
}

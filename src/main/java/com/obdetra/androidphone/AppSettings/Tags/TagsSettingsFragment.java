/*
 * A tags settings screen that inflates the tags layout and routes clicks on its two buttons: one
 * opens the create-tag screen, the other goes back.
 */
package com.obdetra.androidphone.AppSettings.Tags;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.CustomUi.UiHelper;
import com.brivivik.androidphone_free.R;

public class TagsSettingsFragment extends MainScreenFragment implements View.OnClickListener {

    private View btnNewTag, btnBack;

    @Override
    public void onClick(View v) {
        // The intent carries no tag extra, unlike a row tap in TagsTableViewController, so the
        // create screen starts in create mode.
        if (v == btnNewTag)
            startFragment(new Intent(getContext(), TagsCreateSettingsFragment.class));
        else if (v == btnBack)
            getActivity().onBackPressed();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_tags, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Screen label kept by the base fragment.
        screenName = "Settings / Tags";

        btnNewTag = view.findViewById(R.id.btnNewTag);
        // Both buttons send their clicks to onClick through UiHelper.preventRepeatedClick.
        UiHelper.preventRepeatedClick(btnNewTag, this);

        btnBack = view.findViewById(R.id.btnBack);
        UiHelper.preventRepeatedClick(btnBack, this);
    }
}

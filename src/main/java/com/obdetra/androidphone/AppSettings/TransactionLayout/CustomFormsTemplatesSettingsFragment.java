/*
 * Lets the user pick one of four transaction layout templates, each a tappable row with a
 * check-mark image. Tapping simple, regular or pro activates that template in the user's
 * AppSettings. Tapping custom opens the custom forms editor instead. After every tap and on each
 * resume, updateSelectedTemplate reads the active template back from AppSettings and shows only
 * its check mark, so the screen follows the stored value.
 */
package com.obdetra.androidphone.AppSettings.TransactionLayout;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdetra.androidphone.CustomObjects.CustomActivity.MainScreenFragment;
import com.obdetra.androidphone.ObdeTraActivity;
import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager;
import com.brivivik.androidphone_free.R;

public final class CustomFormsTemplatesSettingsFragment extends MainScreenFragment
	implements View.OnClickListener
{
	/**
	 * Tappable rows for the four templates; each is wired to onClick and told apart by its view
	 * id.
	 */
	private RelativeLayout simpleTemplate;
	private RelativeLayout regularTemplate;
	private RelativeLayout proTemplate;
	private RelativeLayout customTemplate;

	/**
	 * Check-mark images, at most one visible, matching the active template.
	 */
	private ImageView checkSimpleTemplate;
	private ImageView checkRegularTemplate;
	private ImageView checkProTemplate;
	private ImageView checkCustomTemplate;


	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		simpleTemplate = view.findViewById(R.id.simpleTemplate);
		regularTemplate = view.findViewById(R.id.regularTemplate);
		proTemplate = view.findViewById(R.id.proTemplate);
		customTemplate = view.findViewById(R.id.customTemplate);

		checkSimpleTemplate = view.findViewById(R.id.checkSimpleTemplate);
		checkRegularTemplate = view.findViewById(R.id.checkRegularTemplate);
		checkProTemplate = view.findViewById(R.id.checkProTemplate);
		checkCustomTemplate = view.findViewById(R.id.checkCustomTemplate);

		simpleTemplate.setOnClickListener(this);
		regularTemplate.setOnClickListener(this);
		proTemplate.setOnClickListener(this);
		customTemplate.setOnClickListener(this);

		view.findViewById(R.id.btnBack).setOnClickListener((v) ->
		{
			getActivity().onBackPressed();
		});

		// Sets the initial check mark from the stored template before the user taps anything.
		updateSelectedTemplate();
	}

	private void updateSelectedTemplate()
	{
		// All marks are hidden first so at most one is visible; an active value outside 0 to 3
		// leaves none shown.
		checkSimpleTemplate.setVisibility(View.INVISIBLE);
		checkRegularTemplate.setVisibility(View.INVISIBLE);
		checkProTemplate.setVisibility(View.INVISIBLE);
		checkCustomTemplate.setVisibility(View.INVISIBLE);

		// Template ids are the constants of CustomFormsTemplatesSettingsTVCell, 0 for simple
		// through 3 for custom.
		final int selectedTemplate = ObdeTraManager.sharedManager().getUser().getAppSettings().getActiveCustomFormsTemplate();

		switch(selectedTemplate)
		{
			case CustomFormsTemplatesSettingsTVCell.LAYOUT_TEMPLATE_SIMPLE:
				checkSimpleTemplate.setVisibility(View.VISIBLE);
				break;

			case CustomFormsTemplatesSettingsTVCell.LAYOUT_TEMPLATE_REGULARE:
				checkRegularTemplate.setVisibility(View.VISIBLE);
				break;

			case CustomFormsTemplatesSettingsTVCell.LAYOUT_TEMPLATE_PRO:
				checkProTemplate.setVisibility(View.VISIBLE);
				break;

			case CustomFormsTemplatesSettingsTVCell.LAYOUT_TEMPLATE_CUSTOM:
				checkCustomTemplate.setVisibility(View.VISIBLE);
				break;

			default:
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.simpleTemplate:
				ObdeTraManager.sharedManager().getUser().getAppSettings().activateCustomFormsTemplate(CustomFormsTemplatesSettingsTVCell.LAYOUT_TEMPLATE_SIMPLE);
				break;

			case R.id.regularTemplate:
				ObdeTraManager.sharedManager().getUser().getAppSettings().activateCustomFormsTemplate(CustomFormsTemplatesSettingsTVCell.LAYOUT_TEMPLATE_REGULARE);
				break;

			case R.id.proTemplate:
				ObdeTraManager.sharedManager().getUser().getAppSettings().activateCustomFormsTemplate(CustomFormsTemplatesSettingsTVCell.LAYOUT_TEMPLATE_PRO);
				break;

			case R.id.customTemplate:
				// Choosing the custom template does not activate it here. It only opens the custom
				// forms editor, in the current activity if it is a ObdeTraActivity, otherwise in
				// a separate placeholder activity.
				if (getActivity() instanceof ObdeTraActivity)
				{
					CustomFormsSettingsFragment fragment = new CustomFormsSettingsFragment();
					((ObdeTraActivity) getActivity()).pushFragment(fragment, true);
				}
				else
				{
					FragmentPlaceholderActivity.start(getContext(), CustomFormsSettingsFragment.class);
				}
				break;

			default:
				break;
		}

		// Runs after every branch; for the custom row nothing was activated, so the mark stays
		// where it was.
		updateSelectedTemplate();
	}
	
	// region - Fragment Lifecycle


	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.layout_custom_forms_templates_settings, container, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Repeats the refresh each time the fragment resumes, picking up changes made while this
		// screen was not in front.
		updateSelectedTemplate();
	}
	
	// endregion
}

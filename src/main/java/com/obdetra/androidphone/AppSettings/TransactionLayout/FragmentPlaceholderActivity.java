/*
 * Hosts a single fragment given by its class. start passes the Class as a serializable intent
 * extra, and onCreate instantiates it and places it in the container layout.
 * CustomFormsTemplatesSettingsFragment uses it to open the custom forms editor outside
 * ObdeTraActivity.
 */
package com.obdetra.androidphone.AppSettings.TransactionLayout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.obdetra.androidphone.CustomObjects.CustomActivity.ProtectedActivity;
import com.brivivik.androidphone_free.R;

public class FragmentPlaceholderActivity extends ProtectedActivity
{

	public static final String FRAGMENT_TO_SHOW = "FRAGMENT_TO_SHOW";

	public static void start(Context context, Class fragment)
	{
		Intent intent = new Intent(context, FragmentPlaceholderActivity.class);
		// Class is Serializable, so the fragment type travels in the intent itself.
		intent.putExtra(FRAGMENT_TO_SHOW, fragment);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate, so the screen name is already set while the base
		// activity's onCreate runs.
		this.screenName = "Settings / Custom Forms";
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_activity_fragment_container);

		Bundle extras = getIntent().getExtras();
		Class fragmentClass = (Class) extras.getSerializable(FRAGMENT_TO_SHOW);

		try
		{
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// newInstance needs a public no-argument constructor; if it throws one of the caught
			// exceptions, the container stays empty.
			Fragment fragment = (Fragment) fragmentClass.newInstance();
			transaction.replace(R.id.container_fragment, fragment);
			transaction.commit();
		}
		catch (InstantiationException | IllegalAccessException e)
		{

		}
	}
}

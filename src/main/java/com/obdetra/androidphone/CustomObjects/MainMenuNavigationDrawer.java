/*
 * Subclasses the support DrawerLayout without adding behaviour; each of its three constructors
 * forwards its arguments unchanged to the matching DrawerLayout constructor.
 */
package com.obdetra.androidphone.CustomObjects;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class MainMenuNavigationDrawer extends DrawerLayout
{
	public MainMenuNavigationDrawer(Context context)
	{
		super(context);
	}
	
	public MainMenuNavigationDrawer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public MainMenuNavigationDrawer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}

package com.belrimex.yznews.main;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;

/**
 * On a device TabActivity.getTabHost() is the TabHost of the activity's layout; Robolectric's
 * shadow hands out a new empty one, on which TabHost.setup() fails. This gives back the layout's.
 */
@Implements(TabActivity.class)
public class LayoutTabHostShadow extends ShadowTabActivity {

	@RealObject
	private TabActivity realActivity;

	@Implementation
	@Override
	protected TabHost getTabHost() {
		TabHost tabHost = realActivity.findViewById(android.R.id.tabhost);
		return tabHost != null ? tabHost : super.getTabHost();
	}
}

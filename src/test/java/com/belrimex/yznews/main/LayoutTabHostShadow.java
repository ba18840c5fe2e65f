package com.belrimex.yznews.main;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * TabActivity as the platform runs it: getTabHost() is the TabHost of the layout. (Robolectric's
 * own shadow hands out a detached TabHost, on which SubTab_Activity's setup() fails.)
 */
@Implements(TabActivity.class)
public class LayoutTabHostShadow extends ShadowActivityGroup {
}

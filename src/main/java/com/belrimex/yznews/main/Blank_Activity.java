/*
 * Shows the test layout and registers with ExitApplication, so that exit() finishes it along with
 * the other activities.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.os.Bundle;

public class Blank_Activity extends Activity 
{

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		ExitApplication.getInstance().addActivity(this);
	}
}

/*
 * Shows the about screen and finishes itself when the titleleft area is tapped; it also registers
 * with ExitApplication like the other screens.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class More_AboutAS_Activity extends Activity{
	   String updateInfo;
	   boolean isUpdate=false;
	   TextView textView;
	   private RelativeLayout titleleft;
	 @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.more_aboutas);
			ExitApplication.getInstance().addActivity(this);
			// The title-bar area acts as the back control and closes only this screen.
			titleleft = (RelativeLayout) findViewById(R.id.titleleft);
			titleleft.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					More_AboutAS_Activity.this.finish();
					
				}
			});
	 }
}

package com.belrimex.yznews.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

/**
 * @explain 意见反馈界面
 * 
 */

public class More_FeedBack_Activity extends Activity {

	/**
	 * Only the back button is wired up; the content field and right title button are looked up but
	 * given no behaviour.
	 */
	private EditText more_feedback_content;
	private RelativeLayout titleleft;
	private RelativeLayout titleright;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_feedback);
		ExitApplication.getInstance().addActivity(this);

		more_feedback_content = (EditText) findViewById(R.id.more_feedback_content);
		titleleft = (RelativeLayout) findViewById(R.id.titleleft);
		titleright = (RelativeLayout) findViewById(R.id.titleright);
		
		// Back simply closes this screen.
		titleleft.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}
}

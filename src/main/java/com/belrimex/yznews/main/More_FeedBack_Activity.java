/*
 * Feedback screen that sends the non-empty text from the edit box through FeedBackRequestTask on a
 * background thread. The request also carries fixed constants, the local IP address and the user's
 * mail and icq from MyConfig. A reply of "1" closes the screen; any other reply keeps the text so
 * it can be sent again.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.datadispose.DataDispose;
import com.belrimex.yznews.myview.ForumToast;
import com.belrimex.yznews.util.Methods;

/**
 * @explain 意见反馈界面
 * 
 */

public class More_FeedBack_Activity extends Activity {

	/**
	 * The back button closes the screen; the right title button sends the typed text as feedback.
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
		
		titleleft.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		titleright.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The check uses the raw length, so text made only of spaces is still sent.
				if (more_feedback_content.getText().length() == 0) {
					ForumToast.show("反馈内容不能为空！");
				} else {
					new FeedBackRequestTask().execute(more_feedback_content.getText().toString());
				}
			}
		});

	}

	class FeedBackRequestTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// params[0] is the feedback text passed to execute.
			return DataDispose.sendFeedBack(MyConstants.company_ID, MyConstants.phone_Type_Crash,
					MyConstants.back_Type_FeedBack, params[0], Methods.getLocalIpAddress(), MyConfig.mailAdr,
					MyConfig.icq);
		}

		@Override
		protected void onPostExecute(String result) {
			if ("1".equals(result)) {
				ForumToast.show("反馈成功，谢谢您的意见！");
				finish();
			} else {
				ForumToast.show("反馈失败，请稍后再试！");
			}
		}
	}
}

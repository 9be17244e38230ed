/*
 * Asks the user to confirm logging out and returns the answer as the activity result: no returns
 * RESULT_CANCELED, and yes clears ActivityLogin.isLoggedin and returns RESULT_OK.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ActivityLogout extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logout);
		init();
	}
	
	private void init() {
		TextView tv_ans_no = (TextView)findViewById(R.id.tv_ans_no);
		tv_ans_no.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});

		TextView tv_ans_yes = (TextView)findViewById(R.id.tv_ans_yes);
		tv_ans_yes.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clearing the flag stops ActivityLogin.onCreate from logging in again with the
				// stored credentials.
				ActivityLogin.isLoggedin = false;
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

}

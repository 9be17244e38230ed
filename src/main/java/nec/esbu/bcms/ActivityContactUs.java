/*
 * Shows the contact-us layout; its only action is the cancel image, which finishes the activity.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class ActivityContactUs extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactus);
		init();
	}

	private void init(){
		ImageView iv = (ImageView)findViewById(R.id.iv_cancel);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

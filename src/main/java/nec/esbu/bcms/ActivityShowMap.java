package nec.esbu.bcms;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows where an event happened. No map renderer can be had here, so the screen shows the
 * LATITUDE and LONGITUDE it gets; the cancel icon and Back close it.
 */
public class ActivityShowMap extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showmap);
		init();
	}

	private void init(){
		((TextView)findViewById(R.id.tv_latitude)).setText(String.valueOf(getIntent().getDoubleExtra("LATITUDE", 0)));
		((TextView)findViewById(R.id.tv_longitude)).setText(String.valueOf(getIntent().getDoubleExtra("LONGITUDE", 0)));
		ImageView iv = (ImageView)findViewById(R.id.iv_cancel);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

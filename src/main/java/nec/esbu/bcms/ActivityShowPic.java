package nec.esbu.bcms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows one picture full screen: the bytes in "imgByteArr", else the file in "decodedImgUri", else
 * ActivityBusCheck.bmtoshow. "calling-activity" only tells who opened it. No session extras.
 */
public class ActivityShowPic extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showpic);

		Intent intent = getIntent();
		byte[] imgByteArr = intent.getByteArrayExtra("imgByteArr");
		String decodedImgUri = intent.getStringExtra("decodedImgUri");
		Bitmap bm;
		if (imgByteArr != null)
			bm = BitmapFactory.decodeByteArray(imgByteArr, 0, imgByteArr.length);
		else if (decodedImgUri != null)
			bm = UtilApp.getImage(Uri.parse(decodedImgUri).getPath());
		else
			bm = ActivityBusCheck.bmtoshow;
		((ImageView) findViewById(R.id.iv_pic)).setImageBitmap(bm);

		findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

/*
 * Shows the EULA as HTML and lets the user either leave or, after ticking the agreement box,
 * record that first use is done and go on to login. leaveapp and proceedtologin take a View, the
 * signature used by layout onClick handlers.
 */
package nec.esbu.bcms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class ActivityInfoDisclaimer extends Activity {
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_disclaimer);
		mContext=this;
		TextView tv_eula=(TextView)findViewById(R.id.tv_eula);
		tv_eula.setText(Html.fromHtml(getString(R.string.eulacontent)));
	}


	public void leaveapp(View v){
		finish();
	}

	public void proceedtologin(View v){
		CheckBox cb=(CheckBox)findViewById(R.id.cb_iagree);
		// If the box is not ticked, only a popup appears and nothing is saved.
		if(!cb.isChecked()){
			UtilApp.showPopupMsg(mContext,getString(R.string.agreetoproceed));
		}else{
			SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor se=sp.edit();
			// Storing false under PREF_PARAM_FIRSTUSE records acceptance; apply writes the change
			// asynchronously.
			se.putBoolean("PREF_PARAM_FIRSTUSE", false);
			se.apply();
			Intent intent1 = new Intent(mContext, ActivityLogin.class);		
			startActivity(intent1);
			overridePendingTransition(0,0);
			finish();
		}
	}
}

package nec.esbu.bcms;

// TEMP placeholder until its issue fills it in.
public class ActivityReqUniformCart extends android.app.Activity {
	class GetUniformCartData extends android.os.AsyncTask<String, Void, java.util.ArrayList<DataUniformCart>> {
		protected java.util.ArrayList<DataUniformCart> doInBackground(String... p) { return null; }
	}
}

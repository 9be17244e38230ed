package nec.esbu.bcms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * The request-type spinner in the top bar of the request lists: 0 leave, 1 uniform,
 * 2 commendations and complaints.
 */
public final class UtilSpinner {

	private UtilSpinner() {
	}

	static ArrayList<String> getSpReq(Context ctx) {
		ArrayList<String> items = new ArrayList<String>();
		items.add(ctx.getString(R.string.leavecap));
		items.add(ctx.getString(R.string.uniformcap));
		items.add(ctx.getString(R.string.commendationscap));
		return items;
	}

	/**
	 * Opens the list of the chosen request type. The spinner reports its selection once on layout,
	 * so choosing the current type does nothing.
	 */
	static void processSpinnerRequestAction(Context ctx, int position, int current, DataPassAlong pa) {
		if (position == current) {
			return;
		}
		Class<?> target;
		switch (position) {
		case 0: target = ActivityReqLeaveList.class; break;
		case 1: target = ActivityReqUniformList.class; break;
		case 2: target = ActivityReviewCommendationList.class; break;
		default: return;
		}
		Activity activity = (Activity) ctx;
		activity.startActivity(UtilDrawer.withSession(new Intent(ctx, target), pa));
		activity.overridePendingTransition(0, 0);
		activity.finish();
	}
}

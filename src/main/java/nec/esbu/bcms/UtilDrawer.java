package nec.esbu.bcms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The drawer menu shared by the screens: its 13 rows, and what a tap on a row opens. Row numbers:
 * 0 home, 1 change password, 2 messages, 3 report hazard, 4 requests, 5 uniform order,
 * 6 performance, 7 payslips, 8 bus check, 9 feedback, 10 help and support, 11 contact us, 12 logout.
 */
public final class UtilDrawer {

	private UtilDrawer() {
	}

	static DrawerItem[] getDrawerItems(Context ctx, int selected) {
		return new DrawerItem[] {
				new DrawerItem(R.drawable.icon_menu_home, ctx.getString(R.string.menu_home)),
				new DrawerItem(R.drawable.icon_menu_chgpassword, ctx.getString(R.string.menu_chgpassword)),
				new DrawerItem(R.drawable.icon_menu_messages, ctx.getString(R.string.menu_messages)),
				new DrawerItem(R.drawable.icon_menu_reporthazard, ctx.getString(R.string.menu_reporthazard)),
				new DrawerItem(R.drawable.icon_menu_requests, ctx.getString(R.string.menu_requests)),
				new DrawerItem(R.drawable.icon_menu_uniform, ctx.getString(R.string.menu_uniform)),
				new DrawerItem(R.drawable.icon_menu_performance, ctx.getString(R.string.menu_performance)),
				new DrawerItem(R.drawable.icon_menu_payslip, ctx.getString(R.string.menu_payslip)),
				new DrawerItem(R.drawable.icon_menu_buscheck, ctx.getString(R.string.menu_buscheck)),
				new DrawerItem(R.drawable.icon_menu_feedback, ctx.getString(R.string.menu_feedback)),
				new DrawerItem(R.drawable.icon_menu_helpsupport, ctx.getString(R.string.menu_helpsupport)),
				new DrawerItem(R.drawable.icon_menu_contactus, ctx.getString(R.string.menu_contactus)),
				new DrawerItem(R.drawable.icon_menu_logout, ctx.getString(R.string.menu_logout)) };
	}

	/**
	 * Opens the screen of a drawer row. The current section's own row does nothing unless flag is
	 * set, when it goes to that section's first screen.
	 */
	static void processDrawerAction(Context ctx, int position, int current, DataPassAlong pa, boolean flag) {
		Activity activity = (Activity) ctx;
		if (position == current && !flag) {
			return;
		}
		Class<?> target;
		boolean finish = true;
		switch (position) {
		case 0: target = ActivityHome.class; break;
		case 1:
			// The bus-check screens answer a changed password by opening the login screen, which
			// must then not sign in again with the old password.
			ActivityLogin.isLoggedin = false;
			activity.startActivityForResult(withSession(new Intent(ctx, ActivityChgPassword.class), pa), UtilConst.REQUEST_TYPE_CHG_PASSWORD);
			return;
		case 2: target = ActivityMessageList.class; break;
		case 3: target = ActivityReportHazard.class; finish = false; break;
		case 4: target = ActivityReqLeaveList.class; break;
		case 5: target = ActivityReqUniformAdd.class; break;
		case 6: target = ActivityPerformanceChoose.class; break;
		case 7: target = ActivityPayslipList.class; break;
		case 8: target = ActivityBusCheckLanding.class; break;
		case 9: target = ActivityReportFeedback.class; finish = false; break;
		case 10: target = ActivityInfoHelp.class; finish = false; break;
		case 11: target = ActivityContactUs.class; finish = false; break;
		case 12:
			activity.startActivityForResult(new Intent(ctx, ActivityLogout.class), UtilConst.REQUEST_TYPE_LOGOUT);
			return;
		default: return;
		}
		activity.startActivity(withSession(new Intent(ctx, target), pa));
		if (finish) {
			activity.overridePendingTransition(0, 0);
			activity.finish();
		}
	}

	static Intent withSession(Intent intent, DataPassAlong pa) {
		intent.putExtra("PASSALONG", pa.code);
		intent.putExtra("USERID", pa.userid);
		intent.putExtra("USERNAME", pa.username);
		intent.putExtra("TOKEN", pa.token);
		return intent;
	}
}

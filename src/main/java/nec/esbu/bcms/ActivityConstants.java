/*
 * Integer identifiers 1001 to 1011, one per activity screen; as interface fields they are
 * implicitly public static final constants.
 */
package nec.esbu.bcms;

public interface ActivityConstants {
	public static int ACTIVITY_BUSCHECK = 1001;
	public static int ACTIVITY_FPT_DUTIES = 1002;
	public static int ACTIVITY_FPT_Exterior = 1003;
	public static int ACTIVITY_FPT_Interior = 1004;
	public static int ACTIVITY_FPT_SafeDrivingTips = 1005;
	public static int ACTIVITY_LPT_DUTIES = 1006;
	public static int ACTIVITY_EOT_LOWER = 1007;
	public static int ACTIVITY_EOT_UPPER = 1008;	
	public static int ACTIVITY_EOT_LOWER_SUMMARY = 1009;
	public static int ACTIVITY_EOT_UPPER_SUMMARY = 1010;
	public static int ACTIVITY_BUSCHECK_HISTORY_DETAILS = 1011;
	
}

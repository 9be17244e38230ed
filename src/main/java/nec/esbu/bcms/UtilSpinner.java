package nec.esbu.bcms;

// TEMP placeholder until its issue fills it in.
public final class UtilSpinner {
	static java.util.ArrayList<String> getSpReq(android.content.Context c) { return new java.util.ArrayList<>(); }
	static void processSpinnerRequestAction(android.content.Context c, int p, int cur, DataPassAlong pa) {}
}

package nec.esbu.bcms;

// TEMP placeholder until its issue fills it in.
public final class UtilUniformCartCount {
	static int GetUniformCartItemCount(String u, String id, String t, android.content.Context c) { return 0; }
}

package nec.esbu.bcms;

// TEMP placeholder until its issue fills it in.
public class ActivityBusCheckEOTUpperSummary extends android.app.Activity {
	public void displayImage1(int p) {}
	public void displayImage2(int p) {}
}

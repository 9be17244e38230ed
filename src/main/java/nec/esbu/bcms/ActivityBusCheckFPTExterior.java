package nec.esbu.bcms;

// TEMP placeholder until its issue fills it in.
public class ActivityBusCheckFPTExterior extends android.app.Activity {
	public void unSelect() {}
	public void captureImage1(int p) {}
	public void captureImage2(int p) {}
	public void displayImage1(int p) {}
	public void displayImage2(int p) {}
}

package nec.esbu.bcms;

// TEMP placeholder until its issue fills it in.
public class ActivityBusCheckEOT extends android.app.Activity {
}

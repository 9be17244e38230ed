package nec.esbu.bcms;

// TEMP placeholder until its issue fills it in.
public class ActivityBusCheckHistory extends android.app.Activity {
}

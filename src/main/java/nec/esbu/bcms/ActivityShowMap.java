package nec.esbu.bcms;

// TEMP placeholder until its issue fills it in.
public class ActivityShowMap extends android.app.Activity {
}

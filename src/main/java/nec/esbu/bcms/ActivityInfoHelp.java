package nec.esbu.bcms;

// TEMP placeholder until its issue fills it in.
public class ActivityInfoHelp extends android.app.Activity {
}

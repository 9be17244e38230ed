package nec.esbu.bcms;

// TEMP placeholder until its issue fills it in.
public class ActivityShowPic extends android.app.Activity {
}

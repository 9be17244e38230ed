package nec.esbu.bcms;

// TEMP placeholder until its issue fills it in.
public class ActivityReqUniformList extends android.app.Activity {
}

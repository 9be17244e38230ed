package nec.esbu.bcms;

// TEMP placeholder until its issue fills it in.
public class ActivityBusCheckFPTSafeDrivingTips extends android.app.Activity {
}

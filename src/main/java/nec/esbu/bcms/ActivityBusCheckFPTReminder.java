package nec.esbu.bcms;

// TEMP placeholder until its issue fills it in.
public class ActivityBusCheckFPTReminder extends android.app.Activity {
}

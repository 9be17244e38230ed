package nec.esbu.bcms;

// TEMP placeholder until its issue fills it in.
public class ActivityReviewCommendationList extends android.app.Activity {
}

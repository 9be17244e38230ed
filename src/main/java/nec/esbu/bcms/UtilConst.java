/*
 * Central constants shared across the app: string keys for stored preferences and for values
 * passed between screens, numeric codes for request types, statuses, filters and dashboards, the
 * local broadcast action, and two inactivity numbers. The int codes reuse small values across
 * groups, so a value only has meaning next to the group it came from. Changing a string value
 * changes the key under which data is stored or passed, so old and new builds stop agreeing.
 */
package nec.esbu.bcms;

public class UtilConst {

    /**
     * Three type labels whose values are ordinary words; comparisons against them are
     * case-sensitive.
     */
    public static final String TYPE_ENDTRIP = "EndTrip";
    public static final String TYPE_LAST = "Last";
    public static final String TYPE_FIRST = "First";
    public static final String PREF_TYPE_BCMS_APP = "BCMS";

    /**
     * Preference keys contain spaces and must be used exactly as written; each PREF_ value here is
     * distinct from the others.
     */
    public static final String PREF_PARAM_NUMBER_OF_DECK = "NUMBER OF DECK";
    public static final String PREF_PARAM_TRIP_NO = "TRIP NO";
    public static final String PREF_QR_BUS_ENTRY1 = "BUS ENTRY 1";
    public static final String PREF_QR_BUS_ENTRY2 = "BUS ENTRY 2";
    public static final String PREF_QR_BUS_EXIT1 = "BUS EXIT 1";


    /**
     * Every INTENT_PARAM_ value is distinct, so two of these keys never overwrite each other in
     * the same bundle. CHECKLIST_ID is just "ID", which would collide with any other key spelled
     * the same way.
     */
    public static final String INTENT_PARAM_ACTIVITY = "ACTIVITY";
    public static final String INTENT_PARAM_FLAG = "FLAG";
    public static final String INTENT_PARAM_CHECKLIST_ID = "ID";

    public static final String INTENT_PARAM_PASSALONG = "PASSALONG";

    public static final String INTENT_PARAM_USERNAME = "USERNAME";
    public static final String INTENT_PARAM_USERID = "USERID";
    public static final String INTENT_PARAM_TOKEN = "TOKEN";

    public static final String INTENT_PARAM_EVENT_TYPE = "EVENTTYPE";
    public static final String INTENT_PARAM_EVENT_TYPE_DESC = "EVENTTYPEDESC";
    public static final String INTENT_PARAM_EVENT_OCCURENCE = "EVENTOCCURENCE";

    public static final String INTENT_PARAM_REQUEST_TYPE = "REQUESTTYPE";
    public static final String INTENT_PARAM_RESUEST_TYPE_DESC = "REQUESTTYPEDESC";
    public static final String INTENT_PARAM_REQUEST_TIME = "REQUESTTIME";
    public static final String INTENT_PARAM_REQUEST_TITLE = "REQUESTTITLE";

    public static final String INTENT_PARAM_REQUEST_PAYSLIP_DATE_START = "PAYSLIPDATESTART";
    public static final String INTENT_PARAM_REQUEST_PAYSLIP_DATE_END = "PAYSLIPDATEEND";
    public static final String INTENT_PARAM_REQUEST_PAYSLIP_DATE_PAYOUT = "PAYSLIPDATEPAYOUT";

    public static final String INTENT_PARAM_REQUEST_DATAREQUEST="DATAREQUEST";
    /**
     * MSG_ID and MSG_MSGID are separate keys ("MSGREQUESTMSGID" versus "MSGREQUESTMSGMSGID"), so
     * both values can be passed at once.
     */
    public static final String INTENT_PARAM_REQUEST_MSG_ID="MSGREQUESTMSGID";
    public static final String INTENT_PARAM_REQUEST_MSG_MSGID="MSGREQUESTMSGMSGID";
    public static final String INTENT_PARAM_REQUEST_MSG_ATTACHMENT="MSGREQUESTMSGATTACHMENT";
    public static final String INTENT_PARAM_REQUEST_MSG_TITLE="MSGREQUESTTITLE";
    public static final String INTENT_PARAM_REQUEST_MSG_BODY="MSGREQUESTBODY";
    public static final String INTENT_PARAM_REQUEST_MSG_TIME="MSGREQUESTTIME";

    public static final String INTENT_PARAM_PERFORMANCE_YEAR="PERFORMANCEYEAR";
    public static final String INTENT_PARAM_PERFORMANCE_MONTH="PERFORMANCEMONTH";


    public static final String PREF_PARAM_LOCATION_ID="LOCATION ID";
    public static final String PREF_PARAM_FIRSTUSE="FIRSTUSE";
    public static final String PREF_PARAM_GENDER="GENDER";
    public static final String PREF_PARAM_LASTLOGINID="LASTLOGINID";
    public static final String PREF_PARAM_LOCATION="LOCATION";
    public static final String PREF_PARAM_BUS_PLATE_NUMBER="BUS PLATE NUMBER";
    public static final String PREF_PARAM_VEHICLE_MODEL="VEHICLE MODEL";

    /**
     * Leave subtypes are 0 to 2, and the request kinds below reuse the same numbers: LEAVE and
     * LEAVE_MEDICAL are both 0, UNIFORM equals LEAVE_ANNUAL at 1, and COMMENDATION equals
     * LEAVE_PASSIONATE at 2. Only compare a value against constants from the group it was taken
     * from.
     */
    public static final int REQ_TYPE_LEAVE_PASSIONATE=2;
    public static final int REQ_TYPE_LEAVE_ANNUAL=1;
    public static final int REQ_TYPE_LEAVE_MEDICAL=0;
    public static final int REQ_TYPE_LEAVE=0;
    public static final int REQ_TYPE_UNIFORM=1;

    public static final int REQ_TYPE_COMMENDATION=2;


    /**
     * These two sit well above every other int code in this class (the highest elsewhere is 49),
     * so they never match a leave, uniform or status value.
     */
    public static final int REQUEST_TYPE_LOGOUT = 10000;
    public static final int REQUEST_TYPE_CHG_PASSWORD = 1000;

    /**
     * Uniform items run as ten consecutive codes from 40 to 49.
     */
    public static final int REQ_TYPE_UNIFORM_SHIRT=40;
    public static final int REQ_TYPE_UNIFORM_BLOUSE=41;
    public static final int REQ_TYPE_UNIFORM_PANTS=42;
    public static final int REQ_TYPE_UNIFORM_SHOES=43;
    public static final int REQ_TYPE_UNIFORM_BELT=44;
    public static final int REQ_TYPE_UNIFORM_TIE=45;
    public static final int REQ_TYPE_UNIFORM_NECKERCHIEF=46;
    public static final int REQ_TYPE_UNIFORM_TUDUNG=47;
    public static final int REQ_TYPE_UNIFORM_TSHIRT=48;
    public static final int REQ_TYPE_UNIFORM_VEST=49;


    /**
     * Text forms of statuses; these are strings and are not tied to the int codes below.
     */
    public static final String STATUS_STR_PENDING="Pending";
    public static final String STATUS_STR_ACKNOWLEDGED="Acknowledged";

    /**
     * General statuses run from 0 to 4, review outcomes use 5 and 6, and uniform statuses use 10,
     * 12 and 13, with no 11 defined.
     */
    public static final int STATUS_PENDING=0;
    public static final int STATUS_APPROVED=1;
    public static final int STATUS_REJECTED=2;
    public static final int STATUS_CANCELLED=3;
    public static final int STATUS_UNKNOWN=4;

    public static final int STATUS_REVIEW_COMMENDATION=5;
    public static final int STATUS_REVIEW_COMPLAINT=6;

    public static final int STATUS_UNIFORM_PENDING=10;
    public static final int STATUS_UNIFORM_READYFORCOLLECTION=12;
    public static final int STATUS_UNIFORM_COLLECTED=13;

    /**
     * Filter codes are numbered apart from status codes: FILTER_APPROVED and STATUS_APPROVED are
     * both 1, but FILTER_PENDING is 2 while STATUS_PENDING is 0, so a filter must be mapped to a
     * status before comparing.
     */
    public static final int FILTER_ALL=0;
    public static final int FILTER_APPROVED=1;
    public static final int FILTER_PENDING=2;
    public static final int FILTER_REJECTED=3;
    public static final int FILTER_CANCELLED=4;
    public static final int FILTER_READYFORCOLLECTION=5;
    public static final int FILTER_COLLECTED=6;

    public static final int FILTER_COMMENDATIONS=10;
    public static final int FILTER_COMPLAINTS=11;

    public static final int FILTER_ACKNOWLEDGE=12;

    /**
     * Dashboard kinds are 1 to 3; 0 is not assigned.
     */
    public static final int DASH_TYPE_CC=1;
    public static final int DASH_TYPE_PERFORMANCE=2;
    public static final int DASH_TYPE_SAFETY =3;

    /**
     * Action of the local broadcast that MyFirebaseMessagingService sends after every incoming
     * message; receivers must register for this exact string.
     */
    public static final String BROADCAST_MESSAGE="BROADCASTMESSAGE";

    /**
     * A description and code pair; the code is kept as the string "100", not as an int.
     */
    public static final String MCLASSDESC="Neptune Uniform";
    public static final String MCLASSCODE="100";

    /**
     * The timeout is 16 times the buffer (480000 / 30000).
     */
    public static final int APP_iNACTIVITY_BUFFER=30000;
    public static final int APP_iNACTIVITY_TIMEOUT=480000;



}

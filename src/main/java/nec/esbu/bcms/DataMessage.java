/*
 * Holds one received message and an optional list of file attachments. rcd is rcvdate written out
 * as a decimal string by both constructors, and COMPARE_BY_DATE orders messages by that string.
 */
package nec.esbu.bcms;

import java.util.ArrayList;
import java.util.Comparator;

public class DataMessage {
    public long id;
    public String title;
    public String msg;
    public long rcvdate;
    public String rcd;
    public boolean isread;
    public String msgid;

    public ArrayList<DataMessageFileAttachment> arrFileAttachment;

    /**
     * Compares the rcd strings with String.compareTo, so the order follows their characters; rcd
     * is never null for objects built by these constructors.
     */
    public static Comparator<DataMessage> COMPARE_BY_DATE = new Comparator<DataMessage>() {
        @Override
        public int compare(DataMessage d1, DataMessage d2) {
            return d1.rcd.compareTo(d2.rcd);
        }
    };

    /**
     * Leaves arrFileAttachment null; use the seven-argument form to attach files.
     */
    public DataMessage(long id, String title, String msg, long rcvdate,
                       boolean isread, String msgid) {
        this.id = id;
        this.title = title;
        this.msg = msg;
        this.rcvdate = rcvdate;
        this.isread = isread;
        this.msgid = msgid;
        this.rcd = Long.toString(rcvdate);
    }

    /**
     * Same as the six-argument form, but also keeps the attachment list, by reference.
     */
    public DataMessage(long id, String title, String msg, long rcvdate,
                       boolean isread, String msgid, ArrayList<DataMessageFileAttachment> arrFileAttachment) {
        this.id = id;
        this.title = title;
        this.msg = msg;
        this.rcvdate = rcvdate;
        this.isread = isread;
        this.msgid = msgid;
        this.arrFileAttachment = arrFileAttachment;
        this.rcd = Long.toString(rcvdate);
    }
}

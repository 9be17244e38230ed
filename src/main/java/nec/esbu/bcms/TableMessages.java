/*
 * ActiveAndroid table of messages: each instance is one row, and each field maps to the column
 * named in its annotation. time is stored as a long and isviewed as a boolean flag.
 */
package nec.esbu.bcms;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "TableMessages")
public class TableMessages extends Model {
    @Column(name = "MsgId")
    public  String msgid;
    @Column(name = "Title")
    public  String title;
    @Column(name = "Message")
    public  String message;
    @Column(name = "Time")
    public  long time;
    @Column(name = "IsViewed")
    public  boolean isviewed;
}

/*
 * Holds one check entry for a screen: an id, a description, remarks text, two Bitmaps and
 * references to the CheckBox for this item and its check-all box. It is not Parcelable, and the
 * constructor sets only id and desc, leaving every other field null.
 */
package nec.esbu.bcms;

import android.graphics.Bitmap;
import android.widget.CheckBox;

public class DataCheckItem {
    public int id;
    public String desc;
    public String remarks;
    public Bitmap pic;
    public Bitmap pic1;
    /**
     * Callers assign these widget references directly; no accessors exist for them.
     */
    public CheckBox checkall;
    public CheckBox check;

    public DataCheckItem(int id, String desc) {
        this.id = id;
        this.desc = desc;
        pic = null;
        pic1 = null;
        this.remarks = null;
        checkall = null;
        check = null;
    }

    public String getDesc() {
        return this.desc;
    }
    /**
     * The remarks field is reached through getEditRemarks and setEditRemarks.
     */
    public String getEditRemarks() { return this.remarks; }
    public Bitmap getPic() {
        return this.pic;
    }
    public Bitmap getPic1() {
        return this.pic1;
    }

    public void setEditRemarks(String remarks) {
        this.remarks = remarks;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }
    public void setPic(Bitmap pic) {
        this.pic = pic;
    }
    public void setPic1(Bitmap pic1) {
        this.pic1 = pic1;
    }
}

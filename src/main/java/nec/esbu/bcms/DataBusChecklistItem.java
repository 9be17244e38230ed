/*
 * Holds one checklist line: an id and text, a checked flag, an optional remark and two photos,
 * each kept both as a file path and as an in-memory Bitmap. It is Parcelable so lists of items can
 * travel inside DataBusCheck and DataBusChecklistObj. Only the id, text, flag, remark and the two
 * paths go into the Parcel.
 */
package nec.esbu.bcms;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class DataBusChecklistItem implements Parcelable {
    public int id;
    public String text;
    public boolean isChecked;
    public String remark;
    public String picPath1;
    public String picPath2;
    /**
     * The Bitmaps are never written to a Parcel, so an item rebuilt by CREATOR has pic1 and pic2
     * null; only picPath1 and picPath2 carry the photos across.
     */
    public Bitmap pic1;
    public Bitmap pic2;

    /**
     * A new item starts unchecked, with no remark, paths or pictures.
     */
    public DataBusChecklistItem(int id, String text) {
        this.id = id;
        this.text = text;
        isChecked = false;
        remark = null;
        picPath1 = null;
        picPath2 = null;
        pic1 = null;
        pic2 = null;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
    public String getRemark() {
        return this.remark;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
    public boolean getIsChecked() { return this.isChecked; }

    public void setPicPath1(String strPicPath1) {
        this.picPath1 = strPicPath1;
    }
    public String getPicPath1() {
        return this.picPath1;
    }
    public void setPicPath2(String strPicPath2) {
        this.picPath2 = strPicPath2;
    }
    public String getPicPath2() {
        return this.picPath2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the six values in the order writeToParcel writes them; the flag comes from one byte,
     * and any non-zero value means checked.
     */
    public DataBusChecklistItem(Parcel in) {
        id = in.readInt();
        text = in.readString();
        isChecked = (in.readByte() != 0);
        remark = in.readString();
        picPath1 = in.readString();
        picPath2 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(text);
        // The boolean goes out as a single byte, 1 for checked and 0 otherwise.
        dest.writeByte((byte)(isChecked ? 1 : 0));
        dest.writeString(remark);
        dest.writeString(picPath1);
        dest.writeString(picPath2);
    }

    public static final Parcelable.Creator<DataBusChecklistItem> CREATOR = new Parcelable.Creator<DataBusChecklistItem>() {
        public DataBusChecklistItem createFromParcel(Parcel in) {
            return new DataBusChecklistItem(in);
        }

        public DataBusChecklistItem[] newArray(int size) {
            return new DataBusChecklistItem[size];
        }
    };

}

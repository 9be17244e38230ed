/*
 * Holds one request record: ids, type, date range, quantity, description, status, reference and
 * collection details. It travels between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor walk the same nineteen fields in the same order, so a new field must be added
 * to both at the same position.
 */
package nec.esbu.bcms;

import android.os.Parcel;
import android.os.Parcelable;

public class DataRequest implements Parcelable {
    public int id;
    public int bcid;
    public String itemnumber;
    public int type;
    public String typedesc;
    public long from;
    public long to;
    public int qty;
    public String desc;
    public String comments;
    public int status;
    public long reqdate;
    public long approvedrejdate;
    public String ref;
    public String statusText;
    public String orderno;
    public long collecteddate;
    public String pickupLocation;
    public String size;

    /**
     * itemnumber and qty are not parameters here; they start as an empty string and 1, and change
     * only through direct field writes.
     */
    public DataRequest(int id, int bcid, int type, String typedesc, long from, long to, String desc, String comments, int status, long reqdate, long approvedrejdate, String ref, String statusText, String orderno, long collecteddate, String pickupLocation, String size) {
        this.id = id;
        this.bcid = bcid;
        this.type = type;
        this.typedesc = typedesc;
        this.from = from;
        this.to = to;
        this.desc = desc;
        this.comments = comments;
        this.status = status;
        this.reqdate = reqdate;
        this.approvedrejdate = approvedrejdate;
        this.ref = ref;
        this.itemnumber = "";
        this.qty = 1;
        this.statusText = statusText;
        this.orderno = orderno;
        this.collecteddate = collecteddate;
        this.pickupLocation = pickupLocation;
        this.size = size;
    }

    /**
     * Leaves the strings null and the numbers 0, qty included, whereas the full constructor sets
     * qty to 1 and itemnumber to an empty string.
     */
    public DataRequest() {

    }

    /**
     * Reads in exactly writeToParcel's order; reading a field at the wrong position or with the
     * wrong type shifts every value after it.
     */
    public DataRequest(Parcel in) {
        id = in.readInt();
        bcid = in.readInt();
        itemnumber = in.readString();
        type = in.readInt();
        typedesc = in.readString();
        from = in.readLong();
        to = in.readLong();
        qty = in.readInt();
        desc = in.readString();
        comments = in.readString();
        status = in.readInt();
        reqdate = in.readLong();
        approvedrejdate = in.readLong();
        ref = in.readString();
        statusText = in.readString();
        orderno = in.readString();
        collecteddate = in.readLong();
        pickupLocation = in.readString();
        size = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString writes a null string as a null marker, and readString restores it as null.
        dest.writeInt(id);
        dest.writeInt(bcid);
        dest.writeString(itemnumber);
        dest.writeInt(type);
        dest.writeString(typedesc);
        dest.writeLong(from);
        dest.writeLong(to);
        dest.writeInt(qty);
        dest.writeString(desc);
        dest.writeString(comments);
        dest.writeInt(status);
        dest.writeLong(reqdate);
        dest.writeLong(approvedrejdate);
        dest.writeString(ref);
        dest.writeString(statusText);
        dest.writeString(orderno);
        dest.writeLong(collecteddate);
        dest.writeString(pickupLocation);
        dest.writeString(size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild instances with the Parcel constructor.
     */
    public static final Parcelable.Creator<DataRequest> CREATOR = new Parcelable.Creator<DataRequest>() {
        public DataRequest createFromParcel(Parcel in) {
            return new DataRequest(in);
        }

        public DataRequest[] newArray(int size) {
            return new DataRequest[size];
        }
    };
}

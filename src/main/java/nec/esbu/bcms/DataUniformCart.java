/*
 * One uniform line item (identifiers, quota type, item name, quantity, size, serial number) that
 * can travel between Android components as a Parcel. writeToParcel flattens the seven fields in a
 * fixed order, and CREATOR rebuilds an object through the Parcel constructor, which reads them
 * back in that same order. Adding or reordering a field means changing both places together.
 */
package nec.esbu.bcms;

import android.os.Parcel;
import android.os.Parcelable;

public class DataUniformCart implements Parcelable {

    public String  ids;
    public String  sku;
    public String  quotaType;
    public String uniformItem;
    public int qty;
    public String size;
    public long serialNo;

    /**
     * Sets every field from its arguments without checking them; null strings are kept as given.
     */
    public DataUniformCart(String ids, String sku,String quotaType,String uniformItem,int qty,String size,long serialNo){
        this.ids=ids;
        this.sku=sku;
        this.quotaType=quotaType;
        this.uniformItem=uniformItem;
        this.qty=qty;
        this.size=size;
        this.serialNo=serialNo;
    }
    public DataUniformCart() {
    }
    /**
     * Reads are positional, so this order (string, string, string, string, int, string, long) must
     * stay identical to writeToParcel or the values land in the wrong fields.
     */
    public DataUniformCart(Parcel in) {
        ids = in.readString();
        sku = in.readString();
        quotaType = in.readString();
        uniformItem = in.readString();
        qty = in.readInt();
        size = in.readString();
        serialNo = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ids);
        dest.writeString(sku);
        dest.writeString(quotaType);
        dest.writeString(uniformItem);
        dest.writeInt(qty);
        dest.writeString(size);
        dest.writeLong(serialNo);
    }

    /**
     * Returning 0 says the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static CREATOR field by name to unparcel the class; newArray
     * only allocates an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<DataUniformCart> CREATOR = new Parcelable.Creator<DataUniformCart>() {
        @Override
        public DataUniformCart createFromParcel(Parcel in) {
            return new DataUniformCart(in);
        }

        @Override
        public DataUniformCart[] newArray(int size) {
            return new DataUniformCart[size];
        }
    };
}

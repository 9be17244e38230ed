/*
 * Wraps one checklist section, a list of DataBusChecklistItem plus its check-all flag, as a
 * Parcelable. writeToParcel puts the flag byte first and the list second, and the Parcel
 * constructor reads them back in that same order.
 */
package nec.esbu.bcms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DataBusChecklistObj implements Parcelable {
    public ArrayList<DataBusChecklistItem> arrCheckList;
    public boolean isCheckedAll;

    /**
     * Keeps the given list by reference rather than copying it.
     */
    public DataBusChecklistObj(boolean isCheckedAll, ArrayList<DataBusChecklistItem> arrCheckList) {
        this.isCheckedAll = isCheckedAll;
        this.arrCheckList = arrCheckList;
    }

    public void setIsCheckedAll(boolean isCheckedAll) {
        this.isCheckedAll = isCheckedAll;
    }
    public boolean getIsCheckedAll() {
        return this.isCheckedAll;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public DataBusChecklistObj(Parcel in) {
        isCheckedAll = (in.readByte() != 0);
        // The class loader lets readArrayList find DataBusChecklistItem.CREATOR for each element;
        // a list written as null comes back null.
        arrCheckList = in.readArrayList(DataBusChecklistObj.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isCheckedAll ? 1 : 0));
        dest.writeList(arrCheckList);
    }

    public static final Parcelable.Creator<DataBusChecklistObj> CREATOR = new Parcelable.Creator<DataBusChecklistObj>() {
        public DataBusChecklistObj createFromParcel(Parcel in) {
            return new DataBusChecklistObj(in);
        }

        public DataBusChecklistObj[] newArray(int size) {
            return new DataBusChecklistObj[size];
        }
    };
}

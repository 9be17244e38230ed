/*
 * Holds one bus-check session: five lists of checklist items (duty, exterior, interior, lower,
 * upper), a check-all flag per list and three QR strings. It carries them between Android
 * components as a Parcelable. Callers fill it through the eight-argument constructor or field by
 * field through the setters, and the public list and flag fields can also be written directly. On
 * a Parcel transfer, writeToParcel runs on the sender and CREATOR.createFromParcel, which calls
 * the Parcel constructor, runs on the receiver, so both must walk the fields in the same order.
 */
package nec.esbu.bcms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DataBusCheck implements Parcelable {

    public ArrayList<DataBusChecklistItem> duty;
    public ArrayList<DataBusChecklistItem> exterior;
    public ArrayList<DataBusChecklistItem> interior;

    /**
     * The lower and upper lists are public like the others, but their check-all flags below are
     * private and reachable only through the accessors.
     */
    public ArrayList<DataBusChecklistItem> lower;
    public ArrayList<DataBusChecklistItem> upper;

    public boolean isCheckedAll_Duty;
    public boolean isCheckedAll_Exterior;
    public boolean isCheckedAll_Interior;

    /**
     * The eight-argument constructor does not set these two, so they stay false until
     * setIsCheckedAll_Lower/Upper runs or the Parcel constructor supplies them.
     */
    private boolean isCheckedAll_Lower;
    private boolean isCheckedAll_Upper;

    /**
     * The QR strings start null and are set only by their setters or the Parcel constructor;
     * writeString and readString carry a null through as null.
     */
    private String strQREntry1;
    private String strQREntry2;
    private String strQRExit;

    /**
     * Leaves every list and QR string null and every flag false; writeList writes a null list as a
     * null marker and readArrayList returns null for it, so such an instance keeps its lists null
     * across a Parcel round trip.
     */
    public DataBusCheck() {

    }

    /**
     * Stores the given lists by reference, so later changes a caller makes to one of them show up
     * here; the lower and upper flags are not parameters and stay false.
     */
    public DataBusCheck(ArrayList<DataBusChecklistItem> duty, ArrayList<DataBusChecklistItem> exterior, ArrayList<DataBusChecklistItem> interior,
                        ArrayList<DataBusChecklistItem> lower, ArrayList<DataBusChecklistItem> upper,
                        boolean isCheckedAll_Duty, boolean isCheckedAll_Exterior, boolean isCheckedAll_Interior) {
        this.duty = duty;
        this.exterior = exterior;
        this.interior = interior;
        this.lower = lower;
        this.upper = upper;
        this.isCheckedAll_Duty = isCheckedAll_Duty;
        this.isCheckedAll_Exterior = isCheckedAll_Exterior;
        this.isCheckedAll_Interior = isCheckedAll_Interior;
    }

    /**
     * Each list setter keeps the caller's list itself, not a copy, and each getter hands back that
     * same object.
     */
    public void setDuty(ArrayList<DataBusChecklistItem> duty) {
        this.duty = duty;
    }
    public ArrayList<DataBusChecklistItem> getDuty() {
        return this.duty;
    }
    public void setExterior(ArrayList<DataBusChecklistItem> exterior) {
        this.exterior = exterior;
    }
    public ArrayList<DataBusChecklistItem> getExterior() {
        return this.exterior;
    }
    public void setInterior(ArrayList<DataBusChecklistItem> interior) {
        this.interior = interior;
    }
    public ArrayList<DataBusChecklistItem> getInterior() {
        return this.interior;
    }
    public void setLower(ArrayList<DataBusChecklistItem> lower) {
        this.lower = lower;
    }
    public ArrayList<DataBusChecklistItem> getLower() {
        return this.lower;
    }
    public void setUpper(ArrayList<DataBusChecklistItem> upper) {
        this.upper = upper;
    }
    public ArrayList<DataBusChecklistItem> getUpper() {
        return this.upper;
    }

    public void setIsCheckedAll_Duty(boolean isCheckedAll) {
        this.isCheckedAll_Duty = isCheckedAll;
    }
    public boolean getIsCheckedAll_Duty() {
        return this.isCheckedAll_Duty;
    }
    public void setIsCheckedAll_Exterior(boolean isCheckedAll) {
        this.isCheckedAll_Exterior = isCheckedAll;
    }
    public boolean getIsCheckedAll_Exterior() {
        return this.isCheckedAll_Exterior;
    }
    public void setIsCheckedAll_Interior(boolean isCheckedAll) {
        this.isCheckedAll_Interior = isCheckedAll;
    }
    public boolean getIsCheckedAll_Interior() {
        return this.isCheckedAll_Interior;
    }
    public void setIsCheckedAll_Lower(boolean isCheckedAll) {
        this.isCheckedAll_Lower = isCheckedAll;
    }
    public boolean getIsCheckedAll_Lower() {
        return this.isCheckedAll_Lower;
    }
    public void setIsCheckedAll_Upper(boolean isCheckedAll) {
        this.isCheckedAll_Upper = isCheckedAll;
    }
    public boolean getIsCheckedAll_Upper() {
        return this.isCheckedAll_Upper;
    }

    public String getQREntry1() { return this.strQREntry1; }
    public void setQREntry1(String strQREntry1) { this.strQREntry1 = strQREntry1; }
    public String getQREntry2() { return this.strQREntry2; }
    public void setQREntry2(String strQREntry2) { this.strQREntry2 = strQREntry2; }
    public String getQRExit() { return this.strQRExit; }
    public void setQRExit(String strQRExit) { this.strQRExit = strQRExit; }

    /**
     * Reads the five lists first, then the flags, then the three strings, following
     * writeToParcel's order. Each list is rebuilt with this class's class loader, which
     * readArrayList uses to find DataBusChecklistItem.CREATOR for every element.
     */
    public DataBusCheck(Parcel in) {
        duty = in.readArrayList(DataBusCheck.class.getClassLoader());
        exterior = in.readArrayList(DataBusCheck.class.getClassLoader());
        interior = in.readArrayList(DataBusCheck.class.getClassLoader());
        lower = in.readArrayList(DataBusCheck.class.getClassLoader());
        upper = in.readArrayList(DataBusCheck.class.getClassLoader());
        isCheckedAll_Duty = (in.readInt() == 1);
        isCheckedAll_Exterior = (in.readInt() == 1);
        isCheckedAll_Interior = (in.readInt() == 1);
        isCheckedAll_Lower = (in.readInt() == 1);
        isCheckedAll_Upper = (in.readInt() == 1);
        strQREntry1 = in.readString();
        strQREntry2 = in.readString();
        strQRExit = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each list element is written through its own writeToParcel, so DataBusChecklistItem's
        // Parcel format decides what survives the trip; its Bitmaps do not.
        dest.writeList(duty);
        dest.writeList(exterior);
        dest.writeList(interior);
        dest.writeList(lower);
        dest.writeList(upper);
        dest.writeByte((byte)(isCheckedAll_Duty ? 1 : 0));
        dest.writeByte((byte)(isCheckedAll_Exterior ? 1 : 0));
        dest.writeByte((byte)(isCheckedAll_Interior ? 1 : 0));
        dest.writeByte((byte)(isCheckedAll_Lower ? 1 : 0));
        dest.writeByte((byte)(isCheckedAll_Upper ? 1 : 0));
        dest.writeString(strQREntry1);
        dest.writeString(strQREntry2);
        dest.writeString(strQRExit);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are flattened into the Parcel.
        return 0;
    }

    /**
     * Android looks up this static field by name when unparceling; newArray supplies typed arrays
     * of this class.
     */
    public static final Parcelable.Creator<DataBusCheck> CREATOR = new Parcelable.Creator<DataBusCheck>() {
        public DataBusCheck createFromParcel(Parcel in) {
            return new DataBusCheck(in);
        }

        public DataBusCheck[] newArray(int size) {
            return new DataBusCheck[size];
        }
    };
}

/*
 * Holds the full record of one past bus check for display: header strings (type, location, trip
 * number, time created, status, personnel and vehicle numbers, action) and six lists of detail
 * items. There is no logic: every field starts null, and each getter returns exactly what its
 * matching setter last stored.
 */
package nec.esbu.bcms;

import java.util.ArrayList;

public class DataBusCheckHistoryDetails {
    private String type;
    private String location;
    private String tripno;
    private String timecreated;
    private String status;
    private String personnelNo;
    private String vehicleNo;
    private String action;
    /**
     * Each section list stays null until its setter runs; the class never creates an empty list
     * itself, so readers must check for null before iterating.
     */
    private ArrayList<DataBusCheckHistoryDetailsItems> arrDuty;
    private ArrayList<DataBusCheckHistoryDetailsItems> arrExterior;
    private ArrayList<DataBusCheckHistoryDetailsItems> arrInterior;
    private ArrayList<DataBusCheckHistoryDetailsItems> arrUpper;
    private ArrayList<DataBusCheckHistoryDetailsItems> arrLower;
    /**
     * A sixth section besides the five that DataBusCheck also has; it is filled and read only
     * through setArrMain and getArrMain.
     */
    private ArrayList<DataBusCheckHistoryDetailsItems> arrMain;

    public String getStatus() {
        return this.status;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    public String getTimecreated() {
        return this.timecreated;
    }
    /**
     * The time is kept as the string given and is never parsed or checked here.
     */
    public void setTimecreated(String timecreated) { this.timecreated = timecreated; }

    public String getType() {
        return this.type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public String getPersonnelNo() {
        return this.personnelNo;
    }
    public void setPersonnelNo(String personnelNo) {
        this.personnelNo = personnelNo;
    }

    public String getVehicleNo() { return this.vehicleNo; }
    public void setVehicleNo(String vehicleNo) { this.vehicleNo = vehicleNo; }

    public String getLocation() { return this.location; }
    public void setLocation(String location) { this.location = location; }

    public String getTripno() { return this.tripno; }
    public void setTripno(String tripno) { this.tripno = tripno; }

    public String getAction() {
        return this.action;
    }
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * The list setters store the caller's list itself, so later changes the caller makes are
     * visible through the getters.
     */
    public ArrayList<DataBusCheckHistoryDetailsItems> getArrDuty() { return this.arrDuty; }
    public void setArrDuty(ArrayList<DataBusCheckHistoryDetailsItems> arr) { this.arrDuty = arr; }
    public ArrayList<DataBusCheckHistoryDetailsItems> getArrExterior() { return this.arrExterior; }
    public void setArrExterior(ArrayList<DataBusCheckHistoryDetailsItems> arr) { this.arrExterior = arr; }
    public ArrayList<DataBusCheckHistoryDetailsItems> getArrInterior() { return this.arrInterior; }
    public void setArrInterior(ArrayList<DataBusCheckHistoryDetailsItems> arr) { this.arrInterior = arr; }
    public ArrayList<DataBusCheckHistoryDetailsItems> getArrLower() { return this.arrLower; }
    public void setArrLower(ArrayList<DataBusCheckHistoryDetailsItems> arr) { this.arrLower = arr; }
    public ArrayList<DataBusCheckHistoryDetailsItems> getArrUpper() { return this.arrUpper; }
    public void setArrUpper(ArrayList<DataBusCheckHistoryDetailsItems> arr) { this.arrUpper = arr; }
    public ArrayList<DataBusCheckHistoryDetailsItems> getArrMain() { return this.arrMain; }
    public void setArrMain(ArrayList<DataBusCheckHistoryDetailsItems> arr) { this.arrMain = arr; }
}

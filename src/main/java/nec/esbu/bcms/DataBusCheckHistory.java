/*
 * Holds one row of a bus-check history list: an id, display strings for the time, type, plate
 * number and status, and a Date used for ordering. Instances sort through compareTo, which looks
 * only at datetime and ignores the display strings, including strTimeCreated.
 */
package nec.esbu.bcms;

import java.util.Date;

public class DataBusCheckHistory implements Comparable<DataBusCheckHistory> {
    private int id;
    private String strTimeCreated;
    private String strType;
    private String strBusPlateNo;
    private String strStatus;
    private Date datetime;

    public DataBusCheckHistory(){

    }

    public int getID() { return this.id; }
    public void setID(int id) { this.id = id; }

    public String getTimeCreated() {
        return this.strTimeCreated;
    }
    public void setTimeCreated(String strTimeCreated) {
        this.strTimeCreated = strTimeCreated;
    }

    public String getType() {
        return this.strType;
    }
    public void setType(String strType) {
        this.strType = strType;
    }

    public String getBusPlateNo() { return this.strBusPlateNo; }
    public void setBusPlateNo(String strBusPlateNo) { this.strBusPlateNo = strBusPlateNo; }

    public String getStatus() { return this.strStatus; }
    public void setStatus(String strStatus) { this.strStatus = strStatus; }

    public Date getDateTime() { return this.datetime; }
    public void setDateTime(Date datetime) { this.datetime = datetime; }

    @Override
    public int compareTo(DataBusCheckHistory d) {
        if (this.getDateTime() == null || d.getDateTime() == null)
            return 0;
        return this.getDateTime().compareTo(d.getDateTime());
    }
}

/*
 * Plain holder for one shift's details; the bus and registration numbers start as "NA" until
 * something sets them.
 */
package nec.esbu.bcms;

public class DataShift {
    public String shiftdesc, to, startTime, endTime, depot, busnum = "NA", type, routedirection;
    public String registrationnumber = "NA";
    public long date;
    public boolean showdate;
}

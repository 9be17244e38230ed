/*
 * Public-field holder for one event: service number, type, time, coordinates, location, speed,
 * distance on route and description, all at default values until set.
 */
package nec.esbu.bcms;

public class DataEvent {
    public String serviceno;
    public String type;
    public long time;
    public double lat;
    public double lon;
    public String loc;
    public String speed;
    public int distonroute;
    public String typedesc;

    public DataEvent() {}
}

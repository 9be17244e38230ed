/*
 * Holds three long values for a pay period (start, end and payout date), stored exactly as given.
 */
package nec.esbu.bcms;

public class DataPayslipOld {
    public long start;
    public long end;
    public long datepayout;

    public DataPayslipOld(long start, long end, long datepayout) {
        this.start = start;
        this.end = end;
        this.datepayout = datepayout;
    }
}

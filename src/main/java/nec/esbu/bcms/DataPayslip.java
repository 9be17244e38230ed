/*
 * Pairs a payslip id with its description text.
 */
package nec.esbu.bcms;

public class DataPayslip {
    public int id;
    public String desc;

    public DataPayslip(int id, String desc) {
        this.id = id;
        this.desc = desc;
    }
}

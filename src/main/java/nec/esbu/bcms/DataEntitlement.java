/*
 * Plain holder for one uniform entitlement record: type, total, used, remaining and financial
 * year.
 */
package nec.esbu.bcms;

public class DataEntitlement {
    public String _uniformType;
    public int _totalEntitlement;
    public int _used;
    /**
     * Stored exactly as passed; nothing here derives it from total and used.
     */
    public int _remaining;
    public int _financialYear;

    public DataEntitlement(String uniformType, int totalEntitlement, int used, int remaining, int financialYear) {

        _uniformType = uniformType;
        _totalEntitlement = totalEntitlement;
        _used = used;
        _remaining = remaining;
        _financialYear = financialYear;
    }

    public DataEntitlement() {

    }
}

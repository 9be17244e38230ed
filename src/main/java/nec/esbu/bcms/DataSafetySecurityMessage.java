/*
 * Holds one safety message and one security message with their serial number; the no-argument
 * constructor leaves both strings null and the serial at 0.
 */
package nec.esbu.bcms;

public class DataSafetySecurityMessage {
    public int _serialNo;
    public String _safetyMsg;
    public String _securityMsg;

    public DataSafetySecurityMessage(int serialNo, String safetyMsg, String securityMsg) {
        _safetyMsg = safetyMsg;
        _securityMsg = securityMsg;
        _serialNo = serialNo;
    }

    public DataSafetySecurityMessage() {

    }
}

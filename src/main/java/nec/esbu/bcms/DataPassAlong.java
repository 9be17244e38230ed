/*
 * Public-field holder for a user id, user name, code and token, all null until set.
 */
package nec.esbu.bcms;

public class DataPassAlong {
    public String userid;
    public String username;
    public String code;
    public String token;

    public DataPassAlong() {}
}

/*
 * Holds the text of one child row under a DataInfoGroupItem.
 */
package nec.esbu.bcms;

public class DataInfoChildItem {
    public String entry;

    public DataInfoChildItem(String entry) {
        this.entry = entry;
    }
}

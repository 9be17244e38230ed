/*
 * A group row holding its text and a list of child rows; the list is created empty so callers can
 * add to it right away.
 */
package nec.esbu.bcms;

import java.util.ArrayList;

public class DataInfoGroupItem {
    public String entry;
    public ArrayList<DataInfoChildItem> items;

    public DataInfoGroupItem(String entry) {
        this.entry = entry;
        items = new ArrayList<DataInfoChildItem>();
    }
}

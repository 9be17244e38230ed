/*
 * Pairs an image resource id with a label string for one drawer entry.
 */
package nec.esbu.bcms;

public class DrawerItem {
    public int imgId;
    public String strId;

    public DrawerItem(int imgId, String strId) {
        super();
        this.imgId = imgId;
        this.strId = strId;
    }
}

/*
 * Holds one selectable entry: a code, a display label, a numeric ID and a document flag, filled by
 * whichever constructor fits.
 */
package nec.esbu.bcms;

public class DataSpinner {
    public String typecode, typedesc;
    public int ID;
    public Boolean needDoc;

    /**
     * The label is copied from the code, so an entry built from a code alone shows that code as
     * its text.
     */
    public DataSpinner(String typecode) {
        this.typecode=typecode;
        typedesc=typecode;
    }

    public DataSpinner() {};

    /**
     * This form sets only the label and ID and leaves typecode and needDoc null.
     */
    public DataSpinner(String paramTypeDesc, int paramID) {
        ID = paramID;
        typedesc = paramTypeDesc;
    }
}

/*
 * Holds the file name and URL of one message attachment; it is Serializable so it can be written
 * with Java serialization.
 */
package nec.esbu.bcms;

import java.io.Serializable;

public class DataMessageFileAttachment implements Serializable {
    public String attachedFileName;
    public String attachedFileURL;

    public DataMessageFileAttachment(String fileName, String url) {
        this.attachedFileName = fileName;
        this.attachedFileURL = url;
    }
}

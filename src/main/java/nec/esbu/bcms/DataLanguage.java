/*
 * Keeps the selection index passed as sel in the public field SelectedIndex.
 */
package nec.esbu.bcms;

import android.content.Context;

public class DataLanguage {
    public int SelectedIndex;
    public DataLanguage(Context context, int sel) {
        SelectedIndex = sel;
    }
}

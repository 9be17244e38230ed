/*
 * ActiveAndroid table holding the chosen language as an index; UtilDb.languageSet inserts a row
 * only when the table is empty and otherwise updates it.
 */
package nec.esbu.bcms;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "TableLanguageSelection")
public class TableLanguageSelection extends Model {
    @Column(name = "SelectedIndex")
    public  int SelectedIndex;
}

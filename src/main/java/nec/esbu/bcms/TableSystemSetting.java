/*
 * ActiveAndroid table with five free-form string columns named Setting1 to Setting5; of these,
 * UtilDb writes only Setting1, through SetSetting1, and reads whole rows through GetSystemSetting.
 */
package nec.esbu.bcms;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "TableSystemSetting")
public class TableSystemSetting extends Model {
    @Column(name = "Setting1")
    public  String Setting1;
    @Column(name = "Setting2")
    public  String Setting2;
    @Column(name = "Setting3")
    public  String Setting3;
    @Column(name = "Setting4")
    public  String Setting4;
    @Column(name = "Setting5")
    public  String Setting5;
}

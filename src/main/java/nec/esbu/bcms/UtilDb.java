/*
 * Static database helpers over two single-purpose ActiveAndroid tables, one holding the language
 * choice and one holding system settings. Each setter first checks whether the table has any row:
 * if it does, every row is updated in place; if not, a new row is inserted, so in normal use each
 * table ends up with one row. The getters return every row, and an empty list when there are no
 * rows or the query fails. All methods are static synchronized, so they are serialized on the
 * UtilDb class; the class also extends the ActiveAndroid Application, whose startup initializes
 * the database these queries use.
 */
package nec.esbu.bcms;

import android.util.Log;

import com.activeandroid.app.Application;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.ArrayList;
import java.util.List;

public class UtilDb extends Application {

    private static final String TAG="UtilDb";

    /**
     * Returns false only when inserting the first row fails; an exception from the existence check
     * or the update is not caught here and reaches the caller.
     */
    public static synchronized boolean languageSet(int selectedIndex) {
        boolean success=true;
        Log.v(TAG,"languageAdd start");
        From mFrom=new Select().from(TableLanguageSelection.class);

        // limit(1) keeps the existence check to at most one row, so size is either 0 or 1.
        int size=mFrom.limit(1).execute().size();

        if (size>0){
            // The Update has no where clause, so it rewrites SelectedIndex in every row. The int
            // is concatenated into the SQL, so an index of 2 becomes "SelectedIndex=2".
            new Update(TableLanguageSelection.class).set("SelectedIndex="+selectedIndex).execute();

        }
        else{
            try{
                // save() inserts the row and gives it its id; this path runs only when the table
                // was empty.
                TableLanguageSelection mTableLanguageSelection=new TableLanguageSelection();
                mTableLanguageSelection.SelectedIndex=selectedIndex;
                mTableLanguageSelection.save();
            }
            catch (Exception e){
                e.printStackTrace();
                success=false;
            }
        }

        Log.v(TAG,"msgAdd end");
        return success;
    }

    /**
     * Callers should take the first element and handle an empty list, which is what they get both
     * when no language was ever saved and when the query throws.
     */
    public static synchronized List<TableLanguageSelection> languageGet() {
        Log.v(TAG,"languageGet start-end");

        try{
            return new Select().from(TableLanguageSelection.class).execute();
        }
        catch (Exception e){
        }

        return new ArrayList<>();
    }





    /**
     * Same insert-or-update pattern as languageSet, but the value is bound through "?", so a
     * string containing quotes is stored as given instead of breaking the SQL.
     */
    public static synchronized boolean SetSetting1(String SystemSetting) {
        boolean success=true;
        Log.v(TAG,"set TableSystemSetting start");
        From mFrom=new Select().from(TableSystemSetting.class);

        int size=mFrom.limit(1).execute().size();

        if (size>0){
            // With no where clause every row gets the new Setting1, and Setting2 to Setting5 keep
            // their stored values.
            new Update(TableSystemSetting.class).set("Setting1=?",SystemSetting).execute();

        }
        else{
            try{
                // A fresh row carries only Setting1; the other four columns are stored as null.
                TableSystemSetting mSystemSetting=new TableSystemSetting();
                mSystemSetting.Setting1=SystemSetting;
                mSystemSetting.save();
            }
            catch (Exception e){
                e.printStackTrace();
                success=false;
            }
        }

        Log.v(TAG,"msgAdd end");
        return success;
    }

    /**
     * Returns all rows, or an empty list when there are none or the query throws; callers must
     * check for an empty result before reading the first row.
     */
    public static synchronized List<TableSystemSetting> GetSystemSetting() {
        try{
            return new Select().from(TableSystemSetting.class).execute();
        }
        catch (Exception e){
        }
        return new ArrayList<>();
    }




}

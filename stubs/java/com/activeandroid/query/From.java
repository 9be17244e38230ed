// Stand-in for the ActiveAndroid ORM (not served by any registry): runs a SELECT on one table.
package com.activeandroid.query;

import android.database.Cursor;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;
import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> mTable;
    private String mLimit;

    From(Class<? extends Model> table) {
        mTable = table;
    }

    public From limit(int limit) {
        mLimit = String.valueOf(limit);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        List<T> rows = new ArrayList<>();
        String table = mTable.getAnnotation(Table.class).name();
        // This stub always sorts rows by Id ascending, while ActiveAndroid's From adds an ORDER BY
        // only when orderBy is called.
        try (Cursor cursor = Cache.db().query(table, null, null, null, null, null, "Id", mLimit)) {
            while (cursor.moveToNext()) {
                rows.add((T) Cache.fromCursor(mTable, cursor));
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }
}

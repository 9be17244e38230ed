// Stand-in for the ActiveAndroid ORM (not served by any registry): a row of a @Table class.
package com.activeandroid;

public abstract class Model {
    Long id;

    public final Long getId() {
        return id;
    }

    /** Inserts the row, or updates it when it was saved or loaded before; returns its row id. */
    public final Long save() {
        try {
            android.content.ContentValues values = Cache.toValues(this);
            String table = Cache.tableName(getClass());
            if (id == null) {
                id = Cache.db().insertOrThrow(table, null, values);
            } else {
                Cache.db().update(table, values, "Id=?", new String[]{String.valueOf(id)});
            }
            return id;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

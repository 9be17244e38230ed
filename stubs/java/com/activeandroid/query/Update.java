// Stand-in for the ActiveAndroid ORM (not served by any registry): an UPDATE of every row of a table.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

public final class Update {
    private final Class<? extends Model> mTable;

    public Update(Class<? extends Model> table) {
        mTable = table;
    }

    public Set set(String clause, Object... args) {
        return new Set(clause, args);
    }

    public final class Set {
        private final String mClause;
        private final Object[] mArgs;

        Set(String clause, Object[] args) {
            mClause = clause;
            mArgs = args;
        }

        public void execute() {
            Cache.db().execSQL("UPDATE " + mTable.getAnnotation(Table.class).name() + " SET " + mClause, mArgs);
        }
    }
}

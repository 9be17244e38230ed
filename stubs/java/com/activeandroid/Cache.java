// Stand-in for the ActiveAndroid ORM (not served by any registry): holds the app's SQLite database
// and maps model classes to their tables and columns.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class Cache {
    private static SQLiteDatabase sDatabase;

    private Cache() {
    }

    static synchronized void open(SQLiteDatabase database, List<Class<? extends Model>> models) {
        sDatabase = database;
        for (Class<? extends Model> model : models) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(tableName(model)).append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(model)) {
                sql.append(", ").append(field.getAnnotation(Column.class).name()).append(' ')
                        .append(sqlType(field.getType()));
            }
            database.execSQL(sql.append(')').toString());
        }
    }

    public static synchronized SQLiteDatabase db() {
        if (sDatabase == null) {
            throw new IllegalStateException("ActiveAndroid is not initialised");
        }
        return sDatabase;
    }

    static String tableName(Class<?> model) {
        return model.getAnnotation(Table.class).name();
    }

    static List<Field> columns(Class<?> model) {
        List<Field> out = new ArrayList<>();
        for (Field field : model.getFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                out.add(field);
            }
        }
        return out;
    }

    /**
     * Every type not listed here becomes TEXT in this stub, including short, byte, and boxed Float
     * and Double; ActiveAndroid maps short and byte to INTEGER and boxed Float and Double to REAL.
     */
    private static String sqlType(Class<?> type) {
        if (type == int.class || type == long.class || type == boolean.class
                || type == Integer.class || type == Long.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == double.class || type == float.class) {
            return "REAL";
        }
        return "TEXT";
    }

    static ContentValues toValues(Model model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : columns(model.getClass())) {
            String name = field.getAnnotation(Column.class).name();
            Object value = field.get(model);
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value ? 1 : 0);
            } else if (value instanceof Number) {
                values.put(name, ((Number) value).longValue());
            } else {
                values.put(name, value.toString());
            }
        }
        return values;
    }

    /**
     * Each call builds a new instance, so loading the same row twice gives two objects;
     * ActiveAndroid first looks the row up in its entity cache and reuses the object it holds.
     */
    public static <T extends Model> T fromCursor(Class<T> model, Cursor cursor) throws Exception {
        T item = model.getDeclaredConstructor().newInstance();
        item.id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        for (Field field : columns(model)) {
            int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
            Class<?> type = field.getType();
            if (cursor.isNull(index)) {
                continue;
            } else if (type == int.class || type == Integer.class) {
                field.set(item, cursor.getInt(index));
            } else if (type == long.class || type == Long.class) {
                field.set(item, cursor.getLong(index));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(item, cursor.getInt(index) != 0);
            } else if (type == double.class) {
                field.set(item, cursor.getDouble(index));
            } else if (type == float.class) {
                field.set(item, cursor.getFloat(index));
            } else {
                field.set(item, cursor.getString(index));
            }
        }
        return item;
    }
}

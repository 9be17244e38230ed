// Stand-in for the ActiveAndroid ORM (not served by any registry): opens the database from the
// manifest settings.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;

public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    @SuppressWarnings("unchecked")
    public static void initialize(Context context, Bundle settings) {
        String name = settings.getString("AA_DB_NAME", "Application.db");
        List<Class<? extends Model>> models = new ArrayList<>();
        String names = settings.getString("AA_MODELS", "");
        // Only models named in AA_MODELS load here; ActiveAndroid itself, given none, scans the
        // app for Model classes.
        for (String model : names.split(",")) {
            if (!model.trim().isEmpty()) {
                try {
                    models.add((Class<? extends Model>) Class.forName(model.trim(), true, context.getClassLoader()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        SQLiteDatabase database = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        database.setVersion(settings.getInt("AA_DB_VERSION", 1));
        Cache.open(database, models);
    }
}

// Stand-in for the ActiveAndroid ORM (not served by any registry): the Application that opens the
// database named by the manifest's AA_DB_NAME and creates the tables of the AA_MODELS classes.
package com.activeandroid.app;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            ActiveAndroid.initialize(this, info.metaData == null ? new Bundle() : info.metaData);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

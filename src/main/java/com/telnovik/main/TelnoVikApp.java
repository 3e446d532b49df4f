/*
 * Application subclass owning one static DBHelper, shared by every caller and kept in step with
 * building data from two configured URLs. getDbHelper takes one of two paths. It may reuse the
 * current helper and check the data version on a background thread. Otherwise it replaces the
 * helper and fills it from LOCATION_URI when the local database is empty. The check compares the
 * server's latest version with JsonDataVersion stored in the JsonDataSharedPreference file.
 */
package com.telnovik.main;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.telnovik.configuration.URLConfigClass;
import com.telnovik.maps.DBHelper;

import java.util.Locale;

public class TelnoVikApp extends Application{
    public static final String JSON_DATA_SHARED_PREFERENCE = "JsonDataSharedPreference";
    public static final String JSON_DATA_VERSION = "JsonDataVersion";
    private Locale locale = null;
    /**
     * Static, so one helper outlives individual activities and is handed to every caller of
     * getDbHelper.
     */
    private static DBHelper dbHelper = null;
    private static final String LOCATION_URI = URLConfigClass.BUILDING_INFO_LIST_URL;
    private static final String LOCATION_VERSION_URI = URLConfigClass.BUILDING_INFO_VERSION_URL;

    /**
     * type 0 demands data: an existing helper whose database is empty gets rebuilt. Any other type
     * reuses an existing helper even when empty. With a helper present and isDatabaseNull() true,
     * getDbHelper(0) rebuilds at once, while getDbHelper(1) returns it and checks in the
     * background.
     */
    public DBHelper getDbHelper(int type){
        if(dbHelper != null && (!dbHelper.isDatabaseNull() || type != 0) ){
            // Reuse the existing database and check its data version in the background
            Runnable run;
            run = new Runnable(){
                @Override
                public void run() {
                    // Locking on the class serialises overlapping checks so only one replaces
                    // dbHelper at a time; a caller keeps the helper it was given, not any
                    // replacement made here.
                    synchronized (TelnoVikApp.class) {
                    final int latestVersion = DBHelper.getLatestJsonDataVersion(LOCATION_VERSION_URI);
                    final int currentVersion = getApplicationContext().getSharedPreferences(
                            JSON_DATA_SHARED_PREFERENCE, Context.MODE_PRIVATE).getInt(
                            JSON_DATA_VERSION, 0);
                    // A closed database or any mismatch between stored and latest version,
                    // including the default 0 when no version was stored, rebuilds the database
                    // from LOCATION_URI.
                    if(!dbHelper.checkIfDBOpen() || currentVersion != latestVersion){
                        dbHelper.cleanup();
                        dbHelper = new DBHelper(getApplicationContext());
                        dbHelper.constructDbFromURI(LOCATION_URI);
                        Log.w(this.getClass().getName(),"getDbHelper Create DB from Http Request After CHECK_VERSION");
                    } else {
                        Log.w(this.getClass().getName(), dbHelper.checkIfDBOpen()
                                + " Current Data Version:" +
                                currentVersion + " lastest data version:" + latestVersion);
                    }
                    }
                }
            };
            Thread thread = new Thread(run);
            thread.start();
            return dbHelper;
        }else{
            // Reached when no helper exists yet or, for type 0, when the current one has no data;
            // the new helper is filled from LOCATION_URI only if its database is empty.
            if(dbHelper != null){
                dbHelper.cleanup();
            }
            dbHelper = new DBHelper(getApplicationContext());
            if(dbHelper.isDatabaseNull()){
                dbHelper.constructDbFromURI(LOCATION_URI);
                Log.w(this.getClass().getName(),"getDbHelper Create DB from Http Request");
                return dbHelper;
            }else {
                Log.w(this.getClass().getName(),"getDbHelper get dbHelper from existing DB");
                return dbHelper;
            }
        }
    }

    /**
     * Uses type 0, the strict form that rebuilds an empty database.
     */
    public DBHelper getDbHelper(){
        return getDbHelper(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}

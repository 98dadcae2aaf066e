/*
 * Stores per-app usage durations in one SQLite table, apps_usage, with an app name and a time
 * column, reached through a shared instance from getInstance. Callers add rows with addAppUsage,
 * check whether any row exists with getAppUsageStatistics, and delete all rows with
 * clearAllUsageStatics. Each of these logs an SQLException and returns false instead of throwing.
 */
package com.pelriria.framework.support;

import static com.pelriria.framework.constants.PelririaConstants.PELRIRIA_DATABASE_NAME;
import static com.pelriria.framework.constants.PelririaConstants.PELRIRIA_DATABASE_VERSION;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AppUsageDao {
    public static final String USAGE_TIME = "time";
    public static final String APP_NAME = "app_name";
    public static final String APPS_USAGE = "apps_usage";

    private static AppUsageDao mInstance = null;
    /**
     * Kept so a later call can compare application contexts; the caller's own context is stored,
     * while the database is opened with its application context.
     */
    private static Context currentContext;
    /**
     * Opened in the constructor and kept open until getInstance replaces the instance or finalize
     * runs.
     */
    private SQLiteDatabase db;

    private static final String GET_APP_USAGE = "SELECT " + APP_NAME + ", " + USAGE_TIME + " FROM "+ APPS_USAGE;

    public static class AppUsage{
        private String appName;
        private long usageTime;

        public AppUsage(String appName, long usageTime) {
            this.appName = appName;
            this.usageTime = usageTime;
        }

        public String getAppName() {
            return appName;
        }

        public long getUsageTime() {
            return usageTime;
        }
    }

    private AppUsageDao(Context ctx){
        CreateDBHelper helper = new CreateDBHelper(ctx);
        // The first open runs onCreate to build the table; a stored version different from
        // PELRIRIA_DATABASE_VERSION runs onUpgrade.
        db = helper.getWritableDatabase();
    }

    private void closeDB(){
        db.close();
    }

    private class CreateDBHelper extends SQLiteOpenHelper {
        /**
         * The time column has no declared type, so SQLite gives it no type affinity and keeps each
         * value as passed, here the long duration.
         */
        private final static String INSTALLED_APPS_TABLE_CREATE = "CREATE TABLE " + APPS_USAGE + " (" + APP_NAME + " TEXT, " + USAGE_TIME
                + " )";

        public CreateDBHelper(Context context) {
            super(context, PELRIRIA_DATABASE_NAME, null, PELRIRIA_DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(INSTALLED_APPS_TABLE_CREATE);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and creates it empty again.
            if (oldVersion != newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + APPS_USAGE);
                onCreate(db);
            }
        }

    }
    /**
     * Two calls from components of the same app share one application context and get the same
     * instance; a different application context closes the old database and opens a new one.
     */
    public static AppUsageDao getInstance(Context ctx) {
        if (mInstance == null) {
            currentContext = ctx;
            mInstance = new AppUsageDao(ctx.getApplicationContext());
        } else if (mInstance != null && currentContext.getApplicationContext() != ctx.getApplicationContext()) {
            mInstance.closeDB();
            currentContext = ctx;
            mInstance = new AppUsageDao(ctx.getApplicationContext());
        }
        return mInstance;
    }

    public boolean addAppUsage(String componentName, long usageDuration){
        boolean addAppUsageSuccessful = false;
        // A name of only spaces, such as "  ", fails the trim check, and a duration of zero or
        // less is rejected without touching the database.
        if(componentName != null && !componentName.isEmpty() && !componentName.trim().isEmpty() && usageDuration > 0){
            try{
                ContentValues cv = new ContentValues();
                cv.put(APP_NAME, componentName);
                cv.put(USAGE_TIME, usageDuration);
                // insert returns the new row id, or -1 on failure, so only a positive id counts as
                // success.
                if(db.insert(APPS_USAGE, "", cv)> 0){
                    addAppUsageSuccessful = true;
                }
            }
            catch(SQLException e){
                Log.e("DB ERROR", e.toString());
            }
        }
        return addAppUsageSuccessful;
    }

    // Returns true when any usage row is stored.
    public boolean getAppUsageStatistics(String componentName){
        boolean result = false;
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(GET_APP_USAGE, null);
            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
               result = true;
            }
        }catch(SQLException e){
            Log.e("DB ERROR", e.toString());
        }finally{
            // cursor stays null if rawQuery threw, and closing it in finally releases it even when
            // the loop fails.
            if(cursor != null){
                cursor.close();
            }
        }
        return result;

    }

    public boolean clearAllUsageStatics(){
        boolean result = false;
        try{
            // A null where clause deletes every row; delete returns the row count, so an already
            // empty table yields false.
            int valueDeleted = db.delete(AppUsageDao.APPS_USAGE, null, null);
            if(valueDeleted > 0){
                result = true;
            }
        }
        catch(SQLException e){
            Log.e("DB ERROR", e.toString());
        }
        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the database if the garbage collector finalizes this instance.
        closeDB();
        super.finalize();
    }
}

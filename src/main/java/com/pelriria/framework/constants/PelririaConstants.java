/*
 * Holds shared string constants for intent actions, a category, extra keys and their values, a
 * setting key, and the database name and version that AppUsageDao hands to its SQLiteOpenHelper.
 */
package com.pelriria.framework.constants;

/**
 * Fields in an interface are implicitly public, static and final, so the repeated modifiers change
 * nothing, and any class implementing this interface can use the names unqualified.
 */
public interface PelririaConstants {
    public static final String PELRIRIA_APP_INTENT_STRING = "com.pelriria.APP";
    public static final String PELRIRIA_APP_STATUS_UPDATE_INTENT = "com.pelriria.app.status.update";
    public static final String PELRIRIA_CATEGORY_STRING = "com.pelriria.category.PELRIRIA";
    public static final String PELRIRIA_SCALING_KEY = "pelriria_os_scaling";
    public static final String PELRIRIA_STATUS_FLAG = "PELRIRIA_STATUS_FLAG";
    public static final String PELRIRIA_APP_NAME = "com.pelriria.app.name";
    public static final String PELRIRIA_APP_STATUS = "com.pelriria.app.status";
    /**
     * Values carried under PELRIRIA_APP_STATUS, unlike the keys above, which are full dotted
     * names.
     */
    public static final String PELRIRIA_APP_FOCUS_STATUS = "focus";
    public static final String PELRIRIA_APP_EXIT_STATUS = "exit";
    public static final String PELRIRIA_OS_STARTED = "com.pelriria.os.started";
    public static final String PELRIRIA_OS_SHUTDOWN = "com.pelriria.os.shutdown";
    public static final String PELRIRIA_OS_SUSPEND = "com.pelriria.os.suspend";
    public static final String PELRIRIA_HOME_BUTTON_PRESSED = "com.pelriria.home.button.action";
    public static final String PELRIRIA_HOME_INTENT_STRING = "com.pelriria.HOME";

    public static final String PELRIRIA_SETTING = "option";

    public static final String USER_DEFAULT_PHONE_LAUNCHER_PACKAGE_NAME = "user_default_phone_launcher";

    /**
     * Changing the version makes AppUsageDao's helper run onUpgrade on the next open, which drops
     * apps_usage and loses every stored row.
     */
    public static final String PELRIRIA_DATABASE_NAME = "pelriria";
    public static final int PELRIRIA_DATABASE_VERSION = 1;

}

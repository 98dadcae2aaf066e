/*
 * Keeps a single registry of the apps shown in a task bar: a map keyed by app name for lookups,
 * and a list of the same entries in launch order. Launch methods build a RunningAppDetail with a
 * fresh random id. They start or show the app either through PelririaAppFrameworkStub
 * (class-launched apps) or through a service intent with a SHOW, CLOSE_ALL or HIDE_ALL action
 * (component-launched apps), then register it through addApp, which notifies the listeners.
 * Full-screen apps are registered by package name, or detected from the foreground task after a
 * delay by a static Handler. A relaunch closes and unregisters the old instance first, then
 * registers the new one from a delayed Handler message.
 */
package com.pelriria.framework.support;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelriria.framework.ui.PelririaAppFrameworkStub;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * This class tracks which apps are 'running' and notifies listeners when apps are launched or closed.
 */
public class RunningAppTracker {

    // Static fields
    private static final String      LOG_TAG                  = "RunningAppTracker";

    /**
     * Created lazily by getInstance.
     */
    private static RunningAppTracker SINGLETON;
    /**
     * Keyed by RunningAppDetail name: the component class name for component-launched apps,
     * getAppName() for class-launched apps and the package name for full-screen apps.
     */
    private static Map<String, RunningAppDetail> appToIconMap;
    /**
     * Holds the same entries as appToIconMap in the order they were added; every add and remove
     * path updates both so they stay in step.
     */
    private static List<RunningAppDetail> orderListOfApps;
    /**
     * A set, so a listener registered twice is still notified once per event.
     */
    private static Set<AppLaunchListener> appLaunchListeners;
    /**
     * Last context given to fullScreenAppBeingLaunched, read later when the delayed detection
     * message fires.
     */
    private static Context contextToUse;

    /**
     * Built when the class loads, so it is bound to the looper of the thread that first loads
     * RunningAppTracker.
     */
    private static Handler delayedFullScreenAppDetector = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Stays null until fullScreenAppBeingLaunched has run at least once.
            if(contextToUse != null){
                PackageManager packageManager = contextToUse.getPackageManager();
                // Null when the foreground package cannot be resolved, in which case nothing is
                // registered.
                RunningAppDetail runningAppDetail = RunningAppTracker.getCurrentRunningApp(contextToUse, packageManager);
                if(runningAppDetail != null)
                    RunningAppTracker.getInstance().addApp(runningAppDetail);
            }
            return true;
        }
    });

    /**
     * The constructor assigns the static collections, so the static methods that iterate them need
     * getInstance to have been called first.
     */
    private RunningAppTracker() {
        appToIconMap = new HashMap<String, RunningAppDetail>();
        orderListOfApps = new ArrayList<RunningAppDetail>();
        appLaunchListeners = new HashSet<RunningAppTracker.AppLaunchListener>();
    }

    public static RunningAppTracker getInstance() {
        if (SINGLETON == null) {
            SINGLETON = new RunningAppTracker();
        }
        return SINGLETON;
    }

    /**
     * Returns the live list, not a copy, so callers see later changes and their own changes affect
     * the tracker.
     */
    public List<RunningAppDetail> getMinizedAppList(){
        return orderListOfApps;
    }

    /**
     * The first detail registered under a name wins: a later detail with the same name is ignored
     * and no listener is notified. Otherwise each listener gets pelririaAppLaunched or
     * fullScreenAppLaunched, depending on the kind of app.
     */
    public void addApp(RunningAppDetail runningApp) {

        // Skip the Pelriria OS package itself
        if(PELRIRIA_OS_PACKAGE_NAME.equals(runningApp.getName()))
            return;

        if(!appToIconMap.containsKey(runningApp.getName())){
            appToIconMap.put(runningApp.getName(), runningApp);

            // Add the app to the end of the list
            orderListOfApps.add(runningApp);

            // Notify all the listeners
            for(AppLaunchListener listener : appLaunchListeners)
                if(runningApp.isPelririaApp())
                    listener.pelririaAppLaunched();
                else
                    listener.fullScreenAppLaunched();
        }
    }

    /**
     * Returns false for an unknown name without notifying anyone; for a known name, listeners get
     * the closing callback that matches the removed app's kind.
     */
    public boolean removeAppByName(String appPackageName){
        boolean removeSuccessful = false;
        if(appToIconMap.containsKey(appPackageName)){
            RunningAppDetail removedApp = appToIconMap.remove(appPackageName);
            // List.remove relies on RunningAppDetail.equals, which compares names, so the list
            // entry with the matching name is removed.
            removeSuccessful = orderListOfApps.remove(removedApp);
            // Notify all the listeners
            for(AppLaunchListener listener : appLaunchListeners)
                if(removedApp.isPelririaApp())
                    listener.pelririaAppClosing();
                else
                    listener.fullScreenAppClosing();
        }
        return removeSuccessful;
    }

    /**
     * Counts every tracked entry, including full-screen apps, not just Pelriria apps.
     */
    public int getNumberOfCurrentlyRunningApps(){
        return appToIconMap.size();
    }

    /**
     * The app is shown with a random id but never put in the map or list, so it gets no task bar
     * entry and removeAppByName cannot find it; listeners are still told a Pelriria app launched.
     */
    public void launchPelririaAppWithoutTaskBarIcon(Context context, Class<? extends PelririaAppFrameworkStub> appClass) {
        PelririaAppFrameworkStub.show(context.getApplicationContext(), appClass, new Random().nextInt());

        for(AppLaunchListener listener : appLaunchListeners)
            listener.pelririaAppLaunched();
    }

    /**
     * Three cases, keyed by the component's class name. If the app is tracked and no relaunch is
     * asked for, it is shown again with its stored id. If it is tracked and a relaunch is asked
     * for, it is closed and re-registered after a delay. If it is untracked, it is registered and
     * shown at once with a new id.
     */
    public void launchPelririaApp(final ComponentNameWithIcon appComponentName, final Context context, boolean relaunchIfAppAlreadyRunning, final float uiScaling) {

        final Intent serviceIntent = new Intent();
        serviceIntent.setComponent(appComponentName.getComponentName());
        // Set once here, so both the SHOW and the CLOSE_ALL intents sent through serviceIntent
        // carry the scaling value.
        serviceIntent.putExtra("pelriria_os_scaling", uiScaling);

        // Check if the app is already running
        if(appToIconMap.containsKey(appComponentName.getComponentName().getClassName())){
            // Pelriria app is running
            if(relaunchIfAppAlreadyRunning == false){
                // Bring the app to the front
                RunningAppDetail existingRunningAppDetails = appToIconMap.get(appComponentName.getComponentName().getClassName());
                serviceIntent.setAction("SHOW");
                serviceIntent.putExtra("id", existingRunningAppDetails.getId());
                context.startService(serviceIntent);
            }else if(relaunchIfAppAlreadyRunning){
                // Register and show the relaunched app on a handler with a 2500ms delay
                Handler launchHandler = new Handler(new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message message) {
                        // The id is generated when the message fires, after the old instance was
                        // told to close.
                        int newAppId = generateNewAppId();

                        // Create running App details and add it to the apps listed
                        RunningAppDetail runningApp = new RunningAppDetail();
                        runningApp.setPelririaApp(true);
                        runningApp.setIcon(appComponentName.getIcon());
                        runningApp.setMinimized(false);
                        runningApp.setName(appComponentName.getComponentName().getClassName());
                        runningApp.setComponentName(appComponentName.getComponentName());
                        runningApp.setId(newAppId);

                        addApp(runningApp);

                        // Bring the app to the front
                        Intent intent = new Intent();
                        intent.setComponent(appComponentName.getComponentName());
                        intent.setAction("SHOW");
                        intent.putExtra("id", newAppId);
                        intent.putExtra("pelriria_os_scaling", uiScaling);
                        context.startService(intent);

                        return false;
                    }

                });

                // The message is posted before CLOSE_ALL is sent below, but it fires 2500 ms
                // later, so the service receives the close before the new SHOW.
                launchHandler.sendEmptyMessageDelayed(0, 2500);

                // The old entry must be gone before the delayed addApp runs, or addApp would find
                // the name and drop the new entry; it is removed directly, so no closing callback
                // is sent.
                RunningAppDetail existingRunningAppDetails = appToIconMap.remove(appComponentName.getComponentName().getClassName());
                if(existingRunningAppDetails != null) {
                    orderListOfApps.remove(existingRunningAppDetails);
                }

                // Close the pelriria app that is launched already
                serviceIntent.setAction("CLOSE_ALL");
                context.startService(serviceIntent);
            }
        }else{

            // New app not currently running
            int newAppId = generateNewAppId();

            // Create running App details and add it to the apps listed
            RunningAppDetail runningApp = new RunningAppDetail();
            runningApp.setPelririaApp(true);
            runningApp.setIcon(appComponentName.getIcon());
            runningApp.setMinimized(false);
            runningApp.setName(appComponentName.getComponentName().getClassName());
            runningApp.setComponentName(appComponentName.getComponentName());
            runningApp.setId(newAppId);

            addApp(runningApp);

            // Bring the app to the front
            serviceIntent.setAction("SHOW");
            serviceIntent.putExtra("id", newAppId);
            context.startService(serviceIntent);
        }
    }

    /**
     * Requires a public no-argument constructor on appClass, because an instance is created only
     * to read its name and icon. A tracked app with no relaunch requested is shown again with its
     * stored id; otherwise a new entry is shown and registered.
     */
    public void launchPelririaApp(final Class<? extends PelririaAppFrameworkStub> appClass, final Context context, boolean relaunchIfAppAlreadyRunning) {
        // Use reflection to create a new instance of the app passed in
        PelririaAppFrameworkStub tempApp = null;
        try {
            Constructor<?> c = appClass.getConstructor();
            tempApp = (PelririaAppFrameworkStub)c.newInstance();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }

        final PelririaAppFrameworkStub app = tempApp;

        // Check if the app is already running
        boolean appRemoved = false;

        // On relaunch every instance of the class is closed, and appRemoved becomes true only if
        // an old entry was actually in the list; that flag decides whether the new launch is
        // delayed.
        if(relaunchIfAppAlreadyRunning){
            // Relaunch requested
            // Close any existing instance of the app before launching the new one
            PelririaAppFrameworkStub.closeAll(context.getApplicationContext(), appClass);
            RunningAppDetail existingRunningAppDetails = appToIconMap.remove(app.getAppName());
            if(existingRunningAppDetails != null) {
                appRemoved = orderListOfApps.remove(existingRunningAppDetails);
            }
        } else  if(appToIconMap.containsKey(app.getAppName())){
            // Pelriria app is running, relaunch not required
            RunningAppDetail existingRunningAppDetails = appToIconMap.get(app.getAppName());
            // The existing instance is shown with its stored id; no new entry is made and no
            // listener is notified.
            PelririaAppFrameworkStub.show(context.getApplicationContext(), appClass, existingRunningAppDetails.getId());
            return;
        }

        // Launch a new instance of the app
        final int newAppId = generateNewAppId();

        // Create running App details and add it to the apps listed
        final RunningAppDetail runningApp = new RunningAppDetail();
        runningApp.setPelririaApp(true);
        // getAppIcon supplies a drawable resource id that is resolved through the caller's
        // resources.
        runningApp.setIcon(context.getResources().getDrawable(app.getAppIcon()));
        runningApp.setMinimized(false);
        runningApp.setName(app.getAppName());
        runningApp.setId(newAppId);
        runningApp.setAppClass(appClass);

        // Covers a first launch and a relaunch of an app that was not tracked; both are shown and
        // registered at once.
        if(appRemoved == false){
            // Bring the app to the front
            PelririaAppFrameworkStub.show(context.getApplicationContext(), appClass, newAppId);
            addApp(runningApp);

        }else{
            // Launch the new instance of the app after a 1.5s delay
            Handler launchHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message message) {
                    // Show the app and add it to the apps listed
                    PelririaAppFrameworkStub.show(context.getApplicationContext(), appClass, newAppId);
                    addApp(runningApp);
                    return false;
                }
            });

            // Gives the closeAll issued above 1500 ms to take effect before the new instance is
            // shown.
            launchHandler.sendEmptyMessageDelayed(0, 1500);
        }
    }

    /**
     * Math.random() lies in [0,1), so the product truncates to 0..2147483646; for example 0.5
     * gives 1073741823. Results of 0 or 1 are retried, so every id returned is at least 2.
     */
    private int generateNewAppId(){
        int newAppId = (int)(Math.random() * Integer.MAX_VALUE);
        if(newAppId <= 1)
            // The random number generator has generated a 0 or 1
            // recursively ask for another id
            newAppId = generateNewAppId();
        return newAppId;
    }

    /**
     * The context is stored in the static field for the delayed detector. A null or empty name
     * schedules foreground detection; any other name is registered with its installed icon.
     */
    public void fullScreenAppBeingLaunched(String appPackageName, Context context){
        this.contextToUse = context;
        if(appPackageName == null || appPackageName.isEmpty()){
            // No package name given, so work out the foreground app after an 8 second delay.
            // Any detection still pending is replaced by this one
            final int messageId = -878;
            // Cancelling the pending message with the same what value means only the last call
            // counts: calls at 0 s and 5 s give one detection at 13 s.
            delayedFullScreenAppDetector.removeMessages(messageId);
            delayedFullScreenAppDetector.sendEmptyMessageDelayed(messageId, 8000);
        }else{
            RunningAppDetail appDetail = new RunningAppDetail();
            appDetail.setName(appPackageName);
            PackageManager manager = context.getPackageManager();
            try {
                // Throws NameNotFoundException for a package that is not installed, which skips
                // addApp.
                final Drawable appIcon = manager.getApplicationIcon(appPackageName);
                appDetail.setIcon(appIcon);
                appDetail.setPelririaApp(false);
                // Add the full screen app to the list of running apps
                addApp(appDetail);
            } catch (PackageManager.NameNotFoundException ex) {
                // Ignored - the app is not added
            }
        }
    }

    /**
     * Only tracked Pelriria apps are shown. Class-launched apps go through the stub;
     * component-launched ones get a SHOW intent carrying their stored id.
     */
    public void showPelririaApp(String appName, Context context){
        RunningAppDetail runningAppDetail = appToIconMap.get(appName);
        // Unknown names, full-screen entries and a null context do nothing; a shown app makes
        // every listener receive pelririaAppLaunched.
        if(runningAppDetail != null && runningAppDetail.isPelririaApp() && context != null){

            if(runningAppDetail.getAppClass() != null)
                // Bring the app to the front
                PelririaAppFrameworkStub.show(context.getApplicationContext(), runningAppDetail.getAppClass(), runningAppDetail.getId());
            else{
                final Intent serviceIntent = new Intent();
                serviceIntent.setComponent(runningAppDetail.getComponentName());
                // Bring the app to the front
                serviceIntent.setAction("SHOW");
                serviceIntent.putExtra("id", runningAppDetail.getId());
                context.startService(serviceIntent);
            }

            // Notify all the listeners
            for(AppLaunchListener listener : appLaunchListeners)
                if(runningAppDetail.isPelririaApp())
                    listener.pelririaAppLaunched();
                else
                    listener.fullScreenAppClosing();
        }
    }

    /**
     * Takes the base activity's package from the first task returned by getRunningTasks(1). The
     * detail it returns holds only a name, an icon and isPelririaApp false; with no id, class or
     * component set, the hide and close loops skip it.
     */
    public static RunningAppDetail getCurrentRunningApp(Context context, PackageManager packageManager){
        final ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> runningProcess = activityManager.getRunningTasks(1);
        ApplicationInfo foregroundApp;
        RunningAppDetail runningApp = new RunningAppDetail();

        try {
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
                foregroundApp = packageManager.getApplicationInfo(runningProcess.get(0).baseActivity.getPackageName(), 0);
            else
                foregroundApp = packageManager.getApplicationInfo(runningProcess.get(0).baseActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The null return is the signal the delayed detector checks before registering
            // anything.
            Log.e(LOG_TAG, e.getMessage());
            return null;
        }

        runningApp.setName(foregroundApp.packageName);
        runningApp.setIcon(foregroundApp.loadIcon(packageManager));
        runningApp.setPelririaApp(false);

        return runningApp;
    }

    /**
     * Holds one tracked app. Either appClass or componentName is set for Pelriria apps; full
     * screen apps have neither.
     */
    public static class RunningAppDetail{
        /**
         * The identity of an entry: the map key, and the only field equals compares.
         */
        private String name;
        private Drawable icon;
        /**
         * Defaults to false, so a detail counts as a full-screen app unless marked otherwise.
         */
        private boolean isPelririaApp = false;
        private boolean isMinimized = false;
        private Class<? extends PelririaAppFrameworkStub> appClass;
        /**
         * Left at 0 for full-screen apps; launch paths set a generated id of 2 or more.
         */
        private int id;
        private ComponentName componentName;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public boolean isPelririaApp() {
            return isPelririaApp;
        }

        public void setPelririaApp(boolean isPelririaApp) {
            this.isPelririaApp = isPelririaApp;
        }

        public boolean isMinimized() {
            return isMinimized;
        }

        public void setMinimized(boolean isMinimized) {
            this.isMinimized = isMinimized;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public Class<? extends PelririaAppFrameworkStub> getAppClass() {
            return appClass;
        }

        public void setAppClass(Class<? extends PelririaAppFrameworkStub> appClass) {
            this.appClass = appClass;
        }

        public ComponentName getComponentName() {
            return componentName;
        }

        public void setComponentName(ComponentName componentName) {
            this.componentName = componentName;
        }

        /**
         * Two details are equal when their names are equal, whatever their ids or icons; that is
         * how list removal finds an entry by name.
         */
        @Override
        public boolean equals(Object compareTo){
            if(compareTo instanceof RunningAppDetail){
                return this.name.equals(((RunningAppDetail) compareTo).getName());
            }else{
                return super.equals(compareTo);
            }
        }
    }

    /**
     * Returns false for null and for a listener that is already registered, following Set.add.
     */
    public boolean addAppLaunchListener(AppLaunchListener appLaunchListener){
        if(appLaunchListener != null)
            return appLaunchListeners.add(appLaunchListener);
        else
            return false;
    }

    public boolean removeAppLaunchListener(AppLaunchListener appLaunchListener){
        if(appLaunchListener != null)
            return appLaunchListeners.remove(appLaunchListener);
        else
            return false;
    }

    public void removeAllAppLaunchListener(){
        appLaunchListeners.clear();
    }

    /**
     * Callbacks fire synchronously on the calling thread, once per registration, removal or show,
     * chosen by the affected app's kind.
     */
    public interface AppLaunchListener {
        public void pelririaAppLaunched();
        public void fullScreenAppLaunched();
        public void pelririaAppClosing();
        public void fullScreenAppClosing();
    }

    /**
     * Component-launched entries get a HIDE_ALL intent and class-launched entries go through the
     * stub; full-screen entries have neither and are skipped. The lists are not changed.
     */
    public static void hideAllPelririaApps(Context context){
        for(RunningAppDetail appDetail : orderListOfApps){
            if(appDetail.getComponentName() != null){
                final Intent serviceIntent = new Intent();
                serviceIntent.setComponent(appDetail.getComponentName());
                serviceIntent.setAction("HIDE_ALL");
                context.startService(serviceIntent);
            }else if (appDetail.getAppClass() != null) {
                PelririaAppFrameworkStub.hideAll(context, appDetail.getAppClass());
            }
        }
    }

    /**
     * Sends CLOSE_ALL or stub closeAll per entry as the hide loop does, then empties both
     * collections without calling any listener.
     */
    public static void closeAllPelririaApps(Context context){
        for(RunningAppDetail appDetail : orderListOfApps){
            if(appDetail.getComponentName() != null){
                final Intent serviceIntent = new Intent();
                serviceIntent.setComponent(appDetail.getComponentName());
                serviceIntent.setAction("CLOSE_ALL");
                context.startService(serviceIntent);
            }else if (appDetail.getAppClass() != null) {
                PelririaAppFrameworkStub.closeAll(context, appDetail.getAppClass());
            }
        }
        orderListOfApps.clear();
        appToIconMap.clear();
    }

    // Constants
    private static final String PELRIRIA_OS_PACKAGE_NAME = "com.pelriria.os";
}

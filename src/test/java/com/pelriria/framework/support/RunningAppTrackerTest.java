/*
 * Checks RunningAppTracker, the singleton that starts Pelriria app services and keeps the list of
 * running apps, by reading the start intents Robolectric records instead of running the services.
 * Before each test every app is closed, the listeners are replaced by one that records each event
 * as text in heard, and the recorded intents are cleared, so each test starts from an empty list.
 * Delays are checked by idling the main looper: 1500 ms for a relaunch by class, 2500 ms for one
 * by component, and 8 seconds to find the foreground app.
 */
package com.pelriria.framework.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.pelriria.example.ExampleApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RunningAppTrackerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final RunningAppTracker tracker = RunningAppTracker.getInstance();
    /**
     * A component with no icon. Apps launched this way are listed under the component's class
     * name.
     */
    private final ComponentNameWithIcon component = new ComponentNameWithIcon(
            new ComponentName("com.example.apps", "com.example.apps.Notes"), null);
    /**
     * Collects the events in the order heard; the tests compare the whole sequence.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void startEmpty() {
        // The tracker is one instance shared by all tests, so its list is emptied here first; the
        // CLOSE_ALL intents this records are cleared below.
        RunningAppTracker.closeAllPelririaApps(application);
        tracker.removeAllAppLaunchListener();
        shadowOf(application).clearStartedServices();
        tracker.addAppLaunchListener(new RunningAppTracker.AppLaunchListener() {
            @Override public void pelririaAppLaunched() { heard.add("pelriria launched"); }
            @Override public void fullScreenAppLaunched() { heard.add("full screen launched"); }
            @Override public void pelririaAppClosing() { heard.add("pelriria closing"); }
            @Override public void fullScreenAppClosing() { heard.add("full screen closing"); }
        });
    }

    /**
     * Pops the oldest recorded start intent, or returns null when none is left.
     */
    private Intent nextService() {
        return shadowOf(application).getNextStartedService();
    }

    private List<String> listed() {
        List<String> names = new ArrayList<>();
        for (RunningAppTracker.RunningAppDetail app : tracker.getMinizedAppList())
            names.add(app.getName());
        return names;
    }

    /**
     * Id of the first listed entry, which is the app the test launched first.
     */
    private int listedId() {
        return tracker.getMinizedAppList().get(0).getId();
    }

    /**
     * Registers a package with an application and a blue icon so the tracker can find it; as the
     * full-screen test shows, unknown packages are not listed.
     */
    private void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(application.getPackageManager()).installPackage(info);
        shadowOf(application.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
    }

    @Test
    public void launchByClassShowsAndListsANewApp() {
        tracker.launchPelririaApp(ExampleApp.class, application, false);

        Intent show = nextService();
        assertEquals("SHOW", show.getAction());
        assertEquals(ExampleApp.class.getName(), show.getComponent().getClassName());
        assertEquals(Arrays.asList("Example"), listed());
        assertEquals(listedId(), show.getIntExtra("id", 0));
        // The id sent with SHOW is the one the list holds, and it is greater than 1.
        assertTrue(listedId() > 1);
        assertEquals(Arrays.asList("pelriria launched"), heard);
    }

    @Test
    public void launchByClassOfAListedAppShowsItAgainWithItsId() {
        tracker.launchPelririaApp(ExampleApp.class, application, false);
        nextService();
        // A second launch without relaunch reuses the listed id and adds no entry.
        tracker.launchPelririaApp(ExampleApp.class, application, false);

        assertEquals(listedId(), nextService().getIntExtra("id", 0));
        assertEquals(Arrays.asList("Example"), listed());
    }

    @Test
    public void relaunchByClassClosesThenShowsAndLists1500MsLater() {
        tracker.launchPelririaApp(ExampleApp.class, application, false);
        int oldId = nextService().getIntExtra("id", 0);
        // True closes first: CLOSE_ALL goes out at once and the list empties, and SHOW with a new
        // listing comes only after the main looper has run 1500 ms.
        tracker.launchPelririaApp(ExampleApp.class, application, true);

        assertEquals("CLOSE_ALL", nextService().getAction());
        assertTrue(listed().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent show = nextService();
        assertEquals("SHOW", show.getAction());
        assertEquals(Arrays.asList("Example"), listed());
        assertEquals(listedId(), show.getIntExtra("id", 0));
        // The relaunched window gets a fresh id.
        assertNotEquals(oldId, listedId());
    }

    @Test
    public void launchByComponentShowsWithIdAndScaling() {
        // A launch by component sends the scaling as the pelriria_os_scaling extra, here 1.5.
        tracker.launchPelririaApp(component, application, false, 1.5f);

        Intent show = nextService();
        assertEquals("SHOW", show.getAction());
        assertEquals(component.getComponentName(), show.getComponent());
        assertEquals(1.5f, show.getFloatExtra("pelriria_os_scaling", 0), 0);
        assertEquals(Arrays.asList("com.example.apps.Notes"), listed());
        assertEquals(listedId(), show.getIntExtra("id", 0));

        // Launching the same component again reuses its id and still counts one running app.
        tracker.launchPelririaApp(component, application, false, 1.5f);
        assertEquals(listedId(), nextService().getIntExtra("id", 0));
        assertEquals(1, tracker.getNumberOfCurrentlyRunningApps());
    }

    @Test
    public void relaunchByComponentClosesNowAndShowsANewId2500MsLater() {
        tracker.launchPelririaApp(component, application, false, 1f);
        int oldId = nextService().getIntExtra("id", 0);
        tracker.launchPelririaApp(component, application, true, 1f);

        assertEquals("CLOSE_ALL", nextService().getAction());
        // Nothing is started at 2499 ms, and one more millisecond brings the SHOW, so the delay is
        // exactly 2500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2499));
        assertNull(nextService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent show = nextService();
        assertEquals("SHOW", show.getAction());
        assertNotEquals(oldId, show.getIntExtra("id", 0));
        assertEquals(listedId(), show.getIntExtra("id", 0));
        assertEquals(Arrays.asList("com.example.apps.Notes"), listed());
    }

    @Test
    public void launchWithoutTaskBarIconShowsButDoesNotList() {
        // The app is shown but not listed, and listeners still hear a pelriria launch.
        tracker.launchPelririaAppWithoutTaskBarIcon(application, ExampleApp.class);

        assertEquals("SHOW", nextService().getAction());
        assertTrue(listed().isEmpty());
        assertEquals(Arrays.asList("pelriria launched"), heard);
    }

    /**
     * Of the three launches only the installed package other than com.pelriria.os is listed, and
     * it alone notifies the listeners.
     */
    @Test
    public void fullScreenAppsAreListedWhenKnownAndNeverThePelririaOs() {
        installPackage("com.example.video");
        installPackage("com.pelriria.os");
        tracker.fullScreenAppBeingLaunched("com.example.video", application);
        tracker.fullScreenAppBeingLaunched("com.example.unknown", application);
        tracker.fullScreenAppBeingLaunched("com.pelriria.os", application);

        assertEquals(Arrays.asList("com.example.video"), listed());
        assertEquals(Arrays.asList("full screen launched"), heard);
    }

    @Test
    public void withNoPackageTheForegroundAppIsFound8SecondsLater() {
        installPackage("com.example.video");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName("com.example.video", "com.example.video.Player");
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // A null package makes the tracker find the foreground app later: the running task's base
        // activity package, com.example.video, is listed at 8000 ms and not at 7999.
        tracker.fullScreenAppBeingLaunched(null, application);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7999));
        assertTrue(listed().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList("com.example.video"), listed());
    }

    @Test
    public void showHideAndCloseAllReachClassAndComponentApps() {
        tracker.launchPelririaApp(ExampleApp.class, application, false);
        tracker.launchPelririaApp(component, application, false, 1f);
        shadowOf(application).clearStartedServices();

        // showPelririaApp looks the app up by its listed name, the app name for a class launch and
        // the class name for a component launch, and sends SHOW with that entry's id; the
        // component app is second in the list.
        tracker.showPelririaApp("com.example.apps.Notes", application);
        Intent show = nextService();
        assertEquals("SHOW", show.getAction());
        assertEquals(tracker.getMinizedAppList().get(1).getId(), show.getIntExtra("id", 0));
        tracker.showPelririaApp("Example", application);
        assertEquals(listedId(), nextService().getIntExtra("id", 0));

        // Hide and close reach both services, first the ExampleApp class and then the component,
        // as the order of the intents shows.
        RunningAppTracker.hideAllPelririaApps(application);
        assertEquals("HIDE_ALL", nextService().getAction());
        assertEquals(component.getComponentName(), nextService().getComponent());
        RunningAppTracker.closeAllPelririaApps(application);
        assertEquals("CLOSE_ALL", nextService().getAction());
        assertEquals("CLOSE_ALL", nextService().getAction());
        assertTrue(listed().isEmpty());
        // Four launch events: two from the launches and two from showPelririaApp. Hiding and
        // closing all notify nothing.
        assertEquals(Arrays.asList("pelriria launched", "pelriria launched", "pelriria launched", "pelriria launched"), heard);
    }

    @Test
    public void removeAppByNameUnlistsAndTellsTheListeners() {
        installPackage("com.example.video");
        tracker.fullScreenAppBeingLaunched("com.example.video", application);
        tracker.launchPelririaApp(ExampleApp.class, application, false);

        // removeAppByName returns whether the name was listed, and it tells listeners of a
        // pelriria or a full-screen closing according to the kind of app removed.
        assertTrue(tracker.removeAppByName("Example"));
        assertTrue(tracker.removeAppByName("com.example.video"));
        assertEquals(false, tracker.removeAppByName("com.example.unknown"));
        assertTrue(listed().isEmpty());
        assertEquals(Arrays.asList("full screen launched", "pelriria launched", "pelriria closing", "full screen closing"), heard);
    }
}

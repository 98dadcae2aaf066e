/*
 * Checks the status flag that PelririaHomeLauncherTest relies on. Each broadcast is sent, the main
 * looper is drained so the receiver runs, and the stored boolean is read back.
 */
package com.pelriria.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PelririaHomeEventReceiverTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private boolean flagAfter(String action) {
        application.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return application.getSharedPreferences("PELRIRIA_STATUS_FLAG", Context.MODE_PRIVATE).getBoolean("PELRIRIA_STATUS_FLAG", false);
    }

    @Test
    public void startedSetsTheFlagAndSuspendShutdownAndBootClearIt() {
        // Each clearing action follows a started one, because the flag defaults to false when
        // absent, and a false reading would otherwise prove nothing.
        assertEquals(true, flagAfter("com.pelriria.os.started"));
        assertEquals(false, flagAfter("com.pelriria.os.suspend"));
        assertEquals(true, flagAfter("com.pelriria.os.started"));
        assertEquals(false, flagAfter("com.pelriria.os.shutdown"));
        assertEquals(true, flagAfter("com.pelriria.os.started"));
        assertEquals(false, flagAfter(Intent.ACTION_BOOT_COMPLETED));
    }
}

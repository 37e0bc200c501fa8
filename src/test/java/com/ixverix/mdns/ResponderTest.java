/*
 * Checks that Manager starts and stops the Responder service. Starting creates a notification
 * channel and, once the native side is up, registers a stop receiver. A second start leaves
 * exactly one receiver, stopping makes the service stop itself, and destroying the service removes
 * the channel.
 */
package com.ixverix.mdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ResponderTest {
    /**
     * Counts the Started! messages logged under the SQMDNS-Responder tag, one per start of the
     * native side seen so far.
     */
    private static int starts() {
        int starts = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SQMDNS-Responder")) {
            starts += item.msg.equals("Started!") ? 1 : 0;
        }
        return starts;
    }

    @Test
    public void managerStartsAndStopsTheResponder() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        Manager.start(application);
        // Under Robolectric the started service intent is only queued, so the test builds the
        // service from it and delivers start id 1.
        Intent started = shadowOf(application).getNextStartedService();
        ServiceController<Responder> controller = Robolectric.buildService(Responder.class, started).create().startCommand(0, 1);

        // The native side starts on the responder's own thread; its receiver comes last
        Intent stop = new Intent(Manager.getStopper());
        // Polls up to 100 times, 50 ms apart, until a receiver for the stopper intent appears.
        for (int wait = 0; wait != 100 && shadowOf(application).getReceiversForIntent(stop).isEmpty(); ++wait) {
            Thread.sleep(50);
        }
        // Reads the service's private wrapper field by reflection; a non-zero native pointer shows
        // the native side was created.
        Wrapper wrapper = ReflectionHelpers.getField(controller.get(), "wrapper");
        assertTrue(wrapper.getNativePointer() != 0);
        assertNotNull(notifications.getNotificationChannel(Constants.NOTIFICATION_CHANNEL_NAME));

        // Starting again replaces the running receiver instead of adding one
        Manager.start(application);
        controller.startCommand(0, 2);
        // Waits for the second Started! log entry, which shows the restart has run.
        for (int wait = 0; wait != 100 && starts() != 2; ++wait) {
            Thread.sleep(50);
        }
        assertEquals(1, shadowOf(application).getReceiversForIntent(stop).size());

        Manager.stop(application);
        // Runs the work queued on the main looper so the stop request is delivered before the
        // check.
        shadowMainLooper().idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        controller.destroy();
        assertNull(notifications.getNotificationChannel(Constants.NOTIFICATION_CHANNEL_NAME));
    }
}

package com.ixverix.mdns;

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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ResponderTest {
    @Test
    public void managerStartsAndStopsTheResponder() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        Manager.start(application);
        Intent started = shadowOf(application).getNextStartedService();
        ServiceController<Responder> controller = Robolectric.buildService(Responder.class, started).create().startCommand(0, 1);

        // The native side starts on the responder's own thread; its receiver comes last
        Intent stop = new Intent(Manager.getStopper());
        for (int wait = 0; wait != 100 && shadowOf(application).getReceiversForIntent(stop).isEmpty(); ++wait) {
            Thread.sleep(50);
        }
        Wrapper wrapper = ReflectionHelpers.getField(controller.get(), "wrapper");
        assertTrue(wrapper.getNativePointer() != 0);
        assertNotNull(notifications.getNotificationChannel(Constants.NOTIFICATION_CHANNEL_NAME));

        Manager.stop(application);
        shadowMainLooper().idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        controller.destroy();
        assertNull(notifications.getNotificationChannel(Constants.NOTIFICATION_CHANNEL_NAME));
    }
}

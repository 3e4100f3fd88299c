/*
 * Checks that BootReceiver asks for a notification-listener rebind only on BOOT_COMPLETED. A
 * screen-on intent and a null intent leave Robolectric's rebind count at zero, and the boot intent
 * raises it to exactly one.
 */
package com.renvevia;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationListenerService;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootCompletedAsksForTheListenerRebindAndNothingElseDoes() {
        BootReceiver receiver = new BootReceiver();
        receiver.onReceive(TestApp.app(), new Intent(Intent.ACTION_SCREEN_ON));
        // A null intent must be tolerated and counted as no request.
        receiver.onReceive(TestApp.app(), null);
        assertEquals(0, ShadowNotificationListenerService.getRebindRequestCount());
        receiver.onReceive(TestApp.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount());
    }
}

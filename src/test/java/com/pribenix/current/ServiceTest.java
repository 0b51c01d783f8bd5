/*
 * Runs the service under Robolectric with a faked battery current and checks notification 999: its
 * text, its 64-pixel bitmap icon, the quiet "current" channel, which preferences it reads and
 * when, and its one-second refresh loop. The @Before hook sets -1234567 µA as
 * BATTERY_PROPERTY_CURRENT_NOW. tick() advances the main looper one second, which is where the
 * service's posted refresh runs, and shown() reads the latest notification 999. Counted subclasses
 * the service to count refreshData calls.
 */
package com.pribenix.current;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.Switch;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the activity writes and the service reads.
     */
    private final SharedPreferences sp = app.getSharedPreferences("sp", Context.MODE_PRIVATE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void battery() {
        battery(-1234567);
    }

    private void battery(int microamps) {
        // Values are in microamps; every notification text checked below is derived from this
        // value.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, microamps);
    }

    private static void tick() {
        // Advances the main looper clock by one second and runs whatever is due, which fires the
        // service's next refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Notification shown() {
        return shadowOf(notifications).getNotification(999);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void theCurrentIsTheIconAndTextOfNotification999EverySecond() {
        // Notification 999 exists once startCommand has run; -1234567 µA shows as "-1234mA", with
        // the last three digits dropped.
        service running = Robolectric.buildService(service.class).create().startCommand(0, 1).get();
        assertEquals("-1234mA", text(shown()));
        // The icon canvas draws the same current in amps: "1.2", with the sign carried in the unit
        // "-A".
        assertEquals("1.2@31,40 -A@31,64", MainActivityTest.lastDrawing(shadowOf(running.canvas)));
        Icon icon = shown().getSmallIcon();
        assertEquals(Icon.TYPE_BITMAP, icon.getType());
        assertEquals(64, running.bitmap.getWidth());
        // The channel "current" hides the notification on the lock screen and plays no sound.
        NotificationChannel channel = notifications.getNotificationChannel("current");
        assertEquals(Notification.VISIBILITY_SECRET, channel.getLockscreenVisibility());
        assertNull(channel.getSound());

        // After a new reading and one tick, the text follows it, so the refresh repeats.
        battery(250000);
        tick();
        assertEquals("250mA", text(shown()));
    }

    @Test
    public void theSwitchesPersistAndTheServiceReadsThemOnItsNextTick() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(service.class).create().startCommand(0, 1);
        ((Switch) activity.findViewById(R.id.s)).toggle();
        ((Switch) activity.findViewById(R.id.s1)).toggle();
        ((Switch) activity.findViewById(R.id.s3)).toggle();
        ((Switch) activity.findViewById(R.id.s4)).toggle();
        // isHideNoti is read with a default of true, so this check proves it was actually stored
        // as false.
        assertTrue(sp.getBoolean("isMA", false) && sp.getBoolean("isNegative", false) && sp.getBoolean("isTopNoti", false));
        assertFalse(sp.getBoolean("isHideNoti", true));
        // The timestamp is kept to show that the next refresh rebuilds it.
        long when = shown().when;
        tick();
        // After one tick the service applies the switches: the sign is flipped and the value is no
        // longer scaled, so -1234567 µA reads "1234567mA".
        assertEquals("1234567mA", text(shown()));
        assertNotEquals(when, shown().when);
    }

    @Test
    public void hidingTheTextIsReadWhenTheNotificationIsFirstBuilt() {
        Robolectric.buildService(service.class).create().startCommand(0, 1);
        // By default the notification uses the custom layout noti.
        assertEquals(R.layout.noti, shown().contentView.getLayoutId());
        sp.edit().putBoolean("isHideNoti", false).apply();
        tick();
        // A tick does not apply a changed isHideNoti; the layout changes only when a new service
        // instance builds the notification, which then has no custom content view.
        assertEquals(R.layout.noti, shown().contentView.getLayoutId());
        Robolectric.buildService(service.class).create().startCommand(0, 1);
        assertNull(shown().contentView);
    }

    /** Counts the ticks of the real service. */
    static class Counted extends service {
        /**
         * Number of refreshData calls since the last reset.
         */
        int ticks;

        @Override
        public void refreshData() {
            ticks++;
            super.refreshData();
        }
    }

    @Test
    public void aSecondStartReplacesThePendingTickAndDestroyEndsTheTicks() {
        // Two starts, with ids 1 and 2, come before any tick; ticks is reset to drop the calls
        // made while starting.
        ServiceController<Counted> controller = Robolectric.buildService(Counted.class).create().startCommand(0, 1).startCommand(0, 2);
        Counted running = controller.get();
        running.ticks = 0;
        tick();
        // One call in one second means the second start replaced the pending refresh instead of
        // adding another.
        assertEquals(1, running.ticks);
        // After destroy, a further second runs no refresh.
        controller.destroy();
        tick();
        assertEquals(1, running.ticks);
    }
}

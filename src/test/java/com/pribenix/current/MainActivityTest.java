/*
 * Drives MainActivity under Robolectric and checks what it does on launch and on input: the
 * battery-optimization prompt, the notification permission gate, the service start, the 64x64
 * preview redrawn from a typed sample current, and how seek bars and typed fields write the
 * preferences named "sp". Each test launches a fresh activity through launch() and reads the
 * result back through Robolectric shadows, the activity's own bitmap and canvas fields, and the
 * preferences file. lastDrawing is also used by ServiceTest to check the service's icon canvas in
 * the same "text@x,y unit@x,y" form.
 */
package com.pribenix.current;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the activity writes; tests read keys from it to see what was
     * persisted.
     */
    private final SharedPreferences sp = app.getSharedPreferences("sp", Context.MODE_PRIVATE);

    private MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible, so the prompts and
        // the service start have already happened when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The text and unit of the last drawing on a 64x64 icon canvas, as "text@x,y unit@x,y". */
    static String lastDrawing(ShadowCanvas canvas) {
        int n = canvas.getTextHistoryCount();
        // The value is the second-to-last text drawn and the unit the last, so the canvas must
        // hold at least two text draws; coordinates are cast to int, so a fractional position is
        // truncated.
        ShadowCanvas.TextHistoryEvent value = canvas.getDrawnTextEvent(n - 2), unit = canvas.getDrawnTextEvent(n - 1);
        return value.text + "@" + (int) value.x + "," + (int) value.y + " " + unit.text + "@" + (int) unit.x + "," + (int) unit.y;
    }

    @Test
    public void openingAsksForTheExemptionDrawsThePreviewAndStartsTheService() {
        MainActivity activity = launch();
        // Without the battery exemption, the first started activity is the settings request,
        // addressed to this package's URI.
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        assertEquals("package:com.pribenix.current", prompt.getDataString());
        ImageView preview = activity.findViewById(R.id.iv);
        assertEquals(activity.bitmap, ((BitmapDrawable) preview.getDrawable()).getBitmap());
        assertEquals(new ComponentName(app, service.class), shadowOf(activity).getNextStartedService().getComponent());

        // Once the package is exempt, a fresh launch starts no activity at all, so the prompt
        // depends on the exemption state.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertNull(shadowOf(launch()).getNextStartedActivity());
    }

    @Test
    public void notificationsOffAskFirstAndCloseTheScreenWhenStillOff() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);
        MainActivity activity = launch();
        // With notifications disabled, launch requests POST_NOTIFICATIONS instead of starting the
        // service.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(activity).getNextStartedService());

        // Result -1 is PERMISSION_DENIED; the activity then finishes and still starts no service.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1});
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedService());

        // This second launch also asks, since notifications are still off; they are enabled before
        // the grant (0, PERMISSION_GRANTED) is delivered, so the manager's state agrees with the
        // result.
        MainActivity allowed = launch();
        shadowOf(notifications).setNotificationsEnabled(true);
        allowed.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        assertFalse(allowed.isFinishing());
        assertEquals(new ComponentName(app, service.class), shadowOf(allowed).getNextStartedService().getComponent());
    }

    @Test
    public void typingASampleCurrentRedrawsThePreview() {
        MainActivity activity = launch();
        ((EditText) activity.findViewById(R.id.e)).setText("2500");
        // 2500 is read as milliamps, which is 2.5 A: the value "2.5" is drawn at y 40 above the
        // unit "A" at y 64, both at x 31.
        assertEquals("2.5@31,40 A@31,64", lastDrawing(shadowOf(activity.canvas)));
    }

    @Test
    public void thePreviewHasThreeLayoutsWithTheSignInTheUnit() {
        MainActivity activity = launch();
        EditText sample = activity.findViewById(R.id.e);
        ShadowCanvas canvas = shadowOf(activity.canvas);
        // Each pair maps a typed sample to its expected drawing: -12345 shows "12" with unit "-A"
        // (the fraction is dropped and the sign moves into the unit), -500 stays in milliamps as
        // "500" at the higher y 35, and 99 stays "99" mA at y 40.
        String[][] cases = {
                {"-12345", "12@31,40 -A@31,64"},
                {"2000", "2@31,40 A@31,64"},
                {"-500", "500@31,35 -mA@31,64"},
                {"99", "99@31,40 mA@31,64"},
        };
        for (String[] c : cases) {
            sample.setText(c[0]);
            // The sample is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], lastDrawing(canvas));
        }
        // After the last case ("99"), the value text size is 50.
        assertEquals(50f, canvas.getDrawnTextEvent(canvas.getTextHistoryCount() - 2).paint.getTextSize(), 0f);
        int drawn = canvas.getTextHistoryCount();
        // Neither an empty field nor a lone minus sign adds text draws, so the preview keeps its
        // previous drawing.
        sample.setText("");
        sample.setText("-");
        assertEquals(drawn, canvas.getTextHistoryCount());
    }

    @Test
    public void theSeekBarStoresTheSizeAndBothDrawingsTakeIt() {
        MainActivity activity = launch();
        // The service is created before the bar moves, so its paint has to pick up the change
        // after creation.
        service running = Robolectric.buildService(service.class).create().get();
        ((SeekBar) activity.findViewById(R.id.sb1)).setProgress(8);
        // Progress 8 stores 53 under textSize1 and shows it in the matching field e1.
        assertEquals(53, sp.getInt("textSize1", 0));
        assertEquals("53", ((EditText) activity.findViewById(R.id.e1)).getText().toString());
        ShadowCanvas canvas = shadowOf(activity.canvas);
        assertEquals(53f, canvas.getDrawnTextEvent(canvas.getTextHistoryCount() - 2).paint.getTextSize(), 0f);
        assertEquals(53f, running.textPaint3.getTextSize(), 0f);
    }

    /**
     * Sets the text, then sends only an ENTER key-down, the event on which the fields store their
     * value.
     */
    private static void enter(EditText field, String text) {
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void typedValuesAreStoredOnEnterOnlyWhenInRange() {
        MainActivity activity = launch();
        EditText size = activity.findViewById(R.id.e2), spacing = activity.findViewById(R.id.e3);
        // 46 is above the 35~45 range, so a toast shows, the field reverts to 40 and textSize
        // keeps its default of 40.
        enter(size, "46");
        assertEquals("请输入35~45的整数", ShadowToast.getTextOfLatestToast());
        assertEquals("40", size.getText().toString());
        assertEquals(40, sp.getInt("textSize", 40));

        // A typed spacing of 7 moves seek bar sb3 to 7 but stores -3, 10 below the typed value.
        enter(spacing, "7");
        assertEquals(-3, sp.getInt("textSpacing", 0));
        assertEquals(7, ((SeekBar) activity.findViewById(R.id.sb3)).getProgress());

        // An empty entry stores nothing and shows no toast; the count is still the single toast
        // from the size check.
        enter(spacing, "");
        assertEquals(-3, sp.getInt("textSpacing", 0));
        assertEquals(1, ShadowToast.shownToastCount());
    }
}

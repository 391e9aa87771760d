/*
 * Checks the clock activity under Robolectric on a landscape phone screen, with time zone, locale
 * and wall clock fixed in setUp so digit images and date text are predictable. Each test starts
 * the activity and drives it by clicks, touch events, battery broadcasts or settings changes. It
 * then advances the main looper with idle so scheduled work runs, and reads the screen back
 * through the static helpers. RunClock reuses image, digits, text and battery, so they are
 * package-visible.
 */
package com.talrodor.minimalismclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class MainActivityTest {
    /**
     * The Robolectric application, used for package manager and content resolver lookups.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // at() reads ZoneId.systemDefault(), so the zone must be set before it runs; fixing zone
        // and locale keeps strings like "Fri AM" independent of the host.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        Locale.setDefault(Locale.US);
        // 21:41:07 shows as 21:41 in 24-hour mode ("ln2 rn1 ln4 rn1") and as 09:41 in 12-hour mode
        // ("ln0 rn9 ln4 rn1").
        at("2026-03-05T21:41:07");
    }

    /**
     * Converts a local date-time in the default zone to epoch millis; for example
     * 2026-03-05T21:41:07 in Asia/Shanghai (UTC+8) is 13:41:07 UTC that day.
     */
    private static void at(String localTime) {
        SystemClock.setCurrentTimeMillis(
                LocalDateTime.parse(localTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    /**
     * Runs everything due on the main looper within millis of simulated time; idle(0) runs only
     * work already queued, such as a delivered broadcast.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static MainActivity start() {
        // setup takes the activity through create, start, postCreate and resume and makes it
        // visible, so views have their final layout.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String image(Activity activity, int id) {
        // Reads the resource id the drawable was loaded from, so checks compare image resource
        // names rather than pixels.
        int res = shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
        return activity.getResources().getResourceEntryName(res);
    }

    /** The four digit images' names, hour tens to minute ones; the start prints them too. */
    static String digits(Activity activity) {
        return image(activity, R.id.imageView1) + " " + image(activity, R.id.imageView2) + " "
                + image(activity, R.id.imageView3) + " " + image(activity, R.id.imageView4);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(Activity activity, int id) {
        // Throws ClassCastException if the view's background is not a plain ColorDrawable.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /** Sends the sticky battery broadcast a phone sends; the start sends one too. */
    static void battery(int level, int scale, int temperature, int status) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    /** Digit height in dp, which tells the three layouts apart. */
    private static int digitHeight(Activity activity) {
        // Layout params hold pixels; dividing by density gives dp, so at xxhdpi (density 3) a 540
        // px height reads as 180.
        return Math.round(activity.findViewById(R.id.imageView1).getLayoutParams().height
                / activity.getResources().getDisplayMetrics().density);
    }

    @Test
    public void launcherOpensLayoutForScreenAndKeepsScreenOn() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity phone = start();
        assertEquals(180, digitHeight(phone));
        assertTrue((phone.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // New qualifiers apply to activities started afterwards; the three screens must give 180,
        // 140 and 400 dp digits.
        RuntimeEnvironment.setQualifiers("w800dp-h480dp-land-mdpi");
        assertEquals(140, digitHeight(start()));
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land-mdpi");
        assertEquals(400, digitHeight(start()));
    }

    @Test
    public void clockFollowsTwelveOrTwentyFourHoursAndTheme() {
        ContentResolver resolver = context.getContentResolver();
        Settings.System.putString(resolver, Settings.System.TIME_12_24, "24");
        MainActivity activity = start();
        // Digits are read only after looper time has passed, so work posted during start has run.
        idle(900);
        assertEquals("ln2 rn1 ln4 rn1", digits(activity));

        Settings.System.putString(resolver, Settings.System.TIME_12_24, "12");
        activity = start();
        idle(900);
        assertEquals("ln0 rn9 ln4 rn1", digits(activity));
        // In 12-hour mode the centre tap keeps 09:41 but switches from the "ln/rn" image set to
        // the "l0/r0" set, so the theme chooses the digit images.
        activity.findViewById(R.id.layoutCenter).performClick();
        idle(900);
        assertEquals("l00 r09 l04 r01", digits(activity));
    }

    @Test
    public void dateLineIsRefreshedAtNoonAndMidnight() {
        // Two seconds before noon; 3000 ms of idling crosses it and the suffix must flip from AM
        // to PM without a restart.
        at("2026-03-06T11:59:58");
        MainActivity activity = start();
        assertEquals("03月06日   Fri AM", text(activity, R.id.tv_date));
        idle(3000);
        assertEquals("03月06日   Fri PM", text(activity, R.id.tv_date));

        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        // Crossing midnight must change day, weekday and suffix together; the AM/PM suffix is
        // shown even in 24-hour mode.
        at("2026-03-06T23:59:58");
        activity = start();
        assertEquals("03月06日   Fri PM", text(activity, R.id.tv_date));
        idle(3000);
        assertEquals("03月07日   Sat AM", text(activity, R.id.tv_date));
    }

    @Test
    public void batteryLineShowsLevelTemperatureAndState() {
        // Level 114 of scale 200 gives 57%; temperature is in tenths of a degree, so 312 shows as
        // 31.2℃.
        battery(114, 200, 312, BatteryManager.BATTERY_STATUS_CHARGING);
        MainActivity activity = start();
        assertEquals("电池: 57%  31.2℃  充电中", text(activity, R.id.tv_battery));
        battery(100, 100, 305, BatteryManager.BATTERY_STATUS_FULL);
        idle(0);
        assertEquals("电池: 100%  30.5℃  充电完成", text(activity, R.id.tv_battery));
        battery(8, 100, 250, BatteryManager.BATTERY_STATUS_DISCHARGING);
        idle(0);
        // Discharging has no status word, but the separating two spaces stay.
        assertEquals("电池: 8%  25.0℃  ", text(activity, R.id.tv_battery));
    }

    @Test
    public void topTapHidesAndShowsBatteryLineAndVibrates() {
        MainActivity activity = start();
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        View top = activity.findViewById(R.id.layoutTop);
        top.performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_battery).getVisibility());
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
        // The pause outlasts the 30 ms vibration, so the next isVibrating check reflects the
        // second tap.
        idle(100);
        top.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_battery).getVisibility());
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void colonTapStopsAndRestartsBlinking() {
        MainActivity activity = start();
        // The blink animation is only checked after some looper time, once it has started.
        idle(100);
        ImageView colon = activity.findViewById(R.id.imagePoint);
        Animation blink = colon.getAnimation();
        assertTrue(blink.hasStarted());
        assertFalse(blink.hasEnded());
        colon.performClick();
        assertTrue(blink.hasEnded());
        assertEquals("已停止闪烁", ShadowToast.getTextOfLatestToast());
        colon.performClick();
        idle(100);
        assertTrue(blink.hasStarted());
        assertFalse(blink.hasEnded());
        assertEquals("已开始闪烁", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void centreTapSwapsThemeAndQuickSecondTapCloses() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View centre = activity.findViewById(R.id.layoutCenter);
        centre.performClick();
        assertEquals(Color.rgb(240, 240, 240), background(activity, R.id.bg));
        assertEquals(Color.rgb(240, 240, 240), background(activity, R.id.bg_time));
        assertEquals("point2", image(activity, R.id.imagePoint));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imagePoint).getVisibility());
        assertEquals("双击退出", ShadowToast.getTextOfLatestToast());
        // A tap 1000 ms after the first only swaps the theme back; a tap 500 ms after that one
        // closes the activity, so the double-tap window is under 1000 ms.
        idle(1000);
        centre.performClick();
        assertEquals(Color.BLACK, background(activity, R.id.bg));
        assertEquals(Color.BLACK, background(activity, R.id.bg_time));
        assertEquals("point", image(activity, R.id.imagePoint));
        assertFalse(activity.isFinishing());
        idle(500);
        centre.performClick();
        assertTrue(activity.isFinishing());
        String shown = digits(activity);
        // After destroy, moving the clock and idling must leave the digits unchanged, showing that
        // no tick updates the destroyed activity's views.
        controller.pause().stop().destroy();
        at("2026-03-05T21:52:00");
        idle(900);
        assertEquals(shown, digits(activity));
    }

    @Test
    public void longPressOnCentreShowsAuthorToastWithoutThemeSwap() {
        MainActivity activity = start();
        View centre = activity.findViewById(R.id.layoutCenter);
        long down = SystemClock.uptimeMillis();
        // Down and up 1000 ms apart make a long press: the test expects the author toast and no
        // theme swap.
        centre.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(1000);
        centre.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idle(100);
        assertEquals("酷安用户：示例作者 开发", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.BLACK, background(activity, R.id.bg));
    }

    @Test
    public void bottomTapHidesDateAndShowsItAgainUpToDate() {
        MainActivity activity = start();
        View bottom = activity.findViewById(R.id.layoutBottom);
        bottom.performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_date).getVisibility());
        // The date changes while hidden; showing it again must display the new date rather than
        // the stale text.
        at("2026-03-08T10:00:00");
        bottom.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_date).getVisibility());
        assertEquals("03月08日   Sun AM", text(activity, R.id.tv_date));
    }
}

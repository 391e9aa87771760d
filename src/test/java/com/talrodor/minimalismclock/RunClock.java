package com.talrodor.minimalismclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;

/**
 * The start: Robolectric plays the phone. It sends the battery broadcast a phone sends, launches
 * the manifest's launcher activity on a landscape phone screen at the current time, lets the clock
 * tick, prints what the screen shows and writes it to target/screen.png.
 * Run it with: mvn -q test -Dtest=RunClock
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunClock {
    @Test
    public void run() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Context context = RuntimeEnvironment.getApplication();
        MainActivityTest.battery(57, 100, 312, BatteryManager.BATTERY_STATUS_CHARGING);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        System.out.println(MainActivityTest.text(activity, R.id.tv_battery));
        System.out.println(MainActivityTest.text(activity, R.id.tv_date));
        System.out.println(MainActivityTest.digits(activity));

        // A phone stamps each frame with its time, which the colon's blink reads. Robolectric runs
        // the blink for one half-cycle only and leaves it at its transparent end, so the first
        // frame drawn here starts it transparent and a second one, 500 ms on, is at full alpha.
        View decor = activity.getWindow().getDecorView();
        Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (long frame : new long[]{0, 500}) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis() + frame);
            decor.draw(new Canvas(screen));
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("target/screen.png " + screen.getWidth() + "x" + screen.getHeight());
    }
}

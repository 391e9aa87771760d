/*
 * Shows a full-screen landscape clock. The hour and minute digits are drawable images swapped on
 * each tick, with a blinking colon image, a date line and a battery line. onCreate picks a layout
 * by screen size, sets the window flags, registers the battery receiver, starts the repeating
 * runnable and the colon animation, and wires the tap handlers. The runnable reposts itself
 * through mHandler every 900 ms and reads timeFormat and blackTheme, which onCreate and the tap
 * handlers set. Taps toggle the battery and date visibility, the colon blinking and a black or
 * light theme, and two center taps within 900 ms close the activity.
 */
package com.talrodor.minimalismclock;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity {
    /**
     * img1 to img4 show the hour tens, hour ones, minute tens and minute ones digits, in the order
     * the runnable fills them; imgPoint is the colon.
     */
    private ImageView img1, img2, img3, img4, imgPoint;
    private RelativeLayout bg, layoutTop, layoutCenter, layoutBottom;
    private LinearLayout bg_time;
    /**
     * Set once in onCreate from the system 12/24 setting; the runnable slices its output at fixed
     * character positions, so any new pattern must keep two-digit hours at positions 0–1 and
     * minutes at 3–4.
     */
    SimpleDateFormat timeFormat;
    /**
     * Pattern holds month, day, weekday and the AM/PM marker; because of the marker, the date text
     * changes at noon as well as at midnight, and the runnable refreshes it at both.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日   E a");
    private TextView tvBattery, tvDate;
    private Handler mHandler = new Handler();
    /**
     * Holds only the toast from the stop-blinking tap, so a later tap can cancel it; the other
     * handlers show their toasts without storing them.
     */
    Toast toast;
    /**
     * Each flag is toggled by a tap handler; blackTheme starts true and is read on every tick to
     * choose the digit image set.
     */
    boolean batteryHidden = false, blinkStopped = false, dateHidden = false, blackTheme = true;
    /**
     * The date last written to tvDate.
     */
    Date time1 = new Date(System.currentTimeMillis());
    /**
     * Time in milliseconds of the last center tap that counted as a single tap; starting at 0
     * makes the first tap always count as a single tap.
     */
    private long firstClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Example: 854x480 pixels gets the small layout; 1280x720 fails this test and isPad's
        // diagonal decides between the pad and default layouts.
        if (width <= 860 && height <= 480) {
            setContentView(R.layout.s480_800);
        } else if (isPad()) {
            setContentView(R.layout.pad);
        } else {
            setContentView(R.layout.defaultlayout);
        }
        img1 = findViewById(R.id.imageView1);
        img2 = findViewById(R.id.imageView2);
        img3 = findViewById(R.id.imageView3);
        img4 = findViewById(R.id.imageView4);
        imgPoint = findViewById(R.id.imagePoint);
        img1.setAdjustViewBounds(true);
        img2.setAdjustViewBounds(true);
        img3.setAdjustViewBounds(true);
        img4.setAdjustViewBounds(true);
        imgPoint.setAdjustViewBounds(true);
        tvBattery = findViewById(R.id.tv_battery);
        tvDate = findViewById(R.id.tv_date);
        layoutTop = findViewById(R.id.layoutTop);
        layoutCenter = findViewById(R.id.layoutCenter);
        layoutBottom = findViewById(R.id.layoutBottom);
        bg = findViewById(R.id.bg);
        bg_time = findViewById(R.id.bg_time);
        // Captured by the listeners below, each of which vibrates for 30 ms as tap feedback.
        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lets the clock show over the lock screen and turn the screen on, while the flag above
        // keeps it on as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Hides the navigation and status bars; with sticky immersive mode, a swipe reveals them
        // only briefly before they hide again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state at
        // once and tvBattery is filled before any change occurs; onDestroy unregisters it.
        registerReceiver(batterystatus, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The first tick runs only after onCreate returns, so timeFormat is already
        // assigned below by the time the runnable reads it.
        mHandler.postDelayed(runnable, 900);
        // The alpha goes from 1 to 0 in 500 ms and then reverses, giving one blink every 1000 ms.
        // The colon blinks from the start; the tap handlers stop and restart it.
        Animation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(500);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        imgPoint.startAnimation(alphaAnimation);
        // Net result: "24" gives HH (00–23), and any other value, including null or "12", reaches
        // the final else and gives hh (01–12); the first if's assignment is always replaced by the
        // second statement.
        String value = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24);
        if (value != null && value.equals("12"))
            timeFormat = new SimpleDateFormat("hh:mm:ss");
        if (value != null && value.equals("24"))
            timeFormat = new SimpleDateFormat("HH:mm:ss");
        else
            timeFormat = new SimpleDateFormat("hh:mm:ss");
        tvDate.setText(dateFormat.format(time1));
        // INVISIBLE keeps the hidden battery text's space, so the layout does not shift.
        layoutTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                batteryHidden = !batteryHidden;
                if (batteryHidden) {
                    tvBattery.setVisibility(View.INVISIBLE);
                } else {
                    tvBattery.setVisibility(View.VISIBLE);
                }
                vibrator.vibrate(30);
            }
        });
        imgPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blinkStopped = !blinkStopped;
                if (blinkStopped) {
                    // After the previous toast is cancelled, the null check always passes, so each
                    // tap replaces any showing message instead of queueing behind it.
                    alphaAnimation.cancel();
                    if (toast != null) {
                        toast.cancel();
                        toast = null;
                    }
                    if (toast == null) {
                        toast = Toast.makeText(getApplicationContext(), "已停止闪烁", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else {
                    // startAnimation runs the same Animation object again from its start, so the
                    // blink resumes at full alpha.
                    imgPoint.startAnimation(alphaAnimation);
                    if (toast != null) {
                        toast.cancel();
                        toast = null;
                    }
                    if (toast == null) {
                        Toast.makeText(getApplicationContext(), "已开始闪烁", Toast.LENGTH_SHORT).show();
                    }
                }
                vibrator.vibrate(30);
            }
        });
        layoutCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(30);
                // Example: with firstClick at 10000, a tap at 10500 gives 500, not over 900, so
                // the activity finishes; a tap at 11200 gives 1200 and toggles the theme instead.
                long secondClick = System.currentTimeMillis();
                // The first tap of a double tap always toggles the theme before the second tap
                // closes the activity, because the gap cannot be known until the second tap
                // arrives.
                if (secondClick - firstClick > 900) {
                    if (toast != null) {
                        toast.cancel();
                        toast = null;
                    }
                    if (toast == null)
                        Toast.makeText(getApplicationContext(), "双击退出", Toast.LENGTH_SHORT).show();
                    // The background and colon change at once, but the digit images switch sets
                    // only on the next tick, up to 900 ms later.
                    blackTheme = !blackTheme;
                    if (blackTheme) {
                        imgPoint.setImageResource(R.drawable.point);
                        imgPoint.setVisibility(View.VISIBLE);
                        // Only the black branch restarts the colon animation; the light branch
                        // just swaps the colon image and leaves any running animation as it is.
                        imgPoint.startAnimation(alphaAnimation);
                        bg.setBackgroundColor(Color.rgb(0, 0, 0));
                        bg_time.setBackgroundColor(Color.rgb(0, 0, 0));
                    } else {
                        imgPoint.setImageResource(R.drawable.point2);
                        imgPoint.setVisibility(View.VISIBLE);
                        bg.setBackgroundColor(Color.rgb(240, 240, 240));
                        bg_time.setBackgroundColor(Color.rgb(240, 240, 240));
                    }
                    // Only taps that toggled the theme update firstClick, so the next tap is
                    // measured against the last toggle.
                    firstClick = secondClick;
                } else
                    finish();
            }
        });
        layoutCenter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                if (toast == null) {
                    Toast.makeText(getApplicationContext(), "酷安用户：示例作者 开发", Toast.LENGTH_SHORT).show();
                }
                // Returning true consumes the long press, so the click listener does not also fire
                // and toggle the theme.
                return true;
            }
        });
        // Showing the date again reformats the current date so that it is not stale.
        layoutBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateHidden = !dateHidden;
                if (dateHidden) {
                    tvDate.setVisibility(View.INVISIBLE);
                } else {
                    tvDate.setVisibility(View.VISIBLE);
                    time1 = new Date(System.currentTimeMillis());
                    tvDate.setText(dateFormat.format(time1));
                }
                vibrator.vibrate(30);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Without this, the runnable would keep reposting itself and touching the views of a
        // destroyed activity.
        mHandler.removeCallbacks(runnable);
        // Pairs with registerReceiver in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(batterystatus);
        super.onDestroy();
    }
    /**
     * One tick formats the current time, splits it into four digit characters, refreshes the date
     * at noon and midnight, and sets each digit view's image from the set that blackTheme selects.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            Date date = new Date(System.currentTimeMillis());
            // Reposting before the work keeps the chain going on every tick; 900 ms, under one
            // second, makes a minute change show within about a second.
            mHandler.postDelayed(runnable, 900);
            // Example: "14:07:33" gives hourTens "1", hourOnes "4", minuteTens "0" and minuteOnes
            // "7"; index 2 is the colon and is skipped.
            String hourTens = timeFormat.format(date).substring(0, 1);
            String hourOnes = timeFormat.format(date).substring(1, 2);
            String minuteTens = timeFormat.format(date).substring(3, 4);
            String minuteOnes = timeFormat.format(date).substring(4, 5);
            // In 24-hour mode this matches at midnight and at noon; in 12-hour mode hh shows 12 at
            // both, so "12:00" matches both and "00:00" never does. It fires on each tick during
            // that minute.
            if (timeFormat.format(date).substring(0, 5).equals("00:00") || timeFormat.format(date).substring(0, 5).equals("12:00")) {
                time1 = new Date(System.currentTimeMillis());
                tvDate.setText(dateFormat.format(time1));
            }
            // Tens digits use the left-hand images and ones digits the right-hand ones; ln and rn
            // images form the black set, and l0 and r0 images form the light set.
            if (blackTheme) {
                // Only 0 to 2 can occur here, and only 0 or 1 in 12-hour mode, since hh runs
                // 01–12.
                switch (hourTens) {
                    case "0":
                        img1.setImageResource(R.drawable.ln0);
                        break;
                    case "1":
                        img1.setImageResource(R.drawable.ln1);
                        break;
                    case "2":
                        img1.setImageResource(R.drawable.ln2);
                        break;
                }
                switch (hourOnes) {
                    case "0":
                        img2.setImageResource(R.drawable.rn0);
                        break;
                    case "1":
                        img2.setImageResource(R.drawable.rn1);
                        break;
                    case "2":
                        img2.setImageResource(R.drawable.rn2);
                        break;
                    case "3":
                        img2.setImageResource(R.drawable.rn3);
                        break;
                    case "4":
                        img2.setImageResource(R.drawable.rn4);
                        break;
                    case "5":
                        img2.setImageResource(R.drawable.rn5);
                        break;
                    case "6":
                        img2.setImageResource(R.drawable.rn6);
                        break;
                    case "7":
                        img2.setImageResource(R.drawable.rn7);
                        break;
                    case "8":
                        img2.setImageResource(R.drawable.rn8);
                        break;
                    case "9":
                        img2.setImageResource(R.drawable.rn9);
                        break;
                }
                // Only 0 to 5 can occur, because minutes run 00–59.
                switch (minuteTens) {
                    case "0":
                        img3.setImageResource(R.drawable.ln0);
                        break;
                    case "1":
                        img3.setImageResource(R.drawable.ln1);
                        break;
                    case "2":
                        img3.setImageResource(R.drawable.ln2);
                        break;
                    case "3":
                        img3.setImageResource(R.drawable.ln3);
                        break;
                    case "4":
                        img3.setImageResource(R.drawable.ln4);
                        break;
                    case "5":
                        img3.setImageResource(R.drawable.ln5);
                        break;
                }
                switch (minuteOnes) {
                    case "0":
                        img4.setImageResource(R.drawable.rn0);
                        break;
                    case "1":
                        img4.setImageResource(R.drawable.rn1);
                        break;
                    case "2":
                        img4.setImageResource(R.drawable.rn2);
                        break;
                    case "3":
                        img4.setImageResource(R.drawable.rn3);
                        break;
                    case "4":
                        img4.setImageResource(R.drawable.rn4);
                        break;
                    case "5":
                        img4.setImageResource(R.drawable.rn5);
                        break;
                    case "6":
                        img4.setImageResource(R.drawable.rn6);
                        break;
                    case "7":
                        img4.setImageResource(R.drawable.rn7);
                        break;
                    case "8":
                        img4.setImageResource(R.drawable.rn8);
                        break;
                    case "9":
                        img4.setImageResource(R.drawable.rn9);
                        break;
                }
            } else {
                // Same digit mapping as the black branch, using the light theme's image set.
                switch (hourTens) {
                    case "0":
                        img1.setImageResource(R.drawable.l00);
                        break;
                    case "1":
                        img1.setImageResource(R.drawable.l01);
                        break;
                    case "2":
                        img1.setImageResource(R.drawable.l02);
                        break;
                }
                switch (hourOnes) {
                    case "0":
                        img2.setImageResource(R.drawable.r00);
                        break;
                    case "1":
                        img2.setImageResource(R.drawable.r01);
                        break;
                    case "2":
                        img2.setImageResource(R.drawable.r02);
                        break;
                    case "3":
                        img2.setImageResource(R.drawable.r03);
                        break;
                    case "4":
                        img2.setImageResource(R.drawable.r04);
                        break;
                    case "5":
                        img2.setImageResource(R.drawable.r05);
                        break;
                    case "6":
                        img2.setImageResource(R.drawable.r06);
                        break;
                    case "7":
                        img2.setImageResource(R.drawable.r07);
                        break;
                    case "8":
                        img2.setImageResource(R.drawable.r08);
                        break;
                    case "9":
                        img2.setImageResource(R.drawable.r09);
                        break;
                }
                switch (minuteTens) {
                    case "0":
                        img3.setImageResource(R.drawable.l00);
                        break;
                    case "1":
                        img3.setImageResource(R.drawable.l01);
                        break;
                    case "2":
                        img3.setImageResource(R.drawable.l02);
                        break;
                    case "3":
                        img3.setImageResource(R.drawable.l03);
                        break;
                    case "4":
                        img3.setImageResource(R.drawable.l04);
                        break;
                    case "5":
                        img3.setImageResource(R.drawable.l05);
                        break;
                }
                switch (minuteOnes) {
                    case "0":
                        img4.setImageResource(R.drawable.r00);
                        break;
                    case "1":
                        img4.setImageResource(R.drawable.r01);
                        break;
                    case "2":
                        img4.setImageResource(R.drawable.r02);
                        break;
                    case "3":
                        img4.setImageResource(R.drawable.r03);
                        break;
                    case "4":
                        img4.setImageResource(R.drawable.r04);
                        break;
                    case "5":
                        img4.setImageResource(R.drawable.r05);
                        break;
                    case "6":
                        img4.setImageResource(R.drawable.r06);
                        break;
                    case "7":
                        img4.setImageResource(R.drawable.r07);
                        break;
                    case "8":
                        img4.setImageResource(R.drawable.r08);
                        break;
                    case "9":
                        img4.setImageResource(R.drawable.r09);
                        break;
                }
            }

        }
    };

    /**
     * Estimates the physical diagonal in inches as sqrt((widthPixels/xdpi)^2 +
     * (heightPixels/ydpi)^2). Example: 2560x1600 at 320 dpi on both axes gives 8 and 5 inches,
     * sqrt(89) ≈ 9.43, so it counts as a pad.
     */
    private boolean isPad() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // The int pixel count divided by the float dpi is float division, so fractional inches are
        // kept.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        return screenInches >= 6.9;
    }

    /**
     * Builds the battery line from each ACTION_BATTERY_CHANGED broadcast: the level as a whole
     * percent, the temperature in degrees with one decimal, and a charging or full label.
     */
    private BroadcastReceiver batterystatus = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius; for example, 312 is printed
            // below as 31.2 using the quotient and remainder by 10.
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            // Casting level to float before dividing avoids integer division, which would give 0
            // for any level below scale.
            float percent = (float) level / scale * 100;
            String percentText = Float.toString(percent);
            // Cutting the text at the dot truncates rather than rounds: 57.9 becomes "57".
            String power = percentText.substring(0, percentText.indexOf("."));
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);//获取充电状态
            // Stays empty for statuses other than charging or full, such as discharging or
            // unknown, so the line then ends after the temperature.
            String statusString = "";
            if (status == BatteryManager.BATTERY_STATUS_CHARGING)
                statusString = "充电中";
            else {
                if (status == BatteryManager.BATTERY_STATUS_FULL)
                    statusString = "充电完成";
            }
            // Example: level 57, scale 100, temperature 312 and status charging give the percent
            // 57, then 31.2℃, then the charging label.
            tvBattery.setText("电池: " + power + "%" +"  "+temperature / 10 + "." + temperature % 10 + "℃" + "  " + statusString);
        }
    };
}

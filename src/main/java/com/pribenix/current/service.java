/*
 * Runs as a foreground service that once a second reads the battery's instantaneous current,
 * scales and signs it by the user's preferences, and shows it as both the text and a drawn 64×64
 * small icon of one ongoing notification. onCreate loads the flags and builds the paints.
 * onStartCommand starts the repeating runnable and promotes the service under the same
 * notification id that refreshData re-posts, so each update replaces that notification.
 * onSharedPreferenceChanged copies changed settings into the fields and paints that the next tick
 * uses, and onDestroy stops both the loop and the listener.
 */
package com.pribenix.current;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextPaint;
import android.widget.RemoteViews;

import java.util.Locale;

public class service extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    Canvas canvas;
    TextPaint textPaint1, textPaint2, textPaint3; //画笔
    NotificationManager notificationManager;
    Notification.Builder builder;
    int current;
    BatteryManager batteryManager;
    Bitmap bitmap;
    boolean isMA;
    boolean isNegative;
    boolean isTopNoti;
    boolean isHideNoti;
    SharedPreferences sp;
    /**
     * Created while the service object is built on the main thread, so it posts to the main
     * looper.
     */
    Handler handler = new Handler();
    /**
     * Reads and posts the current, then schedules itself again 1000 ms later, giving one update
     * per second until onDestroy removes it.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            refreshData();
            handler.postDelayed(this, 1000);
        }
    };
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Builds the notification for one reading. It creates the builder and channel only once, then
     * on every call updates the text, redraws the bitmap and uses it as the small icon.
     */
    public Notification notification(long current)
    {
        // The builder, the channel and the layout choice are made only on the first call; later
        // calls reuse them and change only the per-reading fields.
        if (builder == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(service.this, "current");
                // Channel "current" is created with lights, badge, vibration and sound off, and
                // hidden on the lock screen.
                NotificationChannel notificationChannel = new NotificationChannel("current", "当前电流", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    notificationChannel.setAllowBubbles(false);
                }
                notificationChannel.enableLights(false);
                notificationChannel.setShowBadge(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
                }
            } else {
                // Before Android 8 there are no channels, so the same quiet settings go on the
                // builder itself.
                builder = new Notification.Builder(service.this);
                builder.setPriority(Notification.PRIORITY_DEFAULT
                );
                builder.setVibrate(null);
                builder.setSound(null);
                builder.setLights(0, 0, 0);
            }
            builder.setOngoing(true);
            // The custom layout choice is read here with a default of true, so it is fixed by the
            // first notification built.
            if (sp.getBoolean("isHideNoti",true)) {
                builder.setContent(new RemoteViews(getPackageName(), R.layout.noti));
            }
        }
        // The content text always says mA, whatever isMA is set to.
        builder.setContentText(current + "mA");
        drawCurrentText(current);//触发重绘
        builder.setSmallIcon(Icon.createWithBitmap(bitmap));
        // With isTopNoti on, the timestamp is set to now on each build; otherwise the builder
        // keeps its earlier time.
        if (isTopNoti) {
            builder.setWhen(System.currentTimeMillis());
        }
        return builder.build();
    }

    public void refreshData()
    {
        // BatteryManager reports this property in microamperes. Without isMA the value is divided
        // by 1000, so -450000 becomes -450, and isNegative then flips it to 450.
        current = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);//电池瞬时电流
        if (!isMA) {
            current /= 1000;//转换单位
        }
        if (isNegative) {
            current = -current;
        }
        // Id 999 matches startForeground, so each tick replaces the foreground notification
        // instead of adding another.
        notificationManager.notify(999, notification(current));
    }
    /**
     * Does the same drawing as the activity's preview, but on the service's own bitmap and without
     * a view; notification turns the bitmap into the icon.
     */
    public void drawCurrentText(long current)
    {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);//清空画布
        int currentAbs = (int) Math.abs(current);
        String ampUnit;//单位为A时的单位文字
        String currentAbsStr = String.valueOf(currentAbs);//读数强制取整
        //如果超过4位数，则强制取整
        String currentStr = String.format(Locale.getDefault(),currentAbs <= 9999 ? currentAbs <= 99 ? "%.2f" : "%.1f" : "%.0f", currentAbs / 1000f);//换算为A，电流值越大保留的小数位越少
        if (currentStr.startsWith("0.")) {
            currentStr = currentStr.replace("0.", ".");
        }
        if (currentStr.endsWith(".0")) {
            currentStr = currentStr.replace(".0", "");//去掉结尾的.0(如果有)
        }
        if (current < 0) {
            ampUnit = "-A";
        } else {
            ampUnit = "A";
        }
        if (currentAbs > 999) {
            canvas.drawText(currentStr, 31, 40, textPaint3);//绘制文字，中央显示
            canvas.drawText(ampUnit, 31, 64, textPaint2);
        }
        else {
            if (currentAbs > 99) {
                canvas.drawText(currentAbsStr, 31, 35, textPaint1);
                canvas.drawText(current < 0 ? "-mA" : "mA", 31, 64, textPaint2);
            } else {
                canvas.drawText(currentAbsStr, 31, 40, textPaint3);
                canvas.drawText(current < 0 ? "-mA" : "mA", 31, 64, textPaint2);
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
        sp = getSharedPreferences("sp",MODE_PRIVATE);
        sp.registerOnSharedPreferenceChangeListener(this);
        isMA = sp.getBoolean("isMA",false);
        isNegative = sp.getBoolean("isNegative",false);
        isTopNoti = sp.getBoolean("isTopNoti",false);
        isHideNoti = sp.getBoolean("isHideNoti",false);
        bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        textPaint1 = new TextPaint();
        textPaint1.setAntiAlias(true);//抗锯齿
        textPaint1.setTextSize(sp.getInt("textSize",40));
        textPaint1.setTypeface(Typeface.DEFAULT_BOLD);//文字字体设置
        textPaint1.setTextAlign(Paint.Align.CENTER);//文字居中
        textPaint1.setStyle(Paint.Style.FILL);//画笔风格设为填充
        textPaint1.setFakeBoldText(true);//粗体显示
        textPaint1.setSubpixelText(true);//强制开启亚像素位置定位
        textPaint1.setLetterSpacing(sp.getInt("textSpacing",0) / 100f);
        textPaint2 = new TextPaint();
        textPaint2.setAntiAlias(true);
        textPaint2.setTextSize(27);
        textPaint2.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint2.setTextAlign(Paint.Align.CENTER);
        textPaint2.setStyle(Paint.Style.FILL);
        textPaint2.setFakeBoldText(true);
        textPaint2.setSubpixelText(true);
        textPaint3 = new TextPaint();
        textPaint3.setAntiAlias(true);//抗锯齿
        textPaint3.setTextSize(sp.getInt("textSize1",50));
        textPaint3.setTypeface(Typeface.DEFAULT_BOLD);//文字字体设置
        textPaint3.setTextAlign(Paint.Align.CENTER);//文字居中
        textPaint3.setStyle(Paint.Style.FILL);//画笔风格设为填充
        textPaint3.setFakeBoldText(true);//粗体显示
        textPaint3.setSubpixelText(true);//强制开启亚像素位置定位
        textPaint3.setLetterSpacing(sp.getInt("textSpacing",0) / 100f);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Removing the runnable before posting it keeps a single update loop when the service is
        // started again.
        handler.removeCallbacks(runnable);
        handler.post(runnable);
        // Promotes the service at once using the stored current, which is 0 on the first start.
        // The tick posted just above replaces that notification with a real reading shortly after.
        startForeground(999, notification(current));
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        handler.removeCallbacks(runnable);
        sp.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Reloads isMA, isNegative, isTopNoti and the paint sizes and spacing on any key change, and
     * the next tick uses them; isHideNoti is not reloaded here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        isMA = prefs.getBoolean("isMA",false);
        isNegative = prefs.getBoolean("isNegative",false);
        isTopNoti = sp.getBoolean("isTopNoti",false);
        textPaint1.setTextSize(prefs.getInt("textSize",40));
        textPaint1.setLetterSpacing(prefs.getInt("textSpacing",0) / 100f);
        textPaint3.setTextSize(prefs.getInt("textSize1",50));
        textPaint3.setLetterSpacing(prefs.getInt("textSpacing",0) / 100f);
    }
}

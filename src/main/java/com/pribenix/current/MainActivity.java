/*
 * Shows a settings screen for the current readout, with a live preview of how a typed current
 * value will be drawn on a 64×64 bitmap. Each slider, text box and switch writes its value into
 * the shared preference file "sp". The preference listener then copies the text sizes and spacing
 * into the paints and redraws the preview, and the background service reads the same keys.
 * onCreate also asks for an exemption from battery optimization and for notification permission on
 * newer systems. It then starts the service either at once or from onRequestPermissionsResult once
 * the permission question is settled.
 */
package com.pribenix.current;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * One 64×64 bitmap is reused by every redraw; canvas draws into it and imageView displays it.
     */
    Bitmap bitmap;
    Canvas canvas;
    ImageView imageView;
    private  TextPaint textPaint1,textPaint2,textPaint3; //画笔：100~999的电流值 单位 其余电流值
    private SharedPreferences sp;
    /**
     * Runs after any key in "sp" changes, pushing the stored sizes and spacing into the paints
     * before redrawing the preview. It is held in a field because SharedPreferences keeps only a
     * weak reference to registered listeners, so an inline lambda could be collected and stop
     * firing. It uses textPaint1, textPaint3 and imageView, so it must not fire before onCreate
     * has built them.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> {
        textPaint1.setTextSize(prefs.getInt("textSize",40));
        textPaint1.setLetterSpacing(prefs.getInt("textSpacing",0) / 100f);
        textPaint3.setTextSize(prefs.getInt("textSize1",50));
        textPaint3.setLetterSpacing(prefs.getInt("textSpacing",0) / 100f);
        drawCurrentText();
    };
    EditText editText;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The system prompt opens only when the app is not already exempt, so once the user allows
        // it the prompt does not return on later launches.
        if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())){
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:"+getPackageName()));
            startActivity(intent);
        }
        sp = getSharedPreferences("sp",MODE_PRIVATE);
        // The listener is registered before the paints exist, but it runs only on later preference
        // writes, and the widgets below make those writes after the paints and imageView are set.
        sp.registerOnSharedPreferenceChangeListener(listener);
        setContentView(R.layout.main);
        bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        textPaint1 = new TextPaint();
        textPaint1.setAntiAlias(true);//抗锯齿
        textPaint1.setTextSize(sp.getInt("textSize",40));
        textPaint1.setTypeface(Typeface.DEFAULT_BOLD);//文字字体设置
        textPaint1.setTextAlign(Paint.Align.CENTER);//文字居中
        textPaint1.setStyle(Paint.Style.FILL);//画笔风格设为填充
        textPaint1.setColor(Color.WHITE);
        textPaint1.setFakeBoldText(true);//粗体显示
        textPaint1.setSubpixelText(true);//强制开启亚像素位置定位
        // Spacing is stored as a whole number and divided by 100, so a stored -6 gives a letter
        // spacing of -0.06 em.
        textPaint1.setLetterSpacing(sp.getInt("textSpacing",0) / 100f);
        textPaint2 = new TextPaint();
        textPaint2.setAntiAlias(true);
        // The unit line always uses a fixed size of 27, while the two number paints take their
        // sizes from preferences.
        textPaint2.setTextSize(27);
        textPaint2.setColor(Color.WHITE);
        textPaint2.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint2.setTextAlign(Paint.Align.CENTER);
        textPaint2.setStyle(Paint.Style.FILL);
        textPaint2.setFakeBoldText(true);
        textPaint2.setSubpixelText(true);
        textPaint3 = new TextPaint();
        textPaint3.setAntiAlias(true);//抗锯齿
        textPaint3.setColor(Color.WHITE);
        textPaint3.setTextSize(sp.getInt("textSize1",50));
        textPaint3.setTypeface(Typeface.DEFAULT_BOLD);//文字字体设置
        textPaint3.setTextAlign(Paint.Align.CENTER);//文字居中
        textPaint3.setStyle(Paint.Style.FILL);//画笔风格设为填充
        textPaint3.setFakeBoldText(true);//粗体显示
        textPaint3.setSubpixelText(true);//强制开启亚像素位置定位
        textPaint3.setLetterSpacing(sp.getInt("textSpacing",0) / 100f);
        editText = findViewById(R.id.e);
        // Redraws the preview on every edit of the sample value; drawCurrentText itself ignores
        // text that is empty or is not an int.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                drawCurrentText();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        imageView = findViewById(R.id.iv);
        // This is the first draw of any text already in the box; imageView is looked up before it
        // because drawCurrentText writes to it.
        drawCurrentText();
        EditText e1 = findViewById(R.id.e1);
        SeekBar sb1 = findViewById(R.id.sb1);
        // The size used for readings above 999 and below 100 is kept in "textSize1". The box shows
        // the raw number, while the slider holds it offset by 45, so a stored 50 sets progress 5.
        e1.setText(String.format(Locale.getDefault(),"%d",sp.getInt("textSize1",50)));
        // The progress is set before the change listener is attached, so loading the saved value
        // does not write it back to preferences.
        sb1.setProgress(sp.getInt("textSize1",50) - 45);
        // Both dragging and later setProgress calls land here. The box shows progress + 45, and
        // the preference is written at once, so the preview and the service's paints follow while
        // the thumb moves.
        sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                e1.setText(String.format(Locale.getDefault(),"%d",progress + 45));
                sp.edit().putInt("textSize1",progress + 45).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Stores the final position once more; it matches the last value onProgressChanged
                // wrote.
                sp.edit().putInt("textSize1",seekBar.getProgress() + 45).apply();
            }
            
        });
        e1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Acts only on the Enter key-down event, so the key-up of the same press does not
                // apply the value a second time.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
                    if (e1.getText().length() > 0) {
                        // parseTyped turns text that will not parse into -1, which falls outside
                        // 45–55 and goes to the error branch.
                        int input = parseTyped(e1.getText().toString());
                        if (input >= 45 && input <= 55) {
                            sp.edit().putInt("textSize1", input).apply();
                            // Moving the slider also fires onProgressChanged, which stores the
                            // same value again and rewrites the box with it.
                            sb1.setProgress(input - 45);
                        } else {
                            Toast.makeText(MainActivity.this, "请输入45~55的整数", Toast.LENGTH_SHORT).show();
                            // Puts the last stored size back into the box; for example, typing 60
                            // while 50 is stored shows the toast and restores 50.
                            e1.setText(String.format(Locale.getDefault(), "%d", sp.getInt("textSize1", 50)));
                        }
                    }
                }
                // Returning false leaves the key event unconsumed, so the EditText still handles
                // Enter itself.
                return false;
            }
        });
        EditText e2 = findViewById(R.id.e2);
        SeekBar sb2 = findViewById(R.id.sb2);
        // The size for readings from 100 to 999 lives in "textSize". The box shows it raw and the
        // slider holds value − 35, so a stored 40 gives progress 5.
        e2.setText(String.format(Locale.getDefault(),"%d",sp.getInt("textSize",40)));
        sb2.setProgress(sp.getInt("textSize",40) - 35);
        sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                e2.setText(String.format(Locale.getDefault(),"%d",progress + 35));
                sp.edit().putInt("textSize",progress + 35).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                sp.edit().putInt("textSize",seekBar.getProgress() + 35).apply();
            }
        });
        e2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
                    if (e2.getText().length() > 0) {
                        int input = parseTyped(e2.getText().toString());
                        // Same checks as the size box above, over 35–45, with parse failures again
                        // arriving as -1.
                        if (input >= 35 && input <= 45) {
                            sp.edit().putInt("textSize", input).apply();
                            sb2.setProgress(input - 35);
                        } else {
                            Toast.makeText(MainActivity.this, "请输入35~45的整数", Toast.LENGTH_SHORT).show();
                            e2.setText(String.format(Locale.getDefault(), "%d", sp.getInt("textSize", 40)));
                        }
                    }
                }
                return false;
            }
        });
        EditText e3 = findViewById(R.id.e3);
        SeekBar sb3 = findViewById(R.id.sb3);
        // Spacing is stored as zero or below and shown as stored + 10, both in the box and as
        // slider progress, so a stored -3 appears as 7.
        e3.setText(String.format(Locale.getDefault(),"%d",sp.getInt("textSpacing",0) + 10));
        sb3.setProgress(sp.getInt("textSpacing",0) + 10);
        sb3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                e3.setText(String.format(Locale.getDefault(),"%d",progress));
                // Box and slider show the same 0–10 number. Storing progress − 10 keeps the
                // spacing at or below zero: progress 10 stores 0, and progress 0 stores -10, a
                // letter spacing of -0.1.
                sp.edit().putInt("textSpacing", progress - 10).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                sp.edit().putInt("textSpacing", seekBar.getProgress() - 10).apply();
            }
        });
        e3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
                    if (e3.getText().length() > 0) {
                        int input = parseTyped(e3.getText().toString());
                        // Accepts 0–10 and stores input − 10, the same mapping as the slider; the
                        // -1 from a failed parse is refused here too.
                        if (input >= 0 && input <= 10) {
                            sp.edit().putInt("textSpacing", input - 10).apply();
                            sb3.setProgress(input);
                        } else {
                            Toast.makeText(MainActivity.this, "请输入0~10的整数", Toast.LENGTH_SHORT).show();
                            e3.setText(String.format(Locale.getDefault(), "%d", sp.getInt("textSpacing", 0) + 10));
                        }
                    }
                }
                return false;
            }
        });
        // The switches only write their flags to "sp", and this activity reads them back only to
        // set each switch's initial state. The service's own listener reloads isMA, isNegative and
        // isTopNoti.
        Switch isMa = findViewById(R.id.s);
        isMa.setChecked(sp.getBoolean("isMA",false));
        isMa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                sp.edit().putBoolean("isMA",isChecked).apply();
            }
        });
        Switch isNegative = findViewById(R.id.s1);
        isNegative.setChecked(sp.getBoolean("isNegative",false));
        isNegative.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                sp.edit().putBoolean("isNegative",isChecked).apply();
            }
        });
        Switch isTopNoti = findViewById(R.id.s3);
        isTopNoti.setChecked(sp.getBoolean("isTopNoti",false));
        isTopNoti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                sp.edit().putBoolean("isTopNoti",isChecked).apply();
            }
        });
        Switch isHideNoti = findViewById(R.id.s4);
        // Unlike the other switches, this one defaults to on when nothing is stored.
        isHideNoti.setChecked(sp.getBoolean("isHideNoti",true));
        isHideNoti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked)
            {
                sp.edit().putBoolean("isHideNoti",isChecked).apply();
            }
        });
        // On Android 13 and later with notifications off, this asks for the notification
        // permission and leaves starting the service to onRequestPermissionsResult. Otherwise it
        // starts the service now, as a foreground service from Android 8 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled()){
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},1);
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(MainActivity.this, service.class));
            } else {
                startService(new Intent(MainActivity.this, service.class));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener added in onCreate, so it stops redrawing into the views of a
        // destroyed activity.
        sp.unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroy();
    }

    /**
     * A typed size or spacing; a number too large for an int gives -1, which every range refuses.
     */
    private static int parseTyped(String text)
    {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Reads the sample current in mA from the box, clears the shared bitmap, draws the number with
     * its unit below it, and then hands the bitmap to imageView.
     */
    public void drawCurrentText()
    {
        String text = editText.getText().toString();//获取编辑框的文字
        // An empty box keeps the previous drawing.
        if (text.length() == 0){
            return;
        }
        int current;
        try {
            current = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // A lone minus sign or a number too large for an int also keeps the previous drawing.
            return;
        }
        // CLEAR mode resets every pixel to fully transparent, so the new text is not drawn over
        // the old.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);//清空画布
        int currentAbs = Math.abs(current);
        String ampUnit;//单位为A时的单位文字
        String currentAbsStr = String.valueOf(currentAbs);//读数强制取整
        // Builds the reading in amperes, which only the branch for values above 999 draws. For
        // 1234 the format is %.1f and gives 1.2. For 2000 it gives 2.0, which is trimmed below to
        // 2. For 12345 it uses %.0f and gives 12.
        String currentStr = String.format(Locale.getDefault(),currentAbs <= 9999 ? currentAbs <= 99 ? "%.2f" : "%.1f" : "%.0f", currentAbs / 1000f);//换算为A，电流值越大保留的小数位越少
        if ( currentStr.startsWith( "0.")) {
            currentStr = currentStr.replace("0.", ".");
        }
        if (currentStr.endsWith(".0") ) {
            currentStr = currentStr.replace(".0", "");//去掉结尾的.0(如果有)
        }
        // A negative reading keeps its sign only in the unit text; the number itself is always
        // drawn from the absolute value.
        if (current < 0 ) {
            ampUnit = "-A";
        } else {
            ampUnit = "A";
        }
        // Three layouts share one unit line at y = 64. Above 999, the ampere string is drawn with
        // textPaint3 at y = 40. From 100 to 999, the mA digits are drawn with textPaint1 higher
        // up, at y = 35. From 0 to 99, the mA digits are drawn with textPaint3 at y = 40. x = 31
        // is the horizontal centre because the paints centre-align text.
        if (currentAbs > 999) {
            canvas.drawText(currentStr, 31, 40, textPaint3);//绘制文字，中央显示
            canvas.drawText(ampUnit, 31, 64, textPaint2);
        }
        else {
            if ( currentAbs > 99 ) {
                canvas.drawText(currentAbsStr,31,35,textPaint1);
                canvas.drawText(current < 0 ? "-mA" : "mA",31,64 , textPaint2);
            }
            else {
                canvas.drawText(currentAbsStr, 31, 40, textPaint3);
                canvas.drawText(current < 0 ? "-mA" : "mA",31,64 , textPaint2);
            }
        }
        // Setting the bitmap again makes the view show the newly drawn pixels.
        imageView.setImageBitmap(bitmap);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
    {
        // Checks the notification state again instead of reading grantResults. If notifications
        // are still off, the activity closes without starting the service; otherwise the service
        // starts the same way as in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled()){
            finish();
            return;
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(MainActivity.this, service.class));
            } else {
                startService(new Intent(MainActivity.this, service.class));
            }
        }
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
}

/*
 * Static helpers for common app chores. They read the version code, fit windows to display
 * cutouts, and switch fullscreen by orientation. They also check the CPU type and running
 * processes, validate phone numbers, codes and passwords, encode bitmaps as PNG, and delete
 * outdated downloaded APKs. The methods share no state and can be called in any order.
 */
package com.alranix.quqibg.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the package lookup fails, so callers see 0 instead of an exception.
        return 0;
    }

    public static void enableCutoutMode(Activity activity) {
        try {
            // Window.addExtraFlags is not public API, so it is looked up reflectively
            Method m = Window.class.getMethod("addExtraFlags", int.class);
            m.invoke(activity.getWindow(), 1792);
        } catch (Exception e) {
            LogUtil.logDebug("quqi", "onCreate: addExtraFlags not found");
        }
        // On Android P and later, short-edges mode lets the window draw into the cutout area;
        // older versions rely only on the reflective call above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(attributes);
        }
    }

    public static void updateFullscreen(Configuration newConfig, Window window) {
        // Landscape turns fullscreen on, and every other orientation, including undefined, clears
        // it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LogUtil.logDebug("quqi", "onConfigurationChanged: 现在是横屏.........");
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            LogUtil.logDebug("quqi", "onConfigurationChanged: 现在是竖屏..........");
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static boolean isArmCpu() {
        // Build.CPU_ABI is the primary ABI name, so both "armeabi-v7a" and "arm64-v8a" match.
        return Build.CPU_ABI.toLowerCase().contains("arm");
    }

    public static boolean isAppAlive(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = activityManager.getRunningAppProcesses();
        for (int i = 0; i < runningAppProcessInfos.size(); i++) {
            // Returns true at the first running process whose name equals this app's own package
            // name, and false if none matches.
            if (runningAppProcessInfos.get(i).processName.equals(context.getPackageName())) {
                LogUtil.logDebug("quqi", "isAppAlive: the " + packageName + " is running");
                return true;
            }
        }
        return false;
    }


    public static boolean isPhoneNumber(String input) {
        // Only the length of 11 and the leading '1' are checked, so "13800000000" passes without
        // its other characters being inspected; a null input throws.
        if (input.length() == 11 && input.startsWith("1")) {
            return true;
        }
        return false;
    }


    public static byte[] toPngBytes(Bitmap bitmap, boolean needRecycle) {

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // PNG is lossless, so Android ignores the quality value of 90 here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, output);

        // Recycling is done only after compress has written the bytes, because the pixels are not
        // needed after that.
        if (needRecycle) {

            bitmap.recycle();
        }

        byte[] result = output.toByteArray();

        try {

            output.close();
        } catch (Exception e) {

            e.printStackTrace();
        }

        return result;
    }


    public static boolean isSixDigitCode(String code) {
        // Null or empty gives false, and only the length is checked, so "abc123" passes.
        if (!TextUtils.isEmpty(code) && code.length() == 6) {
            return true;
        }
        return false;
    }

    public static boolean isValidPassword(String password) {
        // The regex itself accepts two or more characters, so this check alone enforces the
        // minimum length of 6.
        if (password.length() < 6) {
            return false;
        }
        // Letters and digits only, not all digits and not all letters
        String check = "(?!^[0-9]*$)(?!^[a-zA-Z]*$)^([a-zA-Z0-9]{2,})$";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(password);
        // Traced examples: "abc123" matches; "123456" fails the all-digits lookahead; "abcdef"
        // fails the all-letters lookahead; "abc12!" fails because '!' is outside the character
        // class.
        return matcher.find();
    }

    public static void deleteOldApks(String currentApkName) {
        String dir = FileUtil.getApkDir();
        if (dir == null) {
            return;
        }
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            return;
        }

        File[] files = dirFile.listFiles();
        for (File file : files) {
            String apkName = file.getName();
            // Keeps only the current APK. With currentApkName "2.1", quqi_app_v_2.1.apk stays and
            // quqi_app_v_2.0.apk is deleted, and files without the prefix and suffix are left
            // alone.
            if (apkName.startsWith("quqi_app_v_") && apkName.endsWith(".apk") && !("quqi_app_v_" + currentApkName + ".apk").equals(apkName)) {
                file.delete();
            }
        }
    }

}

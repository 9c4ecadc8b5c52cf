/*
 * Keeps small user state in one SharedPreferences file: the cookie string, numeric id, phone,
 * guide flag and two unread counters. A single instance is built lazily from the application
 * object. Every setter writes one key with apply(), which updates memory at once and writes to
 * disk in the background. Every getter returns a fixed default when its key is missing.
 */
package com.alranix.quqibg.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alranix.quqibg.MyApplication;

/**
 * 偏好设置本地通用工具
 */

public class PreferenceHelper {
    private SharedPreferences prefs;
    private static PreferenceHelper instance;

    private PreferenceHelper(Context context) {
        prefs = context.getSharedPreferences("quqi_preference", Context.MODE_APPEND);
    }

    /**
     * The application object is used, not a caller's context, so the instance does not hold on to
     * any Activity.
     */
    public static PreferenceHelper getInstance() {
        if (instance == null) {
            synchronized (PreferenceHelper.class) {
                if (instance == null) {
                    instance = new PreferenceHelper(MyApplication.getInstance());
                }
            }
        }
        return instance;
    }

    public void setQuqiId(int id) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("quqi_id", id);
        editor.apply();
    }

    public void setUserCookie(String cookie) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_cookie", cookie);
        editor.apply();
    }

    public void setGuideShown() {
        SharedPreferences.Editor editor = prefs.edit();
        // Stored false means the guide was already shown; isShowGuide defaults to true until this
        // runs.
        editor.putBoolean("IS_SHOW_GUIDE", false);
        editor.apply();
    }

    public void setTodoUnread(int number) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("TODO_UNREAD", number);
        editor.apply();
    }

    public void setUserPhone(String phone) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_phone", phone);
        editor.apply();
    }

    public void setDynamicUnread(int number) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("DYNAMIC_UNREAD", number);
        editor.apply();
    }

    public boolean isShowGuide() {
        return prefs.getBoolean("IS_SHOW_GUIDE", true);
    }

    public String getUserCookie() {
        return  prefs.getString("user_cookie", "");
    }

    public int getQuqiId() {
        // -1 means no id, the same value clearCookies writes.
        return prefs.getInt("quqi_id", -1);
    }

    public String getUserPhone() {
        return  prefs.getString("user_phone", "");
    }

    public int getTodoUnread() {
        return  prefs.getInt("TODO_UNREAD", 0);
    }

    public int getDynamicUnread() {
        return  prefs.getInt("DYNAMIC_UNREAD", 0);
    }
}

package com.alranix.quqibg;

import android.app.Application;

import com.google.gson.Gson;
import com.alranix.quqibg.common.FileIconMap;

/**
 * The application: one instance per process, reachable from everywhere through getInstance.
 * This package is the office (team) edition, so its app and account types are 2, where the
 * personal edition's are 1.
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    private Gson gson;
    private int appType = 2;
    private int accountType = 2;
    // 1 starts without the guide
    private int launchType = 0;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        gson = new Gson();
        // The icon map must be filled before any file type icon is looked up.
        FileIconMap.initIconMap();
    }

    public Gson getGson() {
        return gson;
    }

    public int getAppType() {
        return appType;
    }

    public int getAccountType() {
        return accountType;
    }

    public int getLaunchType() {
        return launchType;
    }

    /**
     * The folder under <external storage>/quqi that holds this edition's files.
     */
    public String getUserDirName() {
        return appType == 1 ? "quqiapp" : "quqibg";
    }
}

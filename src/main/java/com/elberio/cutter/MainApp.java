package com.elberio.cutter;

import android.app.Application;
import android.content.Context;

public class MainApp extends Application {
    /**
     * The application context, for code that has no context of its own (Ffwa1 loads its native
     * library with it).
     */
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}

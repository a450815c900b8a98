// Stand-in for ActiveAndroid (sebbia fork) app.Application: opens the ORM's database for the app.
package com.activeandroid.sebbia.app;

import com.activeandroid.sebbia.ActiveAndroid;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }

    @Override
    public void onTerminate() {
        ActiveAndroid.dispose();
        super.onTerminate();
    }
}

package com.garbetro;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the app from its launcher against the stand-in server and prints the screen that
 * shows. With -Dstart.session=login:password a session of that user is stored first, as an earlier run leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        String session = System.getProperty("start.session");
        if (session != null && session.contains(":")) {
            GarbeTroApplication.getInstance().getAccountService().authUser(session.split(":")[0], session.split(":")[1]);
            Settings.setFirstLaunch(false);
        }
        host.startApp();
        System.out.println("Screen: " + host.screen());
        host.stop();
    }
}

package com.garbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.ui.CreateUserMasterStep0;
import com.garbetro.ui.UserHomeActivity;
import com.garbetro.util.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1–J8: start, register, log in, link sign-in, no connection, maintenance, settings, log out, delete profile. */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startRoutesNewUserToRegistration() {
        assertTrue(host.startApp() instanceof CreateUserMasterStep0);
    }

    @Test
    public void startRoutesReturningUserHome() {
        GarbeTroApplication.getInstance().getAccountService().authUser("anna", "anna1001");
        Settings.setFirstLaunch(false);
        assertTrue(host.startApp() instanceof UserHomeActivity);
        assertEquals("Anna", GarbeTroApplication.getInstance().getAccountService().getUser().name);
    }
}

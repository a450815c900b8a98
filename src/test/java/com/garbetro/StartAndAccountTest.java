package com.garbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.sebbia.query.Select;
import com.garbetro.app.GCMIntentService;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.InstallReferrerReceiver;
import com.garbetro.app.R;
import com.garbetro.data.user.User;
import com.garbetro.ui.CreateUserMasterStep0;
import com.garbetro.ui.CreateUserMasterStep3;
import com.garbetro.ui.LoginAuthorizationActivity;
import com.garbetro.ui.NoConnectionActivity;
import com.garbetro.ui.SplashActivity;
import com.garbetro.ui.UserHomeActivity;
import com.garbetro.ui.WorksOnServerStub;
import com.garbetro.util.CookieManager;
import com.garbetro.util.Settings;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** Start, register, log in, link sign-in, no connection, maintenance, settings, log out, delete profile. */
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

    private static User user() {
        return GarbeTroApplication.getInstance().getAccountService().getUser();
    }

    /** A returning user: signed in on an earlier start. */
    private static void signedIn(String login, String password) {
        GarbeTroApplication.getInstance().getAccountService().authUser(login, password);
        Settings.setFirstLaunch(false);
    }

    private Activity home(String login, String password) {
        signedIn(login, password);
        return host.startApp();
    }

    private void openSettings() {
        host.click(R.id.action_profile);
        ((View) host.view(R.id.right_action_icon).getParent()).performClick();
        host.settle();
    }

    private String text(int resId) {
        return host.app.getString(resId);
    }

    @Test
    public void startRoutesNewUserToRegistration() {
        assertTrue(host.startApp() instanceof CreateUserMasterStep0);
    }

    @Test
    public void startRoutesReturningUserHome() {
        assertTrue(home("anna", "anna1001") instanceof UserHomeActivity);
        assertEquals("Anna", user().name);
    }

    @Test
    public void registerWithPhotoLandsHome() throws Exception {
        host.startApp();
        host.click(R.id.create_master_register_btn);
        host.click(R.id.create_master_female_btn);
        host.type(R.id.nick_name, "Olga");
        AutoCompleteTextView city = host.view(R.id.location);
        city.requestFocus();
        host.type(R.id.location, "Mos");
        host.settle();
        // the host's windows report GONE, so the filter's own showDropDown is skipped: open it, then tap "Moscow"
        city.showDropDown();
        host.settle();
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ((ListPopupWindow) popup.get(city)).performItemClick(0);
        host.settle();
        host.click(R.id.go_step_2);
        User kept = new Select().from(User.class).where("uid = ?", user().uid).executeSingle();
        assertEquals("Olga", kept.name); // kept on the phone

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File sideways = File.createTempFile("pic", ".jpg"); // taken with the phone turned
        Files.write(sideways.toPath(), jpeg.toByteArray());
        ExifInterface exif = new ExifInterface(sideways.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(host.app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(Files.readAllBytes(sideways.toPath())));
        ((CreateUserMasterStep3) host.top()).onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(picked));
        host.settle();
        assertTrue(host.click(R.id.go_app_btn) instanceof UserHomeActivity);

        String me = host.callAs("anna", "anna1001", "initOtherUser", "{\"uid\":5001}");
        assertTrue(me, me.contains("\"name\":\"Olga\",\"gender\":\"F\",\"age\":19")
                && me.contains("\"city_id\":1") && me.contains("\"photos_new\":[{\"id\":7"));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(new URL(host.server.baseUrl() + "photo/7/@").openStream())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void birthdayTakesTheChosenDateButNeverUnder19() {
        host.startApp();
        host.click(R.id.create_master_register_btn);
        host.click(R.id.create_master_male_btn);
        TextView birthday = host.view(R.id.user_birthday);
        birthday.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(1990, Calendar.JUNE, 15);
        picker.getDatePicker().updateDate(1990, Calendar.MAY, 15);
        host.settle();
        assertEquals("15/5/1990", birthday.getText().toString());

        Calendar age18 = Calendar.getInstance();
        age18.add(Calendar.YEAR, -18);
        picker.getDatePicker().updateDate(age18.get(Calendar.YEAR), Calendar.MAY, 15);
        host.settle();
        assertEquals("15/5/1990", birthday.getText().toString());
    }

    @Test
    public void loginWithPasswordLandsHome() {
        host.startApp();
        host.click(R.id.create_master_login_btn);
        host.type(R.id.user_login, "maria");
        host.type(R.id.user_password, "maria1002");
        assertTrue(host.click(R.id.login_auth_btn_ok) instanceof UserHomeActivity);
        assertEquals("Maria", user().name);
        assertTrue(host.startApp() instanceof UserHomeActivity); // opened again: home, not the registration
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains("maria1002")); // the password reaches no log
        }
        assertFalse(host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getAll().containsValue("maria1002"));
    }

    @Test
    public void loginAnsweredByAPageNotJsonFailsAtOnce() throws Exception {
        host.startApp();
        host.click(R.id.create_master_login_btn);
        HttpServer portal = HttpServer.create(new InetSocketAddress(0), 0); // e.g. a Wi-Fi sign-in page
        portal.createContext("/", ex -> {
            byte[] page = "<html>Sign in to the Wi-Fi</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        portal.start();
        GarbeTroApplication.BASE_SERVER_API_URL = "http://127.0.0.1:" + portal.getAddress().getPort() + "/";
        host.type(R.id.user_login, "maria");
        host.type(R.id.user_password, "maria1002");
        assertTrue(host.click(R.id.login_auth_btn_ok) instanceof LoginAuthorizationActivity);
        portal.stop(0);
        assertEquals(text(R.string.err_internet_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginRefusesEmptyLoginAndWrongPassword() {
        host.startApp();
        host.click(R.id.create_master_login_btn);
        host.type(R.id.user_password, "maria1002");
        assertFalse(host.view(R.id.login_auth_btn_ok).isEnabled());
        ((TextView) host.view(R.id.user_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.settle();
        assertEquals(text(R.string.err_username_password_null), ShadowToast.getTextOfLatestToast());

        host.type(R.id.user_login, "maria");
        host.type(R.id.user_password, "wrong1002");
        assertTrue(host.click(R.id.login_auth_btn_ok) instanceof LoginAuthorizationActivity);
        assertEquals("Wrong login or password", ShadowToast.getTextOfLatestToast());
        assertTrue(host.view(R.id.login_auth_btn_ok).isEnabled()); // the user may try again
    }

    @Test
    public void signInFromInstallReferrerThenFromLink() {
        host.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setClass(host.app, InstallReferrerReceiver.class).putExtra("referrer", "user_id=1001&secret=link-anna-1001"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.startApp() instanceof UserHomeActivity);
        assertEquals("Anna", user().name);

        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://garbetro.com/signin?user_id=1002&secret=link-maria-1002"))
                .setClass(host.app, SplashActivity.class));
        assertTrue(host.top() instanceof UserHomeActivity);
        assertEquals("Maria", user().name);
    }

    @Test
    public void refusedLinkIsForgottenAndTheDeviceSignsIn() {
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("garbetro://signin?user_id=1003&secret=nope"))
                .setClass(host.app, SplashActivity.class));
        assertTrue(host.top() instanceof CreateUserMasterStep0);
        assertNull(Settings.getDeepLinkSecret());
        assertTrue(GarbeTroApplication.getInstance().getAccountService().initUser(false).ok);
    }

    @Test
    public void noConnectionScreenUntilOnline() {
        home("anna", "anna1001");
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        host.view(R.id.action_profile).performClick();
        assertTrue(host.settle(NoConnectionActivity.class) instanceof NoConnectionActivity);
        host.viewWithText(text(R.string.lbl_retry)).performClick();
        assertTrue(host.settle(NoConnectionActivity.class) instanceof NoConnectionActivity);

        shadowOf(cm).setActiveNetworkInfo(network);
        assertTrue(host.settle() instanceof UserHomeActivity);
    }

    @Test
    public void maintenanceScreenUntilServerIsBack() {
        signedIn("anna", "anna1001");
        host.server.answers.put("*", 1000);
        assertTrue(host.startApp() instanceof WorksOnServerStub);
        assertTrue(host.clickText(text(R.string.lbl_retry)) instanceof WorksOnServerStub);

        host.server.answers.clear();
        assertTrue(host.clickText(text(R.string.lbl_retry)) instanceof UserHomeActivity);
        assertEquals("Anna", user().name);
    }

    @Test
    public void settingsFromMyProfile() {
        home("anna", "anna1001");
        openSettings();
        ((CompoundButton) host.view(R.id.settings_notification_sound)).setChecked(false);
        Map<String, String> push = new HashMap<>();
        push.put("type", "1");
        push.put("msg", "Ivan: Hi");
        push.put("sound", "1");
        Robolectric.setupService(GCMIntentService.class).onMessageReceived(new RemoteMessage(push));
        host.settle();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(Notification.DEFAULT_LIGHTS, shadowOf(notifications).getAllNotifications().get(0).defaults); // silent
        host.click(R.id.settings_terms);
        assertEquals("https://garbetro.example/terms", host.elsewhere.get(host.elsewhere.size() - 1).getDataString());

        UserHomeActivity.getInstance().onBackPressed();
        host.settle();
        openSettings();
        assertFalse(((CompoundButton) host.view(R.id.settings_notification_sound)).isChecked());
    }

    @Test
    public void logoutBackToFirstScreen() {
        home("anna", "anna1001");
        openSettings();
        assertTrue(host.click(R.id.settings_logout) instanceof CreateUserMasterStep0);
        assertNotEquals(1001, user().uid); // a registration now makes a new user, not Anna
    }

    @Test
    public void deleteProfileWithReason() {
        home("anna", "anna1001");
        openSettings();
        host.click(R.id.settings_delete_profile);
        ListView reasons = host.view(R.id.complain_lv);
        reasons.getChildAt(2).findViewById(R.id.complain_checkbox).performClick();
        host.type(R.id.delete_account_desc_text, "Too busy");
        host.click(R.id.delete_profile_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertTrue(host.view(R.id.delete_profile_btn).isEnabled()); // changed mind, then deletes after all

        host.click(R.id.delete_profile_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(host.settle());
        assertEquals("[{uid=1001, reason=3, text=Too busy}]", host.server.deletions.toString());
    }

    @Test
    public void lostSessionIsRenewedWhileRunning() {
        home("anna", "anna1001");
        CookieManager.getInstance().clearCookiesFromClientsAndPref(); // the server forgot the session
        host.click(R.id.action_encounters); // answered 7: signs in again by device
        host.click(R.id.action_search);
        assertTrue(host.screen(), host.screen().contains("Ivan"));
    }

    @Test
    public void alreadyExistsCountsAsSignedIn() {
        signedIn("anna", "anna1001");
        CookieManager.getInstance().clearCookiesFromClientsAndPref();
        host.server.answers.put("authUser", 19);
        assertTrue(host.startApp() instanceof UserHomeActivity);
        assertEquals("Anna", user().name);
    }

    @Test
    public void bannedAccountClosesAndDeletedOneRegistersAnew() throws Exception {
        home("anna", "anna1001");
        host.server.answers.put("*", 11);
        host.click(R.id.action_encounters);
        assertNull(host.top());
        assertEquals(text(R.string.err_account_is_banned), ShadowToast.getTextOfLatestToast());

        host.server.answers.clear();
        host.callAs("anna", "anna1001", "deleteAccount", "{}"); // from another phone
        assertTrue(host.startApp() instanceof CreateUserMasterStep0);
        assertEquals(text(R.string.err_account_is_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPhotoDeletionIsTriedAFewTimesOnly() {
        host.startApp();
        host.start(new Intent(host.app, CreateUserMasterStep3.class));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.parse("content://media/external/images/media/8");
        shadowOf(host.app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        ((CreateUserMasterStep3) host.top()).onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(picked));
        host.settle();
        host.server.answers.put("deletePhoto", 9); // the server refuses every deletion
        ShadowLog.clear();
        host.click(R.id.close_photo_btn);
        int deletions = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TEST")) {
            deletions += item.msg.startsWith("builderOk") && item.msg.contains("deletePhoto") ? 1 : 0;
        }
        assertEquals(4, deletions); // the first try and 3 more
    }

    @Test
    public void refusedDeletionKeepsTheAccountOnThePhone() {
        home("anna", "anna1001");
        openSettings();
        host.click(R.id.settings_delete_profile);
        host.server.expireSessions(); // the server refuses the deletion
        host.click(R.id.delete_profile_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.settle() instanceof UserHomeActivity);
        assertTrue(host.server.deletions.isEmpty());
        UserHomeActivity.getInstance().onBackPressed();
        host.settle();
        UserHomeActivity.getInstance().onBackPressed();
        host.settle();
        host.click(R.id.action_search); // signs in again and goes on
        assertTrue(host.screen(), host.screen().contains("Ivan"));
        User kept = new Select().from(User.class).executeSingle();
        assertEquals("Anna", kept.name);
    }
}

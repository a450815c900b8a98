package com.garbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garbetro.app.GCMIntentService;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.ui.CurrentChatFragment;
import com.garbetro.ui.UserHomeActivity;
import com.garbetro.util.Settings;
import com.google.firebase.messaging.RemoteMessage;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Contacts, chat, live updates, push; Anna on the phone, the seed people through callAs. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private static final long IVAN = 1004, DMITRY = 1005;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A seed person (password: login + id) makes the call on their own phone. */
    private String as(String login, String call, String json) throws Exception {
        String id = login.equals("anna") ? "1001" : login.equals("ivan") ? "1004" : "1005";
        return host.callAs(login, login + id, call, json);
    }

    private void send(String from, long to, String text) throws Exception {
        as(from, "sendMessage", "{\"uid\":" + to + ",\"message\":\"" + text + "\"}");
    }

    private void like(String who, long uid, int vote) throws Exception {
        as(who, "setLike", "{\"uid\":" + uid + ",\"vote\":" + vote + "}");
    }

    /** Ivan and Anna have written to each other (she liked him first). */
    private void ivanAndAnnaTalk() throws Exception {
        like("anna", IVAN, 1);
        send("ivan", 1001, "Hi Anna");
        send("anna", IVAN, "Hi Ivan");
    }

    private String ivansChat() throws Exception {
        return as("ivan", "loadMessages", "{\"uid\":1001}");
    }

    private void startAsAnna() {
        GarbeTroApplication.getInstance().getAccountService().authUser("anna", "anna1001");
        Settings.setFirstLaunch(false);
        assertTrue(host.startApp() instanceof UserHomeActivity);
    }

    /** Home → messages → the first contact's chat (the latest conversation). */
    private void openFirstChat() {
        host.click(R.id.action_messages);
        host.click(R.id.flinge_container);
        assertTrue(UserHomeActivity.fragment instanceof CurrentChatFragment);
    }

    private void write(String text) {
        host.type(R.id.chat_send_te_message_send, text);
        host.click(R.id.chat_send_btn_send);
    }

    /** The tabs react to the finger going down. */
    private void touch(int id) {
        host.view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        host.settle();
    }

    /** Taps the option with this title in the bottom sheet the fragment shows under this tag. */
    private void pick(Fragment owner, String tag, int title) {
        ViewGroup sheet = (ViewGroup) owner.getChildFragmentManager().findFragmentByTag(tag).getView();
        for (int i = 0; i < sheet.getChildCount(); i++) {
            View row = sheet.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().equals(host.app.getString(title))) {
                row.performClick();
            }
        }
        host.settle();
    }

    /** A finger drags the list down slowly and lifts (scrolls towards its top). */
    private void dragDown(View list) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, 10 + i * 100, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 1010, 0));
        host.settle();
    }

    /** The number on the messages button of the bottom menu ("" when none is shown). */
    private String badge(int menuItem) {
        ViewGroup item = host.top().findViewById(menuItem);
        for (int i = 0; i < item.getChildCount(); i++) {
            if (item.getChildAt(i) instanceof BadgeView && item.getChildAt(i).getVisibility() == View.VISIBLE) {
                return ((BadgeView) item.getChildAt(i)).getText().toString();
            }
        }
        return "";
    }

    /** Lets the app run until the text shows (the long poll asks every 2 s, or 20 s after it found the app not ready). */
    private void waitFor(String text) {
        for (long end = System.currentTimeMillis() + 45000; System.currentTimeMillis() < end && !host.screen().contains(text); ) {
            host.settle();
        }
        assertTrue(host.screen(), host.screen().contains(text));
    }

    @Test
    public void contactsListAllNewFavouritesAndMarkAllRead() throws Exception {
        like("anna", DMITRY, 1);
        send("dmitry", 1001, "Hello from Dmitry");
        send("anna", DMITRY, "Hi Dmitry");
        as("anna", "manageFavoriteContact", "{\"uid\":1005,\"on\":1}");
        as("anna", "markAllMessagesAsReaded", "{\"uid\":1005}");
        ivanAndAnnaTalk();
        like("ivan", 1001, 1);
        send("ivan", 1001, "How are you?");
        startAsAnna();
        host.click(R.id.action_messages);
        assertEquals("Ivan, 33", ((TextView) host.view(R.id.sympathy_grid_section_row_name)).getText().toString()); // mutual
        String all = host.screen();
        assertTrue(all, all.contains("How are you?") && all.contains("Dmitry, 38"));
        touch(R.id.center_tab);
        assertTrue(host.screen().contains("How are you?") && !host.screen().contains("Dmitry"));
        touch(R.id.right_tab);
        assertTrue(host.screen().contains("Dmitry, 38") && !host.screen().contains("How are you?"));

        touch(R.id.center_tab);
        ((View) host.view(R.id.right_action_icon).getParent()).performClick();
        host.settle();
        pick(UserHomeActivity.fragment, "custom", R.string.str_messages_mark_all_readed);
        assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.str_contacts_new_absent)));
        assertEquals("", badge(R.id.action_messages) + badge(R.id.action_greetings));
    }

    @Test
    public void chatSendsTextCopiesAndQuotes() throws Exception {
        ivanAndAnnaTalk();
        send("ivan", 1001, "How are you?");
        startAsAnna();
        openFirstChat();
        assertTrue(host.screen().contains("Hi Anna") && host.screen().contains("How are you?"));
        write("Fine, thanks");
        assertTrue(ivansChat().contains("\"message\":\"Fine, thanks\",\"type\":\"in\""));

        ListView list = host.view(R.id.current_chat_list);
        int k = 0; // the row that shows Ivan's "How are you?" (a loading row may stand above the messages)
        for (TextView text; (text = list.getChildAt(k).findViewById(R.id.view_row_chat_me_tv_message)) == null
                || !text.getText().toString().equals("How are you?"); ) {
            k++;
        }
        int position = list.getFirstVisiblePosition() + k;
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(k), position, list.getItemIdAtPosition(position));
        host.settle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.copy_message));
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("How are you?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.cite_message));
        assertEquals("> Ivan \n> How are you?\n", ((TextView) host.view(R.id.chat_send_te_message_send)).getText().toString());
    }

    @Test
    public void greetingTemplateStartsChatFromDatingCard() throws Exception {
        like("ivan", 1001, 1);
        startAsAnna();
        host.click(R.id.btn_chat); // Ivan's card, the first in the dating game
        String greeting = ((TextView) host.view(R.id.greeting_text)).getText().toString();
        host.click(R.id.send_greetings_text_btn);
        assertTrue(ivansChat(), ivansChat().contains("\"message\":" + greeting + ",\"type\":\"in\""));
        assertTrue(host.screen().contains(greeting.substring(1, greeting.length() - 1)));
    }

    @Test
    public void photoFromGalleryIsSentInChat() throws Exception {
        ivanAndAnnaTalk();
        startAsAnna();
        openFirstChat();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.click(R.id.btn_show_attach_menu);
        pick(UserHomeActivity.fragment, "upload_photo", R.string.str_add_photo_menu_from_gallery);
        File picked = File.createTempFile("picked", ".png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picked);
        host.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(ivansChat(), ivansChat().contains("\"obj_type\\\":\\\"photo\\\""));
    }

    @Test
    public void writingFirstWithoutVipHidesTheInput() throws Exception {
        startAsAnna();
        host.click(R.id.btn_chat); // Ivan has not liked Anna: only a VIP may write first
        write("Hello Ivan");
        assertNull(host.view(R.id.input_section));
        assertFalse(ivansChat().contains("Hello Ivan"));
    }

    @Test
    public void messageRefusedUntilVipGoesThroughOnceVip() throws Exception {
        like("ivan", 1001, 1);
        send("anna", IVAN, "Hi Ivan");
        like("ivan", 1001, 0); // Ivan takes his like back: writing to him needs VIP again
        startAsAnna();
        openFirstChat();
        write("Still there?");
        assertTrue(host.screen().contains(host.app.getString(R.string.str_buy_vip_title)));
        assertFalse(ivansChat().contains("Still there?"));

        host.server.makeVipForTest("anna"); // paid on another phone
        write("Now I am VIP");
        assertTrue(ivansChat(), ivansChat().contains("\"message\":\"Now I am VIP\""));
    }

    @Test
    public void refusedOrEmptyMessagesLeaveNoBubble() throws Exception {
        ivanAndAnnaTalk();
        startAsAnna();
        openFirstChat();
        CurrentChatFragment chat = (CurrentChatFragment) UserHomeActivity.fragment;
        write("   ");
        assertEquals(2, chat.getCurrentChatAdapter().getCount());

        host.server.expireSessions();
        write("Lost in the void");
        assertFalse(ivansChat().contains("Lost in the void"));
        assertFalse(host.screen().contains("Lost in the void"));

        as("ivan", "manageBlockContact", "{\"uid\":1001,\"on\":1}");
        write("Why no answer?");
        assertTrue(host.screen().contains("toast: " + host.app.getString(R.string.err_send_msg_user_banned)));
        assertFalse(host.screen().contains("Why no answer?"));
        assertEquals(2, chat.getCurrentChatAdapter().getCount());
    }

    @Test
    public void olderMessagesPageInUntilTheHistoryEnds() throws Exception {
        like("ivan", 1001, 1);
        for (int i = 1; i <= 25; i++) {
            send("anna", IVAN, "Line " + i);
        }
        startAsAnna();
        openFirstChat();
        CurrentChatFragment chat = (CurrentChatFragment) UserHomeActivity.fragment;
        assertEquals(20, chat.getCurrentChatAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            dragDown(host.view(R.id.current_chat_list));
        }
        assertEquals(25, chat.getCurrentChatAdapter().getCount());
        assertEquals("Line 1", chat.getCurrentChatAdapter().getItem(0).message);
    }

    @Test
    public void longPollBringsNewMessagesToOpenChatAndBadge() throws Exception {
        ivanAndAnnaTalk();
        startAsAnna();
        openFirstChat();
        send("ivan", 1001, "Are you there?");
        waitFor("Are you there?"); // the events of the messages before came with it or earlier
        String before = badge(R.id.action_messages);

        UserHomeActivity.getInstance().onBackPressed();
        host.settle();
        send("ivan", 1001, "Coffee tonight?");
        waitFor("Coffee tonight?"); // in Ivan's row of the contact list
        assertEquals(String.valueOf((before.isEmpty() ? 0 : Integer.parseInt(before)) + 1), badge(R.id.action_messages));

        as("dmitry", "sendWink", "{\"uid\":1001}"); // Anna never wrote to Dmitry: a greeting, not a message
        for (int i = 0; i < 60 && badge(R.id.action_greetings).isEmpty(); i++) {
            host.settle();
        }
        assertEquals("1", badge(R.id.action_greetings));
        assertEquals(String.valueOf((before.isEmpty() ? 0 : Integer.parseInt(before)) + 1), badge(R.id.action_messages));
    }

    @Test
    public void pushShowsNotificationThatOpensTheChat() throws Exception {
        ivanAndAnnaTalk();
        startAsAnna();
        Map<String, String> push = new HashMap<>();
        push.put("type", "1");
        push.put("sender", "1004");
        push.put("msg", "Ivan: Coffee tonight?");
        push.put("sound", "1");
        push.put("ava_url", host.server.baseUrl() + "photo/5/@"); // Ivan's photo
        GCMIntentService firebase = Robolectric.setupService(GCMIntentService.class);
        firebase.onMessageReceived(new RemoteMessage(push));
        host.settle();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Ivan: Coffee tonight?", shadowOf(shown.get(0)).getContentText().toString());
        assertEquals(Notification.DEFAULT_ALL, shown.get(0).defaults); // "sound" and the setting's default: sound on
        assertTrue(shown.get(0).getLargeIcon() != null);

        host.start(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        assertTrue(UserHomeActivity.fragment instanceof CurrentChatFragment);
        assertEquals(IVAN, ((CurrentChatFragment) UserHomeActivity.fragment).getOtherUser().uid);
        assertTrue(host.screen().contains("Hi Anna"));

        // a greeting's push goes away once its chat is opened from the greetings
        like("anna", DMITRY, 1);
        send("dmitry", 1001, "Hello from Dmitry");
        push.put("sender", "1005");
        push.remove("ava_url");
        firebase.onMessageReceived(new RemoteMessage(push));
        assertEquals(1, shadowOf(notifications).size());
        assertNull(shadowOf(notifications).getAllNotifications().get(0).getLargeIcon()); // not Ivan's avatar
        UserHomeActivity.getInstance().onBackPressed();
        host.click(R.id.action_greetings);
        host.click(R.id.flinge_container);
        assertEquals(DMITRY, ((CurrentChatFragment) UserHomeActivity.fragment).getOtherUser().uid);
        assertEquals(0, shadowOf(notifications).size());
    }
}

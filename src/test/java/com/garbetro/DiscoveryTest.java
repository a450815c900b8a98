package com.garbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.activeandroid.sebbia.query.Select;
import com.garbetro.adapter.SearchPageAdapter;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.user.OtherUser;
import com.garbetro.ui.CurrentChatFragment;
import com.garbetro.ui.GreetingsFragment;
import com.garbetro.ui.OtherUserProfileFragment;
import com.garbetro.ui.SubscriptionsVIPFragment;
import com.garbetro.ui.UserHomeActivity;
import com.garbetro.util.Settings;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Dating game, sympathy lists, search settings, meetings and winks, greetings. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Signs the seed user in on this phone and starts the app: the home screen opens on the dating game. */
    private void home(String login, String password) {
        GarbeTroApplication.getInstance().getAccountService().authUser(login, password);
        Settings.setFirstLaunch(false);
        host.startApp();
    }

    /** A finger taps the view (touch listeners see down and up). */
    private void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        host.settle();
    }

    private SwipeFlingAdapterView cards() {
        return host.view(R.id.dating_fling_view_container);
    }

    @Test
    public void datingGameVotesAndOpensProfileAndChat() throws Exception {
        home("anna", "anna1001");
        assertTrue(host.screen(), host.screen().contains("Ivan, "));
        tap(cards().getSelectedView());
        assertTrue(UserHomeActivity.fragment instanceof OtherUserProfileFragment);
        host.top().onBackPressed();
        host.settle();
        host.click(R.id.btn_chat);
        assertEquals(1004, ((CurrentChatFragment) UserHomeActivity.fragment).getOtherUser().uid);
        host.top().onBackPressed();
        host.settle();
        host.click(R.id.dating_game_yes);
        assertTrue(host.callAs("ivan", "ivan1004", "loadSympathy", "{\"type\":0}").contains("Anna"));
        assertTrue(host.screen(), host.screen().contains("Dmitry, ") && !host.screen().contains("Ivan, "));
        cards().getTopCardListener().selectLeft(); // a swipe to the left
        host.settle();
        assertTrue(host.callAs("dmitry", "dmitry1005", "initUser", "{}").contains("\"dislikes_in\":1"));
    }

    /** The names in the shown list, as its rows read them. */
    private String rows() throws Exception {
        Object adapter = ((RecyclerView) host.view(R.id.sympathy_list)).getAdapter();
        if (!(adapter instanceof SearchPageAdapter)) {
            Method wrapped = adapter.getClass().getMethod("getWrappedAdapter"); // in the paging wrapper
            wrapped.setAccessible(true);
            adapter = wrapped.invoke(adapter);
        }
        SearchPageAdapter rows = (SearchPageAdapter) adapter;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getItemCount(); i++) {
            out.append(rows.getItem(i).name).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void sympathyListsShowLikesAndGateVotesOnVip() throws Exception {
        host.callAs("ivan", "ivan1004", "setLike", "{\"uid\":1001,\"vote\":1}");
        host.callAs("maria", "maria1002", "setLike", "{\"uid\":1001,\"vote\":1}");
        host.callAs("anna", "anna1001", "setLike", "{\"uid\":1004,\"vote\":1}");
        home("anna", "anna1001");
        tap(host.view(R.id.center_tab));
        assertEquals("Maria Ivan", rows());
        host.callAs("maria", "maria1002", "updateUserProfile", "{\"name\":\"Masha\"}");
        host.pullToRefresh(R.id.sympathy_list_container);
        assertEquals("Masha Ivan", rows());
        assertEquals("Masha", new Select().from(OtherUser.class).where("uid = ?", 1002).<OtherUser>executeSingle().name);
        host.click(R.id.like_btn);
        assertTrue(UserHomeActivity.fragment instanceof SubscriptionsVIPFragment);
        assertTrue(!host.callAs("maria", "maria1002", "loadSympathy", "{\"type\":0}").contains("Anna"));
        host.top().onBackPressed();
        host.settle();
        tap(host.view(R.id.right_tab));
        assertEquals("Ivan", rows());
        host.click(R.id.action_messages);
        assertEquals("Ivan", rows());
    }

    @Test
    public void noMoreUsersShowsEmptyScreenAndProfileVoteStillWorks() throws Exception {
        host.callAs("anna", "anna1001", "updateSearchSettings", "{\"age\":[18,23]}");
        host.callAs("ivan", "ivan1004", "setLike", "{\"uid\":1001,\"vote\":1}");
        home("anna", "anna1001");
        assertTrue(host.screen(), host.screen().contains("Nobody here yet"));
        tap(host.view(R.id.center_tab));
        ((View) host.view(R.id.sympathy_grid_section_row_photo).getParent()).performClick();
        host.settle();
        host.click(R.id.button_like);
        assertTrue(host.callAs("ivan", "ivan1004", "loadSympathy", "{\"type\":0}").contains("Anna"));
    }

    /** Opens the search settings from the action bar, picks the gender sought and saves. */
    private void searchFor(int genderButton) {
        ((View) host.view(R.id.right_action_icon).getParent()).performClick();
        host.settle();
        tap(host.view(genderButton));
        host.click(R.id.save_btn);
    }

    @Test
    public void searchSettingsChangeWhoTheGameOffers() throws Exception {
        home("anna", "anna1001");
        searchFor(R.id.look_for_gender_female);
        assertTrue(host.callAs("anna", "anna1001", "initUser", "{}").contains("\"look_for\":\"F\""));
        assertTrue(host.screen(), host.screen().contains("Maria, ") && !host.screen().contains("Ivan, "));
        searchFor(R.id.look_for_gender_male);
        assertTrue(host.screen(), host.screen().contains("Ivan, ") && !host.screen().contains("Maria, "));
    }

    @Test
    public void meetingsRefreshAndWinkReachesItsUser() throws Exception {
        home("anna", "anna1001");
        host.click(R.id.action_encounters);
        assertTrue(host.screen(), host.screen().contains("Ivan, "));
        host.click(R.id.wink_btn);
        assertTrue(host.callAs("ivan", "ivan1004", "loadGreetings", "{}").contains("Anna"));
        host.callAs("dmitry", "dmitry1005", "updateUserProfile", "{\"spotlight_lat\":55.75,\"spotlight_lng\":37.62}");
        host.pullToRefresh(R.id.search_near_me_container);
        assertTrue(host.screen(), host.screen().contains("Dmitry, "));
    }

    @Test
    public void greetingsListOpenDeleteAndMarkRead() throws Exception {
        host.callAs("anna", "anna1001", "setLike", "{\"uid\":1004,\"vote\":1}");
        host.callAs("ivan", "ivan1004", "sendMessage", "{\"uid\":1001,\"message\":\"Hi Anna\"}");
        host.callAs("maria", "maria1002", "sendWink", "{\"uid\":1001}");
        home("anna", "anna1001");
        host.click(R.id.action_greetings);
        assertTrue(host.screen(), host.screen().contains("Maria, ") && host.screen().contains("Hi Anna"));
        host.click(R.id.flinge_container);
        assertEquals(1002, ((CurrentChatFragment) UserHomeActivity.fragment).getOtherUser().uid);
        host.top().onBackPressed();
        host.settle();
        host.drag(host.view(R.id.fling_msg_list_element_root), -120, 0); // Maria's row, to its delete button
        host.drag(host.view(R.id.delete_user_button), 0, 0); // a tap
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(host.screen(), !host.screen().contains("Maria, "));
        assertTrue(!host.callAs("anna", "anna1001", "loadGreetings", "{}").contains("Maria"));
        ((Toolbar) host.view(R.id.action_bar)).getMenu().performIdentifierAction(GreetingsFragment.MENU_ID_MARK_ALL_AS_READED, 0);
        host.settle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.greetings_menu_mark_all_as_readed));
        host.settle();
        assertTrue(host.callAs("anna", "anna1001", "loadGreetings", "{}").contains("\"new_messages\":0"));
        assertEquals(0, UserHomeActivity.newmess + UserHomeActivity.newgreetings);
    }

    @Test
    public void meetingsPageToTheEnd() throws Exception {
        for (int i = 0; i < 11; i++) {
            host.newPerson("{\"name\":\"Man" + i + "\",\"gender\":\"M\",\"birth\":\"1990-01-01\",\"spotlight_lat\":55.75"
                    + i + ",\"spotlight_lng\":37.61}");
        }
        home("anna", "anna1001");
        host.click(R.id.action_encounters);
        RecyclerView list = host.view(R.id.meetings_list_search_near_me);
        for (int i = 0; i < 3; i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            host.settle();
        }
        assertEquals(12, list.getAdapter().getItemCount()); // Ivan and the 11, each once; no loading row left
    }

    @Test
    public void votesWithoutProfilePhotoAreRefused() throws Exception {
        host.callAs("anna", "anna1001", "deletePhoto", "{\"photo_id\":1}");
        host.callAs("anna", "anna1001", "deletePhoto", "{\"photo_id\":2}");
        home("anna", "anna1001");
        host.click(R.id.dating_game_yes);
        assertEquals("Add a profile photo to vote.", ShadowToast.getTextOfLatestToast());
        assertTrue(!host.callAs("ivan", "ivan1004", "loadSympathy", "{\"type\":0}").contains("Anna"));
    }

    @Test
    public void vipVotesInTheLikedMeList() throws Exception {
        host.callAs("ivan", "ivan1004", "setLike", "{\"uid\":1001,\"vote\":1}");
        host.callAs("maria", "maria1002", "setLike", "{\"uid\":1001,\"vote\":1}");
        host.server.makeVipForTest("anna"); // bought on another phone
        home("anna", "anna1001");
        tap(host.view(R.id.center_tab));
        host.click(R.id.dislike_btn); // Maria's
        assertTrue(host.callAs("maria", "maria1002", "initUser", "{}").contains("\"dislikes_in\":1"));
        assertEquals("Ivan", rows());
        host.click(R.id.like_btn);
        assertTrue(host.callAs("ivan", "ivan1004", "loadSympathy", "{\"type\":0}").contains("Anna"));
    }

    @Test
    public void failedLoadsLeaveListsRefreshable() throws Exception {
        home("anna", "anna1001");
        host.click(R.id.action_encounters);
        host.server.expireSessions();
        host.pullToRefresh(R.id.search_near_me_container); // refused: the phone signs in again
        host.callAs("dmitry", "dmitry1005", "updateUserProfile", "{\"spotlight_lat\":55.75,\"spotlight_lng\":37.62}");
        host.pullToRefresh(R.id.search_near_me_container);
        assertTrue(host.screen(), host.screen().contains("Dmitry, "));
        host.click(R.id.action_search);
        tap(host.view(R.id.center_tab));
        host.server.expireSessions();
        host.pullToRefresh(R.id.sympathy_list_container);
        host.callAs("ivan", "ivan1004", "setLike", "{\"uid\":1001,\"vote\":1}");
        host.pullToRefresh(R.id.sympathy_list_container);
        assertEquals("Ivan", rows());
    }

    @Test
    public void likedMeRowsKeepTheirButtonsWhenScrolled() throws Exception {
        for (int i = 0; i < 16; i++) {
            long id = host.newPerson("{\"name\":\"Man" + i + "\",\"gender\":\"M\",\"birth\":\"1990-01-01\"}",
                    "setLike", "{\"uid\":1001,\"vote\":1}");
            if (i >= 10) { // the list's first rows: Anna has answered them
                host.callAs("anna", "anna1001", "setLike", "{\"uid\":" + id + ",\"vote\":1}");
            }
        }
        home("anna", "anna1001");
        tap(host.view(R.id.center_tab));
        RecyclerView list = host.view(R.id.sympathy_list);
        for (int i = 0; i < 20; i++) { // a finger scrolls to the end: rows scrolled off are reused below
            list.scrollBy(0, 240);
            host.settle();
        }
        assertTrue(host.screen(), host.screen().contains("Man0, ") && host.view(R.id.like_btn) != null);
    }

    @Test
    public void dislikeTappedAsARefreshLandsTakesOnlyThatRow() throws Exception {
        host.callAs("ivan", "ivan1004", "setLike", "{\"uid\":1001,\"vote\":1}");
        host.callAs("maria", "maria1002", "setLike", "{\"uid\":1001,\"vote\":1}");
        host.server.makeVipForTest("anna");
        home("anna", "anna1001");
        tap(host.view(R.id.center_tab));
        host.callAs("dmitry", "dmitry1005", "setLike", "{\"uid\":1001,\"vote\":1}");
        // a pull to refresh brings Dmitry in first; the rows are not redrawn yet when Maria's dislike is tapped
        java.lang.reflect.Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(host.view(R.id.sympathy_list_container))).onRefresh();
        for (int i = 0; i < 500 && !rows().equals("Dmitry Maria Ivan"); i++) {
            Thread.sleep(20);
        }
        host.view(R.id.dislike_btn).performClick();
        host.settle();
        assertTrue(host.callAs("maria", "maria1002", "initUser", "{}").contains("\"dislikes_in\":1"));
        assertTrue(rows(), rows().startsWith("Dmitry "));
    }

    @Test
    public void failedGreetingsReloadKeepsTheList() throws Exception {
        host.callAs("maria", "maria1002", "sendWink", "{\"uid\":1001}");
        home("anna", "anna1001");
        host.click(R.id.action_greetings);
        assertTrue(host.screen(), host.screen().contains("Maria, "));
        host.server.answers.put("loadGreetings", 2); // the reload fails
        host.pullToRefresh(R.id.greetings_list_container);
        assertTrue(host.screen(), host.screen().contains("Maria, "));
    }

    @Test
    public void quickVotesReachTheirOwnCards() throws Exception {
        home("anna", "anna1001");
        final java.util.concurrent.CountDownLatch slow = new java.util.concurrent.CountDownLatch(1);
        new android.os.AsyncTask<Void, Void, Void>() { // an earlier request still waits for the network
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    slow.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }
        }.execute();
        host.view(R.id.dating_game_yes).performClick(); // Ivan's card
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        host.view(R.id.dating_game_no).performClick(); // Dmitry's card
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        slow.countDown();
        host.settle();
        assertTrue(host.callAs("ivan", "ivan1004", "loadSympathy", "{\"type\":0}").contains("Anna"));
        assertTrue(host.callAs("dmitry", "dmitry1005", "initUser", "{}").contains("\"dislikes_in\":1"));
    }
}

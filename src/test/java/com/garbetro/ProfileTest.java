package com.garbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.ui.CurrentChatFragment;
import com.garbetro.ui.EditMyProfileFragment;
import com.garbetro.ui.OtherUserProfileFragment;
import com.garbetro.ui.SearchBaseFragment;
import com.garbetro.ui.SettingsFragment;
import com.garbetro.ui.SubscriptionsVIPFragment;
import com.garbetro.ui.UserHomeActivity;
import com.garbetro.ui.UserViewPhotosFragment;
import com.garbetro.util.Settings;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Another user's profile, my profile, edit my profile, my photos, photo viewer. Signed in as anna. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        GarbeTroApplication.getInstance().getAccountService().authUser("anna", "anna1001");
        Settings.setFirstLaunch(false);
        host.startApp();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    // ---- another user's profile ----

    @Test
    public void otherProfileOpensChatAndTakesLike() throws Exception {
        openIvan();
        assertTrue(host.screen().contains("Ivan, "));
        assertEquals(1, ((ViewPager) host.view(R.id.otheruser_photoalbum_view_pager)).getAdapter().getCount());
        host.click(R.id.button_chat);
        assertTrue(UserHomeActivity.fragment instanceof CurrentChatFragment);
        back();
        host.click(R.id.button_like);
        assertTrue(UserHomeActivity.fragment instanceof SearchBaseFragment);
        assertTrue(host.callAs("ivan", "ivan1004", "loadSympathy", "{\"type\":0}").contains("\"Anna\""));
    }

    @Test
    public void profileMenuBlocksUnblocksAndReports() throws Exception {
        openIvan();
        menu("Block");
        assertFalse(anna("loadDatingPeople", "{}").contains("\"Ivan\""));
        menu("Unblock");
        assertTrue(anna("loadDatingPeople", "{}").contains("\"Ivan\""));
        menu("Report");
        tapText("Report");
        assertEquals(1, host.server.abuseReports.size());
        assertEquals(1004L, host.server.abuseReports.get(0).get("uid"));
        assertTrue(UserHomeActivity.fragment instanceof SearchBaseFragment);
    }

    @Test
    public void chatMenuTogglesFavourite() throws Exception {
        openIvan();
        host.click(R.id.button_chat);
        menu("Add to favorites");
        assertTrue(anna("loadContacts", "{\"type\":\"favorite\"}").contains("\"Ivan\""));
        menu("Remove from favorites");
        assertFalse(anna("loadContacts", "{\"type\":\"favorite\"}").contains("\"Ivan\""));
    }

    // ---- my profile ----

    @Test
    public void myProfileShowsMeAndOpensVipEditAndSettings() {
        host.click(R.id.action_profile);
        assertTrue(text(R.id.profile_user_name).startsWith("Anna"));
        assertEquals("Russia, Moscow", text(R.id.city_name));
        assertEquals("You have no VIP status.", text(R.id.premium_desc_container));
        host.click(R.id.buy_premium_button);
        assertTrue(UserHomeActivity.fragment instanceof SubscriptionsVIPFragment);
        back();
        host.click(R.id.button_edit_profile);
        assertTrue(UserHomeActivity.fragment instanceof EditMyProfileFragment);
        back();
        clickMenuIcon();
        assertTrue(UserHomeActivity.fragment instanceof SettingsFragment);
    }

    @Test
    public void vipShowsItsExpiryDate() throws Exception {
        host.server.makeVipForTest("anna");
        String paidTill = new JSONObject(anna("initUser", "{}")).getJSONObject("data").getString("paid_till_ts");
        host.click(R.id.action_profile);
        assertEquals("You have VIP status.", text(R.id.premium_desc_container));
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT, GarbeTroApplication.currentLocale)
                .format(new SimpleDateFormat("yyyy-MM-dd").parse(paidTill)), text(R.id.premium_expire_time));
    }

    // ---- edit my profile ----

    @Test
    public void editedProfileReachesServerAndSurvivesReload() throws Exception {
        openEdit();
        host.type(R.id.nick_name, "Anya");
        pickBirthday(1996, Calendar.MARCH, 12);
        assertEquals("1996-03-12", GarbeTroApplication.getInstance().getAccountService().getUser().birth); // kept on the phone
        AutoCompleteTextView city = host.view(R.id.location);
        city.requestFocus();
        host.type(R.id.location, "Kaz");
        for (int i = 0; i < 20 && !(city.getAdapter().getCount() > 0 && city.getAdapter().getItem(0).toString().endsWith("Kazan")); i++) {
            host.settle(); // the suggestions come from the server on the filter's own thread
        }
        // the host shows no drop-down (its windows report GONE): the tap on the first suggestion, as the list hands it on
        ListView suggestions = new ListView(host.top());
        suggestions.setAdapter(city.getAdapter());
        city.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        host.settle();
        int[] spinners = {R.id.height_spinner, R.id.weight_spinner, R.id.constitution_spinner, R.id.hair_spinner,
                R.id.eyes_spinner, R.id.marital_spinner, R.id.orientation_spinner, R.id.dating_aim_spinner,
                R.id.material_support_spinner, R.id.children_spinner, R.id.alcohol_spinner, R.id.income_spinner,
                R.id.living_spinner, R.id.car_availability_spinner, R.id.place_for_meet_spinner};
        String[] keys = {"hheight", "hweight", "constitution", "hair", "eyes", "marital", "orientation", "search_type",
                "material_support", "children", "drink", "circumstance", "home", "car", "place_for_meet"};
        String[] picked = new String[keys.length];
        for (int i = 0; i < spinners.length; i++) {
            Spinner spinner = host.view(spinners[i]);
            spinner.setSelection(1);
            picked[i] = String.valueOf(spinner.getSelectedItem());
        }
        host.settle();
        tapInterest("Music");
        tapInterest("Sport");
        back();
        host.click(R.id.action_search);
        host.click(R.id.action_profile); // my profile reloads me from the server

        assertTrue(text(R.id.profile_user_name).startsWith("Anya"));
        assertEquals("Russia, Kazan", text(R.id.city_name));
        assertEquals("Appearance: 151 cm, 45 kg, athletic, brown hair, eyes green", text(R.id.personal_info));
        JSONObject me = new JSONObject(anna("initUser", "{}")).getJSONObject("data");
        assertEquals("Anya", me.getString("name"));
        assertEquals("1996-03-12", me.getString("birth"));
        assertEquals("Kazan", me.getString("city_name"));
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], picked[i], me.getJSONObject("about").getJSONObject(keys[i]).getString("text"));
        }
        JSONArray interests = me.getJSONObject("about").getJSONArray("new_interests");
        assertEquals(2, interests.length());
        assertEquals(3 + 2, interests.getJSONObject(0).getInt("id") + interests.getJSONObject(1).getInt("id"));
    }

    @Test
    public void tooYoungBirthdayIsRefused() throws Exception {
        openEdit();
        pickBirthday(2015, Calendar.MARCH, 20);
        assertEquals("12/4/1996", text(R.id.user_birthday));
        back();
        host.click(R.id.action_search);
        host.click(R.id.action_profile);
        assertEquals("1996-04-12", new JSONObject(anna("initUser", "{}")).getJSONObject("data").getString("birth"));
    }

    // ---- my photos ----

    @Test
    public void galleryPhotoUploadsBecomesMainAndIsDeleted() throws Exception {
        openEdit();
        File sideways = jpeg(File.createTempFile("pic", ".jpg"), 300, 300); // taken with the phone turned
        ExifInterface exif = new ExifInterface(sideways.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        addPhoto("Choose from gallery", new Intent().setData(Uri.fromFile(sideways)));
        assertEquals(3, photoList().getAdapter().getItemCount());
        JSONArray photos = new JSONObject(anna("initUser", "{}")).getJSONObject("data").getJSONArray("photos_new");
        long uploaded = photos.getJSONObject(2).getLong("id");
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(new URL(host.server.baseUrl() + "photo/" + uploaded + "/@")
                .openStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        back();
        assertEquals(3, ((ViewPager) host.view(R.id.user_photoalbum_view_pager)).getAdapter().getCount());
        host.click(R.id.button_edit_profile);
        photoList().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.photo_item).performClick();
        host.settle();
        assertEquals("3 of 3", text(R.id.user_photo_count));
        menu("Set as main photo");
        assertEquals(uploaded, mainPhoto());
        assertEquals("1 of 3", text(R.id.user_photo_count));
        menu("Delete photo");
        tapText("Delete");
        assertEquals(2, new JSONObject(anna("initUser", "{}")).getJSONObject("data").getJSONArray("photos_new").length());
        assertEquals("1 of 2", text(R.id.user_photo_count));
        back();
        back();
        assertEquals(2, ((ViewPager) host.view(R.id.user_photoalbum_view_pager)).getAdapter().getCount());
    }

    @Test
    public void tooSmallCameraPhotoFailsAndAddsNothing() throws Exception {
        openEdit();
        host.click(R.id.add_photo_btn);
        tapText("Take a photo");
        Uri out = host.elsewhere.get(host.elsewhere.size() - 1).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera writes where the app's FileProvider path "external" points; 1300 wide is sent as it is
        jpeg(new File(Environment.getExternalStorageDirectory(), out.getPath().substring("/external".length())), 1300, 100);
        host.answer(Activity.RESULT_OK, null);
        assertTrue(ShadowToast.showedToast("The photo is too small."));
        assertTrue(host.view(R.id.add_photo_btn).isEnabled());
        assertEquals(2, photoList().getAdapter().getItemCount());
        assertEquals(2, new JSONObject(anna("initUser", "{}")).getJSONObject("data").getJSONArray("photos_new").length());
    }

    // ---- photo viewer ----

    @Test
    public void photoViewerPagesAndZooms() {
        host.click(R.id.action_profile);
        ViewPager profilePager = host.view(R.id.user_photoalbum_view_pager);
        profilePager.getChildAt(0).findViewById(R.id.view_profile_user_photo).performClick();
        host.settle();
        assertTrue(UserHomeActivity.fragment instanceof UserViewPhotosFragment);
        assertEquals("1 of 2", text(R.id.user_photo_count));
        ViewPager pager = host.view(R.id.user_photoalbum_pag_view_image);
        pager.setCurrentItem(1);
        host.settle();
        assertEquals("2 of 2", text(R.id.user_photo_count));
        ImageView photo = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                photo = pager.getChildAt(i).findViewById(R.id.view_user_photo_img_view_touch_photo);
            }
        }
        float before = scale(photo);
        long t = SystemClock.uptimeMillis();
        for (int tapAt : new int[]{0, 100}) {
            photo.dispatchTouchEvent(MotionEvent.obtain(t + tapAt, t + tapAt, MotionEvent.ACTION_DOWN, 100, 100, 0));
            photo.dispatchTouchEvent(MotionEvent.obtain(t + tapAt, t + tapAt + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        host.settle();
        assertTrue(scale(photo) > before * 2);
    }

    // ---- helpers ----

    private String anna(String call, String json) throws Exception {
        return host.callAs("anna", "anna1001", call, json);
    }

    private long mainPhoto() throws Exception {
        return new JSONObject(anna("initUser", "{}")).getJSONObject("data").getJSONObject("photo_new").getLong("id");
    }

    /** Taps the top card of the dating game: Ivan's profile. */
    private void openIvan() {
        SwipeFlingAdapterView cards = host.view(R.id.dating_fling_view_container);
        tap(cards.getSelectedView());
        assertTrue(UserHomeActivity.fragment instanceof OtherUserProfileFragment);
    }

    private void openEdit() {
        host.click(R.id.action_profile);
        host.click(R.id.button_edit_profile);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    private void addPhoto(String source, Intent result) {
        host.click(R.id.add_photo_btn);
        tapText(source);
        host.answer(Activity.RESULT_OK, result);
    }

    private RecyclerView photoList() {
        return host.view(R.id.user_photo_list);
    }

    private void pickBirthday(int year, int month, int day) {
        tap(host.view(R.id.user_birthday));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.getDatePicker().updateDate(year, month, day);
        dialog.dismiss();
        host.settle();
    }

    private void tapInterest(String name) {
        RecyclerView list = host.view(R.id.interests_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.interest_label)).getText())) {
                row.findViewById(R.id.interest_icon).performClick();
            }
        }
    }

    private void back() {
        host.top().onBackPressed();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** The right icon of the screen's action bar. */
    private void clickMenuIcon() {
        ((View) host.view(R.id.right_action_icon).getParent()).performClick();
        host.settle();
    }

    /** Opens the action bar menu and taps the entry. */
    private void menu(String entry) {
        clickMenuIcon();
        tapText(entry);
    }

    /** Taps the text in the dialog on top (a bottom sheet or an alert). */
    private void tapText(String text) {
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        host.settle();
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        host.settle();
    }

    private static float scale(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[0];
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366AA);
        OutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    @Test
    public void pastedCityWithOtherFirstLettersIsLookedUp() {
        openEdit();
        AutoCompleteTextView city = host.view(R.id.location);
        city.requestFocus();
        host.type(R.id.location, "Kaz");
        assertTrue(suggests(city, "Kazan"));
        host.type(R.id.location, "Mosc"); // pasted over it
        assertTrue(suggests(city, "Moscow"));
    }

    /** Whether the city field's first suggestion becomes this city (it comes from the server on the filter's thread). */
    private boolean suggests(AutoCompleteTextView city, String name) {
        for (int i = 0; i < 20 && !(city.getAdapter().getCount() > 0 && city.getAdapter().getItem(0).toString().endsWith(name)); i++) {
            host.settle();
        }
        return city.getAdapter().getCount() > 0 && city.getAdapter().getItem(0).toString().endsWith(name);
    }
}

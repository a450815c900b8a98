/*
 * Runs the second registration screen, where a new user enters a nickname, a birth date and a
 * city; it sends them to the account service and then moves on to step three. Three pieces of
 * shared state gate the submit button: the name text, the selected Location (null until a
 * suggestion is picked) and the birth date fields mYear/mMonth/mDay. The birth date is kept in
 * those fields by a spinner dialog that rejects anyone younger than nineteen. Location permissions
 * are requested on creation, and location updates start only when a grant comes back.
 */
package com.garbetro.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garbetro.adapter.LocationAutoCompleteAdapter;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.location.Location;
import com.garbetro.data.user.User;
import com.garbetro.util.LPAsyncTask;
import com.garbetro.view.DelayAutoCompleteTextView;
import com.garbetro.view.FixedHoloDatePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CreateUserMasterStep2 extends BaseActivity {
    private TextInputEditText datePicker;

    /**
     * Last accepted birth date; the month is zero-based as in Calendar, so every text rendering
     * and the submitted JSON add one.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    private User user;

    private EditText userName;

    /**
     * Stays null until a suggestion is clicked, and is reset to null whenever the location field
     * gains focus, so typed text alone never counts as a location.
     */
    private Location location;
    private Button goStep2Button;

    private DelayAutoCompleteTextView locationView;

    public static final int MENU_ID_LOGIN = Menu.FIRST;
    /**
     * Default gender, replaced by the "sex" intent extra when the previous screen supplies one.
     */
    private String gender = "M";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);

        // Default result for the caller; nothing in this class sets another, so a caller sees
        // RESULT_CANCELED unless a later screen reports differently.
        setResult(Activity.RESULT_CANCELED);

        // Check Permission
        checkPermission();

        setContentView(R.layout.activity_create_user_master_2);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        toolbar.setTitle(R.string.str_create_master_registration);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        this.userName = (EditText)findViewById(R.id.nick_name);
        this.userName.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule the submit handler enforces: at least two characters plus a city with
                // a non-zero id. The button is only dimmed and disabled, never hidden.
                if (s.toString().length()>1 && location != null && location.getCity() != null && location.getCity().id != 0) {
                    goStep2Button.setEnabled(true);
                    goStep2Button.setAlpha(1.0f);
                } else {
                    goStep2Button.setEnabled(false);
                    goStep2Button.setAlpha(0.5f);
                }

            }
        });

        final Calendar calendar = Calendar.getInstance();
        // Starts the picker at exactly nineteen years before today, the youngest birth date the
        // change listener accepts.
        calendar.add(Calendar.YEAR, -19);

        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);

        datePicker = (TextInputEditText)findViewById(R.id.user_birthday);

        // Renders as day/month/year with a one-based month, so day 5 of zero-based month 2 shows
        // as "5/3/" followed by the year.
        datePicker.setText(mDay + "/" + (mMonth + 1) + "/" + mYear);

        // A null callback means the dialog's own OK button does nothing to the fields; all updates
        // come from the OnDateChangedListener installed by init below.
        final FixedHoloDatePickerDialog  dpd = new FixedHoloDatePickerDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog), null, mYear, mMonth, mDay);
        dpd.setCustomTitle(getLayoutInflater().inflate(R.layout.view_custom_datepicker_title, null));

        final DatePicker dp = dpd.getDatePicker();
        dp.setSpinnersShown(true);
        dp.setCalendarViewShown(false);
        // Lower bound on the spinners, given in epoch milliseconds.
        dp.setMinDate(-2145916800000L);

        dp.setVisibility(View.VISIBLE);

        dp.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(final DatePicker view, int year, int month, int day) {
                if (datePicker==null) return;

                Log.v("TEST", "1 mYear:" + mYear + " mMonth:" + mMonth + " mDay:" + mDay + " c:" + String.valueOf(calendar));
                // Spinner events that repeat the stored date are ignored, which also skips the
                // updateDate echo posted below when it lands on the stored values.
                if(mYear != year || mMonth != month || mDay != day) {
                    final Calendar latestAllowed = Calendar.getInstance();
                    latestAllowed.add(Calendar.YEAR, -19);

                    // Builds the chosen day with the time of day taken from the limit calendar, so
                    // the comparison below depends on the date rather than the current clock.
                    final Calendar c=new GregorianCalendar(year, month, day, latestAllowed.get(Calendar.HOUR), latestAllowed.get(Calendar.MINUTE));

                    long chosenMillis = c.getTimeInMillis();
                    long latestAllowedMillis = latestAllowed.getTimeInMillis();

                    // Chosen date is younger than the minimum age: snap back to the previous values
                    if (chosenMillis > latestAllowedMillis) {
                        year = (mYear != year) ? mYear : year;
                        month = (mMonth != month+1) ? mMonth : month;
                        day = (mDay != day) ? mDay : day;
                        final int setYear=year;
                        final int setMonth=month;
                        final int setDay=day;
                        // The spinner is reset 1.5 seconds later instead of at once, letting the
                        // current spinner gesture finish before updateDate moves it back and
                        // rewrites the text field.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (datePicker==null) return;

                                view.updateDate(setYear, setMonth, setDay);
                                datePicker.setText(setDay + "/" + (setMonth + 1) + "/" + setYear);

                            }
                        }, 1500);
                    }

                    // Runs in both cases: after a rejection year, month and day already hold the
                    // reverted values, so the stored fields are rewritten from them and no
                    // rejected year or day is kept.
                    if (datePicker==null) return;
                    mYear = year;
                    mMonth = month;
                    mDay = day;
                    datePicker.setText(day + "/" + (month + 1) + "/" + year);

                }
            }

        });


        dp.setOnTouchListener(new View.OnTouchListener() {


            public boolean onTouch(View v, MotionEvent event) {
                // Drag events are fed straight to the picker's own touch handling and consumed,
                // and hover and outside events are swallowed; every other action returns false and
                // falls through to normal dispatch.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.onTouchEvent(event);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
                    return true;
                }
                return false;

            }
        });

        this.datePicker.setOnTouchListener(new View.OnTouchListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // hide virtual keyboard
                GarbeTroApplication.hideSoftKeyboard(CreateUserMasterStep2.this, 0);
                // Opens the dialog only once per touch sequence, and refills an emptied field from
                // the stored date so the text always matches what the dialog shows.
                if (!dpd.isShowing()) {
                    if (datePicker.getText().length() == 0) {
                        datePicker.setText(mDay + "/" + (mMonth + 1) + "/" + mYear);
                    }
                    dpd.show();
                }
                // Returning false lets the text field still handle the touch itself.
                return false;
            }
        });

        this.locationView = (DelayAutoCompleteTextView)findViewById(R.id.location);
        // The adapter is built with the "city" argument, and the selected suggestion is read back
        // below as a Location.
        LocationAutoCompleteAdapter adapter = new LocationAutoCompleteAdapter(this, "city");
        this.locationView.setAdapter(adapter);
        this.locationView.setLoadingIndicator((ProgressBar) findViewById(R.id.progress_bar));

        this.locationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The clicked suggestion becomes the selection. Moving focus to the main layout
                // then fires the focus-lost branch below, which writes location.toString() into
                // the field and may enable the button.
                location = (Location) parent.getItemAtPosition(position);
                locationView.performCompletion();
                GarbeTroApplication.getInstance().hideSoftKeyboard(CreateUserMasterStep2.this, 0);
                findViewById(R.id.mainLayout).requestFocus();
            }
        });

        this.locationView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus always throws away the previous choice, so editing the field
                // forces a fresh pick from the list; losing focus with nothing picked leaves the
                // field empty.
                if (hasFocus || location == null){
                    locationView.setText("");
                    location = null;
                    goStep2Button.setEnabled(false);
                    goStep2Button.setAlpha(0.5f);
                } else {
                    locationView.setText(location.toString());
                    // The location is known to be set here, so only the name length decides the
                    // button state.
                    if (userName.getText().length()>1) {
                        goStep2Button.setEnabled(true);
                        goStep2Button.setAlpha(1.0f);
                    } else {
                        goStep2Button.setEnabled(false);
                        goStep2Button.setAlpha(0.5f);
                    }
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        // Only read when the extra is present; extras is not consulted otherwise.
        if (getIntent().hasExtra("sex")) {
            gender = extras.getString("sex");
        }

        this.goStep2Button = (Button)findViewById(R.id.go_step_2);

        this.goStep2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String name = userName.getText().toString();
                // Checks run in order name, birthday, location, and the first failure shows a
                // toast and returns before anything is sent.
                if (name.length()<2) {
                    GarbeTroApplication.getInstance().showToast(R.string.str_start_dating_name_error_empty, Toast.LENGTH_LONG);
                    return;
                }

                if (datePicker.getText().toString().isEmpty()) {
                    GarbeTroApplication.getInstance().showToast(R.string.str_start_dating_birthday_empty, Toast.LENGTH_LONG);
                    return;
                }
                if (location==null || location.getCity()==null || location.getCity().id==0) {
                    GarbeTroApplication.getInstance().showToast(getString(R.string.err_registration_location_not_specified), Toast.LENGTH_SHORT);
                    return;
                }
                // Disabled here so repeated taps cannot send the request twice; only the failure
                // branch of onPostExecute re-enables it.
                goStep2Button.setEnabled(false);
                goStep2Button.setAlpha(0.5f);
                final ArrayList<NameValuePair> profileParams = new ArrayList<NameValuePair>();

                profileParams.add(new BasicNameValuePair("gender", gender));
                profileParams.add(new BasicNameValuePair("name", name));


                try {
                    // Add birth date
                    JSONObject birth = new JSONObject();

                    birth.put("year", mYear);
                    // The server receives a one-based month, e.g. stored mMonth 0 is sent as 1.
                    birth.put("month", mMonth + 1);
                    birth.put("day", mDay);

                    profileParams.add(new BasicNameValuePair("birth", birth.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }


                JSONObject location_obj = new JSONObject();
                try {
                    // The location check above guarantees a non-null city with a non-zero id at
                    // this point, so the JSON carries a real city_id.
                    location_obj.put("city_id", CreateUserMasterStep2.this.location.getCity().id);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                profileParams.add(new BasicNameValuePair("location", location_obj.toString()));

                new LPAsyncTask<Void, Void, GarbeTroResponse>(CreateUserMasterStep2.this) {


                    @Override
                    protected void onPreExecute() {
                        // Sets the LPAsyncTask showDialog flag to false before handing over to the
                        // base onPreExecute.
                        this.showDialog = false;
                        super.onPreExecute();
                    }

                    @Override
                    protected GarbeTroResponse doInBackground(Void... args) {
                        // Sends gender, name, birth JSON and location JSON as form pairs, and
                        // returns the account service's GarbeTroResponse unchanged.
                        return GarbeTroApplication.getInstance().getAccountService().updateUserProfile(profileParams);

                    }

                    @Override
                    protected void onPostExecute(GarbeTroResponse data) {
                        super.onPostExecute(data);
                        // On failure the server's error text is shown and the button is re-enabled
                        // so the user can retry with the same input.
                        if (!data.ok) {
                            GarbeTroApplication.getInstance().showToast(data.strErr.toString(), Toast.LENGTH_LONG);
                            goStep2Button.setEnabled(true);
                            goStep2Button.setAlpha(1.0f);
                        } else {
                            // The stored user is refreshed from the response and saved; any
                            // exception is swallowed, so step three opens even if this local
                            // update fails.
                            try {
                                CreateUserMasterStep2.this.user = GarbeTroApplication.getInstance().getAccountService().getUser();
                                CreateUserMasterStep2.this.user.updateUserData(data.jsResponse);
                                CreateUserMasterStep2.this.user.saveUser();
                            } catch (Exception e) {

                            }
                            Intent nextActivity = new Intent(CreateUserMasterStep2.this, CreateUserMasterStep3.class);
                            startActivityForResult(nextActivity, GarbeTroApplication.NEW_ACTIVITY);
                            // This screen is closed right after launching step three.
                            CreateUserMasterStep2.this.finish();
                        }
                    }
                }.executeInThreadPool();
            }
        }
        );

        // The terms and privacy links only get click handlers when the constants dictionary is
        // loaded and has the matching key; otherwise tapping them does nothing.
        if (GarbeTroApplication.constantDictionary != null && GarbeTroApplication.constantDictionary.has("terms_url")) {
            final String openURL = GarbeTroApplication.constantDictionary.optString("terms_url");
            findViewById(R.id.show_terms).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(openURL));
                    startActivity(browser);
                }
            });
        }
        if (GarbeTroApplication.constantDictionary != null && GarbeTroApplication.constantDictionary.has("privacy_url")) {
            final String openURL = GarbeTroApplication.constantDictionary.optString("privacy_url");
            findViewById(R.id.show_privacy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(openURL));
                    startActivity(browser);
                }
            });
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case GarbeTroApplication.CHILD_ACTIVITY: {
                // Matches the login screen started from the menu: any result other than cancel
                // closes this registration screen as well.
                if (resultCode != RESULT_CANCELED) {
                    finish();
                }
            } break;

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse slide after the default back handling, mirroring the slide-in from
        // onCreate.
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The sign-in item is always shown in the action bar with its text.
        menu.add(0, MENU_ID_LOGIN, 1, getString(R.string.str_create_master_sign_in)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        switch (itemId)
        {
            case MENU_ID_LOGIN:
                Intent nextActivity = new Intent(CreateUserMasterStep2.this, LoginAuthorizationActivity.class);
                // Started with CHILD_ACTIVITY so that onActivityResult can close this screen after
                // a completed login.
                startActivityForResult(nextActivity, GarbeTroApplication.CHILD_ACTIVITY);
                return true;
            // The toolbar's up arrow behaves exactly like the back key, including its animation.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return false;
    }

    public boolean checkPermission() {
        // Because of short-circuiting, the coarse permission is only checked (and perhaps
        // requested) when the fine one is not granted; the result is false only when neither is
        // granted.
        if (!checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION, 8001)
                && !checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 8002))
            return false;
        return true;
    }

    /**
     * Returns true when the permission is already held; otherwise it starts an asynchronous
     * request with the given code and returns false at once, and the outcome arrives in
     * onRequestPermissionsResult.
     */
    public boolean checkSelfPermission(String permission, int code) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted: request it
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    code);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        Log.v("TEST", "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
        switch (requestCode) {
            // Both request codes from checkPermission share one handler. Only the first result is
            // read, since each request asks for a single permission.
            case 8001:
            case 8002: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant for either permission starts location updates; a denial or an empty
                    // result leaves them off without telling the user.
                    GarbeTroApplication.getInstance().getGeoLocation().startLocationUpdates();
                }
            }
        }
    }

}

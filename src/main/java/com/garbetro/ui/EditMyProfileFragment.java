/*
 * Builds and runs the screen where the signed-in user edits their own profile: a photo strip,
 * nickname, birthday, city, fifteen dictionary-backed choice spinners and an interests grid.
 * onCreateView takes the user object from the account service and wires every widget so that edits
 * write straight into that object and raise the application's profile-changed flag. It then calls
 * refreshAndUpdateUi to push the user's current values into the widgets. Of all the handlers, only
 * the nickname and birthday handlers also call saveUser at once. onResume and onBackEvent reload
 * the user in the background through refreshUserData, whose completion calls refreshAndUpdateUi
 * again, and photo uploads report back through the three onPhotoUpload callbacks.
 */
package com.garbetro.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbetro.adapter.LocationAutoCompleteAdapter;
import com.garbetro.adapter.UserPhotoListAdapter;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.Photo;
import com.garbetro.data.location.Location;
import com.garbetro.util.LPAsyncTask;
import com.garbetro.view.DelayAutoCompleteTextView;
import com.garbetro.view.FixedHoloDatePickerDialog;
import com.garbetro.view.MaterialSpinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Fragment hosted by UserHomeActivity. It assigns the inherited user, context and root fields in
 * onCreateView, and every later refresh, callback and listener relies on those fields and the
 * views found there.
 */
public class EditMyProfileFragment extends BaseUploadPhotoFragment {

    public static final int MENU_ID_EDIT_USER_PROFILE = Menu.FIRST;
    ImageView noPhotoStub;
    UserPhotoListAdapter photoListAdapter;
    private boolean profileIsReady = false;
    private MaterialSpinner heightSpinner, weightSpinner, bodySpinner, hairSpinner, eyesSpinner, maritalSpinner, orientationSpinner, searchTypeSpinner,
            materialSupportSpinner, childrenSpinner, drinkSpinner, circumstanceSpinner, homeSpinner, hasCarSpinner, hasPlaceForMeetSpinner;
    private int cellWidth;
    /**
     * mDay, mMonth and mYear hold the birthday currently shown. mMonth is zero-based as in
     * Calendar, so both the displayed text and the stored birth string add one to it.
     */
    private int mDay;
    private int mMonth;
    private int mYear;
    private ProgressBar photoLoadingProgress;
    private Button uploadButton;
    private EditText userName;
    private TextInputEditText datePicker;
    private DelayAutoCompleteTextView locationView;
    /**
     * Suggestion picked from the location dropdown. Focusing the field resets it to null, and the
     * focus-loss handler reads null as "nothing picked, restore the saved city text".
     */
    private Location location;
    /**
     * Option-ID arrays from the profile dictionary, one per spinner. Index i in each array matches
     * row i of its spinner's titles, which is how a selected position is turned back into an ID
     * and how a stored ID is turned back into a position.
     */
    private int[] heightList, weightList, bodyList, hairList, eyesList, maritalList, orientationList, searchTypeList, materialSupportList, childrenList,
            drinkList, circumstanceList, homeList, hasCarList, hasPlaceForMeetList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by super is discarded; root is replaced by the edit layout inflated
        // below.
        super.onCreateView(inflater, container, savedInstanceState);
        GarbeTroApplication.sendGoogleAnalyticsScreenView("Edit my profile");
        // Every listener below writes into this user object, and refreshAndUpdateUi and
        // updatePhotoUI later read the edited values back from it.
        user = GarbeTroApplication.getInstance().getAccountService().getUser();
        context = getActivity();
        root = inflater.inflate(R.layout.fragment_edit_my_profile, null);
        UserHomeActivity.currentInflatedRoot = root;
        RecyclerView rv = (RecyclerView) root.findViewById(R.id.user_photo_list);
        // The horizontal strip shows the photos in the order getSortedPhotoList returns; the
        // adapter also receives this fragment.
        photoListAdapter = new UserPhotoListAdapter(getActivity(), (ArrayList<Photo>) user.getSortedPhotoList(), this);
        rv.setAdapter(photoListAdapter);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        photoListAdapter.notifyDataSetChanged();
        noPhotoStub = (ImageView) root.findViewById(R.id.no_photo_item_stub);
        // "M" selects the male placeholder, and any other gender value, including null, gets the
        // female one. The placeholder's container is visible only while the user has no photos.
        noPhotoStub.setImageResource("M".equals(user.gender) ? R.drawable.stub_default_user_male : R.drawable.stub_default_user_female);
        ((View) noPhotoStub.getParent()).setVisibility(user.photos.size() == 0 ? View.VISIBLE : View.GONE);
        uploadButton = ((Button) root.findViewById(R.id.add_photo_btn));
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the upload menu only when item clicks are allowed and no upload is
                // running, then blocks further clicks so a quick second tap cannot open another
                // menu. This handler never re-enables clicks itself.
                if (isAllowItemClick() && !inUploadingState) {
                    showUploadPhotoMenu();
                    setAllowItemClick(false);
                }
            }
        });
        photoLoadingProgress = (ProgressBar) root.findViewById(R.id.photo_loader_progress);
        // The loader stays hidden until onPhotoUploadStarted shows it.
        photoLoadingProgress.setVisibility(View.GONE);
        userName = (EditText) root.findViewById(R.id.nick_name);
        userName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newValue = s.toString();
                // Values of zero or one character are ignored, so clearing the field never wipes
                // the stored name. Each longer value is saved on every keystroke: typing "abcd"
                // saves "ab", then "abc", then "abcd".
                if (newValue.length() > 1) {
                    user.name = newValue;
                    GarbeTroApplication.getInstance().setProfileIsChanged(true);
                    user.saveUser();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The default birthday is today minus 19 years. The check below replaces it with the
        // stored birthday whenever birthYear is non-zero, so a birthYear of 0 means "not set".
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -19);
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
        if (user.birthYear != 0) {
            mYear = user.birthYear;
            mMonth = user.birthMonth;
            mDay = user.birthDay;
        }
        datePicker = (TextInputEditText) root.findViewById(R.id.user_birthday);
        // The dialog gets no date-set listener. The date is committed from the picker's
        // OnDateChangedListener instead, so each wheel step is saved immediately rather than on
        // confirm.
        final FixedHoloDatePickerDialog dpd = new FixedHoloDatePickerDialog(
                new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog),
                null,
                mYear, mMonth, mDay);
        // A custom title view replaces the dialog's default date heading.
        dpd.setCustomTitle(getLayoutInflater().inflate(R.layout.view_custom_datepicker_title, null));
        // The dialog's picker is configured before the dialog is ever shown: wheels only, no
        // calendar view, and a lower bound given in epoch milliseconds.
        final DatePicker picker = dpd.getDatePicker();
        picker.setSpinnersShown(true);
        picker.setCalendarViewShown(false);
        picker.setMinDate(-2145916800000l);
        picker.setVisibility(View.VISIBLE);
        // init both sets the starting wheels to mYear/mMonth/mDay and registers the listener that
        // validates and saves each change.
        picker.init(mYear, mMonth, mDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(final DatePicker view, int year, int month, int day) {
                if (datePicker == null) {
                    return;
                }
                Log.v("TEST", "1 mYear:" + mYear + " mMonth:" + mMonth + " mDay:" + mDay + " c:" + String.valueOf(calendar));
                // Only a real change goes on; a callback that reports the date already stored does
                // nothing.
                if (mYear != year || mMonth != month || mDay != day) {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.YEAR, -19);
                    // The cutoff is now minus 19 years, and a selected date later than the cutoff
                    // is rejected. If the cutoff falls on day D, picking D+1 is rejected and D-1
                    // is accepted.
                    GregorianCalendar selectedDate = new GregorianCalendar(year, month, day, cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE));
                    if (selectedDate.getTimeInMillis() > cal.getTimeInMillis()) {
                        // A rejected date is swapped for the last accepted one. The wheel is moved
                        // back only after 1500 ms, so the user briefly sees the invalid choice
                        // before it snaps back, while the text field below is reset at once.
                        year = mYear;
                        month = mMonth;
                        day = mDay;
                        final int setYear = year, setMonth = month, setDay = day;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (datePicker != null) {
                                    view.updateDate(setYear, setMonth, setDay);
                                    datePicker.setText(setDay + "/" + (setMonth + 1) + "/" + setYear);
                                }
                            }
                        }, 1500);
                    }
                    // Runs for both accepted and rejected dates. After a rejection it just
                    // rewrites the old values, so the saved birthday never moves past the cutoff.
                    if (datePicker != null) {
                        mYear = year;
                        mMonth = month;
                        mDay = day;
                        datePicker.setText(day + "/" + (month + 1) + "/" + year);
                        user.birthYear = mYear;
                        user.birthMonth = mMonth;
                        user.birthDay = mDay;
                        // Builds a zero-padded year-month-day string from the zero-based mMonth.
                        // Month index 8 becomes "09", index 9 becomes "10", and day 5 becomes
                        // "05".
                        user.birth = mYear + "-" + (mMonth < 9 ? "0" : "") + (mMonth + 1) + "-" + (mDay < 10 ? "0" : "") + mDay;
                        GarbeTroApplication.getInstance().setProfileIsChanged(true);
                        user.saveUser();
                    }
                }
            }
        });
        // ACTION_MOVE is forwarded to the picker's own onTouchEvent and reported as consumed.
        // Hover and outside events are reported as consumed without being handled, and every other
        // event returns false and follows normal dispatch.
        picker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    view.onTouchEvent(motionEvent);
                    return true;
                }
                return motionEvent.getAction() == MotionEvent.ACTION_HOVER_EXIT ||
                        motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE ||
                        motionEvent.getAction() == MotionEvent.ACTION_HOVER_ENTER ||
                        motionEvent.getAction() == MotionEvent.ACTION_HOVER_MOVE;
            }
        });
        datePicker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Hides the soft keyboard on every touch, then opens the dialog if it isn't
                // already open, first filling empty text with the current day/month/year.
                // Returning false lets the EditText handle the touch as well.
                GarbeTroApplication.hideSoftKeyboard(getActivity(), 0);
                if (!dpd.isShowing()) {
                    if (datePicker.getText().length() == 0) {
                        datePicker.setText(mDay + "/" + (mMonth + 1) + "/" + mYear);
                    }
                    dpd.show();
                }
                return false;
            }
        });

        // The field starts with the saved "country, city" text; a picked suggestion replaces it
        // later.
        locationView = (DelayAutoCompleteTextView) root.findViewById(R.id.location);
        // set default values
        locationView.setText(user.countryName + ", " + user.cityName);
        // Suggestions come from LocationAutoCompleteAdapter with the "city" argument. The click
        // handler casts each row to Location, so the adapter has to yield that type.
        locationView.setAdapter(new LocationAutoCompleteAdapter(getActivity(), "city"));
        locationView.setLoadingIndicator((ProgressBar) root.findViewById(R.id.progress_bar));
        locationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
                // The clicked row's city and country IDs and names are copied into the user and
                // the profile is flagged as changed, without calling saveUser. Focus is then
                // requested on the main layout; if the field loses focus, the listener below
                // replaces its text with location.toString().
                location = (Location) adapterView.getItemAtPosition(position);
                locationView.performCompletion();
                GarbeTroApplication.getInstance().hideSoftKeyboard(getActivity(), 0);
                root.findViewById(R.id.mainLayout).requestFocus();
                user.cityId = location.getCity().id;
                user.cityName = location.getCity().getName();
                user.countryId = location.getCountry().id;
                user.countryName = location.getCountry().getName();
                GarbeTroApplication.getInstance().setProfileIsChanged(true);
            }
        });
        locationView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && location != null) {
                    locationView.setText(location.toString());
                    if (userName.getText().length() > 3) {
                        return;
                    }
                } else if (!hasFocus && location == null) {
                    locationView.setText(user.countryName + ", " + user.cityName);
                    return;
                } else {
                    locationView.setText("");
                    location = null;
                }
            }
        });
        // personal details
        heightList = GarbeTroApplication.getInstance().getProfileDictionaryOptionsIDs("hheight");
        // Titles are built in the same order as heightList, so row i stays paired with the ID
        // heightList[i]; each name is looked up for the user's gender.
        ArrayList<String> heightTitles = new ArrayList<>();
        for (int i = 0; i < heightList.length; i++) {
            heightTitles.add(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("hheight",
                    heightList[i], user.gender, false));
        }
        heightSpinner = (MaterialSpinner) root.findViewById(R.id.height_spinner);
        // The closed spinner uses one row layout and the open dropdown another; every spinner on
        // this screen uses the same pair.
        ArrayAdapter<String> heightSpinnerAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.my_profile_text_spinner_base, heightTitles);
        heightSpinnerAdapter.setDropDownViewResource(R.layout.settings_text_spinner);
        heightSpinner.setAdapter(heightSpinnerAdapter);
        heightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The negative-position guard comes first; then the ID at the chosen row is stored
                // and the profile flagged, with no immediate save.
                if (position >= 0) {
                    user.height = heightList[position];
                    // heightText is rewritten in place: every run of digits becomes the ID plus
                    // 137. With ID 33, a text reading "150" becomes "170".
                    user.heightText = user.heightText.replaceAll("\\d+", String.valueOf(user.height + 137));
                    GarbeTroApplication.getInstance().setProfileIsChanged(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Weight follows the height pattern with the "hweight" dictionary.
        weightList = GarbeTroApplication.getInstance().getProfileDictionaryOptionsIDs("hweight");
        ArrayList<String> weightTitles = new ArrayList<>();
        for (int i = 0; i < weightList.length; i++) {
            weightTitles.add(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("hweight",
                    weightList[i], user.gender, false));
        }
        weightSpinner = (MaterialSpinner) root.findViewById(R.id.weight_spinner);
        ArrayAdapter<String> weightSpinnerAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.my_profile_text_spinner_base, weightTitles);
        weightSpinnerAdapter.setDropDownViewResource(R.layout.settings_text_spinner);
        weightSpinner.setAdapter(weightSpinnerAdapter);
        weightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    user.weight = weightList[position];
                    // Same digit replacement as height, with an offset of 37: ID 30 turns "60"
                    // into "67".
                    user.weightText = user.weightText.replaceAll("\\d+", String.valueOf(user.weight + 37));
                    GarbeTroApplication.getInstance().setProfileIsChanged(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Body type: the "constitution" dictionary feeds the constitution_spinner layout view and
        // stores the chosen ID in user.constitution. Unlike height and weight, there is no
        // companion text to rewrite.
        bodyList = GarbeTroApplication.getInstance().getProfileDictionaryOptionsIDs("constitution");
        ArrayList<String> bodyTitles = new ArrayList<>();
        for (int i = 0; i < bodyList.length; i++) {
            bodyTitles.add(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("constitution",
                    bodyList[i], user.gender, false));
        }
        bodySpinner = (MaterialSpinner) root.findViewById(R.id.constitution_spinner);
        ArrayAdapter<String> bodySpinnerAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.my_profile_text_spinner_base, bodyTitles);
        bodySpinnerAdapter.setDropDownViewResource(R.layout.settings_text_spinner);
        bodySpinner.setAdapter(bodySpinnerAdapter);
        bodySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    user.constitution = bodyList[position];
                    GarbeTroApplication.getInstance().setProfileIsChanged(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Hair colour: the "hair" dictionary, hair_spinner view and user.hair field, wired the
        // same way.
        hairList = GarbeTroApplication.getInstance().getProfileDictionaryOptionsIDs("hair");
        ArrayList<String> hairTitles = new ArrayList<>();
        for (int i = 0; i < hairList.length; i++) {
            hairTitles.add(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("hair",
                    hairList[i], user.gender, false));
        }
        hairSpinner = (MaterialSpinner) root.findViewById(R.id.hair_spinner);
        ArrayAdapter<String> hairSpinnerAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.my_profile_text_spinner_base, hairTitles);
        hairSpinnerAdapter.setDropDownViewResource(R.layout.settings_text_spinner);
        hairSpinner.setAdapter(hairSpinnerAdapter);
        hairSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    user.hair = hairList[position];
                    GarbeTroApplication.getInstance().setProfileIsChanged(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Eyes: the "eyes" dictionary, eyes_spinner view and user.eyes field.
        eyesList = GarbeTroApplication.getInstance().getProfileDictionaryOptionsIDs("eyes");
        ArrayList<String> eyesTitles = new ArrayList<>();
        for (int i = 0; i < eyesList.length; i++) {
            eyesTitles.add(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("eyes",
                    eyesList[i], user.gender, false));
        }
        eyesSpinner = (MaterialSpinner) root.findViewById(R.id.eyes_spinner);
        ArrayAdapter<String> eyesSpinnerAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.my_profile_text_spinner_base, eyesTitles);
        eyesSpinnerAdapter.setDropDownViewResource(R.layout.settings_text_spinner);
        eyesSpinner.setAdapter(eyesSpinnerAdapter);
        eyesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    user.eyes = eyesList[position];
                    GarbeTroApplication.getInstance().setProfileIsChanged(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Marital status: the "marital" dictionary, marital_spinner view and user.marital field.
        maritalList = GarbeTroApplication.getInstance().getProfileDictionaryOptionsIDs("marital");
        ArrayList<String> maritalTitles = new ArrayList<>();
        for (int i = 0; i < maritalList.length; i++) {
            maritalTitles.add(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("marital",
                    maritalList[i], user.gender, false));
        }
        maritalSpinner = (MaterialSpinner) root.findViewById(R.id.marital_spinner);
        ArrayAdapter<String> maritalSpinnerAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.my_profile_text_spinner_base, maritalTitles);
        maritalSpinnerAdapter.setDropDownViewResource(R.layout.settings_text_spinner);
        maritalSpinner.setAdapter(maritalSpinnerAdapter);
        maritalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    user.marital = maritalList[position];
                    GarbeTroApplication.getInstance().setProfileIsChanged(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // dating details / sexual orientation
        orientationList = GarbeTroApplication.getInstance().getProfileDictionaryOptionsIDs("orientation");
        // Orientation: "orientation" dictionary entries fill orientation_spinner, and the chosen
        // ID goes to user.orientation.
        ArrayList<String> orientationTitles = new ArrayList<>();
        for (int i = 0; i < orientationList.length; i++) {
            orientationTitles.add(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("orientation", orientationList[i], user.gender, false));
        }
        orientationSpinner = (MaterialSpinner) root.findViewById(R.id.orientation_spinner);
        ArrayAdapter<String> orientationSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.my_profile_text_spinner_base, orientationTitles);
        orientationSpinnerAdapter.setDropDownViewResource(R.layout.settings_text_spinner);
        orientationSpinner.setAdapter(orientationSpinnerAdapter);
        orientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    user.orientation = orientationList[position];
                    GarbeTroApplication.getInstance().setProfileIsChanged(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // dating details / dating aim
        searchTypeList = GarbeTroApplication.getInstance().getProfileDictionaryOptionsIDs("search_type");
        // The "search_type" dictionary fills the view with id dating_aim_spinner, and selections
        // land in user.searchType.
        ArrayList<String> searchTypeTitles = new ArrayList<>();
        for (int i = 0; i < searchTypeList.length; i++) {
            searchTypeTitles.add(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("search_type", searchTypeList[i], user.gender, false));
        }
        searchTypeSpinner = (MaterialSpinner) root.findViewById(R.id.dating_aim_spinner);
        ArrayAdapter<String> searchTypeSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.my_profile_text_spinner_base, searchTypeTitles);
        searchTypeSpinnerAdapter.setDropDownViewResource(R.layout.settings_text_spinner);
        searchTypeSpinner.setAdapter(searchTypeSpinnerAdapter);
        searchTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    user.searchType = searchTypeList[position];
                    GarbeTroApplication.getInstance().setProfileIsChanged(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // dating details / material support
        materialSupportList = GarbeTroApplication.getInstance().getProfileDictionaryOptionsIDs("material_support");
        // The "material_support" dictionary fills material_support_spinner, writing
        // user.materialSupport.
        ArrayList<String> materialSupportTitles = new ArrayList<>();
        for (int i = 0; i < materialSupportList.length; i++) {
            materialSupportTitles.add(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("material_support", materialSupportList[i], user.gender, false));
        }
        materialSupportSpinner = (MaterialSpinner) root.findViewById(R.id.material_support_spinner);
        ArrayAdapter<String> materialSupportSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.my_profile_text_spinner_base, materialSupportTitles);
        materialSupportSpinnerAdapter.setDropDownViewResource(R.layout.settings_text_spinner);
        materialSupportSpinner.setAdapter(materialSupportSpinnerAdapter);
        materialSupportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    user.materialSupport = materialSupportList[position];
                    GarbeTroApplication.getInstance().setProfileIsChanged(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // dating details / children
        childrenList = GarbeTroApplication.getInstance().getProfileDictionaryOptionsIDs("children");
        // Children: the "children" dictionary, children_spinner view and user.children field.
        ArrayList<String> childrenTitles = new ArrayList<>();
        for (int i = 0; i < childrenList.length; i++) {
            childrenTitles.add(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("children",
                    childrenList[i], user.gender, false));
        }
        childrenSpinner = (MaterialSpinner) root.findViewById(R.id.children_spinner);
        ArrayAdapter<String> childrenSpinnerAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.my_profile_text_spinner_base, childrenTitles);
        childrenSpinnerAdapter.setDropDownViewResource(R.layout.settings_text_spinner);
        childrenSpinner.setAdapter(childrenSpinnerAdapter);
        childrenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    user.children = childrenList[position];
                    GarbeTroApplication.getInstance().setProfileIsChanged(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // habits / alcohol
        drinkList = GarbeTroApplication.getInstance().getProfileDictionaryOptionsIDs("drink");
        // The "drink" dictionary fills the view with id alcohol_spinner, and selections land in
        // user.drink.
        ArrayList<String> drinkTitles = new ArrayList<>();
        for (int i = 0; i < drinkList.length; i++) {
            drinkTitles.add(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("drink", drinkList[i], user.gender, false));
        }
        drinkSpinner = (MaterialSpinner) root.findViewById(R.id.alcohol_spinner);
        ArrayAdapter<String> drinkSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.my_profile_text_spinner_base, drinkTitles);
        drinkSpinnerAdapter.setDropDownViewResource(R.layout.settings_text_spinner);
        drinkSpinner.setAdapter(drinkSpinnerAdapter);
        drinkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    user.drink = drinkList[position];
                    GarbeTroApplication.getInstance().setProfileIsChanged(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // habits / income
        circumstanceList = GarbeTroApplication.getInstance().getProfileDictionaryOptionsIDs("circumstance");
        // The "circumstance" dictionary fills the view with id income_spinner, writing
        // user.circumstance.
        ArrayList<String> circumstanceTitles = new ArrayList<>();
        for (int i = 0; i < circumstanceList.length; i++) {
            circumstanceTitles.add(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("circumstance", circumstanceList[i], user.gender, false));
        }
        circumstanceSpinner = (MaterialSpinner) root.findViewById(R.id.income_spinner);
        ArrayAdapter<String> circumstanceSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.my_profile_text_spinner_base, circumstanceTitles);
        circumstanceSpinnerAdapter.setDropDownViewResource(R.layout.settings_text_spinner);
        circumstanceSpinner.setAdapter(circumstanceSpinnerAdapter);
        circumstanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    user.circumstance = circumstanceList[position];
                    GarbeTroApplication.getInstance().setProfileIsChanged(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // habits / living
        homeList = GarbeTroApplication.getInstance().getProfileDictionaryOptionsIDs("home");
        // The "home" dictionary fills the view with id living_spinner, writing user.home.
        ArrayList<String> homeTitles = new ArrayList<>();
        for (int i = 0; i < homeList.length; i++) {
            homeTitles.add(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("home", homeList[i], user.gender, false));
        }
        homeSpinner = (MaterialSpinner) root.findViewById(R.id.living_spinner);
        ArrayAdapter<String> homeSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.my_profile_text_spinner_base, homeTitles);
        homeSpinnerAdapter.setDropDownViewResource(R.layout.settings_text_spinner);
        homeSpinner.setAdapter(homeSpinnerAdapter);
        homeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    user.home = homeList[position];
                    GarbeTroApplication.getInstance().setProfileIsChanged(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // habits / car availability
        hasCarList = GarbeTroApplication.getInstance().getProfileDictionaryOptionsIDs("car");
        // The "car" dictionary fills car_availability_spinner, writing user.hasCar.
        ArrayList<String> hasCarTitles = new ArrayList<>();
        for (int i = 0; i < hasCarList.length; i++) {
            hasCarTitles.add(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("car", hasCarList[i], user.gender, false));
        }
        hasCarSpinner = (MaterialSpinner) root.findViewById(R.id.car_availability_spinner);
        ArrayAdapter<String> hasCarSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.my_profile_text_spinner_base, hasCarTitles);
        hasCarSpinnerAdapter.setDropDownViewResource(R.layout.settings_text_spinner);
        hasCarSpinner.setAdapter(hasCarSpinnerAdapter);
        hasCarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    user.hasCar = hasCarList[position];
                    GarbeTroApplication.getInstance().setProfileIsChanged(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // habits / place for meet
        hasPlaceForMeetList = GarbeTroApplication.getInstance().getProfileDictionaryOptionsIDs("place_for_meet");
        // The "place_for_meet" dictionary fills place_for_meet_spinner, writing
        // user.hasPlaceForMeet. It is the last of the fifteen spinners.
        ArrayList<String> hasPlaceForMeetTitles = new ArrayList<>();
        for (int i = 0; i < hasPlaceForMeetList.length; i++) {
            hasPlaceForMeetTitles.add(GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("place_for_meet",
                    hasPlaceForMeetList[i], user.gender, false));
        }
        hasPlaceForMeetSpinner = (MaterialSpinner) root.findViewById(R.id.place_for_meet_spinner);
        ArrayAdapter<String> hasPlaceForMeetSpinnerAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.my_profile_text_spinner_base, hasPlaceForMeetTitles);
        hasPlaceForMeetSpinnerAdapter.setDropDownViewResource(R.layout.settings_text_spinner);
        hasPlaceForMeetSpinner.setAdapter(hasPlaceForMeetSpinnerAdapter);
        hasPlaceForMeetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    user.hasPlaceForMeet = hasPlaceForMeetList[position];
                    GarbeTroApplication.getInstance().setProfileIsChanged(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Must stay after every option array and spinner is assigned. Called on the UI thread,
        // runOnUiThread runs the refresh at once, and it loops over all fifteen arrays and selects
        // rows in all fifteen spinners.
        refreshAndUpdateUi();
        return root;
    }

    @Override
    public void onPhotoUploadFinished(Photo photo) {
        // Clears the current task, re-enables the upload button at full opacity and reloads the
        // user, so the new photo reaches the strip through refreshAndUpdateUi and updatePhotoUI.
        photoLoadingProgress.setVisibility(View.GONE);
        currentUploadingTask = null;
        uploadButton.setEnabled(true);
        uploadButton.setAlpha(1f);
        refreshUserData();
    }

    @Override
    public void onPhotoUploadFailed() {
        // The same reset as a finished upload, but without reloading the user, so the photo strip
        // keeps its current contents.
        Log.e("TEST", "onPhotoUploadFailed");
        currentUploadingTask = null;
        photoLoadingProgress.setVisibility(View.GONE);
        uploadButton.setAlpha(1f);
        uploadButton.setEnabled(true);
    }

    @Override
    public void onPhotoUploadStarted() {
        // Shows the loader and disables the button at half opacity until one of the two callbacks
        // above restores it.
        photoLoadingProgress.setVisibility(View.VISIBLE);
        uploadButton.setEnabled(false);
        uploadButton.setAlpha(0.5f);
    }

    private void refreshAndUpdateUi() {
        // Returns early when the fragment has no activity, because the work below needs one.
        if (getActivity() == null) {
            return;
        }
        if (user != null) {
            // Wrapping the work in runOnUiThread lets this be called both from onCreateView and
            // from the async task's completion; every view update happens inside the Runnable.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    userName.setText(user.name);
                    // Mirrors the default in onCreateView: a zero birthYear keeps the current
                    // mYear/mMonth/mDay, which on first show is today minus 19 years.
                    if (user.birthYear != 0) {
                        mYear = user.birthYear;
                        mMonth = user.birthMonth;
                        mDay = user.birthDay;
                    }
                    datePicker.setText(mDay + "/" + (mMonth + 1) + "/" + mYear);
                    // Each loop searches its array for the stored ID and moves the spinner to the
                    // matching row. If the ID is missing, the spinner keeps its current row; if an
                    // ID appeared twice, the later row would win.
                    for (int i = 0; i < heightList.length; i++) {
                        if (user.height == heightList[i]) {
                            heightSpinner.setSelection(i);
                        }
                    }
                    for (int i = 0; i < weightList.length; i++) {
                        if (user.weight == weightList[i]) {
                            weightSpinner.setSelection(i);
                        }
                    }
                    for (int i = 0; i < bodyList.length; i++) {
                        if (user.constitution == bodyList[i]) {
                            bodySpinner.setSelection(i);
                        }
                    }
                    for (int i = 0; i < hairList.length; i++) {
                        if (user.hair == hairList[i]) {
                            hairSpinner.setSelection(i);
                        }
                    }
                    for (int i = 0; i < eyesList.length; i++) {
                        if (user.eyes == eyesList[i]) {
                            eyesSpinner.setSelection(i);
                        }
                    }
                    for (int i = 0; i < maritalList.length; i++) {
                        if (user.marital == maritalList[i]) {
                            maritalSpinner.setSelection(i);
                        }
                    }
                    for (int i = 0; i < orientationList.length; i++) {
                        if (user.orientation == orientationList[i]) {
                            orientationSpinner.setSelection(i);
                        }
                    }
                    for (int i = 0; i < searchTypeList.length; i++) {
                        if (user.searchType == searchTypeList[i]) {
                            searchTypeSpinner.setSelection(i);
                        }
                    }
                    for (int i = 0; i < materialSupportList.length; i++) {
                        if (user.materialSupport == materialSupportList[i]) {
                            materialSupportSpinner.setSelection(i);
                        }
                    }
                    for (int i = 0; i < childrenList.length; i++) {
                        if (user.children == childrenList[i]) {
                            childrenSpinner.setSelection(i);
                        }
                    }
                    for (int i = 0; i < drinkList.length; i++) {
                        if (user.drink == drinkList[i]) {
                            drinkSpinner.setSelection(i);
                        }
                    }
                    for (int i = 0; i < circumstanceList.length; i++) {
                        if (user.circumstance == circumstanceList[i]) {
                            circumstanceSpinner.setSelection(i);
                        }
                    }
                    for (int i = 0; i < homeList.length; i++) {
                        if (user.home == homeList[i]) {
                            homeSpinner.setSelection(i);
                        }
                    }
                    for (int i = 0; i < hasCarList.length; i++) {
                        if (user.hasCar == hasCarList[i]) {
                            hasCarSpinner.setSelection(i);
                        }
                    }
                    for (int i = 0; i < hasPlaceForMeetList.length; i++) {
                        if (user.hasPlaceForMeet == hasPlaceForMeetList[i]) {
                            hasPlaceForMeetSpinner.setSelection(i);
                        }
                    }
                    // interests
                    ArrayList<Integer> interestIds = new ArrayList<>();
                    // Copies the "new_interests" option IDs into a list, fetching the array from
                    // the dictionary again on each loop step.
                    for (int j = 0; j < GarbeTroApplication.getInstance().getProfileDictionaryOptionsIDs("new_interests").length; j++) {
                        interestIds.add(GarbeTroApplication.getInstance().getProfileDictionaryOptionsIDs("new_interests")[j]);
                    }
                    // Pairs each interest ID with its gender-specific display name, in dictionary
                    // order.
                    ArrayList<Pair<Integer, String>> interestList = new ArrayList<>();
                    for (Integer interest : interestIds) {
                        interestList.add(new Pair<Integer, String>(interest, GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("new_interests", interest, user.gender, false)));
                    }
                    // A new adapter is built on every refresh, so the grid reflects the current
                    // user.interestsList each time. It has three vertical columns, and nested
                    // scrolling is turned off so the grid moves with the surrounding scroll.
                    RecyclerView rv = (RecyclerView) root.findViewById(R.id.interests_list);
                    InterestsListAdapter interestsListAdapter = new InterestsListAdapter(interestList);
                    rv.setAdapter(interestsListAdapter);
                    rv.setHasFixedSize(true);
                    GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);
                    rv.setLayoutManager(layoutManager);
                    rv.setNestedScrollingEnabled(false);

                    // The photo strip refresh is the last step of every UI refresh.
                    updatePhotoUI();
                }
            });
        }
    }

    /**
     * Hands the adapter the user's sorted photo list, redraws the strip and shows the placeholder
     * container only when the user has no photos. The method is synchronized on this fragment.
     */
    public synchronized void updatePhotoUI() {
        photoListAdapter.addData(user.getSortedPhotoList());
        photoListAdapter.notifyDataSetChanged();
        ((View) noPhotoStub.getParent()).setVisibility(user.photos.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Exposes the layout inflated in onCreateView.
     */
    public View getRoot() {
        return root;
    }

    @Override
    public void onResume() {
        // The action bar is rebuilt and the user reloaded each time the screen returns to the
        // foreground.
        super.onResume();
        setUpActionBar();
        refreshUserData();
    }

    private void refreshUserData() {
        // initUser(true) runs on a pool thread. onPostExecute does not inspect the response; it
        // always marks the profile ready and refreshes the widgets from the user field.
        new LPAsyncTask<Void, Void, GarbeTroResponse>(null) {
            @Override
            protected GarbeTroResponse doInBackground(Void... params) {
                return GarbeTroApplication.getInstance().getAccountService().initUser(true);
            }

            @Override
            protected void onPostExecute(final GarbeTroResponse result) {
                super.onPostExecute(result);
                profileIsReady = true;
                refreshAndUpdateUi();
            }
        }.executeInThreadPool();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing beyond the base state is stored; the widgets are refilled from the user on
        // resume.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackEvent() {
        // Returning to this screen from another fragment repeats the onResume work.
        setUpActionBar();
        refreshUserData();
    }

    @Override
    public void cleanUp() {

    }

    /**
     * Opens the photo viewer for this user in manage mode, starting at photoPos, and adds it
     * through UserHomeActivity under VIEW_USER_PHOTOS_TAG.
     */
    public void openPhotoGallery(int photoPos) {
        UserViewPhotosFragment f = new UserViewPhotosFragment();
        f.setUser(user);
        f.setMode(UserViewPhotosFragment.MODE_MANAGE_USER_PHOTO);
        f.setStartPos(photoPos);
        UserHomeActivity.addFragment(f, UserHomeActivity.VIEW_USER_PHOTOS_TAG, false);
    }

    public void setUpActionBar() {
        // Does nothing unless the activity exists and its current fragment is an
        // EditMyProfileFragment, so a late call after this screen has been replaced leaves the
        // action bar alone.
        if (UserHomeActivity.getInstance() == null || !(UserHomeActivity.fragment instanceof EditMyProfileFragment)) {
            return;
        }
        // A custom view replaces the default home, title and up elements.
        final ViewGroup profileActionBarView = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_common, null);
        ActionBar actionBar = UserHomeActivity.getInstance().getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(profileActionBarView);
        ((TextView) profileActionBarView.findViewById(R.id.center_title)).setText(R.string.str_edit_my_profile_title);
        // back button
        ImageView backButton = ((ImageView) profileActionBarView.findViewById(R.id.left_action_icon));
        backButton.setImageResource(R.drawable.img_back_btn);
        ((View) backButton.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same click gate as the upload button: back fires only when clicks are
                // allowed, and further clicks are then blocked.
                if (isAllowItemClick()) {
                    UserHomeActivity.getInstance().onBackPressed();
                    setAllowItemClick(false);
                }
            }
        });
        ((View) backButton.getParent()).setVisibility(View.VISIBLE);
        // Pushes the content frame below the action bar, adding the status bar height from KitKat
        // on. A 56 px bar and a 24 px status bar give a top padding of 80.
        UserHomeActivity.getInstance().frame.setPadding(
                0,
                GarbeTroApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                        GarbeTroApplication.getStatusBarHeight(UserHomeActivity.getInstance()) :
                        0),
                0, 0);
        // After the padding, the title bar is switched off and the bottom menu hidden if the
        // activity has one.
        GarbeTroApplication.switchTitleBar(getActivity(), false);
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }

    }

    /**
     * Adapter for the interests grid. Each cell shows one interest's icon and label, and tapping
     * the icon toggles that ID in user.interestsList.
     */
    private class InterestsListAdapter extends RecyclerView.Adapter<InterestsListAdapter.ViewHolder> {
        private final LayoutInflater mInflater;
        /**
         * Pairs of interest ID and display name, in dictionary order.
         */
        private ArrayList<Pair<Integer, String>> interests;

        public ArrayList<Pair<Integer, String>> getItems() {
            return interests;
        }

        public int getItemCount() {
            return interests.size();
        }

        /**
         * Returns null for an empty list or a position past the end, which onBindViewHolder treats
         * as "draw nothing".
         */
        public Pair<Integer, String> getItem(int position) {
            return getItemCount() == 0 ? null : (position < getItemCount() ? interests.get(position) : null);
        }

        /**
         * Each item's ID is simply its position.
         */
        public long getItemId(int position) {
            return position;
        }

        public InterestsListAdapter(ArrayList<Pair<Integer, String>> interests) {
            this.interests = interests;
            // The inflater comes from the activity, so the adapter must be built while the
            // fragment is attached.
            this.mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v =
                    mInflater.inflate(R.layout.view_row_my_profile_interest_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final Pair<Integer, String> interest = getItem(position);
            if (interest != null) {
                // The icon drawable is found by name: "icon_interest_" plus a second dictionary
                // name for the ID, looked up with an extra true argument and resolved in the
                // package named by package_name_for_resources.
                holder.icon.setImageResource(getActivity().getResources().getIdentifier(
                        "icon_interest_" + GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("new_interests", interest.first, user.gender, true, true), "drawable",
                        getActivity().getResources().getString(R.string.package_name_for_resources)));
                holder.label.setText(String.valueOf(interest.second));
                // Selection shows only through icon opacity, 1 for chosen interests and 0.3
                // otherwise; the separate selection marker is always hidden.
                holder.selectedIcon.setVisibility(View.INVISIBLE);
                holder.icon.setAlpha(user.interestsList.contains(interest.first) ? 1f : 0.3f);
                holder.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles membership. Because interest.first is a boxed Integer, a List's
                        // remove(Object) overload applies, so the ID is removed by value rather
                        // than by index. Opacity is then recomputed and the profile flagged, with
                        // no save here.
                        if (user.interestsList.contains(interest.first)) {
                            user.interestsList.remove(interest.first);
                        } else {
                            user.interestsList.add(interest.first);
                        }
                        holder.icon.setAlpha(user.interestsList.contains(interest.first) ? 1f : 0.3f);
                        GarbeTroApplication.getInstance().setProfileIsChanged(true);
                    }
                });
            }
        }

        /**
         * Holds the icon, the selection marker and the label of one grid cell, found once when the
         * cell is created.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            ImageView selectedIcon;
            TextView label;


            public ViewHolder(View v) {
                super(v);
                this.icon = (ImageView) v.findViewById(R.id.interest_icon);
                this.selectedIcon = (ImageView) v.findViewById(R.id.selected_icon);
                this.label = (TextView) v.findViewById(R.id.interest_label);
            }
        }
    }

}

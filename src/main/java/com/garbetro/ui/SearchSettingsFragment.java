/*
 * Edits the current user's search preferences: gender sought, an age range kept at least 5 years
 * wide within 18–79, and (only in `SEARCH_SETTINGS_MODE_WITH_DISTANCE`) a maximum distance. The
 * widgets are seeded from the account service's user and write into the fields `lookFor`,
 * `ageFrom`, `ageTo` and `distance`. Save sends these fields to `updateSearchSettings` on a
 * background task. On success it merges the response into the user, saves it, flags the parent
 * fragment so its dating list reloads, and navigates back. `setMode` and `setParentFragment` must
 * be called before the view is created and before Save, because `onCreateView` and the save
 * callback read them.
 */
package com.garbetro.ui;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.user.User;
import com.garbetro.util.LPAsyncTask;
import com.garbetro.view.RangeSeekBar;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class SearchSettingsFragment extends BaseFragment {

	public static final int SEARCH_SETTINGS_MODE_NORMAL = 0;
	public static final int SEARCH_SETTINGS_MODE_WITH_DISTANCE = 1;

	private User user;
	private String lookFor;
	private int distance;
	private int ageFrom;
	private int ageTo;
	private TextView lookForMaleButton;
	private TextView lookForFemaleButton;
	private Button saveButton;
	/**
	 * Read once in `onCreateView` to show or hide the distance row; changing it later has no
	 * visible effect until the view is rebuilt.
	 */
	private int mode = SEARCH_SETTINGS_MODE_NORMAL;

	/**
	 * Only a `SearchBaseFragment` or a `MeetingsFragment` parent is flagged after saving; any
	 * other type is ignored.
	 */
	private BaseFragment parentFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		GarbeTroApplication.sendGoogleAnalyticsScreenView("search settings fragment");
		user = GarbeTroApplication.getInstance().getAccountService().getUser();
		root = inflater.inflate(R.layout.fragment_search_settings, null);
		UserHomeActivity.currentInflatedRoot = root;

		Log.v("TEST", "user.lookfor:" + user.searchForGender);
		// The initial selection comes from `searchForGender`, while the touch handlers below write
		// the new choice to `user.lookfor`.
		lookFor = user.searchForGender;
		lookForMaleButton = (TextView) root.findViewById(R.id.look_for_gender_male);
		lookForFemaleButton = (TextView) root.findViewById(R.id.look_for_gender_female);

		lookForMaleButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts on `ACTION_DOWN` and consumes every event, matching the tab buttons in
				// `SearchBaseFragment`.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lookFor = "M";
					user.lookfor = lookFor;
					switchLookFor();
				}
				return true;
			}
		});
		lookForFemaleButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lookFor = "F";
					user.lookfor = lookFor;
					switchLookFor();
				}
				return true;
			}
		});

		switchLookFor();

		RelativeLayout agePickers = (RelativeLayout) root.findViewById(R.id.age_pickers_layout);

		final TextView ageValueText = (TextView) root.findViewById(R.id.txt_age_value);
		// The bar covers ages 18 to 79 inclusive, the bounds that the widening rules below rely
		// on.
		final RangeSeekBar<Integer> rangeSeekBar = new RangeSeekBar<Integer>(18, 79, getActivity(),
				R.drawable.range_seekbar_thumb, R.drawable.range_seekbar_thumb);
		ageFrom = user.meetingsSearchForAgeFrom;
		ageTo = user.meetingsSearchForAgeTo;
		
		// keep the age range at least 5 years wide
		if (ageTo - ageFrom < 5) {
			// Widens upward when possible, so 30..32 becomes 30..35. Only when `ageFrom` is above
			// 74 does it widen downward, so 76..77 becomes 72..77. The `ageTo >= 23` test keeps
			// `ageFrom` at 18 or more.
			if (ageFrom <= 74) {
				ageTo = ageFrom + 5;
			} else if (ageTo >= 23) {
				ageFrom = ageTo - 5;
			}
		}
		rangeSeekBar.setMinimumHeight(GarbeTroApplication.getInstance().convertDPtoPX(25));
		rangeSeekBar.setSelectedMinValue(ageFrom);
		rangeSeekBar.setSelectedMaxValue(ageTo);
		rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
				// When a drag leaves the range under 5 years, the thumb that did not move pushes
				// back. Example with 30..40: dragging the minimum to 37 makes `minValue` differ
				// from `ageFrom`, so `ageFrom` becomes 40 - 5 = 35. Dragging the maximum to 33
				// keeps `minValue` equal to 30, so `ageTo` becomes 35.
				if (maxValue - minValue < 5) {
					if (ageFrom!=minValue) {
						ageFrom = ageTo - 5;
					} else {
						ageTo = ageFrom + 5;
					}
					// Pushes the corrected values back into the bar so the thumbs match the
					// fields.
					rangeSeekBar.setSelectedMinValue(ageFrom);
					rangeSeekBar.setSelectedMaxValue(ageTo);
					
				} else {
					ageFrom = minValue;
					ageTo = maxValue;
				}
				ageValueText.setText(GarbeTroApplication.getInstance().getString(R.string.str_edit_my_profile_age_range,
						String.valueOf(ageFrom), String.valueOf(ageTo)));
			}
		});

		ageValueText.setText(GarbeTroApplication.getInstance().getString(R.string.str_edit_my_profile_age_range,
				String.valueOf(ageFrom), String.valueOf(ageTo)));
		agePickers.addView(rangeSeekBar);

		// The slider starts at the user's saved distance. Every progress change, including
		// programmatic ones, updates both the field and the label.
		distance = user.maxDistance;

		SeekBar maxDistance = (SeekBar) root.findViewById(R.id.max_distance);
		maxDistance.setProgress(distance);
		final TextView distanceText = (TextView) root.findViewById(R.id.distance_value);
		distanceText.setText(String.valueOf(maxDistance.getProgress()));
		maxDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				distance = progress;
				distanceText.setText(String.valueOf(distance));
			}
		});
		// The distance row is hidden in `NORMAL` mode, but Save still sends the user's saved or
		// adjusted `distance`.
		root.findViewById(R.id.distance_container).setVisibility(
				mode == SEARCH_SETTINGS_MODE_NORMAL ? View.GONE : View.VISIBLE);
		saveButton = (Button) root.findViewById(R.id.save_btn);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Sends three parameters, for example sex_type=F, age=[25,35] and max_distance=50,
				// with the age pair encoded as a JSON array string.
				final ArrayList<NameValuePair> profileParams = new ArrayList<NameValuePair>();
				profileParams.add(new BasicNameValuePair("sex_type", lookFor));
				JSONArray jArr = new JSONArray();
				// Disabled to block repeated submits; it is re-enabled only on failure, because
				// success leaves the screen.
				v.setEnabled(false);
				try {
					jArr.put(ageFrom);
					jArr.put(ageTo);
				} catch (Exception e) {
					e.printStackTrace();
				}
				profileParams.add(new BasicNameValuePair("age", jArr.toString()));
				profileParams.add(new BasicNameValuePair("max_distance", String.valueOf(distance)));

				LPAsyncTask<Void, Void, GarbeTroResponse> task = new LPAsyncTask<Void, Void, GarbeTroResponse>(
						getActivity()) {

					@Override
					protected void onPreExecute() {
						// Set before `super.onPreExecute()` runs, so the base task sees it during
						// its own pre-execute step.
						showDialog = false;
						super.onPreExecute();
					}

					@Override
					protected GarbeTroResponse doInBackground(Void... params) {
						// Runs off the UI thread; the response is handled in `onPostExecute` on
						// the UI thread.
						return GarbeTroApplication.getInstance().getAccountService().updateSearchSettings(profileParams);
					}

					@Override
					protected void onPostExecute(GarbeTroResponse result) {
						super.onPostExecute(result);
						// On failure, the server error is shown as a long toast and the user stays
						// on the screen to retry.
						if (!result.ok) {
							GarbeTroApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
							v.setEnabled(true);
							return;
						}
						try {
							// Exceptions while merging, saving or flagging are swallowed, so the
							// screen still navigates back after a successful server response.
							GarbeTroApplication.getInstance().getAccountService().getUser().updateUserData(result.jsResponse);
							user.saveUser();
							if (parentFragment instanceof SearchBaseFragment) {
								((SearchBaseFragment) parentFragment).datingSearchSettingIsUpdated = true;
							} else if (parentFragment instanceof MeetingsFragment) {
								((MeetingsFragment) parentFragment).datingSearchSettingIsUpdated = true;
							}

						} catch (Exception e) {
						}
						// The fragment may have been detached while the request ran, in which case
						// no back navigation happens.
						if (getActivity() != null) {
							getActivity().onBackPressed();
						}
					}
				};

				task.executeInThreadPool();

			}
		});
		return root;
	}

	private void switchLookFor() {
		// Any value other than "M", including null, styles the female button as selected.
		boolean isMale = "M".equals(lookFor);
		lookForMaleButton.setBackgroundResource(isMale ? R.drawable.selector_left_active : R.drawable.selector_left_inactive);
		lookForFemaleButton.setBackgroundResource(isMale ? R.drawable.selector_right_inactive : R.drawable.selector_right_active);
		if (isMale) {
			lookForMaleButton.setTextColor(Color.WHITE);
			lookForFemaleButton.setTextColor(0xFF005ADF);
		} else {
			lookForMaleButton.setTextColor(0xFF005ADF);
			lookForFemaleButton.setTextColor(Color.WHITE);
		}
	}

	@Override
	public String getActionBarTitle() {
		// Returns null when detached, since `getString` needs an attached activity.
		return getActivity() != null ? getString(R.string.str_edit_my_profile_head_1_item_2) : null;
	}

	public View getRoot() {
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		setUpActionBar();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackEvent() {
		setUpActionBar();
	}

	@Override
	public void cleanUp() {
	}

	public void setUpActionBar() {
		// Acts only while this fragment is the activity's current fragment.
		if (UserHomeActivity.getInstance() == null || !(UserHomeActivity.fragment instanceof SearchSettingsFragment))
			return;

		LayoutInflater mInflater = this.getLayoutInflater();
		ViewGroup v = (ViewGroup) mInflater.inflate(R.layout.action_bar_common, null);
		ActionBar ab = UserHomeActivity.getInstance().getSupportActionBar();
		ab.show();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		ab.setCustomView(v);
		TextView title = (TextView) v.findViewById(R.id.center_title);
		title.setText(R.string.str_action_bar_search_settings_title);

		// Back
		{
			ImageView img = (ImageView) v.findViewById(R.id.left_action_icon);
			img.setImageResource(R.drawable.img_back_btn);
			((View) img.getParent()).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The allow-click flag prevents repeated taps from triggering several back
					// presses.
					if (isAllowItemClick()) {
						UserHomeActivity.getInstance().onBackPressed();
						setAllowItemClick(false);
					}
				}

			});
			((View) img.getParent()).setVisibility(View.VISIBLE);
		}
		// Same top-padding rule as `SearchBaseFragment`: the action bar height, plus the status
		// bar height on KitKat and later.
		UserHomeActivity.getInstance().frame.setPadding(0,
				GarbeTroApplication.getInstance().getActionBarHeight() + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? GarbeTroApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);
		GarbeTroApplication.switchTitleBar(getActivity(), false);
		if (UserHomeActivity.getInstance().bottomMenuView != null) {
			// Hides the bottom menu while settings are open; `SearchBaseFragment.setUpActionBar`
			// shows it again on return.
			UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
		}
	}

	/**
	 * Read only in the save callback, to decide which parent's `datingSearchSettingIsUpdated` flag
	 * to set.
	 */
	public void setParentFragment(BaseFragment fragment) {
		parentFragment = fragment;
	}

	/**
	 * Must be called before `onCreateView` for the distance row to reflect the mode.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

}

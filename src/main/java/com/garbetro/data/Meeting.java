/*
 * Holds one meeting listing parsed from a JSON object and turns its search criteria into a
 * localized sentence. initMeeting fills every field except parentUser, which must be assigned
 * separately before getLookForString is called, because that method reads parentUser.gender.
 */
package com.garbetro.data;

import com.activeandroid.sebbia.annotation.Table;
import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.user.AbstractUser;

import org.json.JSONObject;

@Table(name = "meetings", id = "_id")
public class Meeting {

    public String id;
    public AbstractUser parentUser;
    public String name;
    public int age;
    public String birth;
    public double latitude, longitude;
    public float distance;
    public String sexType;
    public int ageFrom, ageTo;
    public String description;
    public int wants;

    /**
     * Missing keys fall back to defaults: optString gives "", optInt gives 0, and optDouble gives
     * NaN for "lat" and "lng".
     */
    public void initMeeting(final JSONObject data) {
        id = data.optString("id");
        name = data.optString("name");
        age = data.optInt("age");
        birth = data.optString("birth");
        latitude = data.optDouble("lat");
        longitude = data.optDouble("lng");
        sexType = data.optString("look_for");
        ageFrom = data.optInt("age_from");
        ageTo = data.optInt("age_to");
        wants = data.optInt("party_about_list");
        description = data.optString("party_about");
        // distance defaults to 0 instead of NaN when absent, then is narrowed from double to
        // float.
        distance = (float) data.optDouble("distance", 0);
    }

    public String getLookForString() {
        return GarbeTroApplication.getInstance().getString(R.string.str_profile_look_for_template,
                GarbeTroApplication.getInstance().getString(
                        "M".equals(sexType) ? R.string.str_profile_look_for_guy : R.string.str_profile_look_for_girl),
                ageFrom, ageTo,
                GarbeTroApplication.getInstance().getProfileDictionaryOptionNameByID("party_about_list", wants,
                        parentUser.gender, true)
        );
    }
}

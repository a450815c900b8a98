/*
 * Fetches location suggestions of one kind (country, region or city) for the text the user typed.
 * setNameSuggestion must be called first, because the name starts empty and anything under three
 * characters skips the request. getLocationList gives its result both as a return value and
 * through the optional callback, so callers can use it synchronously or in callback style.
 */
package com.garbetro.manager;

import android.util.Log;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.data.GarbeTroResponse;
import com.garbetro.data.location.Location;

import java.util.ArrayList;

import org.json.JSONArray;

public class LocationManager {

    private static final String TAG = LocationManager.class.getSimpleName();
    public static final String TYPE_FILTER_COUNTRY = "country";
    public static final String TYPE_FILTER_REGION = "region";
    public static final String TYPE_FILTER_CITY = "city";
    /**
     * Only a default, since the constructor always overwrites it, even with null.
     */
    private String filterType = TYPE_FILTER_CITY;
    private String nameSuggestion = "";

    public LocationManager(String filterType) {
        this.filterType = filterType;
    }

    public ArrayList<Location> getLocationList(IManagerUsersCallback callback){
        ArrayList<Location> list = new ArrayList<Location>();
        try {
            // Too short a prefix returns an empty list and calls neither callback method.
            if(nameSuggestion.length() < 3){
                return list;
            }
            GarbeTroResponse response = GarbeTroApplication.getInstance().getAccountService().loadLocation(filterType, nameSuggestion);
            // Failure is judged by errno here, not by the ok flag, and the server's error code and
            // text are passed on unchanged.
            if(response.errno != GarbeTroResponse.ERR_CODE_NONE){//error
                if(callback != null){
                    callback.onException(new GarbeTroResponse(response.errno, response.strErr, response.strServerResponse));
                }
                return list;
            }
            JSONArray jsArrayLocations = response.jsResponse.optJSONArray("data");
            if(jsArrayLocations == null){
                if(callback != null){
                    // A successful response with no data array is reported as an unknown error
                    // that uses the internet-failure message.
                    callback.onException(new GarbeTroResponse(GarbeTroResponse.UNKNOWN_ERROR, GarbeTroApplication.getInstance().getString(R.string.err_internet_failed),response.strServerResponse));
                }
                return list;
            }

            for (int i = 0; i < jsArrayLocations.length(); i++) {
                list.add(new Location(jsArrayLocations.getJSONObject(i)));
            }
            if(callback != null)callback.onFinish(list);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            if(callback != null){
                // Entries parsed before the exception stay in the returned list, but the callback
                // only gets the error.
                callback.onException(new GarbeTroResponse(GarbeTroResponse.UNKNOWN_ERROR, GarbeTroApplication.getInstance().getString(R.string.err_internet_failed),null));
            }
        }
        return list;
    }

    public void setNameSuggestion(String name){
        this.nameSuggestion = name;
    }
}

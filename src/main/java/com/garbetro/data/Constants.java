package com.garbetro.data;

/**
 * Class contains constant variables
 */
public class Constants {

    public static final String GCM_TOKEN = "gcm_token";
    public static final String PREF_USER_PHONE_NUMBER = "phoneNumber";

    public static final String GCM_REGISTRATION_COMPLETE = "registrationComplete";

    /**
     * Shared preferences store name for search data
     */
    public static final String PREF_SEARCH_NAME     = "searchData";
    /**
     * Shared preferences share start age
     */
    public static final String PREF_SEARCH_START_AGE = "bage";
    /**
     * Shared preferences share end age
     */
    public static final String PREF_SEARCH_FINISH_AGE = "tage";
    /**
     * Shared preferences for user gender
     */
    public static final String PREF_SEARCH_WHO      = "searchWho";
    /**
     * Shared preferences for searching location
     */
    public static final String PREF_SEARCH_NEAR    = "searchNear";

    /**
     * Shared preferences tribe
     */
    public static final String PREF_SEARCH_PURP    = "searchPurp";

    /**
     * Shared preferences online only users flag
     */
    public static final String PREF_SEARCH_ONLINE   = "searchOnline";

    public static final String PREF_SEARCH_COUNTRY_ID = "countryID";
    public static final String PREF_SEARCH_COUNTRY_NAME = "countryName";
    public static final String PREF_SEARCH_REGION_ID = "regionID";
    public static final String PREF_SEARCH_REGION_NAME = "regionName";
    public static final String PREF_SEARCH_CITY_ID = "citiID";
    public static final String PREF_SEARCH_CITY_NAME = "citiName";
    public static final String PREF_SEARCH_GMAP_ID  = "gmapID";
    public static final String PREF_SEARCH_GMAP_TITLE = "gmapTitle";


    /**
     * Shared preferences store name for notifications
     */
    public static final String PREF_NOTIFICATIONS = "notificationsstore";
    /**
     * Last fetched notification timestamp
     */
    public static final String PREF_LAST_NOTIFICATION_TIMESTAMP = "lastNotificationTimestamp";

    public static final String GEO_IS_ABSENT_POPUP_INFO_TAG = "geoIsAbsentPopup";


    /**
     * Request code for runtime permission system
     */
    public static final int PERMISSION_REQ_ID_RECORD_AUDIO = 2;
    /**
     * Request code for runtime permission system
     */
    public static final int PERMISSION_REQ_ID_CAMERA       = 3;
    /**
     * Request code for runtime permission system
     */
    public static final int PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE       = 4;

    /**
     * Request codes for runtime location permissions
     */
    public static final int PERMISSION_REQ_ID_WRITE_ACCESS_FINE_LOCATION = 8001;
    public static final int PERMISSION_REQ_ID_WRITE_ACCESS_COARSE_LOCATION = 8002;

    public static final int BASE_VALUE_PERMISSION = 1;

    public static final int MAX_PHOTO_QUANTITY = 7;

    /**
     * Опции анкеты, посылаемые на сервер
     */
    public static final String CREATE_USER_NICKNAME = "nickname";            // имя пользователя
    public static final String CREATE_USER_AGE = "age";                      // возраст пользователя
    public static final String CREATE_USER_PLACE = "place";                  // местонахождение пользователя
    public static final String CREATE_USER_SEX = "sex";                      // половая ориентация
    public static final String CREATE_USER_HEIGHT = "height";                // рост
    public static final String CREATE_USER_POSITION = "position";            // позиция в сексе
    public static final String CREATE_USER_TRIBES = "tribes";                // целевая аудитория
    public static final String CREATE_USER_RELATIONSHIP_STATUS = "relationship_status"; // семейное положение
    public static final String CREATE_USER_HIV_STATUS = "hiv_status";        // вич статус
    public static final String CREATE_USER_ABOUT = "about";                  // расскажите о себе
    public static final String CREATE_USER_CAR = "car";                      // наличие автомобиля

    /**
     * Photo album privacy status values
     */
    public static final int PRIVATE_PHOTO_STATUS_NONE       = 0;
    public static final int PRIVATE_PHOTO_STATUS_REQUESTED  = 1;
    public static final int PRIVATE_PHOTO_STATUS_ALLOWED    = 2;
    public static final int PRIVATE_PHOTO_STATUS_DISALLOWED = 3;
}

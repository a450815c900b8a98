/*
 * Maps every persisted AbstractUser field to and from its database column, through three paths:
 * reading a Cursor row into the object, filling ContentValues, and binding the fields to a
 * prepared SQLiteStatement. All three methods use the same column names, and several differ from
 * the field names: gender is stored in sexId, and the height search bounds in
 * search_for_hheight_from and search_for_hheight_to. Each method first hands the model to
 * superModelFiller when one is set, so those columns are handled before the ones here. Booleans
 * are stored as integers, and String fields may be NULL in the table.
 */
package com.garbetro.data.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Every method casts the Model it receives to AbstractUser, so passing any other Model type throws
 * ClassCastException.
 */
public class AbstractUser$$ActiveAndroidModelFiller extends ModelFiller {
  /**
   * Copies one cursor row into the model's fields, using the getter that matches each field's
   * type. The model is changed in place and nothing is returned.
   */
  @Override
  public void loadFromCursor(Model model, Cursor cursor) {
    // The parent filler reads its own columns into the same model first, so both fillers see the
    // same cursor row.
    if (superModelFiller != null) { superModelFiller.loadFromCursor(model, cursor); }
    // The column-name array is wrapped in a List so each column can be found by name with indexOf;
    // a name that is not in the cursor gives index -1, and that index is passed on to the getter.
    // The integer columns online and isStar become booleans with != 0, so a stored 1 or 2 reads as
    // true and 0 as false. The distance and uid columns are read with getLong and smileRatingIn
    // with getFloat, and the other numeric columns with getInt or getDouble.
    List<String> columnNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
    ((AbstractUser) model).children = cursor.getInt(columnNames.indexOf("children"));
    ((AbstractUser) model).materialSupport = cursor.getInt(columnNames.indexOf("material_support"));
    ((AbstractUser) model).meetingPurpose = cursor.getInt(columnNames.indexOf("meetingPurpose"));
    ((AbstractUser) model).home = cursor.getInt(columnNames.indexOf("home"));
    ((AbstractUser) model).maxDistance = cursor.getInt(columnNames.indexOf("max_distance"));
    ((AbstractUser) model).heightText = cursor.getString(columnNames.indexOf("height_text"));
    ((AbstractUser) model).searchForHasPlace = cursor.getInt(columnNames.indexOf("search_for_has_place"));
    ((AbstractUser) model).eyes = cursor.getInt(columnNames.indexOf("eyes"));
    ((AbstractUser) model).searchForHeightFrom = cursor.getInt(columnNames.indexOf("search_for_hheight_from"));
    ((AbstractUser) model).birth = cursor.getString(columnNames.indexOf("birth"));
    ((AbstractUser) model).birthMonth = cursor.getInt(columnNames.indexOf("birth_month"));
    ((AbstractUser) model).orientation = cursor.getInt(columnNames.indexOf("orientation"));
    ((AbstractUser) model).searchForHeightTo = cursor.getInt(columnNames.indexOf("search_for_hheight_to"));
    ((AbstractUser) model).smileRatingIn = cursor.getFloat(columnNames.indexOf("smileRatingIn"));
    ((AbstractUser) model).countryName = cursor.getString(columnNames.indexOf("countryName"));
    ((AbstractUser) model).locationLongitude = cursor.getDouble(columnNames.indexOf("locationLongitude"));
    ((AbstractUser) model).cityId = cursor.getInt(columnNames.indexOf("cityId"));
    ((AbstractUser) model).online = cursor.getInt(columnNames.indexOf("online")) != 0;
    ((AbstractUser) model).age = cursor.getInt(columnNames.indexOf("age"));
    ((AbstractUser) model).name = cursor.getString(columnNames.indexOf("name"));
    ((AbstractUser) model).meetingDescription = cursor.getString(columnNames.indexOf("meetingDescription"));
    ((AbstractUser) model).meetingsSearchForAgeFrom = cursor.getInt(columnNames.indexOf("meetings_search_for_age_from"));
    ((AbstractUser) model).drink = cursor.getInt(columnNames.indexOf("drink"));
    ((AbstractUser) model).distance = cursor.getLong(columnNames.indexOf("distance"));
    ((AbstractUser) model).lookfor = cursor.getString(columnNames.indexOf("lookfor"));
    ((AbstractUser) model).weightText = cursor.getString(columnNames.indexOf("weight_text"));
    ((AbstractUser) model).birthYear = cursor.getInt(columnNames.indexOf("birth_year"));
    ((AbstractUser) model).gender = cursor.getString(columnNames.indexOf("sexId"));
    ((AbstractUser) model).hair = cursor.getInt(columnNames.indexOf("hair"));
    ((AbstractUser) model).searchForGender = cursor.getString(columnNames.indexOf("search_for_gender"));
    ((AbstractUser) model).isStar = cursor.getInt(columnNames.indexOf("isStar")) != 0;
    ((AbstractUser) model).meetingLocationLongitude = cursor.getDouble(columnNames.indexOf("meetingLocationLongitude"));
    ((AbstractUser) model).hasPlaceForMeet = cursor.getInt(columnNames.indexOf("hasPlaceForMeet"));
    ((AbstractUser) model).weight = cursor.getInt(columnNames.indexOf("weight"));
    ((AbstractUser) model).hasCar = cursor.getInt(columnNames.indexOf("hasCar"));
    ((AbstractUser) model).searchForHasCar = cursor.getInt(columnNames.indexOf("search_for_has_car"));
    ((AbstractUser) model).cityName = cursor.getString(columnNames.indexOf("cityName"));
    ((AbstractUser) model).likesIn = cursor.getInt(columnNames.indexOf("likesIn"));
    ((AbstractUser) model).birthDay = cursor.getInt(columnNames.indexOf("birth_day"));
    ((AbstractUser) model).status = cursor.getString(columnNames.indexOf("status"));
    ((AbstractUser) model).uid = cursor.getLong(columnNames.indexOf("uid"));
    ((AbstractUser) model).marital = cursor.getInt(columnNames.indexOf("marital"));
    ((AbstractUser) model).countryId = cursor.getInt(columnNames.indexOf("countryId"));
    ((AbstractUser) model).avatarURL = cursor.getString(columnNames.indexOf("avatarURL"));
    ((AbstractUser) model).dislikesIn = cursor.getInt(columnNames.indexOf("dislikesIn"));
    ((AbstractUser) model).searchType = cursor.getInt(columnNames.indexOf("search_type"));
    ((AbstractUser) model).likes = cursor.getInt(columnNames.indexOf("likes"));
    ((AbstractUser) model).locationLatitude = cursor.getDouble(columnNames.indexOf("locationLatitude"));
    ((AbstractUser) model).height = cursor.getInt(columnNames.indexOf("height"));
    ((AbstractUser) model).constitution = cursor.getInt(columnNames.indexOf("constitution"));
    ((AbstractUser) model).meetingsSearchForAgeTo = cursor.getInt(columnNames.indexOf("meetings_search_for_age_to"));
    ((AbstractUser) model).meetingsSearchWants = cursor.getInt(columnNames.indexOf("meetings_search_wants"));
    ((AbstractUser) model).meetingLocationLatitude = cursor.getDouble(columnNames.indexOf("meetingLocationLatitude"));
    ((AbstractUser) model).circumstance = cursor.getInt(columnNames.indexOf("circumstance"));
  }

  /**
   * Writes every field into values under its column name, for callers that insert or update
   * through ContentValues. The keys must match the column names that loadFromCursor reads, or a
   * saved value would not be read back.
   */
  @Override
  public void fillContentValues(Model model, ContentValues values) {
    // The parent filler's entries are put first; a later put with the same key would overwrite
    // them.
    if (superModelFiller != null) { superModelFiller.fillContentValues(model, values); }
    // Numeric fields are always put, so a zero in the model is stored as 0 and never as NULL.
    values.put("children", ((AbstractUser) model).children);
    values.put("material_support", ((AbstractUser) model).materialSupport);
    values.put("meetingPurpose", ((AbstractUser) model).meetingPurpose);
    values.put("home", ((AbstractUser) model).home);
    values.put("max_distance", ((AbstractUser) model).maxDistance);
    // Each String field is null-checked and written with putNull when empty, so the column is set
    // to NULL rather than left out of values. Leaving the key out would keep the old value on an
    // update.
    if (((AbstractUser) model).heightText != null) {
      values.put("height_text", ((AbstractUser) model).heightText.toString());
    } else {
      // Writes an explicit NULL for a missing height_text.
      values.putNull("height_text");
    }

    values.put("search_for_has_place", ((AbstractUser) model).searchForHasPlace);
    values.put("eyes", ((AbstractUser) model).eyes);
    values.put("search_for_hheight_from", ((AbstractUser) model).searchForHeightFrom);
    if (((AbstractUser) model).birth != null) {
      values.put("birth", ((AbstractUser) model).birth.toString());
    } else {
      values.putNull("birth");
    }

    values.put("birth_month", ((AbstractUser) model).birthMonth);
    values.put("orientation", ((AbstractUser) model).orientation);
    values.put("search_for_hheight_to", ((AbstractUser) model).searchForHeightTo);
    // smileRatingIn goes in as a float here, and loadFromCursor reads it back with getFloat.
    values.put("smileRatingIn", ((AbstractUser) model).smileRatingIn);
    if (((AbstractUser) model).countryName != null) {
      values.put("countryName", ((AbstractUser) model).countryName.toString());
    } else {
      values.putNull("countryName");
    }

    values.put("locationLongitude", ((AbstractUser) model).locationLongitude);
    values.put("cityId", ((AbstractUser) model).cityId);
    // online is put as a Boolean object, while bindStatement turns the same flag into 1 or 0
    // itself.
    values.put("online", ((AbstractUser) model).online);
    values.put("age", ((AbstractUser) model).age);
    if (((AbstractUser) model).name != null) {
      values.put("name", ((AbstractUser) model).name.toString());
    } else {
      values.putNull("name");
    }

    if (((AbstractUser) model).meetingDescription != null) {
      values.put("meetingDescription", ((AbstractUser) model).meetingDescription.toString());
    } else {
      values.putNull("meetingDescription");
    }

    values.put("meetings_search_for_age_from", ((AbstractUser) model).meetingsSearchForAgeFrom);
    values.put("drink", ((AbstractUser) model).drink);
    // distance is a long value, matching the getLong that loadFromCursor uses for this column.
    values.put("distance", ((AbstractUser) model).distance);
    if (((AbstractUser) model).lookfor != null) {
      values.put("lookfor", ((AbstractUser) model).lookfor.toString());
    } else {
      values.putNull("lookfor");
    }

    if (((AbstractUser) model).weightText != null) {
      values.put("weight_text", ((AbstractUser) model).weightText.toString());
    } else {
      values.putNull("weight_text");
    }

    values.put("birth_year", ((AbstractUser) model).birthYear);
    // The gender field is stored under the column name sexId, not gender.
    if (((AbstractUser) model).gender != null) {
      values.put("sexId", ((AbstractUser) model).gender.toString());
    } else {
      values.putNull("sexId");
    }

    values.put("hair", ((AbstractUser) model).hair);
    if (((AbstractUser) model).searchForGender != null) {
      values.put("search_for_gender", ((AbstractUser) model).searchForGender.toString());
    } else {
      values.putNull("search_for_gender");
    }

    // isStar, like online, goes in as a Boolean and reads back as true for any nonzero value.
    values.put("isStar", ((AbstractUser) model).isStar);
    values.put("meetingLocationLongitude", ((AbstractUser) model).meetingLocationLongitude);
    values.put("hasPlaceForMeet", ((AbstractUser) model).hasPlaceForMeet);
    values.put("weight", ((AbstractUser) model).weight);
    values.put("hasCar", ((AbstractUser) model).hasCar);
    values.put("search_for_has_car", ((AbstractUser) model).searchForHasCar);
    if (((AbstractUser) model).cityName != null) {
      values.put("cityName", ((AbstractUser) model).cityName.toString());
    } else {
      values.putNull("cityName");
    }

    values.put("likesIn", ((AbstractUser) model).likesIn);
    values.put("birth_day", ((AbstractUser) model).birthDay);
    if (((AbstractUser) model).status != null) {
      values.put("status", ((AbstractUser) model).status.toString());
    } else {
      values.putNull("status");
    }

    // uid is stored as a long, and loadFromCursor reads it back with getLong.
    values.put("uid", ((AbstractUser) model).uid);
    values.put("marital", ((AbstractUser) model).marital);
    values.put("countryId", ((AbstractUser) model).countryId);
    if (((AbstractUser) model).avatarURL != null) {
      values.put("avatarURL", ((AbstractUser) model).avatarURL.toString());
    } else {
      values.putNull("avatarURL");
    }

    values.put("dislikesIn", ((AbstractUser) model).dislikesIn);
    values.put("search_type", ((AbstractUser) model).searchType);
    values.put("likes", ((AbstractUser) model).likes);
    values.put("locationLatitude", ((AbstractUser) model).locationLatitude);
    values.put("height", ((AbstractUser) model).height);
    values.put("constitution", ((AbstractUser) model).constitution);
    values.put("meetings_search_for_age_to", ((AbstractUser) model).meetingsSearchForAgeTo);
    values.put("meetings_search_wants", ((AbstractUser) model).meetingsSearchWants);
    values.put("meetingLocationLatitude", ((AbstractUser) model).meetingLocationLatitude);
    // circumstance is the last column written; the same column is the last one bound in
    // bindStatement and read in loadFromCursor.
    values.put("circumstance", ((AbstractUser) model).circumstance);
  }

  /**
   * Binds every field to a precompiled statement, finding each parameter index by column name in
   * columnMap. columnMap must hold an entry for every column named below. A missing key gives a
   * null Integer, and unboxing it throws NullPointerException.
   */
  @Override
  public void bindStatement(Model model, SQLiteStatement statement, Map<String, Integer> columnMap) {
    // The parent filler binds its own parameters first, on the same statement and map.
    if (superModelFiller != null) { superModelFiller.bindStatement(model, statement, columnMap); }
    // Int fields widen to long for bindLong. For example, children = 3 binds as 3L at the index
    // columnMap gives for children.
    statement.bindLong(columnMap.get("children"), ((AbstractUser) model).children);
    statement.bindLong(columnMap.get("material_support"), ((AbstractUser) model).materialSupport);
    statement.bindLong(columnMap.get("meetingPurpose"), ((AbstractUser) model).meetingPurpose);
    statement.bindLong(columnMap.get("home"), ((AbstractUser) model).home);
    statement.bindLong(columnMap.get("max_distance"), ((AbstractUser) model).maxDistance);
    // bindString does not accept null, so a null String field is skipped here instead of being
    // bound. This differs from fillContentValues, which writes an explicit NULL.
    if (((AbstractUser) model).heightText != null) {
      statement.bindString(columnMap.get("height_text"), ((AbstractUser) model).heightText.toString());
    }

    statement.bindLong(columnMap.get("search_for_has_place"), ((AbstractUser) model).searchForHasPlace);
    statement.bindLong(columnMap.get("eyes"), ((AbstractUser) model).eyes);
    statement.bindLong(columnMap.get("search_for_hheight_from"), ((AbstractUser) model).searchForHeightFrom);
    // Same null guard for birth: it is bound only when present.
    if (((AbstractUser) model).birth != null) {
      statement.bindString(columnMap.get("birth"), ((AbstractUser) model).birth.toString());
    }

    statement.bindLong(columnMap.get("birth_month"), ((AbstractUser) model).birthMonth);
    statement.bindLong(columnMap.get("orientation"), ((AbstractUser) model).orientation);
    statement.bindLong(columnMap.get("search_for_hheight_to"), ((AbstractUser) model).searchForHeightTo);
    // bindDouble widens the float smileRatingIn to double. A value such as 4.5f binds as 4.5.
    statement.bindDouble(columnMap.get("smileRatingIn"), ((AbstractUser) model).smileRatingIn);
    if (((AbstractUser) model).countryName != null) {
      statement.bindString(columnMap.get("countryName"), ((AbstractUser) model).countryName.toString());
    }

    statement.bindDouble(columnMap.get("locationLongitude"), ((AbstractUser) model).locationLongitude);
    statement.bindLong(columnMap.get("cityId"), ((AbstractUser) model).cityId);
    // SQLiteStatement has no boolean binder, so online is bound as 1 for true and 0 for false.
    // This matches the != 0 test in loadFromCursor.
    statement.bindLong(columnMap.get("online"), ((AbstractUser) model).online ? 1 : 0);
    statement.bindLong(columnMap.get("age"), ((AbstractUser) model).age);
    if (((AbstractUser) model).name != null) {
      statement.bindString(columnMap.get("name"), ((AbstractUser) model).name.toString());
    }

    if (((AbstractUser) model).meetingDescription != null) {
      statement.bindString(columnMap.get("meetingDescription"), ((AbstractUser) model).meetingDescription.toString());
    }

    statement.bindLong(columnMap.get("meetings_search_for_age_from"), ((AbstractUser) model).meetingsSearchForAgeFrom);
    statement.bindLong(columnMap.get("drink"), ((AbstractUser) model).drink);
    // distance and uid are longs already and bind with no widening.
    statement.bindLong(columnMap.get("distance"), ((AbstractUser) model).distance);
    if (((AbstractUser) model).lookfor != null) {
      statement.bindString(columnMap.get("lookfor"), ((AbstractUser) model).lookfor.toString());
    }

    if (((AbstractUser) model).weightText != null) {
      statement.bindString(columnMap.get("weight_text"), ((AbstractUser) model).weightText.toString());
    }

    statement.bindLong(columnMap.get("birth_year"), ((AbstractUser) model).birthYear);
    // As in fillContentValues, gender binds to the sexId parameter.
    if (((AbstractUser) model).gender != null) {
      statement.bindString(columnMap.get("sexId"), ((AbstractUser) model).gender.toString());
    }

    statement.bindLong(columnMap.get("hair"), ((AbstractUser) model).hair);
    if (((AbstractUser) model).searchForGender != null) {
      statement.bindString(columnMap.get("search_for_gender"), ((AbstractUser) model).searchForGender.toString());
    }

    // isStar uses the same 1/0 conversion as online.
    statement.bindLong(columnMap.get("isStar"), ((AbstractUser) model).isStar ? 1 : 0);
    statement.bindDouble(columnMap.get("meetingLocationLongitude"), ((AbstractUser) model).meetingLocationLongitude);
    statement.bindLong(columnMap.get("hasPlaceForMeet"), ((AbstractUser) model).hasPlaceForMeet);
    statement.bindLong(columnMap.get("weight"), ((AbstractUser) model).weight);
    statement.bindLong(columnMap.get("hasCar"), ((AbstractUser) model).hasCar);
    statement.bindLong(columnMap.get("search_for_has_car"), ((AbstractUser) model).searchForHasCar);
    if (((AbstractUser) model).cityName != null) {
      statement.bindString(columnMap.get("cityName"), ((AbstractUser) model).cityName.toString());
    }

    statement.bindLong(columnMap.get("likesIn"), ((AbstractUser) model).likesIn);
    statement.bindLong(columnMap.get("birth_day"), ((AbstractUser) model).birthDay);
    if (((AbstractUser) model).status != null) {
      statement.bindString(columnMap.get("status"), ((AbstractUser) model).status.toString());
    }

    // The uid parameter index comes from columnMap like every other; no column here is bound by a
    // fixed position.
    statement.bindLong(columnMap.get("uid"), ((AbstractUser) model).uid);
    statement.bindLong(columnMap.get("marital"), ((AbstractUser) model).marital);
    statement.bindLong(columnMap.get("countryId"), ((AbstractUser) model).countryId);
    if (((AbstractUser) model).avatarURL != null) {
      statement.bindString(columnMap.get("avatarURL"), ((AbstractUser) model).avatarURL.toString());
    }

    statement.bindLong(columnMap.get("dislikesIn"), ((AbstractUser) model).dislikesIn);
    statement.bindLong(columnMap.get("search_type"), ((AbstractUser) model).searchType);
    statement.bindLong(columnMap.get("likes"), ((AbstractUser) model).likes);
    statement.bindDouble(columnMap.get("locationLatitude"), ((AbstractUser) model).locationLatitude);
    statement.bindLong(columnMap.get("height"), ((AbstractUser) model).height);
    statement.bindLong(columnMap.get("constitution"), ((AbstractUser) model).constitution);
    statement.bindLong(columnMap.get("meetings_search_for_age_to"), ((AbstractUser) model).meetingsSearchForAgeTo);
    statement.bindLong(columnMap.get("meetings_search_wants"), ((AbstractUser) model).meetingsSearchWants);
    statement.bindDouble(columnMap.get("meetingLocationLatitude"), ((AbstractUser) model).meetingLocationLatitude);
    // The binding order does not matter, because each value goes to the index columnMap gives for
    // its column name.
    statement.bindLong(columnMap.get("circumstance"), ((AbstractUser) model).circumstance);
  }
}

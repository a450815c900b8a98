/*
 * Copies the persisted fields of a User between the database and the object. The three methods map
 * the same column names to the same User fields: loadFromCursor reads a query row into the fields,
 * fillContentValues writes them into a ContentValues for insert or update, and bindStatement binds
 * them to a prepared SQLiteStatement. Each method first hands the entity to superModelFiller when
 * one is set, so columns handled there are processed before the ones listed here. A column renamed
 * in one method must be renamed in the other two as well, or reads and writes will no longer line
 * up.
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

public class User$$ActiveAndroidModelFiller extends ModelFiller {
	/**
	 * Columns are looked up by name through indexOf on the cursor's column list, so their order in
	 * the query does not matter, but every name below has to be in the cursor.
	 */
	public void loadFromCursor(Model entity, Cursor cursor) {if (superModelFiller != null) {superModelFiller.loadFromCursor(entity, cursor);}List<String> columnsOrdered = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
		// The cast assumes the caller passes a User; any other Model subclass throws
		// ClassCastException here.
		User typedEntity = (User) entity;
		typedEntity.emailSubscribeFlags = cursor.getInt(columnsOrdered.indexOf("emailSubscribeFlags"));
		// The column name differs from the field name ("position_in_city" versus positionInCity),
		// so the key here, in fillContentValues and in bindStatement has to keep the underscored
		// spelling.
		typedEntity.positionInCity = cursor.getLong(columnsOrdered.indexOf("position_in_city"));
		// Booleans are stored as integers, and any nonzero value reads back as true, for example 1
		// or 5 both give true and 0 gives false.
		typedEntity.mainBlockIsChanged = cursor.getInt(columnsOrdered.indexOf("mainBlockIsChanged")) != 0;
		typedEntity.searchBlockIsChanged = cursor.getInt(columnsOrdered.indexOf("searchBlockIsChanged")) != 0;
		typedEntity.lookPerWeekCount = cursor.getInt(columnsOrdered.indexOf("lookPerWeekCount"));
		typedEntity.lookPerMonthCount = cursor.getInt(columnsOrdered.indexOf("lookPerMonthCount"));
		typedEntity.lookTotalCount = cursor.getInt(columnsOrdered.indexOf("lookTotalCount"));
		// Balance, eliteExpireTime and both position fields are long, so they are read with
		// getLong; reading them with getInt would cut off values beyond the int range.
		typedEntity.balance = cursor.getLong(columnsOrdered.indexOf("balance"));
		typedEntity.settingsBlockIsChanged = cursor.getInt(columnsOrdered.indexOf("settingsBlockIsChanged")) != 0;
		typedEntity.pushNotifyFlags = cursor.getInt(columnsOrdered.indexOf("pushNotifyFlags"));
		typedEntity.pushReceiveEndTime = cursor.getInt(columnsOrdered.indexOf("pushReceiveEndTime"));
		typedEntity.pushSoundFlags = cursor.getInt(columnsOrdered.indexOf("pushSoundFlags"));
		typedEntity.newMatchesLikesCount = cursor.getInt(columnsOrdered.indexOf("newMatchesLikesCount"));
		typedEntity.newMessagesCount = cursor.getInt(columnsOrdered.indexOf("newMessagesCount"));
		typedEntity.matchesLikesCount = cursor.getInt(columnsOrdered.indexOf("matchesLikesCount"));
		typedEntity.isLiveUser = cursor.getInt(columnsOrdered.indexOf("isLiveUser")) != 0;
		typedEntity.newLikesCount = cursor.getInt(columnsOrdered.indexOf("newLikesCount"));
		typedEntity.emailNotifyFlags = cursor.getInt(columnsOrdered.indexOf("emailNotifyFlags"));
		typedEntity.pushReceiveStartTime = cursor.getInt(columnsOrdered.indexOf("pushReceiveStartTime"));
		typedEntity.likedMeCount = cursor.getInt(columnsOrdered.indexOf("likedMeCount"));
		typedEntity.eliteExpireTime = cursor.getLong(columnsOrdered.indexOf("eliteExpireTime"));
		typedEntity.positionOnSite = cursor.getLong(columnsOrdered.indexOf("positionOnSite"));
		typedEntity.lookPerTodayCount = cursor.getInt(columnsOrdered.indexOf("lookPerTodayCount"));
		typedEntity.greetingSettingsFlags = cursor.getInt(columnsOrdered.indexOf("greetingSettingsFlags"));
		typedEntity.iLikeCount = cursor.getInt(columnsOrdered.indexOf("iLikeCount"));
		typedEntity.isInvisible = cursor.getInt(columnsOrdered.indexOf("isInvisible")) != 0;
	}

	/**
	 * Fills the values keyed by column name, with the parent filler's columns put first.
	 */
	public void fillContentValues(Model entity, ContentValues values) {if (superModelFiller != null) {superModelFiller.fillContentValues(entity, values);}
		User typedEntity = (User) entity;
		values.put("emailSubscribeFlags", typedEntity.emailSubscribeFlags);
		values.put("position_in_city", typedEntity.positionInCity);
		// The Boolean is put as-is; loadFromCursor expects it to come back as an integer it can
		// compare with 0.
		values.put("mainBlockIsChanged", typedEntity.mainBlockIsChanged);
		values.put("searchBlockIsChanged", typedEntity.searchBlockIsChanged);
		values.put("lookPerWeekCount", typedEntity.lookPerWeekCount);
		values.put("lookPerMonthCount", typedEntity.lookPerMonthCount);
		values.put("lookTotalCount", typedEntity.lookTotalCount);
		values.put("balance", typedEntity.balance);
		values.put("settingsBlockIsChanged", typedEntity.settingsBlockIsChanged);
		values.put("pushNotifyFlags", typedEntity.pushNotifyFlags);
		values.put("pushReceiveEndTime", typedEntity.pushReceiveEndTime);
		values.put("pushSoundFlags", typedEntity.pushSoundFlags);
		values.put("newMatchesLikesCount", typedEntity.newMatchesLikesCount);
		values.put("newMessagesCount", typedEntity.newMessagesCount);
		values.put("matchesLikesCount", typedEntity.matchesLikesCount);
		values.put("isLiveUser", typedEntity.isLiveUser);
		values.put("newLikesCount", typedEntity.newLikesCount);
		values.put("emailNotifyFlags", typedEntity.emailNotifyFlags);
		values.put("pushReceiveStartTime", typedEntity.pushReceiveStartTime);
		values.put("likedMeCount", typedEntity.likedMeCount);
		values.put("eliteExpireTime", typedEntity.eliteExpireTime);
		values.put("positionOnSite", typedEntity.positionOnSite);
		values.put("lookPerTodayCount", typedEntity.lookPerTodayCount);
		values.put("greetingSettingsFlags", typedEntity.greetingSettingsFlags);
		values.put("iLikeCount", typedEntity.iLikeCount);
		values.put("isInvisible", typedEntity.isInvisible);
	}

	/**
	 * Positions come from fieldToBindIndex by column name; a name absent from the map makes get
	 * return null, and unboxing that null into the int index throws NullPointerException.
	 */
	public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> fieldToBindIndex) {if (superModelFiller != null) {superModelFiller.bindStatement(entity, statement, fieldToBindIndex);}
		User typedEntity = (User) entity;
		// bindLong widens int fields to long, so flags and counters keep their exact value.
		statement.bindLong(fieldToBindIndex.get("emailSubscribeFlags"), typedEntity.emailSubscribeFlags);
		statement.bindLong(fieldToBindIndex.get("position_in_city"), typedEntity.positionInCity);
		// Booleans are bound as 1 or 0, matching the != 0 test in loadFromCursor, so isInvisible
		// true is stored as 1 and reads back as true.
		statement.bindLong(fieldToBindIndex.get("mainBlockIsChanged"), typedEntity.mainBlockIsChanged ? 1 : 0);
		statement.bindLong(fieldToBindIndex.get("searchBlockIsChanged"), typedEntity.searchBlockIsChanged ? 1 : 0);
		statement.bindLong(fieldToBindIndex.get("lookPerWeekCount"), typedEntity.lookPerWeekCount);
		statement.bindLong(fieldToBindIndex.get("lookPerMonthCount"), typedEntity.lookPerMonthCount);
		statement.bindLong(fieldToBindIndex.get("lookTotalCount"), typedEntity.lookTotalCount);
		statement.bindLong(fieldToBindIndex.get("balance"), typedEntity.balance);
		statement.bindLong(fieldToBindIndex.get("settingsBlockIsChanged"), typedEntity.settingsBlockIsChanged ? 1 : 0);
		statement.bindLong(fieldToBindIndex.get("pushNotifyFlags"), typedEntity.pushNotifyFlags);
		statement.bindLong(fieldToBindIndex.get("pushReceiveEndTime"), typedEntity.pushReceiveEndTime);
		statement.bindLong(fieldToBindIndex.get("pushSoundFlags"), typedEntity.pushSoundFlags);
		statement.bindLong(fieldToBindIndex.get("newMatchesLikesCount"), typedEntity.newMatchesLikesCount);
		statement.bindLong(fieldToBindIndex.get("newMessagesCount"), typedEntity.newMessagesCount);
		statement.bindLong(fieldToBindIndex.get("matchesLikesCount"), typedEntity.matchesLikesCount);
		statement.bindLong(fieldToBindIndex.get("isLiveUser"), typedEntity.isLiveUser ? 1 : 0);
		statement.bindLong(fieldToBindIndex.get("newLikesCount"), typedEntity.newLikesCount);
		statement.bindLong(fieldToBindIndex.get("emailNotifyFlags"), typedEntity.emailNotifyFlags);
		statement.bindLong(fieldToBindIndex.get("pushReceiveStartTime"), typedEntity.pushReceiveStartTime);
		statement.bindLong(fieldToBindIndex.get("likedMeCount"), typedEntity.likedMeCount);
		// eliteExpireTime is already a long and is bound without conversion, mirroring the getLong
		// read.
		statement.bindLong(fieldToBindIndex.get("eliteExpireTime"), typedEntity.eliteExpireTime);
		statement.bindLong(fieldToBindIndex.get("positionOnSite"), typedEntity.positionOnSite);
		statement.bindLong(fieldToBindIndex.get("lookPerTodayCount"), typedEntity.lookPerTodayCount);
		statement.bindLong(fieldToBindIndex.get("greetingSettingsFlags"), typedEntity.greetingSettingsFlags);
		statement.bindLong(fieldToBindIndex.get("iLikeCount"), typedEntity.iLikeCount);
		statement.bindLong(fieldToBindIndex.get("isInvisible"), typedEntity.isInvisible ? 1 : 0);
	}
}

/*
 * Copies Photo fields between SQLite and the object in three ways: loadFromCursor reads a query
 * row into an existing Photo, fillContentValues builds ContentValues for insert or update, and
 * bindStatement binds a prepared SQLiteStatement. Each method first delegates to superModelFiller
 * when one is set, so parent-class columns are handled before Photo's own. The user and otherUser
 * links are stored either as a serialized value or as the related model's id, chosen per class by
 * ModelHelper.isSerializable. Column names here must match the @Column names declared on Photo.
 */
package com.garbetro.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;
import com.activeandroid.sebbia.internal.ModelHelper;
import com.garbetro.data.user.OtherUser;
import com.garbetro.data.user.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Photo$$ActiveAndroidModelFiller extends ModelFiller {

	public void loadFromCursor(Model entity, Cursor cursor) {
		if(superModelFiller != null) {
			superModelFiller.loadFromCursor(entity, cursor);
		}
		// Columns are found by name rather than position, so the query may return them in any
		// order; indexOf gives -1 for a name the cursor lacks.
		List<String> columnsOrderList = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
		Photo typedEntity = (Photo) entity;
		if(ModelHelper.isSerializable(User.class)) {
			typedEntity.user = (User) ModelHelper.getSerializable(cursor, User.class, columnsOrderList.indexOf("user"));
		} else {
			typedEntity.user = (User) ModelHelper.getModel(cursor, User.class, columnsOrderList.indexOf("user"));
		}
		// SQLite keeps booleans as integers, so any non-zero value reads as true.
		typedEntity.isHidden = cursor.getInt(columnsOrderList.indexOf("isHidden")) != 0;
		typedEntity.photoUrl = cursor.getString(columnsOrderList.indexOf("mUrl"));
		if(ModelHelper.isSerializable(OtherUser.class)) {
			typedEntity.otherUser = (OtherUser) ModelHelper.getSerializable(cursor, OtherUser.class, columnsOrderList.indexOf("otherUser"));
		} else {
			typedEntity.otherUser = (OtherUser) ModelHelper.getModel(cursor, OtherUser.class, columnsOrderList.indexOf("otherUser"));
		}
		// This is Photo's own "id" column, separate from the table's "_id" key.
		typedEntity.id = cursor.getInt(columnsOrderList.indexOf("id"));
		typedEntity.hiddenPhotoURL = cursor.getString(columnsOrderList.indexOf("hiddenURL"));
	}

	public void fillContentValues(Model entity, ContentValues values) {
		if(superModelFiller != null) {
			superModelFiller.fillContentValues(entity, values);
		}
		Photo typedEntity = (Photo) entity;
		if(typedEntity.user != null) {
			if(ModelHelper.isSerializable(User.class)) {
				ModelHelper.setSerializable(values, User.class, typedEntity.user, "user");
			} else {
				// For a non-serializable relation, the related model's id is stored as a foreign
				// key.
				values.put("user", typedEntity.user.getId());
			}
		} else {
			// A null relation is written as SQL NULL so an update clears any earlier link.
			values.putNull("user");
		}
		// ContentValues stores the boolean in the integer column.
		values.put("isHidden", typedEntity.isHidden);
		if(typedEntity.photoUrl != null) {
			values.put("mUrl", typedEntity.photoUrl.toString());
		} else {
			values.putNull("mUrl");
		}
		if(typedEntity.otherUser != null) {
			if(ModelHelper.isSerializable(OtherUser.class)) {
				ModelHelper.setSerializable(values, OtherUser.class, typedEntity.otherUser, "otherUser");
			} else {
				values.put("otherUser", typedEntity.otherUser.getId());
			}
		} else {
			values.putNull("otherUser");
		}
		values.put("id", typedEntity.id);
		if(typedEntity.hiddenPhotoURL != null) {
			values.put("hiddenURL", typedEntity.hiddenPhotoURL.toString());
		} else {
			values.putNull("hiddenURL");
		}
	}

	/**
	 * columnsOrderMap supplies the bind index for each column name; SQLiteStatement bind indexes
	 * start at 1.
	 */
	public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columnsOrderMap) {
		if(superModelFiller != null) {
			superModelFiller.bindStatement(entity, statement, columnsOrderMap);
		}
		Photo typedEntity = (Photo) entity;
		// Unlike fillContentValues, null references and strings are not bound here; their slots
		// are left untouched by this method.
		if(typedEntity.user != null) {
			if(ModelHelper.isSerializable(User.class)) {
				ModelHelper.setSerializable(statement, columnsOrderMap, User.class, typedEntity.user, "user");
			} else {
				statement.bindLong(columnsOrderMap.get("user"), typedEntity.user.getId());
			}
		}
		// The boolean is bound as 1 or 0, matching how loadFromCursor reads it back.
		statement.bindLong(columnsOrderMap.get("isHidden"), typedEntity.isHidden ? 1 : 0);
		if(typedEntity.photoUrl != null) {
			statement.bindString(columnsOrderMap.get("mUrl"), typedEntity.photoUrl.toString());
		}
		if(typedEntity.otherUser != null) {
			if(ModelHelper.isSerializable(OtherUser.class)) {
				ModelHelper.setSerializable(statement, columnsOrderMap, OtherUser.class, typedEntity.otherUser, "otherUser");
			} else {
				statement.bindLong(columnsOrderMap.get("otherUser"), typedEntity.otherUser.getId());
			}
		}
		statement.bindLong(columnsOrderMap.get("id"), typedEntity.id);
		if(typedEntity.hiddenPhotoURL != null) {
			statement.bindString(columnsOrderMap.get("hiddenURL"), typedEntity.hiddenPhotoURL.toString());
		}
	}

}

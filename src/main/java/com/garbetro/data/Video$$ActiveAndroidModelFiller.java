/*
 * Copies Video fields between SQLite and the object: loadFromCursor fills an existing Video from a
 * query row, fillContentValues builds ContentValues for insert or update, and bindStatement binds
 * a prepared SQLiteStatement. Each method first lets superModelFiller handle parent-class columns
 * when one is set. The otherUser and user links are stored either as a serialized value or as the
 * related model's id, chosen per class by ModelHelper.isSerializable. The column names used here
 * must match the @Column names declared on Video.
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

public class Video$$ActiveAndroidModelFiller extends ModelFiller {

	public void loadFromCursor(Model entity, Cursor cursor) {
		if(superModelFiller != null) {
			superModelFiller.loadFromCursor(entity, cursor);
		}
		// Columns are looked up by name, so their order in the query does not matter; indexOf
		// returns -1 for a name the cursor lacks.
		List<String> columnsOrderList = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
		Video typedEntity = (Video) entity;
		if(ModelHelper.isSerializable(OtherUser.class)) {
			typedEntity.otherUser = (OtherUser) ModelHelper.getSerializable(cursor, OtherUser.class, columnsOrderList.indexOf("otherUser"));
		} else {
			typedEntity.otherUser = (OtherUser) ModelHelper.getModel(cursor, OtherUser.class, columnsOrderList.indexOf("otherUser"));
		}
		typedEntity.videoPreviewURL = cursor.getString(columnsOrderList.indexOf("videoPreviewURL"));
		// Reads Video's own "id" column, which is separate from the "_id" table key.
		typedEntity.id = cursor.getInt(columnsOrderList.indexOf("id"));
		if(ModelHelper.isSerializable(User.class)) {
			typedEntity.user = (User) ModelHelper.getSerializable(cursor, User.class, columnsOrderList.indexOf("user"));
		} else {
			typedEntity.user = (User) ModelHelper.getModel(cursor, User.class, columnsOrderList.indexOf("user"));
		}
		typedEntity.videoStreamURL = cursor.getString(columnsOrderList.indexOf("videoStreamURL"));
	}

	public void fillContentValues(Model entity, ContentValues values) {
		if(superModelFiller != null) {
			superModelFiller.fillContentValues(entity, values);
		}
		Video typedEntity = (Video) entity;
		if(typedEntity.otherUser != null) {
			if(ModelHelper.isSerializable(OtherUser.class)) {
				ModelHelper.setSerializable(values, OtherUser.class, typedEntity.otherUser, "otherUser");
			} else {
				// A non-serializable relation is stored as the related model's id, acting as a
				// foreign key.
				values.put("otherUser", typedEntity.otherUser.getId());
			}
		} else {
			// Writing SQL NULL for a missing link clears any previous value on update.
			values.putNull("otherUser");
		}
		if(typedEntity.videoPreviewURL != null) {
			values.put("videoPreviewURL", typedEntity.videoPreviewURL.toString());
		} else {
			values.putNull("videoPreviewURL");
		}
		// id is a primitive, so it is always written, as 0 when never set.
		values.put("id", typedEntity.id);
		if(typedEntity.user != null) {
			if(ModelHelper.isSerializable(User.class)) {
				ModelHelper.setSerializable(values, User.class, typedEntity.user, "user");
			} else {
				values.put("user", typedEntity.user.getId());
			}
		} else {
			values.putNull("user");
		}
		if(typedEntity.videoStreamURL != null) {
			values.put("videoStreamURL", typedEntity.videoStreamURL.toString());
		} else {
			values.putNull("videoStreamURL");
		}
	}

	/**
	 * columnsOrderMap gives each column's bind index; SQLiteStatement indexes start at 1.
	 */
	public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columnsOrderMap) {
		if(superModelFiller != null) {
			superModelFiller.bindStatement(entity, statement, columnsOrderMap);
		}
		Video typedEntity = (Video) entity;
		// Null references and strings are skipped here rather than bound as NULL, unlike
		// fillContentValues.
		if(typedEntity.otherUser != null) {
			if(ModelHelper.isSerializable(OtherUser.class)) {
				ModelHelper.setSerializable(statement, columnsOrderMap, OtherUser.class, typedEntity.otherUser, "otherUser");
			} else {
				statement.bindLong(columnsOrderMap.get("otherUser"), typedEntity.otherUser.getId());
			}
		}
		if(typedEntity.videoPreviewURL != null) {
			statement.bindString(columnsOrderMap.get("videoPreviewURL"), typedEntity.videoPreviewURL.toString());
		}
		// The primitive id is always bound.
		statement.bindLong(columnsOrderMap.get("id"), typedEntity.id);
		if(typedEntity.user != null) {
			if(ModelHelper.isSerializable(User.class)) {
				ModelHelper.setSerializable(statement, columnsOrderMap, User.class, typedEntity.user, "user");
			} else {
				statement.bindLong(columnsOrderMap.get("user"), typedEntity.user.getId());
			}
		}
		if(typedEntity.videoStreamURL != null) {
			statement.bindString(columnsOrderMap.get("videoStreamURL"), typedEntity.videoStreamURL.toString());
		}
	}

}

/*
 * Maps ChatMessage fields to and from SQLite columns of the same names for the ActiveAndroid ORM.
 * loadFromCursor copies one cursor row into an entity. fillContentValues builds a ContentValues
 * map keyed by column name. bindStatement binds the same fields into a prepared statement, using a
 * map from column name to index. Each method first delegates to superModelFiller when it is set,
 * so inherited columns are handled before this class's own. Booleans are stored as integers, and
 * otherUser is stored either as a serialized value or as another model's id, depending on what
 * ModelHelper reports for OtherUser.
 */
package com.garbetro.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;
import com.activeandroid.sebbia.internal.ModelHelper;
import com.garbetro.data.user.OtherUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ChatMessage$$ActiveAndroidModelFiller extends ModelFiller {
    /**
     * Expects the cursor to be positioned on a row. Each field is read through its column name's
     * index, so the order of columns in the query does not matter.
     */
    public void loadFromCursor(Model entity, Cursor cursor) {
        if (superModelFiller != null)
            superModelFiller.loadFromCursor(entity, cursor);
        // The names are copied into a list so that indexOf can turn a column name into its
        // position; a name absent from the cursor gives -1.
        List<String> columnsOrdered = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
        ((ChatMessage) entity).time = cursor.getString(columnsOrdered.indexOf("time"));
        ((ChatMessage) entity).attachData = cursor.getString(columnsOrdered.indexOf("attachData"));
        ((ChatMessage) entity).sent = cursor.getInt(columnsOrdered.indexOf("sent")) != 0;
        ((ChatMessage) entity).message = cursor.getString(columnsOrdered.indexOf("message"));
        ((ChatMessage) entity).sendInProgress = cursor.getInt(columnsOrdered.indexOf("sendInProgress")) != 0;
        ((ChatMessage) entity).timestamp = cursor.getLong(columnsOrdered.indexOf("timestamp"));
        ((ChatMessage) entity).showRestrictions = cursor.getInt(columnsOrdered.indexOf("showRestrictions")) != 0;
        ((ChatMessage) entity).lastSendingTryTime = cursor.getLong(columnsOrdered.indexOf("lastSendingTryTime"));
        ((ChatMessage) entity).date = cursor.getString(columnsOrdered.indexOf("date"));
        // The same isSerializable check picks the storage form in all three methods, so reads
        // match writes: either a serialized value or the id of an OtherUser model that getModel
        // resolves.
        if (ModelHelper.isSerializable(OtherUser.class)) {
            ((ChatMessage) entity).otherUser = ModelHelper.getSerializable(cursor, OtherUser.class, columnsOrdered.indexOf("otherUser"));
        } else {
            ((ChatMessage) entity).otherUser = ModelHelper.getModel(cursor, OtherUser.class, columnsOrdered.indexOf("otherUser"));
        }
        ((ChatMessage) entity).muid = cursor.getLong(columnsOrdered.indexOf("muid"));
        ((ChatMessage) entity).mid = cursor.getLong(columnsOrdered.indexOf("mid"));
        ((ChatMessage) entity).isRead = cursor.getInt(columnsOrdered.indexOf("isRead"));
        ((ChatMessage) entity).type = cursor.getInt(columnsOrdered.indexOf("type"));
    }

    /**
     * Builds the values for an insert or update. A null reference becomes an explicit SQL NULL
     * instead of being left out of the map.
     */
    public void fillContentValues(Model entity, ContentValues values) {
        if (superModelFiller != null)
            superModelFiller.fillContentValues(entity, values);
        if (((ChatMessage) entity).time != null) {
            values.put("time", ((ChatMessage) entity).time.toString());
        } else {
            values.putNull("time");
        }
        if (((ChatMessage) entity).attachData != null) {
            values.put("attachData", ((ChatMessage) entity).attachData.toString());
        } else {
            values.putNull("attachData");
        }
        // ContentValues takes the boolean directly; loadFromCursor reads the stored value back as
        // zero or nonzero.
        values.put("sent", ((ChatMessage) entity).sent);
        if (((ChatMessage) entity).message != null) {
            values.put("message", ((ChatMessage) entity).message.toString());
        } else {
            values.putNull("message");
        }
        values.put("sendInProgress", ((ChatMessage) entity).sendInProgress);
        values.put("timestamp", ((ChatMessage) entity).timestamp);
        values.put("showRestrictions", ((ChatMessage) entity).showRestrictions);
        values.put("lastSendingTryTime", ((ChatMessage) entity).lastSendingTryTime);
        if (((ChatMessage) entity).date != null) {
            values.put("date", ((ChatMessage) entity).date.toString());
        } else {
            values.putNull("date");
        }
        if (((ChatMessage) entity).otherUser != null) {
            if (ModelHelper.isSerializable(OtherUser.class)) {
                ModelHelper.setSerializable(values, OtherUser.class, ((ChatMessage) entity).otherUser, "otherUser");
            } else {
                // Only the other model's id is written; loadFromCursor turns it back into an
                // object through ModelHelper.getModel.
                values.put("otherUser", ((ChatMessage) entity).otherUser.getId());
            }
        } else {
            values.putNull("otherUser");
        }
        values.put("muid", ((ChatMessage) entity).muid);
        values.put("mid", ((ChatMessage) entity).mid);
        values.put("isRead", ((ChatMessage) entity).isRead);
        values.put("type", ((ChatMessage) entity).type);
    }

    /**
     * Binds each field by the index found in columnsMap. Every column name used below must be
     * present in the map, because a missing entry unboxes null into an int and throws.
     */
    public void bindStatement(Model entity, SQLiteStatement stmt, Map<String, Integer> columnsMap) {
        if (superModelFiller != null)
            superModelFiller.bindStatement(entity, stmt, columnsMap);
        // Unlike fillContentValues, a null string field is not bound at all here, so no explicit
        // NULL is written for it.
        if (((ChatMessage) entity).time != null) {
            stmt.bindString(columnsMap.get("time"), ((ChatMessage) entity).time.toString());
        }
        if (((ChatMessage) entity).attachData != null) {
            stmt.bindString(columnsMap.get("attachData"), ((ChatMessage) entity).attachData.toString());
        }
        // SQLiteStatement binds only long, double, string, blob or null, so each boolean is
        // converted to 1 or 0 by hand.
        stmt.bindLong(columnsMap.get("sent"), (long) (((ChatMessage) entity).sent ? 1 : 0));
        if (((ChatMessage) entity).message != null) {
            stmt.bindString(columnsMap.get("message"), ((ChatMessage) entity).message.toString());
        }
        stmt.bindLong(columnsMap.get("sendInProgress"), (long) (((ChatMessage) entity).sendInProgress ? 1 : 0));
        stmt.bindLong(columnsMap.get("timestamp"), (long) ((ChatMessage) entity).timestamp);
        stmt.bindLong(columnsMap.get("showRestrictions"), (long) (((ChatMessage) entity).showRestrictions ? 1 : 0));
        stmt.bindLong(columnsMap.get("lastSendingTryTime"), (long) ((ChatMessage) entity).lastSendingTryTime);
        if (((ChatMessage) entity).date != null) {
            stmt.bindString(columnsMap.get("date"), ((ChatMessage) entity).date.toString());
        }
        // A null otherUser is likewise left unbound in either storage form.
        if (((ChatMessage) entity).otherUser != null) {
            if (ModelHelper.isSerializable(OtherUser.class)) {
                ModelHelper.setSerializable(stmt, columnsMap, OtherUser.class, ((ChatMessage) entity).otherUser, "otherUser");
            } else {
                stmt.bindLong(columnsMap.get("otherUser"), (long) ((ChatMessage) entity).otherUser.getId());
            }
        }
        stmt.bindLong(columnsMap.get("muid"), (long) ((ChatMessage) entity).muid);
        stmt.bindLong(columnsMap.get("mid"), (long) ((ChatMessage) entity).mid);
        stmt.bindLong(columnsMap.get("isRead"), (long) ((ChatMessage) entity).isRead);
        stmt.bindLong(columnsMap.get("type"), (long) ((ChatMessage) entity).type);
    }
}

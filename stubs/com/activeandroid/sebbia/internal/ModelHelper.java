// Stand-in for ActiveAndroid (sebbia fork) ModelHelper: column helpers the generated fillers call.
// Model-typed columns hold the referenced row's id. No TypeSerializers are registered in this app.
package com.activeandroid.sebbia.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;

import java.util.Map;

public final class ModelHelper {
    private ModelHelper() {
    }

    public static boolean isSerializable(Class<?> type) {
        return false;
    }

    public static <T> T getSerializable(Cursor cursor, Class<T> type, int index) {
        throw new UnsupportedOperationException("no TypeSerializer for " + type);
    }

    public static void setSerializable(ContentValues values, Class<?> type, Object value, String column) {
        throw new UnsupportedOperationException("no TypeSerializer for " + type);
    }

    public static void setSerializable(SQLiteStatement statement, Map<String, Integer> columns, Class<?> type,
                                       Object value, String column) {
        throw new UnsupportedOperationException("no TypeSerializer for " + type);
    }

    /** The referenced model loaded by the id stored in the column, or null. */
    public static <T extends Model> T getModel(Cursor cursor, Class<T> type, int index) {
        return cursor.isNull(index) ? null : Model.load(type, cursor.getLong(index));
    }
}

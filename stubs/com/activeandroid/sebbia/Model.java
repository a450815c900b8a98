// Stand-in for ActiveAndroid (sebbia fork) Model: a row with its id; the columns are copied by the generated
// <ModelClass>$$ActiveAndroidModelFiller classes, found by name and chained along the superclasses.
package com.activeandroid.sebbia;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.sebbia.internal.ModelFiller;
import com.activeandroid.sebbia.query.Select;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Model {
    private static final Map<Class<?>, ModelFiller> sFillers = new HashMap<Class<?>, ModelFiller>();

    private Long mId;

    public final Long getId() {
        return mId;
    }

    /** Inserts the row (unique conflicts resolved as the table declares) or updates it once it has an id. */
    public final void save() {
        Class<?> type = getClass();
        SQLiteDatabase db = ActiveAndroid.getDatabase(type);
        ContentValues values = new ContentValues();
        getFiller(type).fillContentValues(this, values);
        if (mId == null) {
            long id = db.insert(ActiveAndroid.getTableName(type), null, values);
            mId = id == -1 ? null : id;
        } else {
            db.update(ActiveAndroid.getTableName(type), values, ActiveAndroid.getIdName(type) + "=" + mId, null);
        }
    }

    public final void delete() {
        Class<?> type = getClass();
        ActiveAndroid.getDatabase(type).delete(ActiveAndroid.getTableName(type), ActiveAndroid.getIdName(type) + "=" + mId, null);
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(ActiveAndroid.getIdName(type) + "=?", id).executeSingle();
    }

    /** The rows of {@code type} whose column {@code foreignKey} refers to this model. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(ActiveAndroid.getTableName(type) + "." + foreignKey + "=?", mId).execute();
    }

    public final void loadFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(ActiveAndroid.getIdName(getClass())));
        getFiller(getClass()).loadFromCursor(this, cursor);
    }

    private static synchronized ModelFiller getFiller(Class<?> type) {
        if (sFillers.containsKey(type)) {
            return sFillers.get(type);
        }
        ModelFiller filler = null;
        try {
            filler = (ModelFiller) Class.forName(type.getName() + "$$ActiveAndroidModelFiller", true,
                    type.getClassLoader()).newInstance();
        } catch (ReflectiveOperationException e) {
            // a class without columns of its own: its superclass' filler does the work
        }
        Class<?> parent = type.getSuperclass();
        ModelFiller parentFiller = parent != null && parent != Model.class ? getFiller(parent) : null;
        if (filler == null) {
            filler = parentFiller;
        } else {
            filler.superModelFiller = parentFiller;
        }
        sFillers.put(type, filler);
        return filler;
    }
}

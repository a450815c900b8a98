// Stand-in for ActiveAndroid (sebbia fork) query.From: the clauses of a Select or Delete and its execution.
package com.activeandroid.sebbia.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.sebbia.ActiveAndroid;
import com.activeandroid.sebbia.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere;
    private String[] mArguments = new String[0];
    private String mOrderBy;
    private Integer mLimit;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        mWhere = clause;
        mArguments = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            mArguments[i] = args[i] instanceof Boolean ? ((Boolean) args[i] ? "1" : "0") : String.valueOf(args[i]);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = limit;
        return this;
    }

    /** The matching models (a Select), or null after deleting the matching rows (a Delete). */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        StringBuilder sql = new StringBuilder(mDelete ? "DELETE FROM " : "SELECT * FROM ")
                .append(ActiveAndroid.getTableName(mType));
        if (mWhere != null) {
            sql.append(" WHERE ").append(mWhere);
        }
        if (!mDelete && mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (!mDelete && mLimit != null) {
            sql.append(" LIMIT ").append(mLimit);
        }
        SQLiteDatabase db = ActiveAndroid.getDatabase(mType);
        ActiveAndroid.log(sql.toString());
        if (mDelete) {
            db.execSQL(sql.toString(), mArguments);
            return null;
        }
        List<T> models = new ArrayList<T>();
        Cursor cursor = db.rawQuery(sql.toString(), mArguments);
        try {
            while (cursor.moveToNext()) {
                T model = (T) mType.newInstance();
                model.loadFromCursor(cursor);
                models.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return models;
    }

    public <T extends Model> T executeSingle() {
        mLimit = 1;
        List<T> models = execute();
        return models == null || models.isEmpty() ? null : models.get(0);
    }
}

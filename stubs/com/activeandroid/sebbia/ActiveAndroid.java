// Stand-in for ActiveAndroid (sebbia fork): owns the SQLite database named by the manifest meta-data
// AA_DB_NAME / AA_DB_VERSION and creates each model's table from its @Table/@Column annotations on first use.
package com.activeandroid.sebbia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ActiveAndroid {
    private static SQLiteOpenHelper sHelper;
    private static boolean sLoggingEnabled;
    private static final Set<Class<?>> sTables = new HashSet<Class<?>>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        String name = "Application.db";
        int version = 1;
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null && meta.get("AA_DB_NAME") != null) {
                name = meta.get("AA_DB_NAME").toString();
            }
            if (meta != null && meta.get("AA_DB_VERSION") != null) {
                version = Integer.parseInt(meta.get("AA_DB_VERSION").toString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("ActiveAndroid", "no meta-data, using " + name, e);
        }
        sTables.clear();
        sHelper = new SQLiteOpenHelper(context.getApplicationContext(), name, null, version) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // tables are created on first use of each model (see getDatabase)
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // the app ships no migration scripts
            }
        };
    }

    public static synchronized void dispose() {
        if (sHelper != null) {
            sHelper.close();
        }
        sHelper = null;
        sTables.clear();
    }

    public static void setLoggingEnabled(boolean enabled) {
        sLoggingEnabled = enabled;
    }

    public static void log(String sql) {
        if (sLoggingEnabled) {
            Log.v("ActiveAndroid", sql);
        }
    }

    public static String getTableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    public static String getIdName(Class<?> type) {
        return type.getAnnotation(Table.class).id();
    }

    /** The database, with the table of the model class (and the tables it refers to) created. */
    public static synchronized SQLiteDatabase getDatabase(Class<?> type) {
        SQLiteDatabase db = sHelper.getWritableDatabase();
        if (sTables.add(type)) {
            createTable(db, type);
        }
        return db;
    }

    private static void createTable(SQLiteDatabase db, Class<?> type) {
        String table = getTableName(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (").append(getIdName(type)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        Map<String, String> groups = new LinkedHashMap<String, String>();
        Map<String, Column.ConflictAction> groupActions = new LinkedHashMap<String, Column.ConflictAction>();
        List<String> indexed = new ArrayList<String>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                Class<?> fieldType = field.getType();
                sql.append(", ").append(column.name());
                if (Model.class.isAssignableFrom(fieldType)) {
                    getDatabase(fieldType);
                    sql.append(" INTEGER REFERENCES ").append(getTableName(fieldType)).append('(')
                            .append(getIdName(fieldType)).append(") ON DELETE ")
                            .append(column.onDelete().name().replace('_', ' '));
                } else if (fieldType == String.class) {
                    sql.append(" TEXT");
                } else if (fieldType == float.class || fieldType == double.class) {
                    sql.append(" REAL");
                } else {
                    sql.append(" INTEGER");
                }
                if (column.unique()) {
                    sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict());
                }
                String[] names = column.uniqueGroups();
                for (int i = 0; i < names.length; i++) {
                    String members = groups.get(names[i]);
                    groups.put(names[i], members == null ? column.name() : members + ", " + column.name());
                    if (i < column.onUniqueConflicts().length) {
                        groupActions.put(names[i], column.onUniqueConflicts()[i]);
                    }
                }
                if (column.index()) {
                    indexed.add(column.name());
                }
            }
        }
        for (Map.Entry<String, String> group : groups.entrySet()) {
            Column.ConflictAction action = groupActions.get(group.getKey());
            sql.append(", UNIQUE (").append(group.getValue()).append(") ON CONFLICT ")
                    .append(action != null ? action : Column.ConflictAction.FAIL);
        }
        execSQL(db, sql.append(')').toString());
        for (String column : indexed) {
            execSQL(db, "CREATE INDEX IF NOT EXISTS index_" + table + "_" + column + " ON " + table + "(" + column + ")");
        }
    }

    private static void execSQL(SQLiteDatabase db, String sql) {
        log(sql);
        db.execSQL(sql);
    }
}

// Stand-in for ActiveAndroid (sebbia fork) query.Select: SELECT * FROM a model's table.
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Model;

public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}

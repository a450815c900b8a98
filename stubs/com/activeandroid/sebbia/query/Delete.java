// Stand-in for ActiveAndroid (sebbia fork) query.Delete: DELETE FROM a model's table.
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Model;

public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}

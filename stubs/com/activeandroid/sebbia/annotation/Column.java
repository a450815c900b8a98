// Stand-in for ActiveAndroid (sebbia fork) @Column: a persisted field; the attributes shape the table's DDL.
package com.activeandroid.sebbia.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    enum ConflictAction { ROLLBACK, ABORT, FAIL, IGNORE, REPLACE }

    enum ForeignKeyAction { SET_NULL, SET_DEFAULT, CASCADE, RESTRICT, NO_ACTION }

    String name();

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.FAIL;

    /** columns sharing a group name form one UNIQUE constraint */
    String[] uniqueGroups() default {};

    /** conflict action of each entry of uniqueGroups */
    ConflictAction[] onUniqueConflicts() default {};

    boolean index() default false;

    /** for Model-typed (foreign key) columns */
    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}

package com.selvevio.android.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an ActiveRecord as a table column named after the field. On a field that
 * references another ActiveRecord, cascadeDelete deletes this row when the referenced row is
 * deleted, and cascadeSetNull clears the reference instead.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DbColumn {
    boolean cascadeDelete() default false;
    boolean cascadeSetNull() default false;
}

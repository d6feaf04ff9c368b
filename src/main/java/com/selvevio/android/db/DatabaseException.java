package com.selvevio.android.db;

/**
 * Checked failure of an ActiveRecord database operation.
 */
public class DatabaseException extends Exception {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}

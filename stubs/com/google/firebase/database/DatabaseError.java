// Stand-in for Firebase Realtime Database (not served here): in-memory, one tree per process.
package com.google.firebase.database;

// An error report. The stand-in never fails, so none is ever handed out today.
public class DatabaseError {
    /**
     * Has no error-code constants or toException(), unlike Firebase.
     */
    private final int code;
    private final String message;
    private final String details;

    private DatabaseError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}

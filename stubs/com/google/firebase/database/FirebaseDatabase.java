// Stand-in for Firebase Realtime Database (not served here): in-memory, one tree per process.
package com.google.firebase.database;

// Entry point: hands out references into the single in-memory tree.
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * Has no setPersistenceEnabled() or getInstance(url), unlike Firebase.
     */
    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Store.join("", path));
    }
}

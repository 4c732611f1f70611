// Stand-in for Firebase Realtime Database (not served here): in-memory, one tree per process.
package com.google.firebase.database;

import java.util.Map;

// A location in the tree. Writes apply at once; callbacks come later on the main looper.
public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(String path) {
        super(path, BY_KEY, null, 0, false);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(Store.join(path, pathString));
    }

    public DatabaseReference push() {
        return child(Store.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public void setValue(Object value) {
        Store.set(path, value);
    }

    /**
     * The priority is dropped, whereas Firebase stores it with the value.
     */
    public void setValue(Object value, Object priority) {
        Store.set(path, value);
    }

    public void setValue(Object value, CompletionListener listener) {
        Store.set(path, value);
        Store.complete(listener, this);
    }

    public void removeValue() {
        Store.set(path, null);
    }

    public void updateChildren(Map<String, Object> update) {
        Store.update(path, update);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Store.update(path, update);
        Store.complete(listener, this);
    }

    /**
     * The handler runs once and onComplete always gets a null error; Firebase may rerun
     * doTransaction when the data changes underneath it.
     */
    public void runTransaction(Transaction.Handler handler) {
        Store.transact(this, handler);
    }

    @Override
    public String toString() {
        return Store.host() + "/" + path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && path.equals(((DatabaseReference) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}

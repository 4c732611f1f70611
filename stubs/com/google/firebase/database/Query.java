// Stand-in for Firebase Realtime Database (not served here): in-memory, one tree per process.
package com.google.firebase.database;

// A location plus an order and a limit; every modifier returns a new Query.
public class Query {
    static final int BY_KEY = 0;
    static final int BY_CHILD = 1;
    static final int BY_VALUE = 2;

    final String path;
    final int orderBy;
    final String orderChild;
    final int limit;
    final boolean fromLast;

    Query(String path, int orderBy, String orderChild, int limit, boolean fromLast) {
        this.path = path;
        this.orderBy = orderBy;
        this.orderChild = orderChild;
        this.limit = limit;
        this.fromLast = fromLast;
    }

    /**
     * A second orderBy call just replaces the first here, where Firebase throws; startAt, endAt
     * and equalTo are absent.
     */
    public Query orderByChild(String path) {
        return new Query(this.path, BY_CHILD, path, limit, fromLast);
    }

    public Query orderByKey() {
        return new Query(path, BY_KEY, null, limit, fromLast);
    }

    public Query orderByValue() {
        return new Query(path, BY_VALUE, null, limit, fromLast);
    }

    /**
     * A limit of zero or less means no limit here, while Firebase throws IllegalArgumentException
     * for it and for a second limit call.
     */
    public Query limitToFirst(int limit) {
        return new Query(path, orderBy, orderChild, limit, false);
    }

    public Query limitToLast(int limit) {
        return new Query(path, orderBy, orderChild, limit, true);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Store.listenOnce(this, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Store.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Store.unlisten(listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }
}

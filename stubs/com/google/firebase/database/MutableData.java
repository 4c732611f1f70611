// Stand-in for Firebase Realtime Database (not served here): in-memory, one tree per process.
package com.google.firebase.database;

// The data a transaction handler reads and replaces.
public class MutableData {
    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return Store.copy(value, false);
    }

    public <T> T getValue(Class<T> valueType) {
        return Store.toObject(value, valueType);
    }

    public void setValue(Object value) {
        this.value = Store.toStored(value);
    }
}

// Stand-in for Firebase Realtime Database (not served here): in-memory, one tree per process.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Immutable copy of the data at a reference; children keep the order they were read in.
public class DataSnapshot {
    /**
     * Has no child(), hasChild() or getPriority(), unlike Firebase's DataSnapshot.
     */
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Object getValue() {
        return Store.copy(value, false);
    }

    public <T> T getValue(Class<T> valueType) {
        return Store.toObject(value, valueType);
    }
}

// Stand-in for Firebase Realtime Database (not served here): in-memory, one tree per process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

// Package-private helper: the tree, the value listeners, ordering and object mapping.
// The tree holds Long, Double, String, Boolean and HashMaps of children; never empty maps.
final class Store {
    private static final Map<String, Object> root = new HashMap<String, Object>();
    private static final List<Registration> registrations = new ArrayList<Registration>();
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static long lastPushTime = -1;
    private static final int[] pushTail = new int[12];

    private Store() {}

    // One addValueEventListener call and the last result handed to it.
    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last;
        boolean active = true;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    // ---- paths ----

    // Appends the segments of rel ("a/b", slashes at the ends ignored) to base.
    static String join(String base, String rel) {
        // Segments are not checked; Firebase rejects paths containing '.', '#', '$', '[' or ']'
        // with a DatabaseException.
        StringBuilder sb = new StringBuilder(base);
        for (String seg : rel.split("/")) {
            if (seg.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(seg);
        }
        return sb.toString();
    }

    private static List<String> segments(String path) {
        List<String> out = new ArrayList<String>();
        for (String seg : path.split("/")) {
            if (!seg.isEmpty()) {
                out.add(seg);
            }
        }
        return out;
    }

    static String host() {
        try {
            String url = FirebaseApp.getInstance().getOptions().getDatabaseUrl();
            if (url != null) {
                return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
            }
        } catch (IllegalStateException e) {
            // no FirebaseApp initialized
        }
        return "https://subchat.firebaseio.example";
    }

    // 8 chars of time then 12 of tail; same or earlier time bumps the tail, so keys sort by creation.
    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            now = lastPushTime;
            int i = pushTail.length - 1;
            while (i >= 0 && pushTail[i] == 63) {
                pushTail[i--] = 0;
            }
            if (i >= 0) {
                pushTail[i]++;
            }
        } else {
            lastPushTime = now;
            for (int i = 0; i < pushTail.length; i++) {
                pushTail[i] = random.nextInt(64);
            }
        }
        char[] key = new char[20];
        long t = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (t % 64));
            t /= 64;
        }
        for (int i = 0; i < pushTail.length; i++) {
            key[8 + i] = PUSH_CHARS.charAt(pushTail[i]);
        }
        return new String(key);
    }

    // ---- the tree ----

    private static Object read(String path) {
        Object node = root;
        for (String seg : segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(seg);
        }
        return node == root && root.isEmpty() ? null : node;
    }

    // Puts an already converted value (null deletes), then drops parents left empty.
    @SuppressWarnings("unchecked")
    private static void put(String path, Object value) {
        List<String> segs = segments(path);
        if (segs.isEmpty()) {
            root.clear();
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
            return;
        }
        List<Map<String, Object>> trail = new ArrayList<Map<String, Object>>();
        Map<String, Object> node = root;
        for (int i = 0; i < segs.size() - 1; i++) {
            Object next = node.get(segs.get(i));
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new HashMap<String, Object>();
                node.put(segs.get(i), next);
            }
            trail.add(node);
            node = (Map<String, Object>) next;
        }
        String last = segs.get(segs.size() - 1);
        if (value == null) {
            node.remove(last);
        } else {
            node.put(last, value);
        }
        for (int i = trail.size() - 1; i >= 0 && node.isEmpty(); i--) {
            trail.get(i).remove(segs.get(i));
            node = trail.get(i);
        }
    }

    static synchronized void set(String path, Object value) {
        put(path, toStored(value));
        changed();
    }

    // Converts every value first (one time for all timestamps), then applies them together.
    static synchronized void update(String path, Map<String, Object> values) {
        Map<String, Object> converted = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            converted.put(join(path, e.getKey()), toStored(e.getValue()));
        }
        for (Map.Entry<String, Object> e : converted.entrySet()) {
            put(e.getKey(), e.getValue());
        }
        changed();
    }

    // ---- callbacks ----

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void complete(final DatabaseReference.CompletionListener listener,
            final DatabaseReference ref) {
        if (listener == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, ref);
            }
        });
    }

    static synchronized void listenOnce(final Query query, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(query.getRef(), result(query));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    static synchronized void listen(Query query, ValueEventListener listener) {
        Registration reg = new Registration(query, listener);
        reg.last = result(query);
        registrations.add(reg);
        deliver(reg, reg.last);
    }

    /**
     * Removes the listener from every query it was added to, not only from the query
     * removeEventListener was called on, as Firebase does.
     */
    static synchronized void unlisten(ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration reg = registrations.get(i);
            if (reg.listener == listener) {
                reg.active = false;
                registrations.remove(i);
            }
        }
    }

    private static void deliver(final Registration reg, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(reg.query.getRef(), value);
        post(new Runnable() {
            @Override
            public void run() {
                if (reg.active) {
                    reg.listener.onDataChange(snapshot);
                }
            }
        });
    }

    // After a write: tell each listener whose result is no longer what it last got.
    private static void changed() {
        for (Registration reg : registrations) {
            Object now = result(reg.query);
            if (now == null ? reg.last != null : !now.equals(reg.last)) {
                reg.last = now;
                deliver(reg, now);
            }
        }
    }

    static void transact(final DatabaseReference ref, final Transaction.Handler handler) {
        post(new Runnable() {
            @Override
            public void run() {
                MutableData data;
                synchronized (Store.class) {
                    data = new MutableData(copy(read(ref.path), true));
                }
                Transaction.Result result = handler.doTransaction(data);
                if (result.isSuccess()) {
                    set(ref.path, result.data().value);
                }
                DataSnapshot after;
                synchronized (Store.class) {
                    after = new DataSnapshot(ref, copy(read(ref.path), true));
                }
                handler.onComplete(null, result.isSuccess(), after);
            }
        });
    }

    // ---- ordering ----

    // Deep copy of the value (or the query's chosen children), maps in read order.
    private static Object result(final Query query) {
        Object value = read(query.path);
        if (!(value instanceof Map)) {
            return value;
        }
        final Map<?, ?> map = (Map<?, ?>) value;
        List<String> keys = new ArrayList<String>();
        for (Object k : map.keySet()) {
            keys.add((String) k);
        }
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                if (query.orderBy != Query.BY_KEY) {
                    int c = compareValues(sortValue(query, map.get(a)), sortValue(query, map.get(b)));
                    if (c != 0) {
                        return c;
                    }
                }
                return compareKeys(a, b);
            }
        });
        if (query.limit > 0 && keys.size() > query.limit) {
            keys = query.fromLast
                    ? keys.subList(keys.size() - query.limit, keys.size())
                    : keys.subList(0, query.limit);
        }
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (String k : keys) {
            out.put(k, copy(map.get(k), true));
        }
        return out;
    }

    private static Object sortValue(Query query, Object child) {
        if (query.orderBy == Query.BY_VALUE) {
            return child;
        }
        for (String seg : segments(query.orderChild)) {
            child = child instanceof Map ? ((Map<?, ?>) child).get(seg) : null;
        }
        return child;
    }

    // Keys that are 32-bit integers first, numerically; then the rest as strings.
    private static int compareKeys(String a, String b) {
        Integer x = intKey(a);
        Integer y = intKey(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer intKey(String key) {
        try {
            int n = Integer.parseInt(key);
            return String.valueOf(n).equals(key) ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // null, false, true, numbers, strings, maps.
    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 2 : 1;
        }
        if (v instanceof Number) {
            return 3;
        }
        return v instanceof String ? 4 : 5;
    }

    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) {
            return c;
        }
        if (a instanceof Long && b instanceof Long) {
            return ((Long) a).compareTo((Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    // Deep copy; maps become LinkedHashMaps, in key order if sort, else in their own order.
    static Object copy(Object value, boolean sort) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<?, ?> map = (Map<?, ?>) value;
        List<String> keys = new ArrayList<String>();
        for (Object k : map.keySet()) {
            keys.add((String) k);
        }
        if (sort) {
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return compareKeys(a, b);
                }
            });
        }
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (String k : keys) {
            out.put(k, copy(map.get(k), sort));
        }
        return out;
    }

    // ---- object mapping ----

    // Object in app terms -> stored form (null for nothing, including an empty map).
    static Object toStored(Object o) {
        if (o == null) {
            return null;
        }
        if (ServerValue.TIMESTAMP.equals(o)) {
            return System.currentTimeMillis();
        }
        if (o instanceof String || o instanceof Boolean) {
            return o;
        }
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        Map<String, Object> out = new HashMap<String, Object>();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                putStored(out, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (o instanceof List) {
            List<?> list = (List<?>) o;
            for (int i = 0; i < list.size(); i++) {
                putStored(out, String.valueOf(i), list.get(i));
            }
        } else {
            for (Map.Entry<String, Object> e : properties(o).entrySet()) {
                putStored(out, e.getKey(), e.getValue());
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static void putStored(Map<String, Object> out, String key, Object value) {
        Object stored = toStored(value);
        if (stored != null) {
            out.put(key, stored);
        }
    }

    // Public instance fields, then public getX()/isX() getters (a getter wins).
    private static Map<String, Object> properties(Object o) {
        // Annotations such as @Exclude and @PropertyName are not read here, unlike Firebase's
        // class mapper.
        Map<String, Object> props = new HashMap<String, Object>();
        try {
            for (Field f : o.getClass().getFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod)) {
                    props.put(f.getName(), f.get(o));
                }
            }
            for (Method m : o.getClass().getMethods()) {
                String n = m.getName();
                if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())
                        || m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) {
                    continue;
                }
                String prop = n.startsWith("get") && n.length() > 3 ? n.substring(3)
                        : n.startsWith("is") && n.length() > 2 ? n.substring(2) : null;
                if (prop != null) {
                    props.put(Character.toLowerCase(prop.charAt(0)) + prop.substring(1), m.invoke(o));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Can't read " + o.getClass().getName(), e);
        }
        return props;
    }

    @SuppressWarnings("unchecked")
    static <T> T toObject(Object value, Class<T> type) {
        return (T) convert(value, type);
    }

    // Stored form -> the asked type; primitives come back boxed, null stays null.
    private static Object convert(Object v, Class<?> type) {
        if (v == null) {
            return null;
        }
        // Children keyed 0, 1, 2 and so on always come back as a map here, and asking for
        // List.class throws, while Firebase's getValue() can return such data as a List.
        if (type == Object.class) {
            return copy(v, false);
        }
        if (v instanceof Map) {
            if (type.isAssignableFrom(LinkedHashMap.class)) {
                return copy(v, false);
            }
            if (!type.isPrimitive() && !type.getName().startsWith("java.")) {
                return toBean((Map<?, ?>) v, type);
            }
        } else if (type.isInstance(v) || (type == boolean.class && v instanceof Boolean)) {
            return v;
        } else if (v instanceof Number) {
            Number n = (Number) v;
            if (type == Long.class || type == long.class) {
                return n.longValue();
            }
            if (type == Integer.class || type == int.class) {
                return n.intValue();
            }
            if (type == Double.class || type == double.class) {
                return n.doubleValue();
            }
            if (type == Float.class || type == float.class) {
                return n.floatValue();
            }
        }
        throw new RuntimeException("Can't convert " + v.getClass().getSimpleName()
                + " to " + type.getName());
    }

    private static Object toBean(Map<?, ?> map, Class<?> type) {
        try {
            Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object bean = ctor.newInstance();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String key = (String) e.getKey();
                Method setter = setter(type, key);
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                // A key with neither a setter nor a field is skipped silently; Firebase logs a
                // warning for it.
                Field field = field(type, key);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(e.getValue(), field.getType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Can't make a " + type.getName(), e);
        }
    }

    // Public one-argument setX whose X matches the key, first letter in either case.
    private static Method setter(Class<?> type, String key) {
        if (key.isEmpty()) {
            return null;
        }
        for (Method m : type.getMethods()) {
            String n = m.getName();
            if (n.startsWith("set") && n.length() == key.length() + 3
                    && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())
                    && n.substring(4).equals(key.substring(1))
                    && Character.toLowerCase(n.charAt(3)) == Character.toLowerCase(key.charAt(0))) {
                return m;
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String key) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(key);
                if (!Modifier.isStatic(f.getModifiers())) {
                    return f;
                }
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        return null;
    }
}

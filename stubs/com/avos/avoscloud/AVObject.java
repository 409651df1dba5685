// Stand-in for the AVOSCloud SDK (not served by any registry reachable here); AVOSCloud.java tells how.
package com.avos.avoscloud;

import org.json.JSONObject;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AVObject {
    private static final Map<String, Class<? extends AVObject>> subclasses = new HashMap<>();

    private String objectId;
    private final Map<String, Object> fields = new HashMap<>();

    public static <T extends AVObject> void registerSubclass(Class<T> subclass) {
        subclasses.put(subclass.getAnnotation(AVClassName.class).value(), subclass);
    }

    /**
     * Builds a record as its registered subclass. A pointer comes back with the fields of its
     * record when its key is included, else with only its objectId.
     */
    static AVObject create(String className, JSONObject record, Set<String> includes) {
        AVObject object;
        try {
            Class<? extends AVObject> type = subclasses.get(className);
            object = type == null ? new AVObject() : type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
        object.objectId = record.optString("objectId", null);
        for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
            String key = keys.next();
            object.fields.put(key, decode(record.opt(key), includes.contains(key)));
        }
        return object;
    }

    private static Object decode(Object value, boolean include) {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject typed = (JSONObject) value;
        switch (typed.optString("__type")) {
            case "Pointer":
                String className = typed.optString("className");
                String id = typed.optString("objectId");
                JSONObject record = include ? AVOSCloud.find(className, id) : null;
                if (record == null) {
                    record = new JSONObject(Collections.singletonMap("objectId", id));
                }
                return create(className, record, Collections.<String>emptySet());
            case "File":
                JSONObject file = AVOSCloud.find("_File", typed.optString("id"));
                return file == null ? null : new AVFile(file);
            case "Date":
                return Date.from(Instant.parse(typed.optString("iso")));
            case "GeoPoint":
                return new AVGeoPoint(typed.optDouble("latitude"), typed.optDouble("longitude"));
            default:
                return typed;
        }
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    private <V> V get(String key, Class<V> type) {
        Object value = fields.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public String getString(String key) {
        return get(key, String.class);
    }

    public int getInt(String key) {
        Number value = get(key, Number.class);
        return value == null ? 0 : value.intValue();
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(fields.get(key));
    }

    public Date getDate(String key) {
        return get(key, Date.class);
    }

    public AVObject getAVObject(String key) {
        return get(key, AVObject.class);
    }

    public AVFile getAVFile(String key) {
        return get(key, AVFile.class);
    }

    public AVGeoPoint getAVGeoPoint(String key) {
        return get(key, AVGeoPoint.class);
    }
}

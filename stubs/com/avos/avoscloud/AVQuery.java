// Stand-in for the AVOSCloud SDK (not served by any registry reachable here); AVOSCloud.java tells how.
package com.avos.avoscloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs over the records of one class in the cloud's data file. Each builder changes this query and
 * returns it.
 */
public class AVQuery<T extends AVObject> {
    /**
     * The data file is both the network and the cache, so every policy reads it.
     */
    public enum CachePolicy {
        NETWORK_ELSE_CACHE, CACHE_ELSE_NETWORK, NETWORK_ONLY
    }

    private final String className;
    private final Map<String, Object> equalTo = new HashMap<>();
    private final Map<String, Number> greaterThan = new HashMap<>();
    private final Set<String> includes = new HashSet<>();
    private String nearKey;
    private AVGeoPoint nearPoint;
    private String orderKey;
    private boolean descending;

    public AVQuery(String className) {
        this.className = className;
    }

    /**
     * A pointer or object value matches by objectId; the key "objectId" matches the record's own.
     */
    public AVQuery<T> whereEqualTo(String key, Object value) {
        equalTo.put(key, value instanceof AVObject ? ((AVObject) value).getObjectId() : value);
        return this;
    }

    public AVQuery<T> whereGreaterThan(String key, Object value) {
        // Only numbers are accepted here, and any other value throws ClassCastException. The
        // AVOSCloud SDK also takes values such as dates.
        greaterThan.put(key, (Number) value);
        return this;
    }

    /**
     * Results come nearest first.
     */
    public AVQuery<T> whereNear(String key, AVGeoPoint point) {
        nearKey = key;
        nearPoint = point;
        return this;
    }

    public AVQuery<T> orderByAscending(String key) {
        orderKey = key;
        descending = false;
        return this;
    }

    public AVQuery<T> orderByDescending(String key) {
        orderKey = key;
        descending = true;
        return this;
    }

    public AVQuery<T> include(String key) {
        includes.add(key);
        return this;
    }

    /**
     * The policy is ignored in this stub. In the AVOSCloud SDK it chooses whether the answer comes
     * from the network or from the cache.
     */
    public AVQuery<T> setCachePolicy(CachePolicy policy) {
        return this;
    }

    public void findInBackground(final FindCallback<T> callback) {
        AVOSCloud.answerLater(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.done(find(), null);
                } catch (AVException e) {
                    callback.done(null, e);
                }
            }
        });
    }

    /**
     * With no match the answer is an AVException.
     */
    public void getFirstInBackground(final GetCallback<T> callback) {
        AVOSCloud.answerLater(new Runnable() {
            @Override
            public void run() {
                try {
                    List<T> found = find();
                    if (found.isEmpty()) {
                        callback.done(null, new AVException("no " + className + " matches the query", null));
                    } else {
                        callback.done(found.get(0), null);
                    }
                } catch (AVException e) {
                    callback.done(null, e);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    List<T> find() throws AVException {
        if (AVOSCloud.unreachable != null) {
            throw new AVException("cannot reach the cloud", AVOSCloud.unreachable);
        }
        List<JSONObject> matches = new ArrayList<>();
        JSONArray records = AVOSCloud.records(className);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record != null && matches(record)) {
                matches.add(record);
            }
        }
        if (orderKey != null) {
            Comparator<JSONObject> order = Comparator.comparing(record -> record.opt(orderKey), AVQuery::compare);
            Collections.sort(matches, descending ? order.reversed() : order);
        }
        if (nearKey != null) {
            Collections.sort(matches, Comparator.comparingDouble(record -> distance(record.optJSONObject(nearKey))));
        }
        List<T> result = new ArrayList<>();
        for (JSONObject record : matches) {
            result.add((T) AVObject.create(className, record, includes));
        }
        AVOSCloud.log("query " + className + ": " + result.size() + " found");
        return result;
    }

    private boolean matches(JSONObject record) {
        for (Map.Entry<String, Object> condition : equalTo.entrySet()) {
            Object value = record.opt(condition.getKey());
            if (value instanceof JSONObject) {
                value = ((JSONObject) value).opt("objectId");
            }
            if (value == JSONObject.NULL) {
                value = null;
            }
            Object wanted = condition.getValue();
            boolean equal = value instanceof Number && wanted instanceof Number
                    ? compare(value, wanted) == 0
                    : value == null ? wanted == null : value.equals(wanted);
            if (!equal) {
                return false;
            }
        }
        for (Map.Entry<String, Number> condition : greaterThan.entrySet()) {
            Object value = record.opt(condition.getKey());
            if (!(value instanceof Number) || compare(value, condition.getValue()) <= 0) {
                return false;
            }
        }
        return true;
    }

    private double distance(JSONObject geoPoint) {
        return geoPoint == null ? Double.MAX_VALUE
                : nearPoint.distanceTo(geoPoint.optDouble("latitude"), geoPoint.optDouble("longitude"));
    }

    /**
     * Numbers by value, anything else by its text; a missing value comes first.
     */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }
}

// Stand-in for the cloud backend SDK's AVQuery (com.avos.avoscloud): queries the in-process store
// and hands out copies of the matching rows.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVQuery<T extends AVObject> {

    private final String mClassName;
    private final Map<String, Object> mEqualTo = new HashMap<>();
    private final Map<String, Object> mGreaterThan = new HashMap<>();
    private String mOrderKey;
    /** As on the server, a query without a limit gives a page of 100 rows. */
    private int mLimit = 100;
    private int mSkip;
    private Collection<String> mKeys;

    public AVQuery(String className) {
        mClassName = className;
    }

    public static <T extends AVObject> AVQuery<T> getQuery(String className) {
        return new AVQuery<T>(className);
    }

    public AVQuery<T> whereEqualTo(String key, Object value) {
        mEqualTo.put(key, value);
        return this;
    }

    public AVQuery<T> whereGreaterThan(String key, Object value) {
        mGreaterThan.put(key, value);
        return this;
    }

    public AVQuery<T> orderByDescending(String key) {
        mOrderKey = key;
        return this;
    }

    public AVQuery<T> setLimit(int limit) {
        mLimit = limit;
        return this;
    }

    public AVQuery<T> setSkip(int skip) {
        mSkip = skip;
        return this;
    }

    /** Pointers always come back whole here. */
    public AVQuery<T> include(String key) {
        return this;
    }

    /** Results keep only these keys (and the objectId). */
    public AVQuery<T> selectKeys(Collection<String> keys) {
        mKeys = new ArrayList<>(keys);
        return this;
    }

    @SuppressWarnings("unchecked")
    public List<T> find() throws AVException {
        List<T> result = new ArrayList<>();
        synchronized (AVObject.LOCK) {
            for (Map.Entry<String, Map<String, Object>> row : AVObject.table(mClassName).entrySet()) {
                if (matches(row.getValue())) {
                    result.add((T) AVObject.fromRow(mClassName, row.getKey(), row.getValue()));
                }
            }
        }
        if (mOrderKey != null) {
            Collections.sort(result, new Comparator<T>() {
                @Override
                public int compare(T a, T b) {
                    Object x = a.get(mOrderKey);
                    Object y = b.get(mOrderKey);
                    if (x == null || y == null) {
                        return x == y ? 0 : x == null ? 1 : -1;
                    }
                    return compareValues(y, x);
                }
            });
        }
        int from = Math.min(mSkip, result.size());
        result = new ArrayList<>(result.subList(from, Math.min(from + mLimit, result.size())));
        if (mKeys != null) {
            for (T object : result) {
                // This also drops createdAt and updatedAt unless they are asked for, while the
                // server always sends them back along with the objectId.
                object.mData.keySet().retainAll(mKeys);
            }
        }
        return result;
    }

    /** The first match; 101 when there is none. */
    public T getFirst() throws AVException {
        List<T> result = find();
        if (result.isEmpty()) {
            throw new AVException(101, "Object is not found.");
        }
        return result.get(0);
    }

    public int count() throws AVException {
        int count = 0;
        synchronized (AVObject.LOCK) {
            for (Map<String, Object> row : AVObject.table(mClassName).values()) {
                if (matches(row)) {
                    count++;
                }
            }
        }
        return count;
    }

    private boolean matches(Map<String, Object> row) {
        for (Map.Entry<String, Object> condition : mEqualTo.entrySet()) {
            if (!isEqual(row.get(condition.getKey()), condition.getValue())) {
                return false;
            }
        }
        for (Map.Entry<String, Object> condition : mGreaterThan.entrySet()) {
            Object value = row.get(condition.getKey());
            if (value == null || compareValues(value, condition.getValue()) <= 0) {
                return false;
            }
        }
        return true;
    }

    /** Objects are equal by objectId, numbers by value. */
    private static boolean isEqual(Object a, Object b) {
        if (b instanceof AVObject) {
            return a instanceof AVObject
                    && ((AVObject) b).getObjectId() != null
                    && ((AVObject) b).getObjectId().equals(((AVObject) a).getObjectId());
        }
        if (a instanceof Number && b instanceof Number) {
            return compareValues(a, b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    /** Numbers by value, else their natural order (dates, strings). */
    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}

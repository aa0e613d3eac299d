// Stand-in for the cloud backend SDK's AVObject (com.avos.avoscloud), backed by an in-process
// store that lives as long as the process: class name -> objectId -> fields.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps every saved row in a static in-memory map, with no server behind it, so saved data is lost
 * when the process ends. Background calls run on a shared thread pool, and their callbacks are
 * posted to the main looper.
 */
public class AVObject {

    static final Object LOCK = new Object();
    private static final Map<String, Map<String, Map<String, Object>>> STORE = new HashMap<>();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String mClassName;
    private String mObjectId;
    Map<String, Object> mData = new HashMap<>();

    public AVObject(String className) {
        mClassName = className;
    }

    public void put(String key, Object value) {
        mData.put(key, value);
    }

    public Object get(String key) {
        return mData.get(key);
    }

    public String getString(String key) {
        Object value = mData.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        Object value = mData.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public AVObject getAVObject(String key) {
        return (AVObject) mData.get(key);
    }

    public AVFile getAVFile(String key) {
        return (AVFile) mData.get(key);
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    /** Copies the fields into the store; the first save gives the objectId and createdAt. */
    public void save() throws AVException {
        synchronized (LOCK) {
            Date now = new Date();
            if (mObjectId == null) {
                mObjectId = newId();
                // The client clock gives createdAt and updatedAt here, where the cloud SDK takes
                // them from the server's reply.
                mData.put("createdAt", now);
            }
            mData.put("updatedAt", now);
            Map<String, Map<String, Object>> table = table(mClassName);
            Map<String, Object> row = table.get(mObjectId);
            if (row == null) {
                row = new HashMap<>();
                table.put(mObjectId, row);
            }
            row.putAll(mData);
        }
    }

    public void saveInBackground(final SaveCallback callback) {
        new Job() {
            @Override
            void work() throws AVException {
                save();
            }

            @Override
            void done(AVException e) {
                callback.done(e);
            }
        }.start();
    }

    public void deleteInBackground(final DeleteCallback callback) {
        new Job() {
            @Override
            void work() {
                synchronized (LOCK) {
                    table(mClassName).remove(mObjectId);
                }
            }

            @Override
            void done(AVException e) {
                callback.done(e);
            }
        }.start();
    }

    /** The rows of a class, oldest first; callers hold LOCK. */
    static Map<String, Map<String, Object>> table(String className) {
        Map<String, Map<String, Object>> table = STORE.get(className);
        if (table == null) {
            table = new LinkedHashMap<>();
            STORE.put(className, table);
        }
        return table;
    }

    /** A copy of a stored row, as a user for the "_User" class. */
    static AVObject fromRow(String className, String objectId, Map<String, Object> row) {
        AVObject object = "_User".equals(className) ? new AVUser() : new AVObject(className);
        object.mObjectId = objectId;
        object.mData.putAll(row);
        return object;
    }

    static String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            id.append(Character.forDigit(RANDOM.nextInt(16), 16));
        }
        return id.toString();
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Runs work() on a background thread, then done() with its error (or null) on the main thread. */
    abstract static class Job implements Runnable {
        private boolean mWorked;
        private AVException mError;

        abstract void work() throws AVException;

        abstract void done(AVException e);

        void start() {
            EXECUTOR.execute(this);
        }

        @Override
        public void run() {
            if (mWorked) {
                done(mError);
                return;
            }
            mWorked = true;
            try {
                work();
            } catch (AVException e) {
                mError = e;
            }
            post(this);
        }
    }
}

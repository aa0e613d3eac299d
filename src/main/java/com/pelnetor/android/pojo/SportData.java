/*
 * Keeps one step record per user per day in Realm and syncs these records with the AVOS Cloud
 * "SportData" class. saveDb and getFromDb write and read a single day. The per-slot step array is
 * persisted as JSON in sportdetail and rebuilt into the ignored stepsDetail field on read.
 * syncData builds an Rx pipeline with three stages. It downloads rows updated since the last sync
 * time and stores each one unless an unsynced local row exists for that day. It then uploads the
 * newly stored rows together with every row flagged isLocal, and clears the flag after each
 * successful save. Nothing runs until the returned Observable is subscribed.
 */
package com.pelnetor.android.pojo;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.google.gson.Gson;
import com.pelnetor.android.constant.Constant;
import com.pelnetor.android.utils.CommonUtils;
import com.pelnetor.android.utils.TimeUtils;
import com.tumblr.remember.Remember;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class SportData extends RealmObject {

    /**
     * The key joins the user and the date, so copyToRealmOrUpdate overwrites only that user's row
     * of that day.
     */
    @PrimaryKey
    private String id;
    /**
     * This is the date key from TimeUtils.getDateKey, matched with equalTo here and with between
     * in the chart query.
     */
    private int date;
    private int steps;
    /**
     * This is the JSON form of stepsDetail; it is the copy that Realm stores and that is uploaded
     * to the server.
     */
    private String sportdetail;
    /**
     * Realm does not persist this field. getFromDb and the sync step fill it from sportdetail, and
     * getStepsDetail fills it lazily.
     */
    @Ignore
    private int[] stepsDetail;


    /**
     * Holds the object id of the owning AVOS user; every query filters on it.
     */
    private String user;

    /**
     * 本地数据还是服务器数据,本地尚未上传到服务器的数据为true,与服务器同步后为false
     */
    private boolean isLocal;

    public SportData() {

    }

    /**
     * Leaves id unset and isLocal false. getFromDb returns such an object for a missing day
     * without storing it.
     */
    public SportData(int date, String sportdetail, int steps, int[] stepsDetail, String user) {
        this.date = date;
        this.sportdetail = sportdetail;
        this.steps = steps;
        this.stepsDetail = stepsDetail;
        this.user = user;
    }

    /**
     * Writes or overwrites the current user's row for the calendar's day and flags it local, so
     * the next syncData uploads it. total is stored as given, not summed from datas. The method
     * begins its own transaction, so it must not be called while one is open.
     */
    public static void saveDb(Realm realm, Calendar calendar, int[] datas, int total) {
        realm.beginTransaction();

        SportData sportData = new SportData();
        sportData.setDate(TimeUtils.getDateKey(calendar));
        sportData.setSteps(total);
        sportData.setStepsDetail(datas);
        sportData.setLocal(true);
        String jsonValue = new Gson().toJson(datas);//数据库转换,无法转换为数组,先用json
        sportData.setSportdetail(jsonValue);
        sportData.setUser(AVUser.getCurrentUser().getObjectId());//当前保存的用户
        // The id is built after user and date are set; for example, user u1 with date key 7 gives
        // u1_7.
        sportData.setId(sportData.getUser() + "_" + sportData.getDate());

        realm.copyToRealmOrUpdate(sportData);

        realm.commitTransaction();
    }

    /**
     * Returns the current user's stored row for the day of c, with stepsDetail parsed from JSON.
     * If there is no row, it returns an unsaved record with zero steps and 24 zero slots. A found
     * row is managed by realm and is valid only while that instance is open.
     */
    public static SportData getFromDb(Realm realm, Calendar c) {
        RealmQuery<SportData> query = realm.where(SportData.class);
        String currentUserId = AVUser.getCurrentUser().getObjectId();
        query.equalTo("user", currentUserId);
        int dateKey = TimeUtils.getDateKey(c);
        query.equalTo("date", dateKey);
        SportData first = query.findFirst();
        if (first == null) {
            first = new SportData(dateKey, "", 0, new int[24], currentUserId);
        } else {
            int[] stepsDetail = new Gson().fromJson(first.getSportdetail(), int[].class);//stepsDetail不存入数据库,需从json还原
            first.setStepsDetail(stepsDetail);
        }

        return first;
    }

    /**
     * 先和服务器进行同步,再把数据库数据上传到服务器
     */
    public static Observable<List<SportData>> syncData() {
        //从服务器获取上次同步后更新的数据
        final Observable<List<AVObject>> getFromServerObservable = Observable.create(new Observable.OnSubscribe<List<AVObject>>() {
            @Override
            public void call(Subscriber<? super List<AVObject>> subscriber) {
                try {
                    // With no saved time, the default of 0 asks for every row updated since the
                    // epoch, which is all of the user's rows.
                    long lastSyncTime = Remember.getLong(Constant.LAST_SYNC_SPORT_DATA_TIME, 0L);
                    Date lastSyncDate = new Date(lastSyncTime);
                    AVQuery<AVObject> query = new AVQuery<>("SportData");
                    query.whereEqualTo("user", AVUser.getCurrentUser());
                    query.whereGreaterThan("updatedAt", lastSyncDate);
                    List<AVObject> sportDatas = CommonUtils.findAll(query);

                    // The whole list is emitted as a single item and is split into individual
                    // records below.
                    subscriber.onNext(sportDatas);
                } catch (AVException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                    return;
                }
                subscriber.onCompleted();
            }
        });

        //把后台数据转换为数据库支持的前台数据
        final Observable<SportData> mapFromAvToDb = getFromServerObservable.flatMapIterable(new Func1<List<AVObject>, Iterable<? extends AVObject>>() {
            @Override
            public Iterable<? extends AVObject> call(List<AVObject> sportDatas) {
                return sportDatas;
            }
        }).map(new Func1<AVObject, SportData>() {
            @Override
            public SportData call(AVObject avObject) {
                SportData sportData = new SportData();
                sportData.setUser(avObject.getAVObject("user").getObjectId());
                sportData.setDate(avObject.getInt("date"));
                String stepsDetailJson = avObject.getString("stepsDetail");
                sportData.setSportdetail(stepsDetailJson);
                sportData.setSteps(avObject.getInt("steps"));
                // Uses the same id scheme as saveDb, so copyToRealmOrUpdate replaces any existing
                // row for that user and day.
                sportData.setId(sportData.getUser() + "_" + sportData.getDate());
                return sportData;
            }
        });


        //根据前台数据更新数据库,包含获取到的和本地数据库没有的数据
        final Observable<SportData> saveDbObservable = mapFromAvToDb.map(new Func1<SportData, SportData>() {
            @Override
            public SportData call(SportData sportData) {
                // Realm instances belong to one thread, so each record opens and closes its own
                // instance on whichever thread the pipeline runs.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();

                int date = sportData.getDate();
                String user = sportData.getUser();

                RealmQuery<SportData> query = realm.where(SportData.class);
                query.equalTo("user", user);
                query.equalTo("date", date);
                // The local row for this user and day is looked up first to decide whether the
                // downloaded copy may overwrite it.
                SportData first = query.findFirst();

                if (first != null && first.isLocal()) {//本地已有这天尚未上传的数据,保留本地数据
                    first.setLocal(true);
                } else {//从服务器过来的或是本地没有的
                    sportData.setLocal(false);
                    int[] stepsDetail = new Gson().fromJson(sportData.getSportdetail(), int[].class);
                    sportData.setStepsDetail(stepsDetail);
                    //本地操作
                    realm.copyToRealmOrUpdate(sportData);
                }

                realm.commitTransaction();
                realm.close();

                // Only records that were absent locally continue to the upload step. Any existing
                // row, local or not, yields null here, and the filter below drops it.
                return first == null ? sportData : null;
            }
        });


        //本地Local数据
        Observable<SportData> localSportData = Observable.create(new Observable.OnSubscribe<SportData>() {
            @Override
            public void call(Subscriber<? super SportData> subscriber) {
                // Emits every row of the current user that is still flagged isLocal, whether
                // written by saveDb or kept during the download.
                Realm realm = Realm.getDefaultInstance();
                RealmQuery<SportData> query = realm.where(SportData.class);
                query.equalTo("user", AVUser.getCurrentUser().getObjectId());
                query.equalTo("isLocal", true);
                RealmResults<SportData> all = query.findAll();
                int resultCount = all.size();
                for (int i = 0; i < resultCount; i++) {
                    SportData sportData = all.get(i);
                    subscriber.onNext(sportData);
                }
                subscriber.onCompleted();
                realm.close();
            }
        });

        //所有需要同步的数据
        return saveDbObservable.mergeWith(localSportData).filter(new Func1<SportData, Boolean>() {
            @Override
            public Boolean call(SportData sportData) {
                return sportData != null;
            }
        }).flatMap(new Func1<SportData, Observable<SportData>>() {
            @Override
            public Observable<SportData> call(SportData sportData) {
                // Each record uploads through its own Observable, and flatMap merges them, so one
                // failed upload ends the whole stream with onError.
                return Observable.create(new Observable.OnSubscribe<SportData>() {
                    @Override
                    public void call(Subscriber<? super SportData> subscriber) {
                        //上传到服务器
                        Realm realm = Realm.getDefaultInstance();
                        try {
                            AVQuery<AVObject> avQuery = new AVQuery<>("SportData");
                            avQuery.whereEqualTo("user", AVUser.getCurrentUser());
                            avQuery.whereEqualTo("date", sportData.getDate());
                            AVObject first = null;
                            // Error codes other than 101 are rethrown to the outer catch and
                            // reported through onError.
                            try {
                                first = avQuery.getFirst();
                            } catch (AVException e) {
                                if (e.getCode() != 101) {//101表示服务器上没有该数据,属正常情况
                                    throw e;
                                }
                            }

                            AVObject avObject;
                            // Reusing the matching server object, rather than creating another,
                            // keeps a single server row per user and day.
                            if (first != null) {
                                avObject = first;
                            } else {
                                avObject = new AVObject("SportData");
                            }

                            avObject.put("user", AVUser.getCurrentUser());
                            avObject.put("date", sportData.getDate());
                            avObject.put("steps", sportData.getSteps());
                            avObject.put("stepsDetail", sportData.getSportdetail());

                            // If the save fails, the flag change below is skipped, so the row
                            // stays isLocal and is sent again by the next sync.
                            avObject.save();

                            // The write transaction opens only once the network calls are done.
                            realm.beginTransaction();
                            sportData.setSportdetail(sportData.getSportdetail());
                            sportData.setLocal(false);//和服务器同步了
                            // Writing the row back with isLocal false stops later syncs from
                            // uploading it again.
                            realm.copyToRealmOrUpdate(sportData);
                            realm.commitTransaction();

                            subscriber.onNext(sportData);
                            subscriber.onCompleted();
                        } catch (AVException e) {
                            e.printStackTrace();
                            subscriber.onError(e);
                        }

                        realm.close();
                    }
                });
            }
        }).toList();//上面已经全部同步完成
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public String getSportdetail() {
        return sportdetail;
    }

    public void setSportdetail(String sportdetail) {
        this.sportdetail = sportdetail;
    }

    /**
     * Parses sportdetail on the first call and caches the result. If sportdetail is null, Gson
     * yields null and the method returns null.
     */
    public int[] getStepsDetail() {
        if (stepsDetail == null) {
            //new Gson().fromJson  创建新对象
            stepsDetail = new Gson().fromJson(getSportdetail(), int[].class);
        }
        return stepsDetail;
    }

    public void setStepsDetail(int[] stepsDetail) {
        this.stepsDetail = stepsDetail;
    }

}

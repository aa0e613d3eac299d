/*
 * Realm model for a plan, plus two Observable sources of the current user's plans: one reads local
 * rows, the other queries the server and upserts each result into Realm. Both filter on the user's
 * object id string, which AddPlanActivity and the server reader write into user. Plans of another
 * account already in Realm therefore stay hidden.
 */
package com.pelnetor.android.pojo;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * A sport plan of one user, stored in Realm and mirrored to the "SportPlan" class on the server.
 * Times are seconds from midnight; bit i of weekday selects day i of R.array.weekvalue.
 */
public class SportPlan extends RealmObject {
    /**
     * The server's object id.
     */
    @PrimaryKey
    private String objectId;
    private String name;
    private int startTime;
    private int endTime;
    private int weekday;
    /**
     * Object id of the owning user, the value getSportPlansFromDb filters on.
     */
    private String user;

    /**
     * The current user's plans stored in Realm.
     */
    public static Observable<SportPlan> getSportPlansFromDb(Realm realm) {
        // findAll returns managed results, so the emitted plans are live Realm objects, usable
        // only while realm is open and on its thread.
        return Observable.from(realm.where(SportPlan.class)
                .equalTo("user", AVUser.getCurrentUser().getObjectId()).findAll());
    }

    /**
     * The current user's plans on the server, each copied into the given Realm, whose transaction
     * the caller opens and commits.
     */
    public static Observable<SportPlan> getSportPlansFromNet(final Realm realm) {
        // Nothing runs until subscription. The server query then runs synchronously on the
        // subscribing thread.
        return Observable.create(new Observable.OnSubscribe<SportPlan>() {
            @Override
            public void call(Subscriber<? super SportPlan> subscriber) {
                try {
                    AVQuery<AVObject> query = new AVQuery<>("SportPlan");
                    query.whereEqualTo("user", AVUser.getCurrentUser());
                    List<AVObject> avObjects = query.find();
                    for (AVObject avObject : avObjects) {
                        SportPlan sportPlan = new SportPlan();
                        sportPlan.setObjectId(avObject.getObjectId());
                        sportPlan.setName(avObject.getString("name"));
                        sportPlan.setStartTime(avObject.getInt("startTime"));
                        sportPlan.setEndTime(avObject.getInt("endTime"));
                        sportPlan.setWeekday(avObject.getInt("weekday"));
                        sportPlan.setUser(AVUser.getCurrentUser().getObjectId());
                        // copyToRealmOrUpdate replaces a row with the same objectId, so a re-sync
                        // updates plans instead of duplicating them, and it emits the managed
                        // copy. It needs the caller's transaction to be open.
                        subscriber.onNext(realm.copyToRealmOrUpdate(sportPlan));
                    }
                    subscriber.onCompleted();
                } catch (AVException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getWeekday() {
        return weekday;
    }

    public void setWeekday(int weekday) {
        this.weekday = weekday;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}

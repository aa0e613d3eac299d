/*
 * Lists the user's sport plans and deletes one after a long press and a confirmation. Each
 * onResume runs getData. getData opens a Realm write transaction and merges the plans read from
 * Realm with those fetched over the network, each source gathered into one list. Every list that
 * arrives replaces the adapter's contents, and the transaction is committed once both sources
 * complete. The Realm opens with the view and closes in onDestroyView, which first stops a pending
 * load and cancels its transaction. A delete removes the plan on the server first, and only then
 * from the shown list and from Realm.
 */
package com.pelnetor.android.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.DeleteCallback;
import com.pelnetor.android.R;
import com.pelnetor.android.activity.AddPlanActivity;
import com.pelnetor.android.pojo.SportPlan;
import com.pelnetor.android.utils.CommonUtils;
import com.pelnetor.android.utils.TimeUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * The floating button opens AddPlanActivity; coming back from it runs onResume and so reloads the
 * list.
 */
public class SportPlanFragment extends BaseFragment implements View.OnClickListener {

    private RecyclerView mRvSportPlan;
    private PlanAdapter mAdapter;
    private Realm mRealm;
    /**
     * Pending server delete, unsubscribed in onDestroyView.
     */
    private Subscription mDeleteSubscription;
    /**
     * Pending load; while it is subscribed, the write transaction begun in getData is still open.
     */
    private Subscription mGetDataSubscription;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sport_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRvSportPlan = (RecyclerView) view.findViewById(R.id.rvSportPlan);
        view.findViewById(R.id.fab).setOnClickListener(this);
        // Opened here and closed in onDestroyView, so every later use of mRealm must happen while
        // the view exists.
        mRealm = Realm.getInstance(getActivity());
        mRvSportPlan.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mAdapter = new PlanAdapter();
        mRvSportPlan.setAdapter(mAdapter);
    }

    private void getData() {
        // The write transaction stays open until the merged stream ends: it is committed in the
        // completion callback, and cancelled on an error or when the view goes first.
        mRealm.beginTransaction();
        // Each source is gathered into one list before the merge, so the adapter gets at most two
        // emissions, and the later one replaces the earlier. Subscribing and observing on the main
        // thread keeps every use of mRealm and its transaction on the thread that opened it.
        mGetDataSubscription = Observable.merge(SportPlan.getSportPlansFromDb(mRealm).toList(),
                SportPlan.getSportPlansFromNet(mRealm).toList())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<SportPlan>>() {
                               @Override
                               public void call(List<SportPlan> sportPlan) {
                                   mAdapter.setSpporPlans(sportPlan);
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // The open transaction is dropped on any error, so changes made
                                // during this load are rolled back.
                                mRealm.cancelTransaction();
                                // Code 101 is skipped quietly; any other failure, including a
                                // non-AVException error, is logged and its message shown in a
                                // toast.
                                if (!(throwable instanceof AVException) || ((AVException) throwable).getCode() != 101) {
                                    throwable.printStackTrace();
                                    Toast.makeText(getActivity(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        , new Action0() {
                            @Override
                            public void call() {
                                // Reached only when both merged sources have completed without
                                // error.
                                mRealm.commitTransaction();
                            }
                        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still pending holds the write transaction: it is stopped and its transaction
        // cancelled before the Realm opened with this view is closed.
        if (mGetDataSubscription != null && !mGetDataSubscription.isUnsubscribed()) {
            mGetDataSubscription.unsubscribe();
            mRealm.cancelTransaction();
        }
        mRealm.close();
        // Stops a pending delete so its callbacks no longer run once the view is gone.
        if (mDeleteSubscription != null) {
            mDeleteSubscription.unsubscribe();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the screen comes back, including after a plan was added.
        getData();
    }

    @Override
    public void onClick(View v) {
        AddPlanActivity.start(getActivity());
    }

    /**
     * Holds the name, time range and weekday views of one plan row.
     */
    private class PlanViewHolder extends RecyclerView.ViewHolder {

        public TextView tvPlanName;
        public TextView tvPlanTime;
        public TextView tvPlanWeekDay;

        public PlanViewHolder(View itemView) {
            super(itemView);
            tvPlanName = (TextView) itemView.findViewById(R.id.tvPlanName);
            tvPlanTime = (TextView) itemView.findViewById(R.id.tvPlanTime);
            tvPlanWeekDay = (TextView) itemView.findViewById(R.id.tvPlanWeekday);
        }
    }

    private class PlanAdapter extends RecyclerView.Adapter<PlanViewHolder> implements View.OnLongClickListener {
        private List<SportPlan> mSportPlans = new ArrayList<>();
        /**
         * Built when the adapter is created in onViewCreated, so getActivity is available at that
         * point.
         */
        private final LayoutInflater mInflater = LayoutInflater.from(getActivity());

        @Override
        public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.item_sport_plan, parent, false);
            // One listener, the adapter itself, serves every row; the row's position reaches it
            // through the view tag set on bind.
            view.setOnLongClickListener(this);
            return new PlanViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PlanViewHolder holder, int position) {
            // Reset on every bind because views are recycled, so the tag always matches the plan
            // now shown.
            holder.itemView.setTag(position);
            SportPlan sportPlan = mSportPlans.get(position);
            holder.tvPlanName.setText(sportPlan.getName());
            // Start and end are each split by TimeUtils into hour and minute and padded to two
            // digits, giving a range such as 07:30-08:30.
            holder.tvPlanTime.setText(String.format("%02d:%02d-%02d:%02d",
                    TimeUtils.getHourFromSeconds(sportPlan.getStartTime()),
                    TimeUtils.getMinuteFromSeconds(sportPlan.getStartTime()),
                    TimeUtils.getHourFromSeconds(sportPlan.getEndTime()),
                    TimeUtils.getMinuteFromSeconds(sportPlan.getEndTime())));
            StringBuilder weekStr = new StringBuilder();
            String[] stringArray = getResources().getStringArray(R.array.weekvalue);
            // weekday is a bitmask in which bit i selects entry i of the weekvalue array: a value
            // of 5 sets bits 0 and 2 and shows those two days. A space follows every slot, set or
            // not, so the text always holds seven separators.
            for (int i = 0; i < 7; i++) {
                boolean show = ((sportPlan.getWeekday()) & (1 << i)) != 0;
                if (show)
                    weekStr.append(stringArray[i]);
                weekStr.append(" ");
            }
            holder.tvPlanWeekDay.setText(weekStr);
        }

        @Override
        public int getItemCount() {
            return mSportPlans == null ? 0 : mSportPlans.size();
        }

        public void setSpporPlans(List<SportPlan> sportPlan) {
            this.mSportPlans = sportPlan;
            // Forces a full rebind, since the whole list is replaced.
            notifyDataSetChanged();
        }

        @Override
        public boolean onLongClick(final View view) {
            // Only the dialog's positive button starts the delete; cancel leaves everything as it
            // was.
            new MaterialDialog.Builder(getActivity())
                    .content(R.string.sure_to_delete_plan)
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            // The tag is read at click time, so it holds the position from this
                            // view's latest bind.
                            Integer position = (Integer) view.getTag();
                            final SportPlan sportPlan = mSportPlans.get(position);
                            // A progress dialog that can't be cancelled stays up until the delete
                            // ends, whether it succeeds or fails.
                            final MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).
                                    progressIndeterminateStyle(true)
                                    .cancelable(false)
                                    .title(R.string.deleting_sport_plan)
                                    .show();
                            // Wraps the callback-based delete in an Observable so the 20-second
                            // timeout can end a stalled request with an error, which the error
                            // handler shows.
                            mDeleteSubscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                @Override
                                public void call(final Subscriber<? super Boolean> subscriber) {
                                    String objectId = sportPlan.getObjectId();
                                    // An AVObject with only the class and object id set is enough
                                    // for the server delete; the callback result is passed on to
                                    // the subscriber.
                                    AVObject avObject = new AVObject("SportPlan");
                                    avObject.setObjectId(objectId);
                                    avObject.deleteInBackground(new DeleteCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            if (e != null) {
                                                subscriber.onError(e);
                                            } else {
                                                subscriber.onNext(true);
                                            }
                                            subscriber.onCompleted();

                                        }
                                    });
                                }
                            }).timeout(20, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<Boolean>() {
                                                   @Override
                                                   public void call(Boolean aBoolean) {
                                                       Toast.makeText(getActivity(), R.string.delete_plan_success, Toast.LENGTH_SHORT).show();
                                                   }
                                               }
                                            , new Action1<Throwable>() {
                                                @Override
                                                public void call(Throwable throwable) {
                                                    // On failure or timeout the plan stays both in the
                                                    // list and in Realm.
                                                    Toast.makeText(getActivity(), CommonUtils.getMessageFromAVException(throwable), Toast.LENGTH_SHORT).show();
                                                    dialog.dismiss();
                                                }
                                            }
                                            , new Action0() {
                                                @Override
                                                public void call() {
                                                    dialog.dismiss();
                                                    // Local removal happens only after the server
                                                    // confirms the delete; removeFromRealm must run
                                                    // inside a write transaction, hence the begin and
                                                    // commit around it.
                                                    mSportPlans.remove(sportPlan);
                                                    mRealm.beginTransaction();
                                                    sportPlan.removeFromRealm();
                                                    mRealm.commitTransaction();
                                                    // Full rebind, because every row after the removed
                                                    // one has shifted and its position tag must be set
                                                    // again.
                                                    notifyDataSetChanged();
                                                }
                                            }
                                    );
                        }
                    }).show();

            return true;
        }
    }

}

/*
 * Shows today's step leaderboard: a header for the local user, built from today's Realm record
 * plus a rank counted in the cloud, then up to 20 cloud records ordered by steps. getData runs
 * when the view is created and on each swipe-to-refresh. It starts the rank count and the list
 * query together on the io scheduler. Both deliver on the main thread into shared fields
 * (mSelfRank, the adapter's list, mMaxSteps) and then force a rebind. Both requests sit in one
 * CompositeSubscription that is cleared when the view goes, while the Realm instance lives from
 * onCreate to onDestroy.
 */
package com.pelnetor.android.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.lzyzsd.circleprogress.Utils;
import com.google.gson.Gson;
import com.pelnetor.android.R;
import com.pelnetor.android.constant.Constant;
import com.pelnetor.android.pojo.SportData;
import com.pelnetor.android.utils.SportUtils;
import com.pelnetor.android.utils.TimeUtils;
import com.tumblr.remember.Remember;

import io.realm.Realm;

import java.util.Calendar;
import java.util.List;

import me.brirevio.recyclerview.BaseAdapter;
import me.brirevio.recyclerview.SimpleRecyclerViewAdapter;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class RanktFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout mSrLayout;
    private RecyclerView mRvRank;
    private RankAdapter mAdapter;
    /**
     * Steps of the top row, the divisor that turns each row's steps into a progress percentage;
     * while it is 0, progress bars are left untouched.
     */
    private int mMaxSteps;
    /**
     * Default Realm, read on the main thread by the header bind and by getRank.
     */
    private Realm mRealm;
    /**
     * Rank shown in the header; it stays null until the first count arrives, and the header then
     * shows empty text.
     */
    private Integer mSelfRank;
    /** The list and rank requests, cancelled when the view goes. */
    private CompositeSubscription mSubscriptions = new CompositeSubscription();

    public static RanktFragment newInstance() {
        return new RanktFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the close in onDestroy, so this instance stays valid across view recreation.
        mRealm = Realm.getDefaultInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRealm.close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() unsubscribes the pending requests but keeps the composite usable, so getData can
        // add new ones when the view is created again.
        mSubscriptions.clear();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rank, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSrLayout = (SwipeRefreshLayout) view.findViewById(R.id.srLayout);
        mSrLayout.setColorSchemeResources(R.color.colorPrimary);
        mRvRank = (RecyclerView) view.findViewById(R.id.rvRank);
        mRvRank.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mAdapter = new RankAdapter();
        // RankAdapter supplies the leaderboard rows inside this wrapper, which in turn supplies
        // the header row for the local user.
        mRvRank.setAdapter(new SimpleRecyclerViewAdapter(mAdapter) {

            @Override
            public RecyclerView.ViewHolder onCreateFooterViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                return null;
            }

            @Override
            public RecyclerView.ViewHolder onCreateHeaderViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                return new BaseAdapter.HeaderHolder(inflater.inflate(R.layout.header_ranker, viewGroup, false));
            }

            @Override
            public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
                super.onBindHeaderViewHolder(holder, position);
                // Avatar URL kept in preferences; with none saved, the header image is not set
                // here.
                String avatarUrl = Remember.getString(Constant.USERINFO_AVARTAR, null);
                if (avatarUrl != null) {
                    SimpleDraweeView ivAvatar = ((SimpleDraweeView) holder.itemView.findViewById(R.id.ivAvatar));
                    ivAvatar.setImageURI(Uri.parse(avatarUrl));
                }
                ((TextView) holder.itemView.findViewById(R.id.tvNickName)).setText(R.string.you);
                ((ImageView) holder.itemView.findViewById(R.id.ivSex)).setImageResource(Constant.getSex() == Constant.MALE ? R.drawable.rank_ic_boy : R.drawable.rank_ic_girl);
                // Steps come from the local Realm record of today, the same value getRank compares
                // against, so the shown steps and the rank agree.
                SportData sportData = SportData.getFromDb(mRealm, Calendar.getInstance());
                int steps = sportData.getSteps();
                ((TextView) holder.itemView.findViewById(R.id.tvSteps)).setText(String.valueOf(steps));
                // Mileage is steps times a step length from height and sex, printed with two
                // decimals: 8000 steps at a length of 0.7 gives 5600.00.
                float stepLenght = SportUtils.getStepLenght(Constant.getHeight(), Constant.getSex());
                ((TextView) holder.itemView.findViewById(R.id.tvMileage)).setText(String.format("%.2f", steps * stepLenght));
                // The rank shows once its count has come back.
                ((TextView) holder.itemView.findViewById(R.id.tvRank)).setText(mSelfRank == null ? "" : String.valueOf(mSelfRank));
            }
        });
        // Moves the refresh spinner's resting position to 40 dp from the top, converted to pixels
        // for this screen.
        mSrLayout.setProgressViewOffset(false, 0, (int) Utils.dp2px(getResources(), 40));
        mSrLayout.setOnRefreshListener(this);
        getData();
    }

    /**
     * Each call starts both requests again and adds new subscriptions to the composite.
     */
    private void getData() {
        // The spinner is switched off by the end of the list request below, completed or failed.
        mSrLayout.setRefreshing(true);
        getRank();
        mSubscriptions.add(Observable.create(new Observable.OnSubscribe<List<AVObject>>() {
            @Override
            public void call(Subscriber<? super List<AVObject>> netSubscriber) {
                // Today's records only, keyed by the date key of now, with the most steps first
                // and a cap of 20; include fetches the linked user in the same query, so
                // getObjectId works on it below.
                AVQuery<AVObject> query = new AVQuery<>("SportData");
                query.whereEqualTo("date", TimeUtils.getDateKey(Calendar.getInstance()));
                query.orderByDescending("steps");
                query.setLimit(20);
                query.include("user");
                try {
                    List<AVObject> sportData = query.find();
                    netSubscriber.onNext(sportData);
                } catch (AVException e) {
                    e.printStackTrace();
                    netSubscriber.onError(e);
                }
                netSubscriber.onCompleted();
            }
        }).flatMapIterable(new Func1<List<AVObject>, Iterable<AVObject>>() {
            @Override
            public Iterable<AVObject> call(List<AVObject> netSportData) {
                return netSportData;
            }
        }).map(new Func1<AVObject, Pair<SportData, AVObject>>() {
            @Override
            public Pair<SportData, AVObject> call(AVObject netSportData) {
                // stepsDetail holds a JSON int array; it is kept as a raw string and also parsed
                // into int[].
                String stepsDetail = netSportData.getString("stepsDetail");
                AVUser user = (AVUser) netSportData.getAVObject("user");
                SportData sportData = new SportData(netSportData.getInt("date"), stepsDetail,
                        netSportData.getInt("steps"), new Gson().fromJson(stepsDetail, int[].class), user.getObjectId());
                // A second query per record, run on the io thread, finds that user's profile; a
                // failure only leaves the pair null, so one bad profile drops one row instead of
                // failing the list.
                AVQuery<AVObject> query = new AVQuery<>("UserInfo");
                query.whereEqualTo("user", user);
                Pair<SportData, AVObject> sportDataAVObjectPair = null;
                try {
                    AVObject userInfo = query.getFirst();
                    sportDataAVObjectPair = new Pair<>(sportData, userInfo);
                } catch (AVException e) {
                    e.printStackTrace();
                }
                return sportDataAVObjectPair;
            }
        }).filter(new Func1<Pair<SportData, AVObject>, Boolean>() {
            @Override
            public Boolean call(Pair<SportData, AVObject> sportDataAVObjectPair) {
                // Drops records whose profile lookup threw (null pair) or returned no profile
                // (null second), so every bound row has user info.
                return sportDataAVObjectPair != null && sportDataAVObjectPair.second != null;
            }
        }).toList().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Action1<List<Pair<SportData, AVObject>>>() {
            @Override
            public void call(List<Pair<SportData, AVObject>> sportDatas) {
                Log.d("RanktFragment", "sportDatas.size():" + sportDatas.size());
                // setPairList also resets mMaxSteps from the new first row before the rebind.
                mAdapter.setPairList(sportDatas);
                mAdapter.notifyDataSetChanged();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                mSrLayout.setRefreshing(false);
            }
        }, new Action0() {
            @Override
            public void call() {
                mSrLayout.setRefreshing(false);
            }
        }));
    }

    /**
     * Computes the local user's place among today's cloud records and stores it in mSelfRank for
     * the header.
     */
    private void getRank() {
        // My steps as the header shows them, read here on the thread that owns mRealm.
        final int steps = SportData.getFromDb(mRealm, Calendar.getInstance()).getSteps();
        mSubscriptions.add(Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                AVQuery<AVObject> query = new AVQuery<>("SportData");
                query.whereEqualTo("date", TimeUtils.getDateKey(Calendar.getInstance()));
                // Strictly greater, so users tied with the local total don't push the rank down:
                // two others at equal steps still give rank 1 if nobody is above.
                query.whereGreaterThan("steps", steps);
                query.orderByDescending("steps");
                try {
                    // Counts today's records with more steps than mine.
                    int rankNum = query.count();
                    subscriber.onNext(rankNum);
                } catch (AVException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer rankNum) {
                // The shown rank is the count plus one: with 12 records above mine, the header
                // shows 13.
                mSelfRank = rankNum + 1;
                // Rebinds everything so the header picks up the new mSelfRank, whether or not the
                // list has arrived yet.
                mAdapter.notifyDataSetChanged();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // A failed count only logs; mSelfRank keeps its previous value, or null, and the
                // header text follows it.
                throwable.printStackTrace();
            }
        }));
    }

    @Override
    public void onRefresh() {
        getData();
    }

    /**
     * Holds the leaderboard pairs, each a SportData built from a cloud record with the matching
     * UserInfo object.
     */
    private class RankAdapter extends RecyclerView.Adapter<ViewHolder> {
        private List<Pair<SportData, AVObject>> mPairList;

        public void setPairList(List<Pair<SportData, AVObject>> pairList) {
            this.mPairList = pairList;
            // The first row is the 100% mark of every row, also of rows bound before it.
            mMaxSteps = pairList.isEmpty() ? 0 : pairList.get(0).first.getSteps();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_sort, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Pair<SportData, AVObject> sportDataAVObjectPair = mPairList.get(position);
            int steps = sportDataAVObjectPair.first.getSteps();
            holder.tvSteps.setText(String.valueOf(steps));
            if (position == 0) {
                mMaxSteps = steps;
            }
            AVObject userInfo = sportDataAVObjectPair.second;
            String nickName = userInfo.getString(Constant.USERINFO_NICKNAME);
            // Falls back to the first five characters of the profile's object id when no nickname
            // is set; substring needs an id of at least five characters.
            String userId = userInfo.getObjectId().substring(0, 5);
            holder.tvNickName.setText(TextUtils.isEmpty(nickName) ? userId : nickName);
            AVFile avatar = userInfo.getAVFile(Constant.USERINFO_AVARTAR);
            // The avatar is set only when the profile has a file and that file has a URL.
            if (avatar != null) {
                String avatarUrl = avatar.getUrl();
                if (avatarUrl != null) {
                    holder.ivAvatar.setImageURI(Uri.parse(avatarUrl));
                }
            }
            // Integer percentage of the leader's steps: 4500 of 6000 gives 75; the check keeps a
            // zero leader total from dividing by zero.
            if (mMaxSteps > 0)
                holder.pbSteps.setProgress(steps * 100 / mMaxSteps);
        }

        @Override
        public int getItemCount() {
            // Zero rows until the first result arrives.
            return mPairList == null ? 0 : mPairList.size();
        }
    }

    /**
     * Caches the views of one item_sort row, looked up once when the row is inflated.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvNickName;
        SimpleDraweeView ivAvatar;
        TextView tvLikeNum;
        TextView tvSteps;
        ProgressBar pbSteps;

        public ViewHolder(View itemView) {
            super(itemView);
            tvNickName = (TextView) itemView.findViewById(R.id.tvNickName);
            ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.ivAvatar);
            tvLikeNum = (TextView) itemView.findViewById(R.id.tvLikeNum);
            pbSteps = ((ProgressBar) itemView.findViewById(R.id.pbSteps));
            tvSteps = ((TextView) itemView.findViewById(R.id.tvSteps));
        }
    }
}

/*
 * Drives a home screen that shows today's activity from a bound Bluetooth LE device: it binds to
 * BluetoothLeService, asks the device for battery, clock and activity records, and shows step,
 * distance, speed, calorie and goal figures. Requests are Action0 objects in mAction0s, and a 250
 * ms loop re-sends the head request. Replies come back as broadcasts; the first byte of each picks
 * a Commander, and the four fixed commanders remove their own request from the head of the queue.
 * Activity records are then fetched one by one through mCurrentSn and mCurrentHour, summed into 24
 * hourly slots, saved to Realm and shown. Pull-to-refresh runs SportData.syncData on its own, and
 * last week's average is read from Realm.
 */
package com.pelnetor.android.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVUser;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.premnirmal.textcounter.CounterView;
import com.pelnetor.android.R;
import com.pelnetor.android.activity.TraceActivity;
import com.pelnetor.android.ble.BluetoothLeService;
import com.pelnetor.android.ble.commander.ActCountCommander;
import com.pelnetor.android.ble.commander.ActDataCommander;
import com.pelnetor.android.ble.commander.Commander;
import com.pelnetor.android.ble.commander.DayModeCommander;
import com.pelnetor.android.ble.commander.GetBatteryCommander;
import com.pelnetor.android.ble.commander.GetDateCommander;
import com.pelnetor.android.ble.util.ByteUtils;
import com.pelnetor.android.constant.Constant;
import com.pelnetor.android.pojo.SportData;
import com.pelnetor.android.utils.BluetoothUtils;
import com.pelnetor.android.utils.SportUtils;
import com.pelnetor.android.utils.TimeUtils;
import com.tumblr.remember.Remember;
import com.wdullaer.materialdatetimepicker.Utils;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.header.StoreHouseHeader;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDate;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MainFragment extends Fragment {
    private static final String TAG = "MainFragment";

    private TextView mTvDeviceState;
    private BluetoothLeService mBluetoothLeService;
    private boolean mConnected;
    private Interaction mCallback;
    private CounterView mTvSteps;
    private Subscription mSyncDataSubscription;
    private Toolbar mToolbar;
    private TextView mTvDeviceDataState;
    private TextView mTvSpeed;
    private TextView mTvMileage;
    private TextView mTvCal;
    private TextView mTvTodayTarget;
    private TextView mTvLastWeekAverage;
    /**
     * Index of the activity record being requested, from 0 up to the reported count minus one.
     */
    private int mCurrentSn;
    /**
     * Hour offset requested within the current record, stepped 0, 6, 12, 18 while today's data
     * comes back empty.
     */
    private int mCurrentHour;
    /**
     * Built in onCreate with the four fixed commanders. getDataFromDevice puts a fresh
     * activity-data commander into this map each time it runs, so its hourly totals start from
     * zero.
     */
    private Map<Byte, Commander> mByteCommanderMap = new HashMap<>();
    /**
     * Offered on the main thread and peeked by the interval loop, which runs off the main thread,
     * hence a concurrent deque. getDataFromDevice replaces it with a new queue each time.
     */
    private Queue<Action0> mAction0s;
    /**
     * Polling loop; cancelled in onPause, when the queue drains, and before getDataFromDevice
     * starts a new loop.
     */
    private Subscription mGetDeviceDataSubscription;
    private PtrFrameLayout mPtr;
    private DonutProgress mProgress;
    private TextView mTvProgressDesc;
    private BluetoothUtils mBluetoothUtils;

    /**
     * Opened in onActivityCreated and closed in onDetach; used for the weekly average, today's
     * stored data and saving synced totals.
     */
    private Realm mRealm;

    /**
     * On connect, obtains the service through its local binder, initializes it and connects to the
     * address stored under BIND_DEVICE_ADDRESS. On disconnect, clearing the reference makes the
     * polling filter stop sending requests.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
            }
            mBluetoothLeService.connect(Remember.getString(Constant.BIND_DEVICE_ADDRESS, ""));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Handles connection changes and incoming packets. Connecting shows the state and asks for the
     * device date; disconnecting tries to reconnect after a delay.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                mConnected = true;
                mTvDeviceState.setText(R.string.connected);
                mBluetoothLeService.getDeviceDate();
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                mConnected = false;
                mTvDeviceState.setText(R.string.disconnected);
                // Waits 500 ms, then reconnects on the main thread to the stored address.
                Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                mBluetoothLeService.connect(Remember.getString(Constant.BIND_DEVICE_ADDRESS, null));
                            }
                        });

            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                intent.getStringExtra(BluetoothLeService.EXTRA_UUID_CHAR);
                byte[] datas = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_RAW);
                String dataString = ByteUtils.byteArrayToHexString(datas);
                Log.d(TAG, dataString);
                // A zero-length packet would make datas[0] throw, so it is dropped here.
                if (datas.length == 0) {
                    return;
                }
                // The first byte selects the commander that decodes the response
                byte command = datas[0];
                Commander commander = mByteCommanderMap.get(command);
                // A packet whose leading byte has no registered commander is logged above and
                // otherwise ignored.
                if (commander != null) {
                    commander.handle(commander.decode(datas));
                }

            }
        }
    };

    /**
     * Re-sends the current activity-data request. Each GetActDataAction call posts it with a 5
     * second delay; a data response or onPause removes it.
     */
    private Runnable mCheckGetData = new Runnable() {
        @Override
        public void run() {
            new GetActDataAction().call();
        }
    };
    /**
     * Last record count from the device. Until the first count reply it is null, and activity-data
     * replies are summed but the cursor does not move.
     */
    private ActCountCommander.ActCount mActcount;
    /**
     * A count reply restarts the cursor at record 0, hour 0. If the count request is at the queue
     * head, it is removed and the first activity-data request is sent. The queue built in
     * getDataFromDevice is then empty, so the polling loop stops, and replies plus the 5 second
     * retry keep the record fetch going.
     */
    private ActCountCommander mActCountCommander = new ActCountCommander() {
        @Override
        public void handle(ActCount actcount) {
            mActcount = actcount;
            mCurrentSn = 0;
            mCurrentHour = 0;
            if (mAction0s.peek() instanceof GetActCountAction) {
                mAction0s.poll();
                new GetActDataAction().call();
            }

        }
    };
    /**
     * Answers a day-mode reply by setting day mode on the device, then drops GetDayModeAction if
     * it heads the queue.
     */
    private DayModeCommander mDayModeCommander = new DayModeCommander() {
        @Override
        public void handle(Pair<Integer, Integer> data) {
            mBluetoothLeService.setDayMode();
            if (mAction0s.peek() instanceof GetDayModeAction) {
                mAction0s.poll();
            }
        }
    };


    /**
     * Writes the phone's time to the device only when year, month, date or hour differ. For
     * example, a device at 14:59 and a phone at 14:05 on the same day match, so nothing is
     * written. Calendar.MONTH counts from zero, hence the +1 when writing.
     */
    private GetDateCommander mGetDateCommander = new GetDateCommander() {
        @Override
        public void handle(Calendar data) {
            Calendar calendar = Calendar.getInstance();
            if (calendar.get(Calendar.YEAR) != data.get(Calendar.YEAR) ||
                    calendar.get(Calendar.MONTH) != data.get(Calendar.MONTH) ||
                    calendar.get(Calendar.DATE) != data.get(Calendar.DATE) ||
                    calendar.get(Calendar.HOUR_OF_DAY) != data.get(Calendar.HOUR_OF_DAY)) {
                mBluetoothLeService.setDeviceDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DATE),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.SECOND)
                );
            }

            if (mAction0s.peek() instanceof GetDeviceDateAction) {
                mAction0s.poll();
            }
        }
    };
    /**
     * Shows the connected label with the battery level, e.g. 85 gives the label followed by
     * "(85%)". The %% yields a literal percent sign.
     */
    private GetBatteryCommander mGetBatteryCommander = new GetBatteryCommander() {
        @Override
        public void handle(Integer data) {
            mTvDeviceState.setText(String.format("%s(%d%%)", getText(R.string.connected), data));
            if (mAction0s.peek() instanceof GetBatteryAction) {
                mAction0s.poll();
            }
        }
    };
    /**
     * When the adapter turns on, binds the service and restarts device polling; every other state
     * is ignored. Registered in onActivityCreated and unregistered in onDetach.
     */
    private BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        bindService();
                        getDataFromDevice();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    public static MainFragment newInstance() {
        Bundle args = new Bundle();
        MainFragment fragment = new MainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * ACTION_STATE_CHANGED is included, but mGattUpdateReceiver has no branch for it. Adapter
     * changes are handled by mBluetoothStateReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key is the leading byte of a response packet, mapped to the commander that decodes
        // and handles that reply.
        mByteCommanderMap.put((byte) -112, mActCountCommander);
        mByteCommanderMap.put((byte) -123, mGetDateCommander);
        mByteCommanderMap.put((byte) -46, mGetBatteryCommander);
        mByteCommanderMap.put((byte) -122, mDayModeCommander);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPtr = (PtrFrameLayout) view.findViewById(R.id.store_house_ptr_frame);
        mTvDeviceState = (TextView) view.findViewById(R.id.tvDeviceState);
        mTvDeviceDataState = (TextView) view.findViewById(R.id.tvDeviceDataState);
        mTvSteps = (CounterView) view.findViewById(R.id.tvSteps);
        mTvSpeed = (TextView) view.findViewById(R.id.tvSpeed);
        mTvMileage = (TextView) view.findViewById(R.id.tvMileage);
        mTvCal = (TextView) view.findViewById(R.id.tvCal);
        mTvProgressDesc = (TextView) view.findViewById(R.id.tvProgressDesc);
        mProgress = (DonutProgress) view.findViewById(R.id.donut_progress);
        mTvTodayTarget = (TextView) view.findViewById(R.id.tvTodayTarget);
        mTvLastWeekAverage = (TextView) view.findViewById(R.id.preAvgValue);



        final StoreHouseHeader header = new StoreHouseHeader(getContext());
        // Pads the refresh header by 15 dp above and below, converted to pixels for this screen's
        // density.
        header.setPadding(0, Utils.dpToPx(15, getResources()), 0, Utils.dpToPx(15, getResources()));
        header.initWithString("ACME");
        mPtr.setHeaderView(header);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        mPtr.addPtrUIHandler(header);
        mPtr.addPtrUIHandler(new PtrUIHandler() {
            @Override
            public void onUIReset(PtrFrameLayout frame) {

            }

            @Override
            public void onUIRefreshPrepare(PtrFrameLayout frame) {

            }

            // Starting a refresh runs syncData on the io scheduler and handles results on the main
            // thread. Success shows a snackbar. Error and completion both end the refresh
            // animation, and only completion records the sync time.
            @Override
            public void onUIRefreshBegin(PtrFrameLayout frame) {
                mSyncDataSubscription = SportData.syncData().observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Action1<List<SportData>>() {
                            @Override
                            public void call(List<SportData> sportDatas) {
                                Log.d(TAG, "sportDatas.size():" + sportDatas.size());
                                Snackbar.make(MainFragment.this.getView(), R.string.sync_success, Snackbar.LENGTH_SHORT).show();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                throwable.printStackTrace();
                                frame.refreshComplete();
                            }
                        }, new Action0() {
                            @Override
                            public void call() {
                                Remember.putLong(Constant.LAST_SYNC_SPORT_DATA_TIME, System.currentTimeMillis());
                                frame.refreshComplete();
                            }
                        });
            }

            @Override
            public void onUIRefreshComplete(PtrFrameLayout frame) {

            }

            @Override
            public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {

            }
        });

        mTvTodayTarget.setText(String.format(getActivity().getString(R.string.steps_value), Constant.getDayPlanTarget()));
    }

    /**
     * Cancels any earlier loop, resets the record cursor and installs a fresh activity-data
     * commander. It then queues battery, date and count requests in that order. The loop sends
     * nothing while the service is unbound.
     */
    private void getDataFromDevice() {
        if (mGetDeviceDataSubscription != null) {
            mGetDeviceDataSubscription.unsubscribe();
        }
        mCurrentHour = 0;
        mCurrentSn = 0;
        mByteCommanderMap.put((byte) -109, new ActDataCommanderImpl());
        mAction0s = new LinkedBlockingDeque<>();
        mAction0s.offer(new GetBatteryAction());
        mAction0s.offer(new GetDeviceDateAction());
        mAction0s.offer(new GetActCountAction());
        // Repeats the head action until its response removes it from the queue
        mGetDeviceDataSubscription = Observable.interval(250, TimeUnit.MILLISECONDS)
                .filter(new Func1<Long, Boolean>() {
                    @Override
                    public Boolean call(Long aLong) {
                        return mBluetoothLeService != null;
                    }
                })
                .map(new Func1<Long, Boolean>() {
                    @Override
                    public Boolean call(Long aLong) {
                        // The head stays in place until its reply handler polls it, so an
                        // unanswered request is re-sent every 250 ms.
                        Action0 action = mAction0s.peek();
                        if (action == null) {
                            // The field is already assigned here, because subscribe returns before
                            // the first tick fires 250 ms later.
                            mGetDeviceDataSubscription.unsubscribe();
                        } else {
                            action.call();
                        }
                        // The value is unused; the subscriber's onNext is empty.
                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<Boolean>() {
                               @Override
                               public void call(Boolean aBoolean) {

                               }
                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable throwable) {
                                   Log.d(TAG, throwable.getMessage());
                                   throwable.printStackTrace();
                               }
                           }
                );
    }

    /**
     * Needs mCallback from onAttach, so the host must implement Interaction. The Realm is opened
     * before getLastWeekAverage queries it.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mToolbar = mCallback.getToolbar();

        mRealm = Realm.getDefaultInstance();
        getLastWeekAverage();
        getActivity().registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves mCallback null.
        if (context instanceof Interaction) {
            mCallback = (Interaction) context;
        }
    }

    /**
     * Asks the user to turn on Bluetooth. The service is bound here only if Bluetooth is already
     * on; otherwise mBluetoothStateReceiver binds it when the adapter turns on.
     */
    @Override
    public void onStart() {
        super.onStart();
        mBluetoothUtils = new BluetoothUtils(getActivity());
        mBluetoothUtils.askUserToEnableBluetoothIfNeeded();
        if (mBluetoothUtils.isBluetoothOn()) {
            bindService();
        }
    }

    private void bindService() {
        String deviceAddress = Remember.getString(Constant.BIND_DEVICE_ADDRESS, null);
        // Nothing is bound without a stored address, so the service connection stays unused.
        if (!TextUtils.isEmpty(deviceAddress)) { // 已绑定手环
            Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
            getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Restarts polling and shows today's stored totals from Realm before any device reply arrives.
     * The GATT receiver registered here is removed in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        getDataFromDevice();
        SportData data = SportData.getFromDb(mRealm, Calendar.getInstance());
        setInfoToView(data.getSteps(), data.getStepsDetail());
        getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    public void onStop() {
        super.onStop();
        // The bind may never have happened (no stored address, or Bluetooth off), and
        // unbindService throws for an unregistered connection. The try keeps onStop from crashing
        // in that case.
        try {
            getActivity().unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops polling, cancels a pending retry and unregisters the GATT receiver, so no device
     * replies are handled while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mGetDeviceDataSubscription != null) {
            mGetDeviceDataSubscription.unsubscribe();
        }
        getView().removeCallbacks(mCheckGetData);
        getActivity().unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
    }

    /**
     * Every menu item opens the trace screen if a device is bound, and otherwise shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String deviceAddress = Remember.getString(Constant.BIND_DEVICE_ADDRESS, null);
        if (TextUtils.isEmpty(deviceAddress)) {
            Toast.makeText(getContext(), R.string.no_bind_device, Toast.LENGTH_SHORT).show();
        } else {
            TraceActivity.start(getContext());
        }
        return true;
    }

    /**
     * Mileage is steps × step length; with 6000 steps and a length of 0.7 it shows "4200.00".
     * Speed is steps per active hour × step length: 6000 steps over 4 nonzero hours gives 1500 ×
     * 0.7 = "1050.00", and 0 when no hour has steps.
     */
    private void setInfoToView(int steps, int[] dataArray) {
        mTvSteps.setEndValue(steps);
        mTvSteps.start();
        int height = Constant.getHeight();
        int sex = Constant.getSex();
        float stepLenght = SportUtils.getStepLenght(height, sex);
        mTvMileage.setText(String.format("%.2f", steps * stepLenght));

        int activityHours = 0;
        for (int data : dataArray) {
            if (data > 0) {
                activityHours++;
            }
        }
        mTvSpeed.setText(String.format("%.2f", activityHours == 0 ? 0f : (float) steps / activityHours * stepLenght));
        int target = Constant.getDayPlanTarget();
        float percent = ((float) steps) / target;
        // Truncated toward zero: 6000 of an 8000 target is 75, and passing the target goes above
        // 100 (10000 of 8000 gives 125).
        int finishPercent = (int) (percent * 100);
        mProgress.setProgress(finishPercent);
        mTvProgressDesc.setText(String.format(getActivity().getString(R.string.finish_progress_desc), finishPercent));

        mTvCal.setText(String.format("%.2f", SportUtils.getCalurie(Constant.getWeight(), steps, stepLenght)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSyncDataSubscription != null) {
            mSyncDataSubscription.unsubscribe();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mRealm.close();
        getActivity().unregisterReceiver(mBluetoothStateReceiver);
    }

    /**
     * Implemented by the host activity to hand this fragment its toolbar.
     */
    public interface Interaction {
        Toolbar getToolbar();
    }

    /**
     * Averages the steps of last Monday to Sunday from Realm. On a Wednesday, withMinimumValue
     * gives this week's Monday and withMaximumValue this week's Sunday, and both are moved back 7
     * days. Dates become TimeUtils keys for an inclusive between query. Rows are filtered by the
     * logged-in user, and nothing is shown without one; the average is truncated to an int.
     */
    private void getLastWeekAverage() {
        LocalDate nowDate = new LocalDate();
        LocalDate startDate = nowDate.dayOfWeek().withMinimumValue().minusDays(7);
        LocalDate endDate = nowDate.dayOfWeek().withMaximumValue().minusDays(7);
        Date start = startDate.toDate();
        Date end = endDate.toDate();

        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(start);

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(end);

        int startDateKey = TimeUtils.getDateKey(calendarStart);
        int endDateKey = TimeUtils.getDateKey(calendarEnd);

        RealmQuery<SportData> rq = mRealm.where(SportData.class);
        rq.between("date", startDateKey, endDateKey);

        AVUser currentUser = AVUser.getCurrentUser();
        if (currentUser != null) {
            rq.equalTo("user", currentUser.getObjectId());
            double steps = rq.average("steps");
            mTvLastWeekAverage.setText(String.valueOf((int) steps));
        }
    }

    /**
     * Asks the device for its day mode; mDayModeCommander handles the reply.
     */
    private class GetDayModeAction implements Action0 {
        @Override
        public void call() {
            mBluetoothLeService.getDayMode();
        }
    }

    /**
     * Sums today's hourly values across all activity records, and walks the record and hour cursor
     * from one reply to the next. total and dataArray belong to this instance, which
     * getDataFromDevice replaces.
     */
    private class ActDataCommanderImpl extends ActDataCommander {
        int total = 0;
        int[] dataArray = new int[24];

        @Override
        public void handle(ActData data) {
            // Cancels the pending 5 second retry so a reply that arrives in time does not cause a
            // duplicate request.
            getView().removeCallbacks(mCheckGetData);
            boolean isTodayData = false;
            boolean isTodayHasData = false;
            Calendar today = Calendar.getInstance();

            if (data.year == today.get(Calendar.YEAR) &&
                    data.mm == today.get(Calendar.MONTH) &&
                    data.dd == today.get(Calendar.DATE)) { //今日
                isTodayData = true;
                int[] datas = data.datas;
                for (int i = 0; i < datas.length; i++) {
                    int d = datas[i];
                    // Value i belongs to hour hh + i. With hh 18 and eight values, slots 18 to 23
                    // are filled and the last two values are skipped.
                    int index = data.hh + i;
                    if (index < 0 || index >= dataArray.length) {
                        continue;
                    }
                    if (d != 0) {
                        isTodayHasData = true;
                        // Adds rather than assigns, so one hour reported by several records is
                        // summed.
                        dataArray[index] += d;
                    }
                }
            }

            if (mActcount != null) {
                // Example with a count of 3: record 0 gives empty today data, so hours 0, 6, 12
                // and 18 are tried before moving to record 1 at hour 0. Data from another day, or
                // non-empty data, moves straight to the next record.
                if (mActcount.count - 1 > mCurrentSn) { // 还有未读取的记录
                    if (isTodayData && !isTodayHasData) { // 今日数据并且空时
                        if (mCurrentHour == 18) {
                            mCurrentHour = 0;
                            mCurrentSn++;
                        } else {
                            mCurrentHour += 6;
                        }
                    } else { // 非今日数据或已有数据
                        mCurrentHour = 0;
                        mCurrentSn++;
                    }
                } else { // 已到最后一条记录
                    // On the last record, empty today data still walks the hours up to 18.
                    // Otherwise the totals are saved and shown, and the cursor and sums reset, so
                    // the next request starts a fresh pass from record 0.
                    if (isTodayData && !isTodayHasData && mCurrentHour != 18) { // 今日数据并且空时
                        mCurrentHour += 6;
                    } else {
                        for (int d : dataArray) {
                            total += d;
                        }
                        SportData.saveDb(mRealm, today, dataArray, total);
                        setInfoToView(total, dataArray);
                        mCurrentHour = 0;
                        mCurrentSn = 0;
                        total = 0;
                        dataArray = new int[24];
                    }
                }
                // Always requests the next chunk, which keeps fetching in a loop while the
                // fragment is resumed.
                new GetActDataAction().call();
                // Example: a count of 5 at record 2 gives 2 × 100 / 4 = 50. A count of 0 or 1
                // shows 0 and avoids dividing by zero.
                int progress = mActcount.count > 1 ? mCurrentSn * 100 / (mActcount.count - 1) : 0;
                mTvDeviceDataState.setText(getString(R.string.sync_device_data_progress, progress));
            }
        }
    }

    /**
     * Sends the request for the current record and hour, each narrowed to a byte, and arms
     * mCheckGetData as a retry.
     */
    private class GetActDataAction implements Action0 {

        @Override
        public synchronized void call() {
            Log.d(TAG, "Get ActData:" + mCurrentSn + "," + mCurrentHour);
            mBluetoothLeService.getActData((byte) mCurrentSn, (byte) mCurrentHour);
            // Retries the request if no response arrives in time
            getView().postDelayed(mCheckGetData, 5 * 1000);
        }
    }

    /**
     * Asks for the number of stored activity records; mActCountCommander handles the reply.
     */
    private class GetActCountAction implements Action0 {

        @Override
        public void call() {
            mBluetoothLeService.getActCount();
        }
    }

    /**
     * Asks for the device clock; mGetDateCommander compares it with the phone and removes this
     * action.
     */
    private class GetDeviceDateAction implements Action0 {

        @Override
        public void call() {
            mBluetoothLeService.getDeviceDate();
        }
    }

    /**
     * Asks for the battery level; mGetBatteryCommander shows it and removes this action.
     */
    private class GetBatteryAction implements Action0 {

        @Override
        public void call() {
            mBluetoothLeService.getBattery();
        }
    }
}

/*
 * Asks the current user for any missing sex, height and weight values, one step fragment per
 * value, and saves them. getNetData fetches the user's UserInfo row off the main thread, caches
 * the fields that are already filled in Remember and builds the list of steps; an empty list goes
 * straight to MainActivity. initForSetting shows the first step, and the confirm menu item moves
 * through mFragments in order. On the last step, each fragment's key/value pair, read through
 * InfoSettingCallback, is written to the row and then to Remember. The back stack listener keeps
 * mCurrentStep equal to the index of the visible step.
 */
package com.pelnetor.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.pelnetor.android.R;
import com.pelnetor.android.constant.Constant;
import com.pelnetor.android.fragment.HeightFragment;
import com.pelnetor.android.fragment.InfoSettingCallback;
import com.pelnetor.android.fragment.SexFragment;
import com.pelnetor.android.fragment.WeighttFragment;
import com.pelnetor.android.utils.CommonUtils;
import com.tumblr.remember.Remember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class InfoSettingActivity extends AppCompatActivity
    implements FragmentManager.OnBackStackChangedListener {
  /**
   * Each tag serves as both the fragment tag and the back stack entry name for its step.
   */
  private static final String TAG_SEX = "sex";
  private static final String TAG_HEIGHT = "height";
  private static final String TAG_WEIGHT = "weight";
  private Toolbar mToolbar;
  /**
   * Index into mFragments of the visible step. It is advanced on confirm and recomputed from the
   * back stack count whenever the stack changes.
   */
  private int mCurrentStep;
  /**
   * Ordered steps, each pairing a tag with its fragment. It stays null until the query has
   * finished, which the menu handler checks.
   */
  private List<Pair<String, Fragment>> mFragments;
  private ProgressBar mPb;
  /**
   * Assigned on the io thread and read again in the save. It stays null when the query threw, and
   * the save then creates a new UserInfo row.
   */
  private AVObject mUserInfo;
  /**
   * Created in initForSetting; it collects the key/value pairs from all steps just before saving.
   */
  private Map<String, String> mValueMap;

  public static void start(Context context) {
    Intent starter = new Intent(context, InfoSettingActivity.class);
    context.startActivity(starter);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_info_setting);
    mToolbar = (Toolbar) findViewById(R.id.toolbar);
    mPb = (ProgressBar) findViewById(R.id.pb);
    setSupportActionBar(mToolbar);
    getNetData();
  }

  /**
   * A step is added only when its field is empty. For example, a row with sex and height but no
   * weight yields only the weight step, while sex and height go into Remember. The nickname and
   * avatar are cached when present but never become steps.
   */
  private void getNetData() {
    Observable.create(new Observable.OnSubscribe<List<Pair<String, Fragment>>>() {
      @Override public void call(Subscriber<? super List<Pair<String, Fragment>>> subscriber) {
        List<Pair<String, Fragment>> fragments = new ArrayList<>();
        try {
          AVQuery<AVObject> query = AVQuery.getQuery("UserInfo");
          query.whereEqualTo("user", AVUser.getCurrentUser());
          mUserInfo = query.getFirst();

          if (TextUtils.isEmpty(mUserInfo.getString(Constant.USERINFO_SEX))) {
            fragments.add(new Pair<String, Fragment>(TAG_SEX, SexFragment.newInstance()));
          } else {
            Remember.putString(Constant.USERINFO_SEX, mUserInfo.getString(Constant.USERINFO_SEX));
          }

          if (TextUtils.isEmpty(mUserInfo.getString(Constant.USERINFO_HEIGHT))) {
            fragments.add(new Pair<String, Fragment>(TAG_HEIGHT, HeightFragment.newInstance()));
          } else {
            Remember.putString(Constant.USERINFO_HEIGHT, mUserInfo.getString(Constant.USERINFO_HEIGHT));
          }

          if (TextUtils.isEmpty(mUserInfo.getString(Constant.USERINFO_WEIGHT))) {
            fragments.add(new Pair<String, Fragment>(TAG_WEIGHT, WeighttFragment.newInstance()));
          } else {
            Remember.putString(Constant.USERINFO_WEIGHT, mUserInfo.getString(Constant.USERINFO_WEIGHT));
          }

          if (!TextUtils.isEmpty(mUserInfo.getString(Constant.USERINFO_NICKNAME))) {
            Remember.putString(Constant.USERINFO_NICKNAME, mUserInfo.getString(Constant.USERINFO_NICKNAME));
          }

          if (mUserInfo.getAVFile(Constant.USERINFO_AVARTAR) != null){
            // The avatar is a file; its URL is what gets cached.
            Remember.putString(Constant.USERINFO_AVARTAR,mUserInfo.getAVFile(Constant.USERINFO_AVARTAR).getUrl());
          }
        } catch (Exception e) {
          e.printStackTrace();
          // Only a missing row (101) means nothing is filled in; any other failure is reported.
          if (e instanceof AVException && ((AVException) e).getCode() != 101) {
            subscriber.onError(e);
            return;
          }
          // Any other exception lands here too, including a runtime one from reading the row, and
          // all three values are asked for.
          fragments.add(new Pair<String, Fragment>(TAG_SEX, SexFragment.newInstance()));
          fragments.add(new Pair<String, Fragment>(TAG_HEIGHT, HeightFragment.newInstance()));
          fragments.add(new Pair<String, Fragment>(TAG_WEIGHT, WeighttFragment.newInstance()));
        }
        // The list is empty when all three fields are already set on the server.
        subscriber.onNext(fragments);
        subscriber.onCompleted();
      }
    })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(new Action1<List<Pair<String, Fragment>>>() {
          // An empty list means nothing needs asking, so the user goes on to the main screen.
          @Override public void call(List<Pair<String, Fragment>> pairs) {
            if (pairs.isEmpty()) {
              MainActivity.start(InfoSettingActivity.this);
              finish();
            } else {
              mFragments = pairs;
              initForSetting();
            }
          }
        }, new Action1<Throwable>() {
          @Override public void call(Throwable throwable) {
            throwable.printStackTrace();
            Toast.makeText(InfoSettingActivity.this, throwable.getMessage(), Toast.LENGTH_SHORT)
                .show();
          }
        }, new Action0() {
          @Override public void call() {
            // Runs only on completion, so the progress bar is hidden after a successful load.
            mPb.setVisibility(View.GONE);
          }
        });
  }

  /**
   * The first step is also pushed on the back stack, so the stack count is 1 and the listener's
   * count minus one agrees with mCurrentStep = 0.
   */
  private void initForSetting() {
    mCurrentStep = 0;

    Pair<String, Fragment> pair = mFragments.get(mCurrentStep);

    getSupportFragmentManager().beginTransaction()
        .replace(R.id.llContent, pair.second, pair.first)
        .addToBackStack(pair.first)
        .commit();
    getSupportFragmentManager().addOnBackStackChangedListener(this);
    mValueMap = new HashMap<>();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_info_setting, menu);
    return true;
  }

  /**
   * With three steps, confirming at step 0 shows step 1, confirming at step 1 shows step 2, and
   * confirming at step 2 starts the save. Each advance pushes a back stack entry, so the count
   * stays at mCurrentStep + 1.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Until the steps have loaded there is nothing to confirm.
    if (item.getItemId() == R.id.action_confirm && mFragments != null) {
      if (mCurrentStep < mFragments.size() - 1) {
        mCurrentStep++;

        Pair<String, Fragment> pair = mFragments.get(mCurrentStep);

        getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out)
            .replace(R.id.llContent, pair.second, pair.first)
            .addToBackStack(pair.first)
            .commit();
        return true;
      } else {
        Observable.create(new Observable.OnSubscribe<Boolean>() {
          @Override public void call(Subscriber<? super Boolean> subscriber) {
            try {
              if (mUserInfo == null) {
                mUserInfo = new AVObject("UserInfo");
              }
              for (Pair<String, Fragment> fragment : mFragments) {
                // Each step fragment must implement InfoSettingCallback, or this cast throws
                // ClassCastException, which the AVException catch below does not handle.
                Pair<String, String> keyValue = ((InfoSettingCallback) fragment.second).getKeyValue();
                mValueMap.put(keyValue.first, keyValue.second);
              }

              // The user pointer is set on every save, so a newly created row is linked to the
              // current user.
              mUserInfo.put("user", AVUser.getCurrentUser());
              for (String key : mValueMap.keySet()) {
                mUserInfo.put(key, mValueMap.get(key));
              }

              // save blocks on the io thread. Remember is updated only after it succeeds, so the
              // local cache never holds values the server rejected.
              mUserInfo.save();

              for (String key : mValueMap.keySet()) {
                Remember.putString(key, mValueMap.get(key));
              }

              subscriber.onNext(true);
              subscriber.onCompleted();
            } catch (AVException e) {
              e.printStackTrace();
              subscriber.onError(e);
            }
          }
        })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(new Action1<Boolean>() {
              @Override public void call(Boolean aBoolean) {
                Toast.makeText(InfoSettingActivity.this, R.string.set_user_info_success,
                    Toast.LENGTH_SHORT).show();
                MainActivity.start(InfoSettingActivity.this);
                finish();
              }
            }, new Action1<Throwable>() {
              @Override public void call(Throwable throwable) {
                Toast.makeText(InfoSettingActivity.this,
                    CommonUtils.getMessageFromAVException(throwable), Toast.LENGTH_SHORT).show();
              }
            });
      }
    }
    // Falls through to the superclass even after starting a step change or a save.
    return super.onOptionsItemSelected(item);
  }

  /**
   * With two entries on the stack the step is 1. Pressing back from there pops to one entry, and
   * the step becomes 0.
   */
  @Override public void onBackStackChanged() {
    mCurrentStep = (getSupportFragmentManager().getBackStackEntryCount() - 1);
  }

  /**
   * At the first step the screen finishes instead of popping, because popping the only entry would
   * leave the content area empty.
   */
  @Override public void onBackPressed() {
    if (mCurrentStep == 0) {
      finish();
    } else {
      super.onBackPressed();
    }
  }
}

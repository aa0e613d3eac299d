/*
 * Signs a user in either by phone number and SMS code or by email and password, then opens
 * InfoSettingActivity and closes itself. The tvSwitchMode view toggles between the two groups of
 * inputs. onGetCode requests an SMS code on an io thread and, once it succeeds, starts a 60-second
 * countdown in successGetCode. onVerify signs up or logs in with the phone and code, and
 * onEmailReg creates an account and then calls onEmailLogin. Each network path first checks
 * NetworkUtils.isOnline and validates its input with Android's Patterns, and server errors reach
 * the user through CommonUtils.getMessageFromAVException.
 */
package com.pelnetor.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SignUpCallback;
import com.dd.CircularProgressButton;
import com.pelnetor.android.R;
import com.pelnetor.android.utils.CommonUtils;
import com.pelnetor.android.utils.NetworkUtils;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LoginActivity extends BaseActivity {

  private CircularProgressButton mBtnGetCode;
  private CircularProgressButton mBtnLogin;
  private EditText mEtTel;
  private EditText mEtCode;
  /**
   * Opens CheckDeviceActivity; it is attached to the ivCheck view in onCreate.
   */
  private View.OnClickListener mCheckListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      CheckDeviceActivity.start(v.getContext());
    }
  };
  private LinearLayout mLlTel;
  private LinearLayout mLlEmail;
  private EditText    mEtEmail;
  private EditText    mEtPsw;
  private CircularProgressButton mBtnEmailLogin;
  private CircularProgressButton mBtnEmailReg;
  /**
   * Kept so onDestroy can cancel the SMS request if it is still running.
   */
  private Subscription mGetCodeSubscription;
  /**
   * Kept so onDestroy can cancel the countdown; it is also unsubscribed from inside its own
   * callback when it reaches 0.
   */
  private Subscription mGetCodeTimer;

  public static void start(Context context) {
    Intent starter = new Intent(context, LoginActivity.class);
    context.startActivity(starter);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    mBtnGetCode = (CircularProgressButton) findViewById(R.id.btnGetVerifyCode);
    mBtnLogin = (CircularProgressButton) findViewById(R.id.btnLogin);


    mLlTel = (LinearLayout) findViewById(R.id.llTel);
    mLlEmail = (LinearLayout) findViewById(R.id.llEmail);

    mEtTel = (EditText) findViewById(R.id.etTel);
    mEtCode = (EditText) findViewById(R.id.etCode);

    mEtEmail = (EditText) findViewById(R.id.etEmail);
    mEtPsw = (EditText) findViewById(R.id.etPsw);

    mBtnEmailLogin = (CircularProgressButton) findViewById(R.id.btnEmailLogin);
    mBtnEmailReg = (CircularProgressButton) findViewById(R.id.btnEmailReg);

    findViewById(R.id.ivCheck).setOnClickListener(mCheckListener);
    findViewById(R.id.tvSwitchMode).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Each tap flips both groups, so whichever group was shown is hidden and the other one
        // appears.
        mLlEmail.setVisibility(mLlEmail.getVisibility() ==View.GONE?View.VISIBLE:View.GONE);
        mLlTel.setVisibility(mLlTel.getVisibility() ==View.GONE?View.VISIBLE:View.GONE);
      }
    });

    mBtnEmailLogin.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onEmailLogin();
      }
    });

    mBtnEmailReg.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onEmailReg();
      }
    });
  }

  /**
   * The email also serves as the username, which lets onEmailLogin log in with the same email. The
   * password is sent without any local check.
   */
  private void onEmailReg() {
    String email = mEtEmail.getText().toString();
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
      Toast.makeText(this,R.string.email_error,Toast.LENGTH_LONG).show();
    }else if (!NetworkUtils.isOnline(this)){
      Toast.makeText(this,R.string.network_not_available,Toast.LENGTH_SHORT).show();
    }else{
      String password = mEtPsw.getText().toString();
      AVUser user = new AVUser();// 新建 AVUser 对象实例
      user.setUsername(email);// 设置用户名
      user.setPassword(password);// 设置密码
      user.setEmail(email);// 设置邮箱

      // The button shows its busy state until the sign-up answers, then it is idle again.
      mBtnEmailReg.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
      user.signUpInBackground(new SignUpCallback() {
        @Override public void done(AVException e) {
          mBtnEmailReg.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);

          // After a successful sign-up, onEmailLogin reads the fields again and logs in with the
          // same credentials.
          if (e == null) {
            onEmailLogin();
          } else {
            Toast.makeText(LoginActivity.this,CommonUtils.getMessageFromAVException(e),Toast.LENGTH_LONG).show();
          }
        }
      });
    }
  }

  /**
   * On success the button is left in its busy state, because successful() closes the screen; only
   * a failure resets it to idle.
   */
  private void onEmailLogin() {
    String email = mEtEmail.getText().toString();
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
      Toast.makeText(this,R.string.email_error,Toast.LENGTH_LONG).show();
    }else if (!NetworkUtils.isOnline(this)){
      Toast.makeText(this,R.string.network_not_available,Toast.LENGTH_SHORT).show();
    }else{
      String password = mEtPsw.getText().toString();
      mBtnEmailLogin.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);
      AVUser.logInInBackground(email, password, new LogInCallback<AVUser>() {
        @Override public void done(AVUser avUser, AVException e) {
          if (e == null) {
            successful();
          } else {
            mBtnEmailLogin.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
            Toast.makeText(LoginActivity.this,CommonUtils.getMessageFromAVException(e),Toast.LENGTH_LONG).show();
          }
        }
      });
    }
  }

  /**
   * Empty override, so whatever the base implementation does is not done for this screen.
   */
  @Override protected void registerLogoutEvent() {

  }

  /**
   * An invalid phone number does nothing here, with no toast, unlike onVerify, which reports
   * tel_error.
   */
  public void onGetCode(View view) {
    if (!NetworkUtils.isOnline(this)) {
      Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_SHORT).show();
    } else {
      String tel = mEtTel.getText().toString();
      if (Patterns.PHONE.matcher(tel).matches()) {
        mBtnGetCode.setIndeterminateProgressMode(true);
        mBtnGetCode.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);

        mGetCodeSubscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
          @Override public void call(Subscriber<? super Boolean> subscriber) {
            try {
              AVOSCloud.requestSMSCode(mEtTel.getText().toString());
            } catch (AVException e) {
              e.printStackTrace();
              subscriber.onError(e);
              return;
            }
            subscriber.onNext(true);
            subscriber.onCompleted();
          }
        })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(new Action1<Boolean>() {
              // onNext only marks the button as succeeded; the countdown starts from the
              // completion callback below.
              @Override public void call(Boolean aBoolean) {
                mBtnGetCode.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
              }
            }, new Action1<Throwable>() {
              @Override public void call(Throwable throwable) {
                mBtnGetCode.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
                Toast.makeText(LoginActivity.this,CommonUtils.getMessageFromAVException(throwable),Toast.LENGTH_LONG).show();
                errorGetCode();
              }
            },
                new Action0() {
                  @Override public void call() {
                    successGetCode();
                  }
                });
      }
    }
  }

  /**
   * Shows the error state for one second, then returns the button to idle so the user can ask
   * again.
   */
  private void errorGetCode() {
    mBtnGetCode.postDelayed(new Runnable() {
      @Override public void run() {
        mBtnGetCode.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
      }
    }, 1000);
  }

  /**
   * The login button appears one second after the code is sent, and the get-code button stops
   * responding during the countdown; at 0 it reads its idle text and asks for a code again.
   */
  private void successGetCode() {
    mBtnGetCode.postDelayed(new Runnable() {
      @Override public void run() {
        mBtnLogin.setVisibility(View.VISIBLE);
      }
    }, 1000);
    mBtnGetCode.setOnClickListener(null);
    // interval emits 0, 1, 2 and so on, one value per second, starting one second after
    // subscribing. Mapping 60 - n gives 60 at the first tick and 0 at the 61st tick, about 61
    // seconds after the code was sent.
    mGetCodeTimer = Observable.interval(1, TimeUnit.SECONDS).map(new Func1<Long, Integer>() {
      @Override public Integer call(Long aLong) {
        return (int) (60 - aLong);
      }
    })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(new Action1<Integer>() {
          @Override public void call(Integer integer) {
            if (integer == 0) {
              // Unsubscribing at 0 stops further ticks, which would otherwise count into negative
              // numbers.
              mGetCodeTimer.unsubscribe();
              mBtnGetCode.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
              mBtnGetCode.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                  onGetCode(v);
                }
              });
            } else {
              // While the count is above 0, the button text shows the remaining seconds through
              // the reget_verify_code format string.
              mBtnGetCode.setText(getString(R.string.reget_verify_code, integer));
            }
          }
        }, new Action1<Throwable>() {
          // Errors from the timer are ignored.
          @Override public void call(Throwable throwable) {
          }
        });
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // The SMS request and the countdown are cancelled here.
    if (mGetCodeSubscription != null) {
      mGetCodeSubscription.unsubscribe();
    }
    if (mGetCodeTimer != null) {
      mGetCodeTimer.unsubscribe();
    }
  }

  public void onVerify(View view) {
    final String tel = mEtTel.getText().toString();
    if (!Patterns.PHONE.matcher(tel).matches()) {
      Toast.makeText(this, R.string.tel_error, Toast.LENGTH_SHORT).show();
    } else if (!NetworkUtils.isOnline(this)) {
      Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_SHORT).show();
    } else {
      mBtnLogin.setIndeterminateProgressMode(true);
      mBtnLogin.setProgress(CircularProgressButton.INDETERMINATE_STATE_PROGRESS);

      // One call both registers and logs in the phone user. debounce releases the single user only
      // after 2 quiet seconds, so success reaches the UI about 2 seconds after the server answers.
      // An error is passed straight through without that delay.
      Observable.create(new Observable.OnSubscribe<AVUser>() {
        @Override public void call(Subscriber<? super AVUser> subscriber) {
          try {
            AVUser avUser =
                AVUser.signUpOrLoginByMobilePhone(tel, mEtCode.getText().toString());
            if (avUser != null) {
              subscriber.onNext(avUser);
              subscriber.onCompleted();
            } else {
              // A null user becomes a bare Throwable, so the message shown comes from
              // getMessageFromAVException given something that is not an AVException.
              subscriber.onError(new Throwable());
            }
          } catch (AVException e) {
            e.printStackTrace();
            subscriber.onError(e);
          }
        }
      })
          .debounce(2, TimeUnit.SECONDS)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribeOn(Schedulers.io())
          .subscribe(new Action1<AVUser>() {
            @Override public void call(AVUser avUser) {

              mBtnLogin.setProgress(CircularProgressButton.SUCCESS_STATE_PROGRESS);
              successful();
            }
          }, new Action1<Throwable>() {
            // The error text is shown for 2 seconds with the button disabled. The button is then
            // enabled again and set back to idle for another try.
            @Override public void call(Throwable throwable) {
              mBtnLogin.setErrorText(CommonUtils.getMessageFromAVException(throwable));
              mBtnLogin.setProgress(CircularProgressButton.ERROR_STATE_PROGRESS);
              mBtnLogin.setEnabled(false);
              mBtnLogin.postDelayed(new Runnable() {
                @Override public void run() {
                  mBtnLogin.setEnabled(true);
                  mBtnLogin.setProgress(CircularProgressButton.IDLE_STATE_PROGRESS);
                }
              }, 2000);
            }
          });
    }
  }

  /**
   * Finishing means that pressing back from InfoSettingActivity does not return to the login
   * screen.
   */
  private void successful() {
    InfoSettingActivity.start(this);
    finish();
  }
}

/*
 * Profile screen that shows and edits the current user's sex, nickname, height, weight and avatar,
 * together with the device's city, total steps and mileage. Displayed values come from the local
 * Remember store. Each edit opens a dialog, then editProperty writes the field to the user's
 * UserInfo record on an io thread, mirrors it into Remember, and updates the field on the main
 * thread only after the save succeeds. An avatar change goes gallery pick, then CropActivity, then
 * an upload with a progress dialog, then a save of the record. Logout clears the session and local
 * constants and returns to the login screen.
 */
package com.pelnetor.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.ProgressCallback;
import com.avos.avoscloud.SaveCallback;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelnetor.android.R;
import com.pelnetor.android.constant.Constant;
import com.pelnetor.android.utils.CommonUtils;
import com.pelnetor.android.utils.SportUtils;
import com.tumblr.remember.Remember;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MyActivity extends BaseActivity {
    private EditText mEtSexEditText;
    private TextView mTvNickNameTextView;
    private EditText mEtNickNameEditText;
    private EditText mEtHeightEditText;
    private EditText mEtWeightEditText;
    private SimpleDraweeView mIvAvatar;
    private TextView mTvLocation;
    private TextView mTvSteps;
    private TextView mTvMileage;
    /**
     * Holds the running avatar upload so cancelling its progress dialog can unsubscribe and stop
     * delivering progress and results.
     */
    private Subscription mUploadAvatarSubscription;

    public static void start(Context context) {
        Intent starter = new Intent(context, MyActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);
        mTvNickNameTextView = (TextView) findViewById(R.id.tvNickName);
        mEtNickNameEditText = (EditText) findViewById(R.id.etNickName);
        mEtSexEditText = (EditText) findViewById(R.id.etSex);
        mEtHeightEditText = (EditText) findViewById(R.id.etHeight);
        mEtWeightEditText = (EditText) findViewById(R.id.etWeight);
        mIvAvatar = (SimpleDraweeView) findViewById(R.id.ivAvatar);
        mTvLocation = (TextView) findViewById(R.id.tvLocation);
        mTvSteps = (TextView) findViewById(R.id.tvTotalSteps);
        mTvMileage = (TextView) findViewById(R.id.tvMileage);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogout(v);
            }
        });
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Listeners are attached before setData sets the fields to no keyboard input. Location and
        // step totals load asynchronously and fill their views later.
        initEvent();
        setData();
        getLocation();
        getTotalSteps();
    }

    /**
     * Sums the steps column of every SportData row owned by the current user into a long and emits
     * it once. The query runs on an io thread, and the text views are set on the main thread. A
     * failed query is only logged, leaving both views unchanged.
     */
    private void getTotalSteps() {

        Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                AVQuery avQuery = new AVQuery("SportData");
                List<String> keys = new ArrayList<String>();
                keys.add("steps");
                avQuery.selectKeys(keys);
                avQuery.include("steps");
                avQuery.whereEqualTo("user", AVUser.getCurrentUser());
                try {
                    // CommonUtils.findAll runs the query synchronously, which is why this whole
                    // block is subscribed on Schedulers.io.
                    List<AVObject> list = CommonUtils.findAll(avQuery);
                    long total = 0;
                    for (AVObject object : list) {
                        int steps = object.getInt("steps");
                        total += steps;
                    }
                    subscriber.onNext(total);
                } catch (AVException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        mTvSteps.setText(String.valueOf(aLong));

                        // Step length comes from the stored height and sex. Mileage is steps times
                        // step length with one decimal, for example 12000 steps at 0.65 shows
                        // "7800.0".
                        float stepLenght = SportUtils.getStepLenght(Constant.getHeight(), Constant.getSex());
                        mTvMileage.setText(String.format("%.1f",aLong * stepLenght));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Fills the city label once. A cached last-known location is used when present, so the SDK is
     * started only when none exists. Address lookup must be enabled for getCity to return a city.
     * The listener stops the client after its first result.
     */
    private void getLocation() {
        final LocationClient locationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setPriority(2);
        option.setScanSpan(0);
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);
        BDLocation lastKnownLocation = locationClient.getLastKnownLocation();
        if (lastKnownLocation != null) {
            String city = lastKnownLocation.getCity();
            if (!TextUtils.isEmpty(city)) {
                mTvLocation.setText(city);
            } else {
                // Only the cached path shows "unknown" for an empty city. The listener path sets
                // whatever getCity returns.
                mTvLocation.setText(R.string.unknown);
            }
        } else {
            locationClient.registerLocationListener(new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    mTvLocation.setText(bdLocation.getCity());
                    locationClient.stop();
                }
            });
            locationClient.start();


        }
    }

    /**
     * The edit fields act as buttons: gaining focus opens the matching dialog, and the TYPE_NULL
     * input type set in setData keeps the keyboard from typing into them.
     */
    private void initEvent() {
        mEtSexEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onEditSex(v);
                }
            }
        });
        mEtNickNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onEditNickname(v);
                }
            }
        });
        mEtHeightEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) onEditHeight(v);
            }
        });
        mEtWeightEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onEditWeight(v);
                }
            }
        });
        // Drops focus from the nickname field so its dialog does not open as soon as the screen
        // appears.
        mEtNickNameEditText.clearFocus();
    }

    /**
     * Sex is stored as the string form of the chosen list index and shown as a label. A stored sex
     * that is not numeric throws before the later fields are filled, so weight, height, nickname
     * and avatar then stay blank.
     */
    private void setData() {
        try {
            String sex = Remember.getString(Constant.USERINFO_SEX, null);
            // A sex not yet stored leaves its field empty and the rest still loads.
            if (sex != null) {
                int sexInt = Integer.parseInt(sex);
                mEtSexEditText.setText(sexInt == Constant.MALE ? R.string.male : R.string.female);
            }

            mEtWeightEditText.setText(Remember.getString(Constant.USERINFO_WEIGHT, null));
            mEtHeightEditText.setText(Remember.getString(Constant.USERINFO_HEIGHT, null));
            mEtNickNameEditText.setText(Remember.getString(Constant.USERINFO_NICKNAME, null));
            // TYPE_NULL blocks the soft keyboard, so every change goes through a dialog and
            // reaches the server.
            mEtSexEditText.setInputType(InputType.TYPE_NULL);
            mEtWeightEditText.setInputType(InputType.TYPE_NULL);
            mEtHeightEditText.setInputType(InputType.TYPE_NULL);
            mEtNickNameEditText.setInputType(InputType.TYPE_NULL);

            mTvNickNameTextView.setText(Remember.getString(Constant.USERINFO_NICKNAME,
                    getString(R.string.please_set_nickname)));
            String avatarUrl = Remember.getString(Constant.USERINFO_AVARTAR, null);
            if (avatarUrl != null) {
                mIvAvatar.setImageURI(Uri.parse(avatarUrl));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Shows the sexes list as a single choice. The picked index is saved as a string, and the
     * dialog is then preselected with the stored index. Integer.parseInt throws
     * NumberFormatException for null as well as for bad text, so a missing or malformed value
     * selects index 0.
     */
    public void onEditSex(View view) {
        final MaterialDialog sexDialog = new MaterialDialog.Builder(MyActivity.this)
                .items(R.array.sexes)
                .negativeText(android.R.string.cancel)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, final int which, CharSequence text) {
                            // The field label changes only after the server save succeeds.
                            editProperty(Constant.USERINFO_SEX, String.valueOf(which), new Action1<Object>() {
                                @Override
                                public void call(Object o) {
                                    // Any index other than Constant.MALE is shown as female.
                                    mEtSexEditText.setText(which == Constant.MALE ? R.string.male : R.string.female);
                                }
                            });
                        return true;
                    }
                })
                .positiveText(android.R.string.ok)
                .show();
        try {
            String sex = Remember.getString(Constant.USERINFO_SEX, null);
            int sexInt = Integer.parseInt(sex);
            sexDialog.setSelectedIndex(sexInt);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            sexDialog.setSelectedIndex(0);
        }

    }

    /**
     * Runs getEditObservable on an io thread and delivers on the main thread. On success action1
     * updates the view. On failure the error message is toasted. The subscription is not kept, so
     * it cannot be cancelled.
     */
    private void editProperty(String key, String value,Action1<Object> action1) {
        getEditObservable(key,value)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(action1, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        Toast.makeText(MyActivity.this,throwable.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                });
    }



    @NonNull
    private Observable<AVObject> getEditObservable(final String key, final Object value) {
        return Observable.create(new Observable.OnSubscribe<AVObject>() {
            @Override
            public void call(Subscriber<? super AVObject> subscriber) {
                try {
                    AVQuery avQuery = AVQuery.getQuery("UserInfo");
                    avQuery.whereEqualTo("user", AVUser.getCurrentUser());
                    AVObject avObject = avQuery.getFirst();
                    avObject.put(key, value);
                    avObject.save();
                    subscriber.onNext(avObject);
                    // The cast holds because every caller in this class passes a String value.
                    Remember.putString(key,(String) avObject.get(key));
                } catch (AVException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * The input is prefilled with the stored nickname. Only the edit field is refreshed after
     * saving, while the header text view and the drawer in MainActivity read the new value from
     * Remember when they next load.
     */
    public void onEditNickname(View v) {
        new MaterialDialog.Builder(this)
                .title(R.string.nickname)
                .negativeText(android.R.string.cancel)
                .input(getString(R.string.please_input_nickname),
                        Remember.getString(Constant.USERINFO_NICKNAME, null),
                        new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, final CharSequence input) {
                                editProperty(Constant.USERINFO_NICKNAME, input.toString(), new Action1<Object>() {
                                    @Override
                                    public void call(Object o) {
                                        mEtNickNameEditText.setText(input);
                                    }
                                });

                            }
                        })
                .positiveText(android.R.string.ok)
                .show();
    }

    /**
     * The picker spans 20 to 200. A stored weight that is missing or not numeric starts it at 50.
     */
    public void onEditWeight(View view) {
        final NumberPicker numberPicker = new NumberPicker(this);
        numberPicker.setMaxValue(200);
        numberPicker.setMinValue(20);
        String weightStr = Remember.getString(Constant.USERINFO_WEIGHT, null);
        try {
            numberPicker.setValue(Integer.parseInt(weightStr));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            numberPicker.setValue(50);

        }

        new MaterialDialog.Builder(this)
                .title(R.string.set_weight)
                .customView(numberPicker, false)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The picker value is read when OK is pressed and read again in the
                        // success callback to set the field.
                        editProperty(Constant.USERINFO_WEIGHT, String.valueOf(numberPicker.getValue()), new Action1<Object>() {
                            @Override
                            public void call(Object o) {
                                mEtWeightEditText.setText(String.valueOf(numberPicker.getValue()));
                            }
                        });
                    }
                })
                .show();

    }

    /**
     * Same flow as onEditWeight, with a range of 100 to 200 and a fallback of 165.
     */
    public void onEditHeight(View view) {
        final NumberPicker numberPicker = new NumberPicker(this);
        numberPicker.setMaxValue(200);
        numberPicker.setMinValue(100);
        String heightStr = Remember.getString(Constant.USERINFO_HEIGHT, null);
        try {
            numberPicker.setValue(Integer.parseInt(heightStr));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            numberPicker.setValue(165);

        }

        new MaterialDialog.Builder(this)
                .title(R.string.set_height)
                .customView(numberPicker, false)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, @NonNull DialogAction which) {
                        editProperty(Constant.USERINFO_HEIGHT, String.valueOf(numberPicker.getValue()), new Action1<Object>() {
                            @Override
                            public void call(Object o) {
                                mEtHeightEditText.setText(String.valueOf(numberPicker.getValue()));
                            }
                        });
                    }
                })
                .show();
    }


    /**
     * Distinguish the gallery pick result from the crop result in onActivityResult.
     */
    private static final int REQUEST_PICK_PIC = 0x1001;
    private static final int REQUEST_CROP = 0X1002;

    /**
     * Any failure to launch the gallery picker, such as no app handling ACTION_PICK, is logged and
     * shown as a toast.
     */
    public void onEditAvatar(View view) {
        try {
            Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i,REQUEST_PICK_PIC);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this,R.string.cannot_pick_pic,Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PICK_PIC:
                if (resultCode == RESULT_OK) {

                    // The picked content URI is resolved to a file path through the MediaStore
                    // DATA column. The cursor is closed whether or not it has rows.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    if (cursor != null && cursor.getCount() != 0) {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String picturePath = cursor.getString(columnIndex);
                        cursor.close();

                        // The crop result comes back to this activity under REQUEST_CROP.
                        CropActivity.start(this,picturePath,REQUEST_CROP);

                    } else if (cursor != null) {
                        cursor.close();
                    }


                }
                break;
            case REQUEST_CROP:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The cropped image path comes back in the CROPPED_PATH extra. Only a
                        // file that exists is uploaded.
                        String path = data.getStringExtra(CropActivity.CROPPED_PATH);
                        File file = new File(path);
                        if (file.exists()) {
                            setAvatar(file);
                        }
                    }
                }
        }

    }

    /**
     * Shows a progress dialog from 0 to 100 that cancels the upload subscription when dismissed by
     * cancel. On an io thread it wraps the file as an AVFile, fetches the user's UserInfo row and
     * attaches the file. It then uploads, forwarding each percent as onNext. After the upload it
     * saves the row, stores the file URL in Remember, shows it and completes. Any failure toasts
     * an error and closes the dialog.
     */
    private void setAvatar(final File file) {
        final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                .title(R.string.uploading_avatar)
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mUploadAvatarSubscription != null)
                            mUploadAvatarSubscription.unsubscribe();
                    }
                })
                .progress(false,100)
                .show();
        mUploadAvatarSubscription = Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                try {
                    final AVFile uploadFile = AVFile.withAbsoluteLocalPath(file.getName(), file.getAbsolutePath());
                    AVQuery avQuery = AVQuery.getQuery("UserInfo");
                    avQuery.whereEqualTo("user", AVUser.getCurrentUser());
                    final AVObject avObject = avQuery.getFirst();
                    avObject.put(Constant.USERINFO_AVARTAR, uploadFile);
                    // The record save is nested in the upload callback because the row's avatar
                    // field must point to a file already stored on the server.
                    uploadFile.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e != null) {
                                subscriber.onError(e);
                            } else {
                                avObject.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e != null) {
                                            subscriber.onError(e);
                                        }
                                        else {
                                            // Storing the URL lets setData here and MainActivity's
                                            // onResume show the new avatar.
                                            Remember.putString(Constant.USERINFO_AVARTAR, uploadFile.getUrl());
                                            mIvAvatar.setImageURI(Uri.parse(uploadFile.getUrl()));
                                            subscriber.onCompleted();
                                        }
                                    }
                                });

                            }
                        }
                    }, new ProgressCallback() {
                        @Override
                        public void done(Integer integer) {
                            subscriber.onNext(integer);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                } catch (AVException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }

            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer progress) {

                        // A progress of 0 is skipped, so the bar only moves on real progress.
                        if(progress > 0) {
                            progressDialog.setProgress(progress);
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        Toast.makeText(MyActivity.this,R.string.upload_avatar_error,Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        progressDialog.dismiss();
                    }
                });
    }


    /**
     * Logs out, clears the cached user constants, finishes this activity and those below it with
     * the same affinity, then opens the login screen so nothing of the old session stays on the
     * back stack.
     */
    public void onLogout(View view) {
        AVUser.logOut();
        Constant.clear();
        ActivityCompat.finishAffinity(this);
        LoginActivity.start(this);
    }
}

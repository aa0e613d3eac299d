/*
 * Lets the user crop a local image file and returns the crop as a JPEG file path. start launches
 * it for a result, but only when external storage is emulated. onCreate reads the path extra,
 * decodes the file through Fresco's image pipeline and hands a copy of the bitmap to the
 * CropImageView. onCrop writes the cropped bitmap to the external cache directory and returns its
 * absolute path under CROPPED_PATH with RESULT_OK. An empty or nonexistent path closes the screen
 * without setting a result.
 */
package com.pelnetor.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.isseiaoki.simplecropview.CropImageView;
import com.pelnetor.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class CropActivity extends BaseActivity {

  /**
   * Intent extra key for the source image path; it is private, so callers supply the path only
   * through start.
   */
  private static final String PARAM_PATH = "path";
  /**
   * Result extra key; the caller reads the cropped file's absolute path from the returned Intent
   * with it.
   */
  public static final String CROPPED_PATH = "cropped_path";
  private CropImageView mCropImageView;

  /**
   * When external storage is not emulated nothing is started, so the caller's onActivityResult
   * never fires for this request code.
   */
  public static void start(Activity context, String path, int code) {
    if (Environment.isExternalStorageEmulated()) {
      Intent starter = new Intent(context, CropActivity.class);
      starter.putExtra(PARAM_PATH, path);
      context.startActivityForResult(starter, code);
    }
  }

  /**
   * The image loads asynchronously, so the crop view stays empty until the subscriber below
   * delivers a bitmap.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_crop);
    mToolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(mToolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    mCropImageView = (CropImageView) findViewById(R.id.cropImageView);
    String path = getIntent().getStringExtra(PARAM_PATH);
    if (TextUtils.isEmpty(path)) {
      finish();
    } else {
      File file = new File(path);
      if (!file.exists()) {
        finish();
        Log.d("CropActivity", "Wrong Path");
      } else {
        Uri uri = Uri.fromFile(file);
        // Auto-rotate applies the file's orientation, so the crop frame matches what the user
        // sees. FULL_FETCH is the lowest request level, so the pipeline may go as far as reading
        // and decoding the file rather than stopping at a cache. With progressive rendering off,
        // one final image is delivered.
        ImageRequest request =
            ImageRequestBuilder.newBuilderWithSource(uri).setAutoRotateEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .setProgressiveRenderingEnabled(false).build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>> dataSource =
            imagePipeline.fetchDecodedImage(request, this);
        // Results arrive on the pipeline's thread, not the main thread, so the view update is
        // posted to the view. The pipeline may release its bitmap once the callback returns, so
        // the view gets a copy.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
          @Override protected void onNewResultImpl(Bitmap bitmap) {
            final Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            mCropImageView.post(new Runnable() {
              @Override public void run() {
                mCropImageView.setImageBitmap(copy);
              }
            });
          }

          // The failure is only logged and no message is shown here; the crop view simply stays
          // without an image.
          @Override protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
            Throwable failureCause = dataSource.getFailureCause();
            failureCause.printStackTrace();
          }
        }, CallerThreadExecutor.getInstance());
      }
    }
  }

  @Override public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  /**
   * Each crop goes to a new file named by a random UUID, so repeated crops don't overwrite earlier
   * ones. JPEG quality is 80 on the 0 to 100 scale.
   */
  public void onCrop(View view) {
    try {
      Bitmap croppedBitmap = mCropImageView.getCroppedBitmap();
      // No image yet (still loading, or it failed): nothing to crop, and the screen stays.
      if (croppedBitmap == null) {
        Toast.makeText(this, R.string.cropped_error, Toast.LENGTH_SHORT).show();
        return;
      }
      File externalCacheDir = getExternalCacheDir();
      File cacheFile = new File(externalCacheDir, UUID.randomUUID() + ".jpg");
      FileOutputStream out = new FileOutputStream(cacheFile);
      croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
      out.close();
      Intent intent = new Intent();
      intent.putExtra(CROPPED_PATH, cacheFile.getAbsolutePath());
      setResult(RESULT_OK, intent);
      finish();
      // finish only schedules the teardown, so recycling here comes after the file has been
      // written and the result set, and nothing reads the bitmap afterwards.
      croppedBitmap.recycle();
    } catch (IOException e) {
      e.printStackTrace();
      // If the file cannot be written the screen stays open, so the user can try again.
      Toast.makeText(this, R.string.cropped_error, Toast.LENGTH_SHORT).show();
    }
  }
}

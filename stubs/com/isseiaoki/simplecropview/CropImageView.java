// Stand-in for simplecropview's CropImageView: crops the largest centred square of its bitmap.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Bitmap getCroppedBitmap() {
        Drawable d = getDrawable();
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
            return null;
        }
        Bitmap src = ((BitmapDrawable) d).getBitmap();
        // Always takes the largest centred square, whatever frame the user has set, unlike
        // simplecropview, which crops to its crop frame.
        int side = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(src, (src.getWidth() - side) / 2,
                (src.getHeight() - side) / 2, side, side);
        // createBitmap hands back src itself for an already square immutable bitmap.
        return out == src ? src.copy(Bitmap.Config.ARGB_8888, false) : out;
    }
}

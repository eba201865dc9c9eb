/*
 * A Glide BitmapTransformation that writes a log line when it is created, when it transforms and
 * when its id is read, and returns each bitmap as it came in, so the pool and the requested output
 * size go unused.
 */
package com.fendavel.banta;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.fendavel.banta.utilities.MyLog;

public class BantaCircleTransformation extends BitmapTransformation{

    private Context context;

    public BantaCircleTransformation(Context context) {
        super(context);
        MyLog.e("CREATE CIRCle","BANTA TRANSFORMATION");
        this.context = context;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        MyLog.e("OKOKOK","TRANSFORMING!!");
        return toTransform;
    }

    @Override
    public String getId() {
        MyLog.e("Getting Transform","NOW NOW!");
        // Glide uses this fixed id as the transformation's part of its cache keys, so every
        // instance counts as the same transformation.
        return "com.fendavel.banta.BantaCircleTransformation";
    }
}

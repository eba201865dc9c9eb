// Stand-in for CropIwa (com.steelkiwi:cropiwa) com.steelkiwi.cropiwa.CropIwaView: shows the image and crops its
// centred square (no movable crop frame), scaled to the save config's size, on a worker thread.
package com.steelkiwi.cropiwa;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.steelkiwi.cropiwa.config.CropIwaSaveConfig;
import com.steelkiwi.cropiwa.image.CropIwaResultReceiver;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropIwaView extends FrameLayout {
    public interface CropSaveCompleteListener {
        void onCroppedRegionSaved(Uri bitmapUri);
    }

    private final ImageView imageView;
    private final CropIwaResultReceiver resultReceiver = new CropIwaResultReceiver();
    private boolean receiverRegistered;
    private Uri imageUri;
    private CropSaveCompleteListener cropSaveCompleteListener;

    public CropIwaView(Context context) {
        this(context, null);
    }

    public CropIwaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        resultReceiver.setListener(uri -> {
            // A failed crop arrives here as null, where CropIwa hands failures to a separate error
            // listener.
            if (cropSaveCompleteListener != null) cropSaveCompleteListener.onCroppedRegionSaved(uri);
        });
    }

    public void setImageUri(Uri uri) {
        imageUri = uri;
        try {
            // Decoded on the calling thread, where CropIwa loads the image in the background.
            imageView.setImageBitmap(decode(getContext().getContentResolver(), uri, 1024, 1024));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCropSaveCompleteListener(CropSaveCompleteListener listener) {
        cropSaveCompleteListener = listener;
    }

    /** Writes the crop to config's Uri; the listener then gets that Uri, or null on failure. */
    public void crop(final CropIwaSaveConfig config) {
        if (!receiverRegistered) {
            resultReceiver.register(getContext());
            receiverRegistered = true;
        }
        final Context context = getContext();
        final Uri src = imageUri;
        new Thread(() -> {
            Uri result = null;
            try {
                Bitmap cropped = cropCentre(context.getContentResolver(), src, config.getWidth(), config.getHeight());
                try (OutputStream out = openOut(context.getContentResolver(), config.getDstUri())) {
                    if (cropped.compress(config.getCompressFormat(), config.getQuality(), out)) result = config.getDstUri();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            CropIwaResultReceiver.onCropCompleted(context, result);
        }).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (receiverRegistered) {
            resultReceiver.unregister(getContext());
            receiverRegistered = false;
        }
    }

    /** Decodes src down-sampled towards width x height, takes its centred square and scales it to that size. */
    private static Bitmap cropCentre(ContentResolver resolver, Uri src, int width, int height) throws IOException {
        Bitmap bitmap = decode(resolver, src, width, height);
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        return width > 0 && height > 0 ? Bitmap.createScaledBitmap(square, width, height, true) : square;
    }

    /** Decodes src halved while it stays at least width x height (width 0: full size). */
    private static Bitmap decode(ContentResolver resolver, Uri src, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = openIn(resolver, src)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int sample = 1;
        while (width > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) sample *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = openIn(resolver, src)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) throw new IOException("cannot decode " + src);
        return bitmap;
    }

    private static InputStream openIn(ContentResolver resolver, Uri uri) throws IOException {
        return "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : resolver.openInputStream(uri);
    }

    private static OutputStream openOut(ContentResolver resolver, Uri uri) throws IOException {
        return "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath()) : resolver.openOutputStream(uri);
    }
}

/*
 * Lets a view ask for an image by uri and get either the loaded bitmap at once or a listener
 * callback later. getImage starts a resized, centre-cropped load only when the uri changes, and
 * cancel drops the request and clears the remembered uri and bitmap. onBitmapLoaded stores the
 * result before telling the listener.
 */
package com.obdaro.android.tools.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Holds the last image loaded for one uri at a fixed size. {@link #getImage} gives it at once when
 * it is the image asked for; otherwise it starts loading and the listener gets the bitmap when it
 * arrives. The owner keeps this target, since Picasso holds targets only weakly.
 */
public class PicassoCachingTarget implements Target {
    public interface Listener {
        void onImageUpdate(@Nullable String uri, @Nullable Bitmap bitmap);
    }

    private final Listener listener;
    private final int width;
    private final int height;
    @Nullable
    private String uri;
    @Nullable
    private Bitmap bitmap;

    public PicassoCachingTarget(Listener listener, int width, int height) {
        this.listener = listener;
        this.width = width;
        this.height = height;
    }

    /**
     * The image for the uri when it has already loaded, else null while it loads (a null uri
     * cancels any load and gives null).
     */
    @Nullable
    public Bitmap getImage(Context context, @Nullable String uri) {
        boolean same = uri == null ? this.uri == null : uri.equals(this.uri);
        if (!same) {
            // cancel clears uri and bitmap, so it must run before the new uri is stored; otherwise
            // the old bitmap would be returned for the new uri.
            cancel(context);
            this.uri = uri;
            if (uri != null) {
                // Picasso calls onBitmapLoaded right here when the image is in its memory cache.
                Picasso.with(context).load(uri).resize(width, height).centerCrop().into(this);
            }
        }
        // Null while a load is pending, after a failure, or for a null uri.
        return bitmap;
    }

    /** Stops any load and forgets the image. */
    public void cancel(Context context) {
        Picasso.with(context).cancelRequest(this);
        uri = null;
        bitmap = null;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        this.bitmap = bitmap;
        // The listener gets the uri this target is currently loading along with the bitmap.
        listener.onImageUpdate(uri, bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // Nothing to show: the owner keeps its placeholder.
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}

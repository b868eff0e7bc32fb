/*
 * Downloads and decodes an image for an ImageView on a background thread and caches it by URL. On
 * success it sizes the surrounding frame to a fixed 2:1 box and shows the image cropped to fill
 * it. In onPreExecute it claims the view through the view's tag, and in onPostExecute it touches
 * the views only if the tag still points to this task. The context is kept for measuring the
 * screen and must be an Activity.
 */
package com.welnedor.abic.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welnedor.abic.abic;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ThumbnailResizeAsyncTask extends AsyncTask<Void, Void, Bitmap> {

    private final ImageView mTarget;
    private final String mUrl;
    private final BitmapFactory.Options mOption;
    private final abic.ThumbnailCache mCache;
    private final Context context;
    private final View photoFrame;

    final String TAG = "ThumbnailResizeAsyncTask";

    public ThumbnailResizeAsyncTask(Context context, View photoFrame, ImageView target, String url, BitmapFactory.Options option, abic.ThumbnailCache cache){
        this.photoFrame = photoFrame;
        this.context = context;
        mTarget = target;
        mCache = cache;
        mUrl = url;
        mOption = option;
    }

    @Override
    protected void onPreExecute(){
        mTarget.setTag(this);
    }

    /**
     * Caching happens here on the worker thread, before any tag check, so a result whose view has
     * since moved on still lands in the cache. Every failure, including OutOfMemoryError, yields
     * null.
     */
    @Override
    protected Bitmap doInBackground(Void... params){
        Bitmap bitmap = null;
        try (InputStream in = new URL(mUrl).openStream()) {
            bitmap = BitmapFactory.decodeStream(in, null, mOption);
            if(mUrl == null){
                Log.d("ThumbnailResizeAsyncTask", "mUrl = null");
            }
            if(bitmap == null){
                Log.d("ThumbnailResizeAsyncTask", "mUrl = " + mUrl);
                Log.d("ThumbnailResizeAsyncTask", "bitmap = null");
            }
            if(mUrl!= null && bitmap != null){
                mCache.put(mUrl, bitmap);
                return bitmap;
            }
        } catch (OutOfMemoryError e) {
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return null;
    }

    /**
     * A null result leaves the view's current image in place but still clears the tag and makes
     * both the image and its frame visible.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap){
        if(mTarget.getTag() == this){
            Log.d("ThumbnailResizeAsyncTask", "bitmap result " + bitmap);
            if(bitmap != null) {
                mTarget.setScaleType(ImageView.ScaleType.CENTER_CROP);
                resizeImageView(photoFrame, bitmap);
                mTarget.setImageBitmap(bitmap);
            }
            mTarget.setTag(null);
            mTarget.setVisibility(View.VISIBLE);
            photoFrame.setVisibility(View.VISIBLE);
        }
    }

    // Stretches the frame to the screen width minus 16dp, with a 2:1 aspect ratio
    private void resizeImageView(View photoFrame, Bitmap bitmap){

        // 16dp converted to pixels for the current density, for example 48 at density 3.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16, ((Activity) context).getResources().getDisplayMetrics());
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        Log.d(TAG, "photoFrame width" + photoFrame.getWidth() + " " + photoFrame.getHeight());
        Log.d(TAG, "bitmap width" + bitmap.getWidth() + " " + bitmap.getHeight());

        // The cast requires the frame's layout params to be LinearLayout.LayoutParams, which holds
        // when its parent is a LinearLayout; any other type throws ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) photoFrame.getLayoutParams();
        params.width = metrics.widthPixels - px;
        // Uses integer division: a screen 1080 pixels wide at density 3 gives a width of 1032 and
        // a height of 516. The bitmap's own size only reaches the log and does not affect the box.
        params.height = params.width / 2;

        Log.d(TAG, "params.width " + params.width + " params.height " + params.height);
        photoFrame.setLayoutParams(params);
    }

}

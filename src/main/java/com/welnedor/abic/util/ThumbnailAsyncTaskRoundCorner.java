/*
 * Downloads one image from a URL off the main thread, decodes it with the caller's BitmapFactory
 * options, stores it in the shared thumbnail cache and shows it in an ImageView. The view's tag
 * records which task owns it. onPreExecute claims the view, and if anything, such as a newer task,
 * replaces the tag before this task finishes, the result is still cached but never displayed.
 */
package com.welnedor.abic.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.welnedor.abic.abic;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ThumbnailAsyncTaskRoundCorner extends AsyncTask<Void, Void, Bitmap> {

    private final ImageView mTarget;
    private final String mUrl;
    private final BitmapFactory.Options mOption;
    private final abic.ThumbnailCache mCache;

    public ThumbnailAsyncTaskRoundCorner(ImageView target, String url, BitmapFactory.Options option, abic.ThumbnailCache cache){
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
     * Returns a bitmap only when decoding succeeds. A null decode, a bad URL, a read failure or an
     * OutOfMemoryError during decoding all end in null, and only a successful result is put in the
     * cache, keyed by the URL.
     */
    @Override
    protected Bitmap doInBackground(Void... params){
        Bitmap bitmap = null;
        try (InputStream in = new URL(mUrl).openStream()) {
            bitmap = BitmapFactory.decodeStream(in, null, mOption);
            if(mUrl == null){
                Log.d("ThumbnailAsyncTask", "mUrl = null");
            }
            if(bitmap == null){
                Log.d("ThumbnailAsyncTask", "mUrl = " + mUrl);
                Log.d("ThumbnailAsyncTask", "bitmap = null");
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

    @Override
    protected void onPostExecute(Bitmap bitmap){
        // Clearing the tag also makes the check below fail, so a null result never reaches
        // setImageBitmap. A stale task leaves the tag of the view's newer task alone.
        if(bitmap == null && mTarget.getTag() == this){
            mTarget.setTag(null);
            mTarget.setVisibility(View.VISIBLE);
        }
        if(mTarget.getTag() == this){
            mTarget.setImageBitmap(bitmap);
            mTarget.setTag(null);
            mTarget.setVisibility(View.VISIBLE);
        }
    }
}

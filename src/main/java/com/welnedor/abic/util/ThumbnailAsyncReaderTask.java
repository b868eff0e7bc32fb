package com.welnedor.abic.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.welnedor.abic.abic;
import com.welnedor.abic.reader.ReaderDiscussFragment;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads and caches a place's picture, then shows it 90dp wide with rounded corners, as the
 * reader shows a cached one.
 */
public class ThumbnailAsyncReaderTask extends AsyncTask<Void, Void, Bitmap> {

	private final Context context;
	private final ImageView mTarget;
	private final String mUrl;
	private final BitmapFactory.Options mOption;
	private final abic.ThumbnailCache mCache;

	public ThumbnailAsyncReaderTask(Context context, ImageView target, String url, BitmapFactory.Options option, abic.ThumbnailCache cache){
		this.context = context;
		mTarget = target;
		mUrl = url;
		mOption = option;
		mCache = cache;
	}

	@Override
	protected void onPreExecute(){
		// A newer task for the same view replaces the tag, and this one's result is then dropped.
		mTarget.setTag(this);
	}

	@Override
	protected Bitmap doInBackground(Void... params){
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(new URL(mUrl).openStream(), null, mOption);
			if(bitmap == null){
				Log.d("ThumbnailAsyncReaderTask", "bitmap = null, mUrl = " + mUrl);
				return null;
			}
			mCache.put(mUrl, bitmap);
			return bitmap;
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
		if(mTarget.getTag() != this) return;

		if(bitmap != null) {
			float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, context.getResources().getDisplayMetrics());
			float height = width / bitmap.getWidth() * bitmap.getHeight();
			Matrix mResize = new Matrix();
			mResize.postScale(width / bitmap.getWidth(), height / bitmap.getHeight());
			Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mResize, true);
			mTarget.setImageBitmap(ReaderDiscussFragment.getRoundCornerBitmap(resizeBitmap, 20));
		}
		mTarget.setTag(null);
		mTarget.setVisibility(View.VISIBLE);
	}
}

/*
 * Rescales the bitmap the superclass loaded to 90dp wide with its aspect ratio kept, rounds its
 * corners, then passes the result to ThumbnailAsyncTaskRoundCorner's onPostExecute.
 */
package com.welnedor.abic.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.widget.ImageView;

import com.welnedor.abic.abic;
import com.welnedor.abic.reader.ReaderDiscussFragment;

/**
 * Downloads and caches a place's picture, then shows it 90dp wide with rounded corners, as the
 * reader shows a cached one.
 */
public class ThumbnailAsyncReaderTask extends ThumbnailAsyncTaskRoundCorner {

	/**
	 * Used only for the display metrics that turn 90dp into pixels.
	 */
	private final Context context;

	public ThumbnailAsyncReaderTask(Context context, ImageView target, String url, BitmapFactory.Options option, abic.ThumbnailCache cache){
		super(target, url, option, cache);
		this.context = context;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap){
		if(bitmap != null) {
			// 90dp in pixels for this screen's density; at density 3.0 this gives 270px.
			float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, context.getResources().getDisplayMetrics());
			// Keeps the aspect ratio: a 600x400 bitmap at 270px wide gets 270 / 600 * 400 = 180px
			// high.
			float height = width / bitmap.getWidth() * bitmap.getHeight();
			Matrix resizeMatrix = new Matrix();
			resizeMatrix.postScale(width / bitmap.getWidth(), height / bitmap.getHeight());
			Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), resizeMatrix, true);
			// The resized copy, not the original, gets the rounded corners.
			bitmap = ReaderDiscussFragment.getRoundCornerBitmap(resizeBitmap, 20);
		}
		// A null bitmap skips all resizing and is passed on as null.
		super.onPostExecute(bitmap);
	}
}

// Stand-in for xUtils 2's BitmapLoadCallBack: written from this app's calls (receives the result instead of the default handling).
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

public abstract class BitmapLoadCallBack<T extends View> {

	/**
	 * xUtils's onLoadCompleted also takes the display config and where the bitmap came from; here
	 * only container, uri and bitmap.
	 */
	public abstract void onLoadCompleted(T container, String uri, Bitmap bitmap);

	public abstract void onLoadFailed(T container, String uri, Drawable failedDrawable);
}

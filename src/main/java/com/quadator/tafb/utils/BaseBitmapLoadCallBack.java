package com.quadator.tafb.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;

public class BaseBitmapLoadCallBack {

	/** Puts the loaded bitmap into an ImageView, or as background of any other view; the failed drawable likewise. */
	public static <T extends View> BitmapLoadCallBack<T> handleCallBack() {
		return new BitmapLoadCallBack<T>() {
			@Override
			public void onLoadCompleted(T container, String uri, Bitmap bitmap) {
				if (container instanceof ImageView) {
					((ImageView) container).setImageBitmap(bitmap);
				} else {
					container.setBackground(new BitmapDrawable(container.getResources(), bitmap));
				}
			}

			@Override
			public void onLoadFailed(T container, String uri, Drawable failedDrawable) {
				if (failedDrawable == null) {
					return;
				}
				if (container instanceof ImageView) {
					((ImageView) container).setImageDrawable(failedDrawable);
				} else {
					container.setBackground(failedDrawable);
				}
			}
		};
	}
}

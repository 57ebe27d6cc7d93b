// Stand-in for xUtils 2's BitmapUtils: written from this app's calls; hands the loading on to Universal Image Loader.
package com.lidroid.xutils;

import java.io.File;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class BitmapUtils {

	private final Context context;
	private int loadingRes;
	private Drawable loadingDrawable;
	private int failedRes;
	private Drawable failedDrawable;
	private boolean memoryCacheEnabled = true;
	private boolean diskCacheEnabled = true;

	public BitmapUtils(Context context, String diskCachePath) {
		this.context = context.getApplicationContext();
		ImageLoader loader = ImageLoader.getInstance();
		// Only the first BitmapUtils sets up the shared ImageLoader, so a later instance's
		// diskCachePath is ignored and all instances share one cache, unlike xUtils, which keeps a
		// separate cache for each path.
		if (!loader.isInited()) {
			File dir = new File(diskCachePath);
			dir.mkdirs();
			loader.init(new ImageLoaderConfiguration.Builder(this.context)
					.diskCache(new UnlimitedDiskCache(dir)).build());
		}
	}

	public void configDefaultLoadingImage(int resId) {
		loadingRes = resId;
		loadingDrawable = null;
	}

	public void configDefaultLoadingImage(Drawable drawable) {
		loadingDrawable = drawable;
		loadingRes = 0;
	}

	public void configDefaultLoadFailedImage(int resId) {
		failedRes = resId;
		failedDrawable = null;
	}

	public void configDefaultLoadFailedImage(Drawable drawable) {
		failedDrawable = drawable;
		failedRes = 0;
	}

	public void configMemoryCacheEnabled(boolean enabled) {
		memoryCacheEnabled = enabled;
	}

	public void configDiskCacheEnabled(boolean enabled) {
		diskCacheEnabled = enabled;
	}

	public void clearCache() {
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}

	public void clearCache(String uri) {
		MemoryCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getMemoryCache());
		clearDiskCache(uri);
	}

	public void clearDiskCache() {
		ImageLoader.getInstance().clearDiskCache();
	}

	public void clearDiskCache(String uri) {
		DiskCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getDiskCache());
	}

	public <T extends View> void display(T container, String uri) {
		display(container, uri, null);
	}

	/** Shows uri in container (an ImageView's image, else its background); a callback gets the result instead. */
	public <T extends View> void display(final T container, final String uri, final BitmapLoadCallBack<T> callBack) {
		String u = uri != null && uri.startsWith("assets/") ? "assets://" + uri.substring(7) : uri;
		DisplayImageOptions.Builder b = new DisplayImageOptions.Builder()
				.cacheInMemory(memoryCacheEnabled).cacheOnDisk(diskCacheEnabled);
		if (loadingRes != 0) {
			b.showImageOnLoading(loadingRes);
		} else {
			b.showImageOnLoading(loadingDrawable);
		}
		if (callBack == null) {
			if (failedRes != 0) {
				b.showImageOnFail(failedRes).showImageForEmptyUri(failedRes);
			} else {
				b.showImageOnFail(failedDrawable).showImageForEmptyUri(failedDrawable);
			}
		}
		ImageLoader.getInstance().displayImage(u, new ContainerAware(container, callBack == null), b.build(),
				callBack == null ? null : new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (loadedImage == null) {
							callBack.onLoadFailed(container, uri, failedDrawable());
						} else {
							callBack.onLoadCompleted(container, uri, loadedImage);
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						callBack.onLoadFailed(container, uri, failedDrawable());
					}
				});
	}

	private Drawable failedDrawable() {
		return failedRes != 0 ? context.getResources().getDrawable(failedRes) : failedDrawable;
	}

	/** Puts drawables into the container; the loaded bitmap too unless a callback takes it. */
	private static class ContainerAware extends ViewAware {

		private final boolean showResult;

		ContainerAware(View view, boolean showResult) {
			super(view);
			this.showResult = showResult;
		}

		@Override
		protected void setImageDrawableInto(Drawable drawable, View view) {
			if (view instanceof ImageView) {
				((ImageView) view).setImageDrawable(drawable);
			} else {
				view.setBackgroundDrawable(drawable);
			}
		}

		@Override
		protected void setImageBitmapInto(Bitmap bitmap, View view) {
			if (!showResult) {
				return;
			}
			if (view instanceof ImageView) {
				((ImageView) view).setImageBitmap(bitmap);
			} else {
				view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
			}
		}
	}
}

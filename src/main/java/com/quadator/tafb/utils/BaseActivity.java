package com.quadator.tafb.utils;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.po.slider.GetVersionMessage;
import com.quadator.tafb.po.slider.VersionMessage;

public class BaseActivity extends Activity {

	/** Progress dialog for subclasses, created (not shown) in onCreate. */
	protected ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog = BaseHelper.showDialog(this, "请稍后...");
	}

	/** Hides the soft keyboard of the window with this token. */
	public static void closeIM(IBinder token, Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(token, 0);
	}

	/** A meta-data value of the application in the manifest, or null. */
	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				return info.metaData.getString(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isMobileNO(String mobile) {
		return Pattern.matches("^1[3-9]\\d{9}$", mobile);
	}

	public static boolean isEmail(String email) {
		return Pattern.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$", email);
	}

	/** The shared ImageLoader, initialised once with a disk cache in the folder cacheDir. */
	public static ImageLoader initImageLoader(Context context, ImageLoader imageLoader, String cacheDir) {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		if (!imageLoader.isInited()) {
			File dir = StorageUtils.getOwnCacheDirectory(context.getApplicationContext(), cacheDir);
			imageLoader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
					.diskCache(new UnlimitedDiskCache(dir)).build());
		}
		return imageLoader;
	}

	/**
	 * Asks the server for the version record; offers the download when its versionnum is above
	 * the app's own version (QuadatorApplication.localVersion), otherwise says the app is up to
	 * date. The caller's number is not a version and is not compared.
	 */
	public static void checkVersions(final Context context, final int caller) {
		new HttpUtils().send(HttpRequest.HttpMethod.POST, QuadatorConstant.getVersion, null,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							if (!"successful".equals(json.getString("result"))) {
								Toast.makeText(context, "获取版本信息失败", Toast.LENGTH_SHORT).show();
								return;
							}
							final VersionMessage message = GsonUtil.GsonToObject(responseInfo.result,
									GetVersionMessage.class).getData();
							if (message.getVersionnum() > ((QuadatorApplication) context.getApplicationContext()).localVersion) {
								new AlertDialog.Builder(context).setTitle("发现新版本")
										.setMessage("是否下载更新？")
										.setPositiveButton("下载", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												context.startActivity(new Intent(Intent.ACTION_VIEW,
														Uri.parse(message.getUrl())));
											}
										}).setNegativeButton("以后再说", null).show();
							} else {
								Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Toast.makeText(context, "获取版本信息失败", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show();
					}
				});
	}
}

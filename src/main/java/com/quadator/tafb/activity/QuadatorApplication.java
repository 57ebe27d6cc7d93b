/*
 * Process-wide Application that sets up shared services once per process and holds objects that
 * screens hand to each other. Startup starts the polling service, builds the image loader and its
 * cache directory, opens the "usermsg" preferences, creates the database, records the first
 * non-loopback IPv4 address, initialises ShareSDK, reads the version code and configures Baidu
 * statistics. User id, name, password and email are written through setShare into both fields and
 * preferences. Their getters consult "login_state" before deciding whether to read preferences.
 * Static fields are shared by every caller in the process.
 */
package com.quadator.tafb.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.quadator.tafb.po.group.GroupData;
import com.quadator.tafb.po.group.TopViewPagerData;
import com.quadator.tafb.po.news.MainSlider;
import com.quadator.tafb.po.news.NewsListitem;
import com.quadator.tafb.po.personal.Message;
import com.quadator.tafb.po.slider.SearchFriend;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.PollingService;
import com.quadator.tafb.utils.PollingUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;

import org.apache.http.conn.util.InetAddressUtils;

public class QuadatorApplication extends Application {
	public SharedPreferences mPreferences;
	private static Message message;
	public int localVersion;
	public String ip;
	private NewsListitem newsListitem;
	private SearchFriend searchFriend;
	public BitmapUtils bitmap;
	private String cachePath;
	private static LinkedList<TopViewPagerData> ImgList;
	private MainSlider mainSlider;
	public GroupData groupData;
	public DbUtils db;

	public ArrayList<Activity> activitys;

	private String user_id, user_name, password, email;

	@Override
	public void onCreate() {
		super.onCreate();
		PollingUtils.startPollingService(this,
				5,
				PollingService.class,
				"com.quadator.taishan.newmessage");
		activitys = new ArrayList<Activity>();
		// 获取本地缓存
		initBitmap();
		// Must be assigned before any setShare or getter call, since they all dereference
		// mPreferences.
		mPreferences = this.getSharedPreferences("usermsg", Context.MODE_PRIVATE);
		db = DbUtils.create(this);
		ip = getLocalIpAddressV4();
		ShareSDK.initSDK(this);
		localVersion = checkVersion();
		// 百度统计
		StatService.setAppKey("YOUR_BAIDU_STAT_APP_KEY");
		StatService.setOn(this, 1);
		StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 2,
				false);
		StatService.setDebugOn(true);
	}

	public GroupData getGroupData() {
		return groupData;
	}

	public void setGroupData(GroupData groupData) {
		this.groupData = groupData;
	}

	/**
	 * Chooses external storage when it is mounted and an app data path otherwise. It creates only
	 * the last directory level, then configures default images and caching. Both caches are
	 * cleared, so every start begins empty.
	 */
	private void initBitmap() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 自己的根路径下
			cachePath = Environment.getExternalStorageDirectory()
					+ "/0538/cache/";
		} else {
			cachePath = "/data/data/com.quadator.taishan.activity/";
		}
		File file = new File(cachePath);
		if (!file.exists()) {
			file.mkdir();
		}
		bitmap = new BitmapUtils(this, cachePath);
		bitmap.configDefaultLoadingImage(R.drawable.jiazaimoren);
		bitmap.configDefaultLoadFailedImage(R.drawable.default_error);
		bitmap.configDiskCacheEnabled(true);
		bitmap.configMemoryCacheEnabled(true);
		bitmap.clearCache();
		bitmap.clearDiskCache();
	}

	public static LinkedList<TopViewPagerData> getImgList() {
		return ImgList;
	}

	public static void setImgList(LinkedList<TopViewPagerData> imgList) {
		ImgList = imgList;
	}

	/**
	 * 获取软件版本信息
	 */
	public int checkVersion() {
		try {
			PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
			localVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return localVersion;
	}
/*
 * 获取IP
 */
	public String getIpAddress() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// 获取wifi
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return intToIp(wifiInfo.getIpAddress());
	}

	/**
	 * 格式化成xx.xx.xx.xx 的形式
	 */
	private String intToIp(int i) {

		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}
	

	/**
	 * 获取IP地址
	 */
	public static String getLocalIpAddressV4() {
		try {
			String ip="";
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
						ip=inetAddress.getHostAddress();
						return ip;
					}
				}
			}
		} catch (SocketException ex) {
			return "ip is error";
		}
		return "";
	} 
	
	
	public NewsListitem getNewsListitem() {
		return newsListitem;
	}

	public void setNewsListitem(NewsListitem newsListitem) {
		this.newsListitem = newsListitem;
	}

	public MainSlider getMainSlider() {
		return mainSlider;
	}

	public void setMainSlider(MainSlider mainSlider) {
		this.mainSlider = mainSlider;
	}

	public SearchFriend getSearchFriend() {
		return searchFriend;
	}

	public void setSearchFriend(SearchFriend searchFriend) {
		this.searchFriend = searchFriend;
	}

	public SharedPreferences getmPreferences() {
		return mPreferences;
	}

	/**
	 * commit writes synchronously, so the value is stored before this returns.
	 */
	public void setShare(String key, boolean value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * The four account keys are mirrored into fields so the getters can answer without a
	 * preferences read. Any other key is only persisted.
	 */
	public void setShare(String key, String value) {
		if (key.equals("uid")) {
			user_id = value;
		} else if (key.equals("username")) {
			user_name = value;
		} else if (key.equals("password")) {
			password = value;
		} else if (key.equals("email")) {
			email = value;
		}
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public String getShareValue(String key) {
		return mPreferences.getString(key, "");
	}

	public boolean getShareBooleanValue(String key) {
		return mPreferences.getBoolean(key, false);
	}

	/**
	 * A missing "login_state" key counts as logged out.
	 */
	public boolean getLoginState() {
		if (mPreferences.getBoolean("login_state", false)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * When logged in, this always re-reads "uid" from preferences. When logged out, it returns
	 * whatever setShare last cached, which is null if nothing was set in this process.
	 */
	public String getUserId_2() {
		if (getLoginState()) {
			user_id = mPreferences.getString("uid", "");
			return user_id;
		} else {
			return user_id;
		}
	}

	/**
	 * Unlike the other account getters, this returns null whenever the user is logged out. When
	 * logged in, an empty cached name falls back to preferences, judged by BaseHelper.isNull.
	 */
	public String getUserName() {
		if (getLoginState()) {
			if (!BaseHelper.isNull(user_name)) {
				return user_name;
			} else {
				user_name = mPreferences.getString("username", "");
				return user_name;
			}
		} else {
			return null;
		}
	}

	/**
	 * When logged in, a cached value is preferred and preferences are read only if it is empty.
	 * When logged out, the cached field is returned as is.
	 */
	public String getUserPassword() {
		if (getLoginState()) {
			if (!BaseHelper.isNull(password)) {
				return password;
			} else {
				password = mPreferences.getString("password", "");
				return password;
			}
		} else {
			return password;
		}
	}

	public String getUserEmail() {
		if (getLoginState()) {
			if (!BaseHelper.isNull(email)) {
				return email;
			} else {
				email = mPreferences.getString("email", "");
				return email;
			}
		} else {
			return email;
		}
	}

	/**
	 * Static, so one Message is shared by every component in the process.
	 */
	public static Message getMessage() {
		return message;
	}

	public static void setMessage(Message message) {
		QuadatorApplication.message = message;
	}

}

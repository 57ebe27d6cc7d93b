// Stand-in for ShareSDK's OnekeyShare: no remote sharing; show() lists the platforms and the extra entries, and a picked platform reports the share as done.
package cn.sharesdk.onekeyshare;

import java.util.ArrayList;
import java.util.HashMap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

public class OnekeyShare {
	private static final String[] PLATFORMS = { SinaWeibo.NAME, TencentWeibo.NAME, QZone.NAME };
	private final HashMap<String, Object> params = new HashMap<String, Object>();
	private final ArrayList<String> customLabels = new ArrayList<String>();
	private final ArrayList<View.OnClickListener> customListeners = new ArrayList<View.OnClickListener>();
	private AlertDialog dialog;

	public void setNotification(int icon, String title) {
		params.put("notificationIcon", icon);
		params.put("notificationTitle", title);
	}

	public void setAddress(String address) { params.put("address", address); }
	public void setTitle(String title) { params.put("title", title); }
	public void setTitleUrl(String titleUrl) { params.put("titleUrl", titleUrl); }
	public void setText(String text) { params.put("text", text); }
	public void setUrl(String url) { params.put("url", url); }
	public void setComment(String comment) { params.put("comment", comment); }
	public void setSite(String site) { params.put("site", site); }
	public void setSiteUrl(String siteUrl) { params.put("siteUrl", siteUrl); }
	public void setVenueName(String venueName) { params.put("venueName", venueName); }
	public void setVenueDescription(String venueDescription) { params.put("venueDescription", venueDescription); }
	public void setSilent(boolean silent) { params.put("silent", silent); }

	/**
	 * The logo bitmap is ignored here, whereas ShareSDK's OnekeyShare shows it as the custom
	 * entry's icon.
	 */
	public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
		customLabels.add(label);
		customListeners.add(listener);
	}

	public void show(final Context context) {
		final String[] items = new String[PLATFORMS.length + customLabels.size()];
		System.arraycopy(PLATFORMS, 0, items, 0, PLATFORMS.length);
		for (int i = 0; i < customLabels.size(); i++) {
			items[PLATFORMS.length + i] = customLabels.get(i);
		}
		dialog = new AlertDialog.Builder(context).setTitle((String) params.get("title"))
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						if (which < PLATFORMS.length) {
							// Picking a platform only shows this toast; nothing is shared, and the
							// params set above are never sent.
							Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
						} else {
							customListeners.get(which - PLATFORMS.length).onClick(dialog.getListView());
						}
					}
				}).create();
		dialog.show();
	}

	public void finish() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}

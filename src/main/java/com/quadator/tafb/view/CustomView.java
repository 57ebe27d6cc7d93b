/*
 * A bottom tab bar that inflates a five-button layout into itself and attaches a BadgeView to each
 * button. Construction registers a broadcast receiver that copies an int extra into the static
 * count, so every instance and any other class see the same value. setBackGroundDrawable(tag)
 * marks one button as selected and resets the others to their normal drawables. The per-button
 * setters let callers override a single background or show a badge text.
 */
package com.quadator.tafb.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quadator.tafb.activity.R;

public class CustomView extends LinearLayout{
	private LinearLayout linear;
	public Button btn1,btn2,btn4,btn5,btn6;
	public BadgeView badgeview1,badgeview2,badgeview4,badgeview5,badgeview6;
	private static int maxCount = 99;
	/**
	 * Shared by all instances and written only by MyBroadcastReceiver. A broadcast without the
	 * extra resets it to 0.
	 */
	public static int count = 0;
	private SharedPreferences sp;
	private static int ACCESS_MODE = Context.MODE_PRIVATE;
	
	public CustomView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Runs from both constructors. The receiver is registered before inflation, so a broadcast can
	 * update count even while the buttons are still being looked up.
	 */
	private void init(final Context context){
		registerMessageReceiver(context);
		sp = context.getSharedPreferences("usermsg", ACCESS_MODE);
		// With attachToRoot true, inflate returns the root passed in, so linear is this view and
		// the button lookups search the inflated children.
		linear = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.layout_main_bottom, this,true);
		btn1 = (Button) linear.findViewById(R.id.main_bottom_01);
		btn2 = (Button) linear.findViewById(R.id.main_bottom_02);
		btn4 = (Button) linear.findViewById(R.id.main_bottom_04);
		btn5 = (Button) linear.findViewById(R.id.main_bottom_05);
		btn6 = (Button) linear.findViewById(R.id.main_bottom_06);
		
		// BadgeView is given the button found above as its target, so these constructions must
		// stay after the findViewById calls.
		badgeview6 = new BadgeView(context, btn6);
		badgeview1 = new BadgeView(context, btn1);
		badgeview2 = new BadgeView(context, btn2);
		badgeview4 = new BadgeView(context, btn4);
		badgeview5 = new BadgeView(context, btn5);
		
		// getInt falls back to 0 when no user id has been saved, so uid is "0" in that case.
		// Because it comes from an int, it is never empty.
		String uid = String.valueOf(sp.getInt("dzuserid", 0));
		
		if (!uid.equals("0") && !uid.equals("") && count != 0) {
		}
	}
	
	public CustomView(Context context, AttributeSet attrs) {
		super(context,attrs);
		init(context);
	}
	
	/**
	 * Inner, non-static class, so each instance keeps a reference to the CustomView that
	 * registered it. It only stores the number; no badge is refreshed here.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// getIntExtra returns the default 0 when the intent lacks the extra, so a
				// broadcast without it clears the shared count.
				CustomView.count = intent.getIntExtra("badgeview1", 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	private void registerMessageReceiver(Context context){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quadator.taishan.newmessage");
		// Each CustomView registers its own new receiver on the context it was built with. Two
		// instances therefore mean two receivers writing the same static field.
		context.registerReceiver(new MyBroadcastReceiver(), filter);
	}
	
	@SuppressWarnings("deprecation")
	public void setBackGroundDrawable(int tag){
		// Tags map to buttons by number: 1, 2, 4 and 5 select the matching button, and 6 gives
		// btn6 its pressed drawable. Tag 3 has no button of its own, so it sets all five to
		// normal. Any other tag leaves every background unchanged, for example a tag of 0.
		switch (tag) {
		case 1:
			btn6.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_tabbar_hotl_normal));
			btn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_news_selected));
			btn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_shop_normal));
			btn4.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_group_normal));
			btn5.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_square_normal));
			break;
		case 2:
			btn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_news_normal));
			btn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_shop_selected));
			btn4.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_group_normal));
			btn5.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_square_normal));
			btn6.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_tabbar_hotl_normal));

			break;
		case 3:
			btn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_news_normal));
			btn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_shop_normal));
			btn4.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_group_normal));
			btn5.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_square_normal));
			btn6.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_tabbar_hotl_normal));

			break;
		case 4:
			btn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_news_normal));
			btn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_shop_normal));
			btn4.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_group_selected));
			btn5.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_square_normal));
			btn6.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_tabbar_hotl_normal));

			break;
		case 5:
			btn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_news_normal));
			btn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_shop_normal));
			btn4.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_group_normal));
			btn5.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_square_selected));
			btn6.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_tabbar_hotl_normal));

			break;
		case 6:
			btn6.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_tabbar_hot_pressed));
			btn1.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_news_normal));
			btn2.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_shop_normal));
			btn4.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_group_normal));
			btn5.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_square_normal));
			break;
		default:
			break;
		}
	}
	
	/**
	 * These setters change only one button. The others keep whatever state the last
	 * setBackGroundDrawable call left, until the next call resets all five.
	 */
	public void setBtn1Drawable(Drawable drawable){
		btn1.setBackgroundDrawable(drawable);
	}
	
	public void setBtn2Drawable(Drawable drawable){
		btn2.setBackgroundDrawable(drawable);
	}
	
	public void setBtn5Drawable(Drawable drawable){
		btn5.setBackgroundDrawable(drawable);
	}
	
	public void setBtn4Drawable(Drawable drawable){
		btn4.setBackgroundDrawable(drawable);
	}
	
	public void setBtn6Drawable(Drawable drawable){
		btn6.setBackgroundDrawable(drawable);
	}
	
	/**
	 * Sets the text first and then shows the badge, so a repeat call replaces the visible text
	 * instead of stacking badges.
	 */
	public void setBtn1BadgeViewWithText(Context context,String txt){
		badgeview1.setText(txt);
		badgeview1.show();
	}
	
	public void setBtn2BadgeViewWithText(Context context,String txt){
		badgeview2.setText(txt);
		badgeview2.show();
	}
	
	public void setBtn4BadgeViewWithText(Context context,String txt){
		badgeview4.setText(txt);
		badgeview4.show();
	}
	
	public void setBtn5BadgeViewWithText(Context context,String txt){
		badgeview5.setText(txt);
		badgeview5.show();
	}
	
	public void setBtn6BadgeViewWithText(Context context,String txt){
		badgeview6.setText(txt);
		badgeview6.show();
	}
}

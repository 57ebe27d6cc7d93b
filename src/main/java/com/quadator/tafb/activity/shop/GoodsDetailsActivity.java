/*
 * Shows one shop item, fetched from the server by the id passed in the launching intent. onCreate
 * injects the views, builds an empty image pager and a progress dialog. Each onResume reloads the
 * item through initGood, which fills the four-page image slider with its indicator dots
 * (setSlider) and then the text, rating, HTML and support fields (setData). The buy and top-right
 * buttons post a collect request through collectRequest when the stored user id is not 0, and open
 * the login screen otherwise. The fields good and isselect hold the state these paths share.
 */
package com.quadator.tafb.activity.shop;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.QuadatorApplication;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.po.shop.GetGoodDetail;
import com.quadator.tafb.po.shop.Good;
import com.quadator.tafb.po.shop.GoodsImages;
import com.quadator.tafb.utils.BaseActivity;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.AutoScrollViewPager;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GoodsDetailsActivity extends BaseActivity{

	/**
	 * Stays null until the first successful detail response, which is why both collect branches in
	 * onClick check it.
	 */
	private Good good;
	private Context mContext;
	@ViewInject(R.id.gooddetails_comment_ratingbar)RatingBar ratingbar;
	@ViewInject(R.id.gooddetails_package)WebView packageview;

	/**
	 * One indicator dot per slider page, rebuilt by setSlider; onPageSelected indexes it by pager
	 * position, so its length must match the page count.
	 */
	TextView[] textViews;
	TextView textView;

	private BitmapUtils bitmap;
	@ViewInject(R.id.good_viewGroup)
	ViewGroup group;
	@ViewInject(R.id.good_viewpager)
	AutoScrollViewPager viewPager;
	/**
	 * The same list object is handed to the adapter, so clearing or refilling it here changes what
	 * the adapter sees.
	 */
	private ArrayList<View> viewList = new ArrayList<View>();
	private MyPagerAdapter pagerAdapter;
	@ViewInject(R.id.main_top_left)ImageView iv_back;
	@ViewInject(R.id.gooddetails_business_name)TextView tv_business_name;
	@ViewInject(R.id.gooddetails_business_address)TextView tv_business_address;
	@ViewInject(R.id.gooddetails_business_phone)TextView tv_business_phone;
	@ViewInject(R.id.gooddetails_good_name)TextView tv_good_name;
	@ViewInject(R.id.gooddetails_tv_newprice)TextView tv_good_newprice;
	@ViewInject(R.id.gooddetails_tv_oldprice)TextView tv_good_oldprice; 
	@ViewInject(R.id.gooddetails_good_notes)TextView tv_good_notes;
	@ViewInject(R.id.gooddetails_good_introduct)TextView tv_introduct;
	@ViewInject(R.id.gooddetails_good_attention)TextView tv_attention;
	@ViewInject(R.id.gooddetails_good_support1)TextView tv_support1;
	@ViewInject(R.id.gooddetails_good_support2)TextView tv_support2;
	@ViewInject(R.id.gooddetails_comment_btn)Button btn_tocomment;
	@ViewInject(R.id.main_top_right)Button btn_right;
	@ViewInject(R.id.gooddetails_btn_buy)Button btn_buy;
	/**
	 * Reused for every login redirect from onClick; the comment branch builds its own local Intent
	 * instead.
	 */
	Intent i = new Intent();
	private GetGoodDetail getGoodDetails;
	private List<String> list_images = new ArrayList<String>();
	private GoodsImages images;
	private String uid;
	private ProgressDialog progressDialog;
	/**
	 * Blocks repeat collect requests; setData sets it from the server's collect_state, and the
	 * top-right click or a successful collectRequest sets it to true.
	 */
	private boolean isselect = false;
	private SharedPreferences sp;
	private QuadatorApplication app;
	private String good_id;
	@ViewInject(R.id.main_top_middle)TextView tv_title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goodsdetails);
		try {
			app = (QuadatorApplication)getApplication();
			app.activitys.add(this);
			bitmap = app.bitmap;
			mContext=this;
			// Must run before any @ViewInject field is used, such as packageview just below and
			// the views touched in initData.
			ViewUtils.inject(this);
			sp=getSharedPreferences("usermsg", MODE_PRIVATE);
			good_id = getIntent().getStringExtra("good_id");
			// A missing key gives 0, so uid becomes the string "0", which onClick treats as not
			// logged in; initGood sends whatever value this field last held.
			uid=sp.getInt("dzuserid", 0)+"";
			packageview.getSettings().setUseWideViewPort(true);  
			packageview.getSettings().setLoadWithOverviewMode(true);  
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}


	}
	/**
	 * The adapter starts with no lists, so getCount returns 0 until setSlider supplies pages; the
	 * pager then auto-advances every 5000 ms and wraps around.
	 */
	private void initData() {
		btn_right.setVisibility(View.GONE);
		btn_right.setBackgroundDrawable(null);
		pagerAdapter = new MyPagerAdapter(GoodsDetailsActivity.this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.startAutoScroll();
		viewPager.setInterval(5000);
		viewPager.setCycle(true);

		progressDialog=new ProgressDialog(this);
		progressDialog.setMessage("正在获取...");

	}



	/**
	 * Posts goods_id and user_id and cancels the dialog on every path. Only a JSON reply whose
	 * "type" is "result" is rendered, other replies give a load error, and any exception thrown
	 * while parsing or rendering gives the transform error.
	 */
	private void initGood() {
		progressDialog.show();
		RequestParams params = new RequestParams();
		HttpUtils http = new HttpUtils();
		params.addBodyParameter("goods_id", good_id);
		params.addBodyParameter("user_id", uid);
		http.send(HttpRequest.HttpMethod.POST, QuadatorConstant.goodsDetailGet,
				params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				progressDialog.cancel();
				Toast.makeText(mContext, R.string.error_connect, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// The body is read twice: once as a JSONObject to check "type", then through
					// Gson into the full detail object.
					String type = new JSONObject(responseInfo.result).getString("type");
					if("result".equals(type)){
						progressDialog.cancel();
						getGoodDetails = GsonUtil.GsonToObject(responseInfo.result, GetGoodDetail.class);
						good = getGoodDetails.getData().getGoods();
						images = good.getImages();
						// The slider is built before setData, so an exception inside setData
						// leaves the new images in place while the text fields keep their old
						// values.
						setSlider();
						setData();
					}else{
						progressDialog.cancel();
						Toast.makeText(mContext, R.string.error_load, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					progressDialog.cancel();
					Toast.makeText(mContext, R.string.error_transform, Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	@SuppressLint("ResourceAsColor")
	private void setData() {
		// A collect_state of "1" marks the item as already collected; a null state throws here and
		// is reported by initGood's catch.
		if(good.getCollect_state().equals("1")){
			btn_buy.setText("已收藏");
			isselect=true;
		}else{
			btn_buy.setText("收藏");
			isselect=false;
		}
		tv_business_address.setText(good.getBusiness().getBusi_address());
		tv_business_name.setText(good.getBusiness().getBusi_name());
		tv_business_phone.setText(good.getBusiness().getBusi_phone());
		
		tv_attention.setText(good.getGoods_attention());
		tv_good_name.setText(good.getGoods_name());
		// Concatenating with "" passes a String, so the text overload of setText is used whatever
		// type the getter returns.
		tv_good_newprice.setText(good.getGoods_newprice()+"");
		tv_good_notes.setText(good.getGoods_notes());
		tv_good_oldprice.setText(good.getGoods_oldprice()+"元");
		tv_introduct.setText(good.getGoods_introduct());
		// The star value arrives as a string; a non-numeric value throws NumberFormatException,
		// which initGood's catch handles.
		ratingbar.setRating(Float.parseFloat(good.getAppraise().getStar()));

		btn_tocomment.setText("已有"+good.getAppraise().getSize()+"人评论");
			// This viewport header is prepended so the package HTML fits the WebView width,
			// together with the wide-viewport and overview settings made in onCreate.
			String ht = "<head><meta name=\"viewport\" content=\"width=device-width, " +
                    "initial-scale=1\" /> <style type=\"text/css\">img{text-align:left;} " +
                    "object { max-width: 100%;}</style></head>"; 
		packageview.loadDataWithBaseURL(null, ht+good.getGoods_package(), "text/html",
	             "utf-8", null);
		// A comma-separated flag list where the first two entries colour the two support labels:
		// "1,0" makes support1 red and support2 gray. With fewer than two entries, sups[1] throws
		// and initGood's catch reports it.
		String[] sups = good.getGoods_support().split(",");
		if("1".equals(sups[0])){
			tv_support1.setTextColor(getResources().getColor(R.color.red));
		}else{
			tv_support1.setTextColor(getResources().getColor(R.color.gray));
		}
		if("1".equals(sups[1])){
			tv_support2.setTextColor(getResources().getColor(R.color.red));
		}else{
			tv_support2.setTextColor(getResources().getColor(R.color.gray));
		}
	}
	/**
	 * Always uses exactly four images, img2 to img5. Dots and pages are cleared first so repeated
	 * onResume loads do not pile up duplicates.
	 */
	private void setSlider() {
		list_images.clear();
		list_images.add(images.getImg_image2());
		list_images.add(images.getImg_image3());
		list_images.add(images.getImg_image4());
		list_images.add(images.getImg_image5());

		textViews = new TextView[list_images.size()];
		// The pager is sized to a third of the display height, for example 640 px on a 1920 px
		// tall screen.
		int height = getWindowManager().getDefaultDisplay().getHeight()/3;
		FrameLayout.LayoutParams lp = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,height); 
		lp.gravity = Gravity.BOTTOM|Gravity.RIGHT;   
		viewPager.setLayoutParams(lp); 
		LayoutInflater inflater = getLayoutInflater();
		group.removeAllViews();
		viewList.clear();
		for(int i=0;i<list_images.size();i++){
			// Inflating with a null parent means the item root's layout_ attributes are not
			// applied until the pager adds it.
			viewList.add(inflater.inflate(R.layout.layout_newsdetail_picitem, null));
			textView = new TextView(mContext);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
					(15, 15);
			textView.setLayoutParams(layoutParams);
			textView.setPadding(0, 0, 2, 0);
			textViews[i]=textView;
			// Only the first dot starts selected, matching setCurrentItem(0) below.
			if(i==0){
				textViews[i].setBackgroundResource(R.drawable.radio_sel);
			}else{
				textViews[i].setBackgroundResource(R.drawable.radio);	
			}
			group.addView(textViews[i]);
		}
		pagerAdapter.setSliderList(list_images);
		pagerAdapter.setViewList(viewList);
		// Because getItemPosition returns POSITION_NONE, this call makes the pager destroy and
		// recreate every page, so reloaded images appear.
		pagerAdapter.notifyDataSetChanged();
		viewPager.setOnPageChangeListener(new DotPageChangeListener());
		viewPager.setCurrentItem(0);	
	}


	
	/**
	 * The top-right button is set GONE in initData, so its branch runs only if that button is made
	 * visible again.
	 */
	@OnClick({ R.id.gooddetails_btn_buy,
		R.id.gooddetails_comment,R.id.main_top_left,R.id.main_top_right })
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.main_top_left:
			finish();	
			break;
		case R.id.main_top_right:
			// The user id is read again here so that a login made after onCreate is seen.
			sp=getSharedPreferences("usermsg", MODE_PRIVATE);
			uid=sp.getInt("dzuserid", 0)+"";
			if(!uid.equals("0")){
				if(good!=null){
					SharedPreferences sharPre=this.getSharedPreferences("usermsg", MODE_PRIVATE);
					if(!isselect){
						// Always asks for a count of "1".
						collectRequest(good.getGoods_id(), sharPre.getInt("dzuserid",0)+"","1");
						isselect = true;
					}
				}else{
					Toast.makeText(mContext, "商品未获得", Toast.LENGTH_SHORT).show();
				}
			}else{
				i.setClass(mContext, LoginActivity.class);
				startActivity(i);
				Toast.makeText(mContext, "您尚未登录！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.gooddetails_btn_buy:
			sp=getSharedPreferences("usermsg", MODE_PRIVATE);
			uid=sp.getInt("dzuserid", 0)+"";
			if(!uid.equals("0")){
				progressDialog.show();
				if(good!=null){
					progressDialog.cancel();
					SharedPreferences sharPre=this.getSharedPreferences("usermsg", MODE_PRIVATE);
					// Unlike the top-right button, this path sets isselect only after a successful
					// response, in collectRequest.
					if(!isselect){
						collectRequest(good.getGoods_id(), sharPre.getInt("dzuserid",0)+"","1");
					}

				}else{
					progressDialog.cancel();
					Toast.makeText(mContext, "商品未获得", Toast.LENGTH_SHORT).show();
				}
			}else{
				progressDialog.cancel();
				i.setClass(mContext, LoginActivity.class);
				startActivity(i);
				Toast.makeText(mContext, "您尚未登录！", Toast.LENGTH_SHORT).show();
			}
			break;
		// Passes the id under the key "goodsid". This case has no break and falls into default,
		// which only breaks.
		case R.id.gooddetails_comment:
			Intent i = new Intent();
			sp=getSharedPreferences("usermsg", MODE_PRIVATE);
			i.setClass(mContext, ShopCommentsActivity.class);
			i.putExtra("goodsid", good_id);
			startActivity(i);
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// This is also the first load after onCreate, and it refreshes the data on return from the
		// login or comments screen.
		initGood();
	}

	/**
	 * Shows prebuilt views instead of inflating per page; both lists arrive by reference from
	 * setSlider, and page i shows list_images entry i.
	 */
	private class MyPagerAdapter extends PagerAdapter{
		private List<String> list_images;
		private ArrayList<View> viewList;
		public MyPagerAdapter(Context context) {};
		public void setSliderList(List<String> list_images){
			this.list_images = list_images;
		}
		public void setViewList(ArrayList<View> viewList){
			this.viewList = viewList;
		}
		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE marks every page as changed, so notifyDataSetChanged
			// rebuilds all of them.
			return POSITION_NONE;
		}
		@Override
		public int getCount() {
			return (viewList != null) ? viewList.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public void finishUpdate(View container) {


		}

		/**
		 * The view is removed so the same View instance can be added again when the page comes
		 * back.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View) object);
		}

		/**
		 * Adds the stored view and loads its image from shopGetPic plus the relative path through
		 * the shared BitmapUtils. The item's picture layout is hidden. Errors are printed, and the
		 * view is returned anyway.
		 */
		@Override
		public Object instantiateItem(View container, int position) {

			try {
				((ViewPager)container).addView(viewList.get(position));
				ImageView img = (ImageView) viewList.get(position).findViewById(R.id.newsdeteil_pictures_img);
				bitmap.display(img, QuadatorConstant.shopGetPic+list_images.get(position));
				viewList.get(position).findViewById(R.id.newsdeteil_pictures_layout).setVisibility(View.INVISIBLE);	
			} catch (Exception e) {
				e.printStackTrace();
			}
			return viewList.get(position);
		}

	}
	private class DotPageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// For position 2 of 4, dot 2 gets radio_sel and dots 0, 1 and 3 get radio. Before
			// setSlider runs, textViews is null and the exception is caught.
			int index;
			try {
				for (index=0;index<textViews.length;index++) {
					textViews[position].setBackgroundResource(R.drawable.radio_sel);
					if (position != index) {
						textViews[index].setBackgroundResource(R.drawable.radio);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Posts goods_id, user_id and count to the collect endpoint. Only a "result" reply relabels
	 * the buy button and sets isselect; network errors, other replies and parse errors just show a
	 * toast and leave isselect unchanged.
	 */
	private void collectRequest(String goods_id,String useridString,String number){
		RequestParams params = new RequestParams();
		HttpUtils http = new HttpUtils();
		params.addBodyParameter("goods_id", goods_id);
		params.addBodyParameter("user_id", useridString);
		params.addBodyParameter("count", number);
		http.send(HttpRequest.HttpMethod.POST,
				QuadatorConstant.insertCollectGoods,
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(mContext, "收藏失败！", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String type = new JSONObject(responseInfo.result).getString("type");
							if("result".equals(type)){
								btn_buy.setText("已获取优惠券");
								isselect = true;
							}else{
								Toast.makeText(mContext, "获取失败！", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Toast.makeText(mContext, "获取失败！", Toast.LENGTH_SHORT).show();
						}
					}
				});
	}


}

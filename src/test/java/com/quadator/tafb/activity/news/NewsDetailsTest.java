/*
 * Opens each news detail screen with the Intent that a list row would send, then checks what it
 * loads from the TafbServer store, what its buttons start, and what it writes back to the store.
 * login writes the "usermsg" preferences before a screen starts, because the screens read them as
 * they start. until polls for a server reply, settle lets pending replies land, and next reads the
 * Intent a click started. The static helpers withText, start, next, settle, login and badges are
 * shared with NewsBrowseTest.
 */
package com.quadator.tafb.activity.news;

import static com.quadator.tafb.activity.news.NewsMainActivityTest.toast;
import static com.quadator.tafb.activity.news.NewsMainActivityTest.until;
import static com.quadator.tafb.activity.news.NewsBrowseTest.drag;
import static com.quadator.tafb.activity.news.NewsBrowseTest.shift;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.EditPersonalMessageActivityTest.Gallery;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.activity.personal.MyCollectActivity;
import com.quadator.tafb.server.TafbServer;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.BadgeView;
import com.quadator.tafb.view.PullToRefreshView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The news item screens as a list row opens them: article, pictures, video, special topic, comments. */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailsTest {

	@Before
	public void startServer() {
		// Runs before every test so that each screen's requests are answered. The users, news and
		// topics that the tests name are read from TafbServer.store().
		TafbServer.start();
	}

	/** Lets the replies already asked for arrive (the server answers in milliseconds). */
	public static void settle() throws Exception {
		// Ten rounds of idling the main looper and then sleeping 50 ms give about half a second.
		// In that time, replies from other threads can post to the main thread and be run.
		// Anything posted later is not waited for.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** The "usermsg" preferences that LoginActivity leaves for a user of the store. */
	public static void login(int ctuserid) {
		// The user must exist in the store, because its fields are read without checks. The
		// preferences must be written before the screen under test starts.
		JsonObject u = TafbServer.store().find("users", "ctuserid", ctuserid);
		RuntimeEnvironment.getApplication().getSharedPreferences("usermsg", 0).edit().putBoolean("isAutoLogin", true)
				.putInt("ctuserid", ctuserid).putInt("dzuserid", u.get("dzuserid").getAsInt())
				.putString("username", u.get("username").getAsString()).putString("phone", u.get("phone").getAsString())
				.putString("realname", u.get("realname").getAsString()).putInt("state", 0).commit();
	}

	/** The visible view showing exactly this text, or null. */
	public static View withText(View v, String text) {
		// A hidden view hides its whole subtree from the search. Text must match exactly, and the
		// first match in depth-first order wins.
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** The row of the list that holds the view (the child that takes the row's click). */
	public static View row(View v) {
		while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
		// The view must sit inside a ListView. Otherwise the climb runs out of parents.
		return v;
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs create, start, postCreate and resume and makes the window visible, so the
		// screen has sent its first requests on return.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The intent a list row of this news item puts (NewsItemFragment). */
	static Intent opened(Class<?> type, int contentid) {
		// The stored item must have topicid, description, thumb, title and name. A missing one
		// makes get return null and the getAs call fail.
		JsonObject n = TafbServer.store().find("news", "contentid", contentid);
		return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("contentid", contentid)
				.putExtra("topicid", n.get("topicid").getAsInt()).putExtra("description", n.get("description").getAsString())
				.putExtra("thumb", n.get("thumb").getAsString()).putExtra("title", n.get("title").getAsString())
				.putExtra("name", n.get("name").getAsString());
	}

	static Intent next(Activity a) {
		// Each call removes one Intent from the activity's queue of started Intents and returns
		// null when the queue is empty. Tests therefore call it once per click.
		return shadowOf(a).getNextStartedActivity();
	}

	/** The badges attached beside the view. */
	public static int badges(View target) {
		// Counts BadgeView siblings in the target's parent, so that a badge added twice shows up
		// as 2.
		ViewGroup box = (ViewGroup) target.getParent();
		int n = 0;
		for (int i = 0; i < box.getChildCount(); i++)
			if (box.getChildAt(i) instanceof BadgeView) n++;
		return n;
	}

	/**
	 * A logged-in user reads article 8011, comments on it, and then finds the comment in the
	 * comment list under the user's name.
	 */
	@Test
	public void readArticleWriteCommentAndReadItInTheComments() throws Exception {
		login(790);
		final NewsDetailsArticleActivity article = start(NewsDetailsArticleActivity.class, opened(NewsDetailsArticleActivity.class, 8011));
		final WebView web = article.findViewById(R.id.newsdetails_webView);
		until(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("第11条体育快讯"));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("来源:体育周报"));
		// The comment-count badge comes from a later request, so its reply is let in before
		// counting.
		settle();
		assertEquals(1, badges(article.findViewById(R.id.newsdetails_btn_liuyan)));

		article.findViewById(R.id.newsdetails_btn_comment).performClick();
		Intent write = next(article);
		// The comment screen gets way 1 from the article's comment button.
		assertEquals(1, write.getIntExtra("way", 0));
		final NewsCommentActivity comment = start(NewsCommentActivity.class, write);
		// An empty comment is refused locally with a toast, and the screen stays open.
		comment.findViewById(R.id.chat_btn_send).performClick();
		assertEquals("请输入内容", toast());
		((EditText) comment.findViewById(R.id.chat_edt)).setText("赛况精彩");
		comment.findViewById(R.id.chat_btn_send).performClick();
		until(comment::isFinishing);
		assertEquals("评论成功", toast());

		article.findViewById(R.id.newsdetails_btn_liuyan).performClick();
		final CommentsActivity comments = start(CommentsActivity.class, next(article));
		until(() -> withText(comments.getWindow().getDecorView(), "赛况精彩") != null);
		assertNotNull(withText(comments.getWindow().getDecorView(), "xinwen8"));
	}

	@Test
	public void commentsComeTwentyToAPageAndTheLastPageStays() throws Exception {
		// Topic 8501 is served in pages of 20. Going by the counts, it holds 21 comments, so the
		// second page brings one.
		ActivityController<CommentsActivity> screen = Robolectric.buildActivity(CommentsActivity.class, new Intent().putExtra("topicid", 8501)).setup();
		final CommentsActivity comments = screen.get();
		final ListView list = comments.findViewById(R.id.comments_list);
		until(() -> list.getAdapter().getCount() == 20);
		settle(); // onCreate and onResume each ask for page 1: let both replies arrive before more is asked for
		assertEquals(20, list.getAdapter().getCount());
		PullToRefreshView pull = comments.findViewById(R.id.comments_listview);
		comments.onFooterRefresh(pull);
		until(() -> list.getAdapter().getCount() == 21);
		assertEquals(21, list.getAdapter().getCount());
		// Two more pages are asked for when none are left, and the count stays at 21.
		comments.onFooterRefresh(pull);
		comments.onFooterRefresh(pull);
		settle();
		assertEquals(21, list.getAdapter().getCount());
		// A header refresh reloads only page 1, so the count goes back from 21 to 20.
		comments.onHeaderRefresh(pull);
		shift(list); // the list lays out again before the refresh's reply: it still has its rows
		until(() -> list.getAdapter().getCount() == 20);
		assertEquals(20, list.getAdapter().getCount());
		// back from writing a comment after loading more: the list starts again at the first page
		comments.onFooterRefresh(pull);
		until(() -> list.getAdapter().getCount() == 21);
		// Resuming the screen also reloads page 1, dropping the extra row loaded before.
		screen.pause().resume();
		until(() -> list.getAdapter().getCount() == 20);
		settle();
		assertEquals(20, list.getAdapter().getCount());
	}

	@Test
	public void collectAndShareAnArticleAsAUserAndAsAGuest() throws Exception {
		// A guest who tries to collect gets a toast and is sent to the login screen.
		NewsDetailsArticleActivity guest = start(NewsDetailsArticleActivity.class, opened(NewsDetailsArticleActivity.class, 8010));
		until(() -> shadowOf(guest.<WebView>findViewById(R.id.newsdetails_webView)).getLastLoadDataWithBaseURL().data.length() > 0);
		guest.findViewById(R.id.newsdetails_btn_collect).performClick();
		assertEquals("请登陆!", toast());
		assertEquals(LoginActivity.class.getName(), next(guest).getComponent().getClassName());

		login(790);
		NewsDetailsArticleActivity article = start(NewsDetailsArticleActivity.class, opened(NewsDetailsArticleActivity.class, 8010));
		until(() -> shadowOf(article.<WebView>findViewById(R.id.newsdetails_webView)).getLastLoadDataWithBaseURL().data.length() > 0);
		// The collect is written to the "collects" records with uid 790, collectid 8010 and type
		// "0". Exactly one such record must exist.
		article.findViewById(R.id.newsdetails_btn_collect).performClick();
		until(() -> "收藏成功".equals(toast()));
		assertEquals("收藏成功", toast());
		assertEquals(1, TafbServer.store().filter("collects", c -> c.get("uid").getAsInt() == 790
				&& c.get("collectid").getAsInt() == 8010 && "0".equals(c.get("type").getAsString())).size());
		// it is then among the saved news
		final MyCollectActivity saved = start(MyCollectActivity.class, new Intent());
		until(() -> withText(saved.getWindow().getDecorView(), "体育快讯10") != null);
		assertNotNull(withText(saved.getWindow().getDecorView(), "体育快讯10"));

		article.findViewById(R.id.newsdetails_btn_share).performClick();
		AlertDialog share = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The first share item toasts success. The last item copies text to the clipboard, which
		// must then hold something.
		shadowOf(share).clickOnItem(0);
		assertEquals("分享成功", toast());
		article.findViewById(R.id.newsdetails_btn_share).performClick();
		share = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(share).clickOnItem(share.getListView().getAdapter().getCount() - 1);
		assertEquals("复制成功", toast());
		ClipboardManager clip = (ClipboardManager) article.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clip.getPrimaryClip().getItemAt(0).getText().length() > 0);
	}

	@Test
	public void pictureSetSwipesWithCaptionsAndSavesAnImage() throws Exception {
		// Picture set 102 has three images. The counter reads position/total and the caption
		// follows the current page.
		final NewsDetailsPictureActivity pictures = start(NewsDetailsPictureActivity.class, opened(NewsDetailsPictureActivity.class, 102));
		final TextView number = pictures.findViewById(R.id.newsdetails_pictures_tv_number);
		TextView caption = pictures.findViewById(R.id.newsdetails_pictures_tv_content);
		until(() -> "1/3".equals(number.getText().toString()));
		settle();
		assertEquals(1, badges(pictures.findViewById(R.id.newsdetails_btn_liuyan)));
		assertEquals("春日山景", pictures.<TextView>findViewById(R.id.newsdetails_pictures_tv_title).getText().toString());
		assertEquals("山顶", caption.getText().toString());
		ViewPager pager = pictures.findViewById(R.id.newsdetails_pictures_viewpager);
		pager.setCurrentItem(1);
		assertEquals("2/3", number.getText().toString());
		assertEquals("云海", caption.getText().toString());

		// A long click on the image offers to save it. Confirming writes one non-empty file under
		// 0538/download on external storage.
		pager.findViewById(R.id.newsdeteil_pictures_img).performLongClick();
		AlertDialog save = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("保存图片", shadowOf(save).getTitle().toString());
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> "保存成功".equals(toast()));
		File[] saved = new File(Environment.getExternalStorageDirectory(), "0538/download").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
	}

	@Test
	public void videoPlaysItsFileAndRefusesCommentsWhereNotAllowed() throws Exception {
		// The title comes straight from the Intent, so it is checked before any reply.
		final NewsDetailsVideoActivity video = start(NewsDetailsVideoActivity.class, opened(NewsDetailsVideoActivity.class, 103));
		assertEquals("城市夜景航拍", video.<TextView>findViewById(R.id.newsvideo_tv_title).getText().toString());
		final List<Intent> started = new ArrayList<Intent>();
		// Clicking play starts nothing until the video's details arrive, so the click is repeated
		// on each poll until it starts an Intent.
		until(() -> {
			video.findViewById(R.id.newsvideo_imageview_play).performClick();
			Intent i = next(video);
			if (i != null) started.add(i);
			return !started.isEmpty();
		});
		assertEquals(Intent.ACTION_VIEW, started.get(0).getAction());
		assertEquals(QuadatorConstant.video + "v103.mp4", started.get(0).getData().toString());
		assertEquals("video/*", started.get(0).getType());
		settle();
		assertEquals(1, badges(video.findViewById(R.id.newsdetails_btn_liuyan)));

		login(790);
		final NewsDetailsVideoActivity closed = start(NewsDetailsVideoActivity.class, opened(NewsDetailsVideoActivity.class, 203));
		// Video 203 does not allow comments. The refusal needs the details first, so the click is
		// repeated until the toast shows.
		until(() -> {
			closed.findViewById(R.id.newsdetails_btn_comment).performClick();
			return "暂时不能评论".equals(toast());
		});
		assertEquals("暂时不能评论", toast());
	}

	@Test
	public void specialTopicShowsEachSectionOnceAndOpensItsItems() throws Exception {
		JsonObject n = TafbServer.store().find("news", "contentid", 104);
		// Only contentid, thumb and title are passed, so the sections and items come from the
		// server.
		final NewsDetailsSpecialActivity special = start(NewsDetailsSpecialActivity.class, new Intent().putExtra("contentid", 104)
				.putExtra("thumb", n.get("thumb").getAsString()).putExtra("title", n.get("title").getAsString()));
		final ListView list = special.findViewById(R.id.newsspecial_listview);
		until(() -> withText(list, "出行提示") != null);
		settle();
		// header image + 2 sections + 3 items, each once, between the list's own header and footer
		assertEquals(6, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// The row, not the text inside it, takes the click. Row 103 is a video, so the video
		// screen opens.
		row(withText(list, "城市夜景航拍")).performClick();
		Intent open = next(special);
		assertEquals(NewsDetailsVideoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(103, open.getIntExtra("contentid", 0));
		// a pull refresh: the list lays out again before the reply and keeps its rows
		drag(list);
		shift(list);
		settle();
		assertEquals(6, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

		// an article row that showed no picture shows the next one's
		JsonObject topic = new JsonObject();
		// This topic has one section with items 301 and 101. Positions are therefore 0 for the
		// header image, 1 for the section, 2 for item 301 and 3 for item 101.
		topic.addProperty("contentid", 210107);
		topic.addProperty("catid", 2101);
		topic.addProperty("name", "专题");
		topic.add("sections", JsonParser.parseString("[{\"title\": \"志愿与开放\", \"contentids\": [301, 101]}]"));
		TafbServer.store().insert("news", "contentid", topic);
		NewsDetailsSpecialActivity other = start(NewsDetailsSpecialActivity.class, new Intent().putExtra("contentid", 210107));
		final ListView rows = other.findViewById(R.id.newsspecial_listview);
		until(() -> withText(rows, "志愿与开放") != null);
		ListAdapter items = ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
		// Position 2 shows no picture. Its view is then reused for position 3 (101), which must
		// show its picture again.
		View item = items.getView(2, null, rows);
		assertEquals(View.GONE, item.findViewById(R.id.news_list_img).getVisibility());
		item = items.getView(3, item, rows);
		assertEquals("景区春季开放时间调整", item.<TextView>findViewById(R.id.news_list_title).getText().toString());
		assertEquals(View.VISIBLE, item.findViewById(R.id.news_list_img).getVisibility());
	}

	@Test
	public void anArticleOrTopicTheServerNoLongerHasLeavesTheScreenWorking() throws Exception {
		// before its details arrive, or without them, only back does something
		NewsDetailsArticleActivity article = start(NewsDetailsArticleActivity.class, new Intent().putExtra("contentid", 8998).putExtra("topicid", 8998));
		until(() -> "加载失败".equals(toast()));
		// Without details, comment and comment list start nothing, and only back still works.
		article.findViewById(R.id.newsdetails_btn_comment).performClick();
		article.findViewById(R.id.newsdetails_btn_liuyan).performClick();
		assertEquals(null, next(article));
		article.findViewById(R.id.newsdetails_btn_back).performClick();
		assertTrue(article.isFinishing());
		// a pull refresh that the server refuses stops
		NewsDetailsSpecialActivity special = start(NewsDetailsSpecialActivity.class, new Intent().putExtra("contentid", 8998));
		ListView list = special.findViewById(R.id.newsspecial_listview);
		settle();
		drag(list);
		assertNotNull(withText(list, "正在刷新..."));
		settle();
		assertEquals(null, withText(list, "正在刷新..."));
	}

	@Test
	public void aCommentCarriesFacesAndAnUploadedPhoto() throws Exception {
		login(790);
		// way 1 matches what the article screen sends. Topic 8510 collects the comment stored at
		// the end.
		final NewsCommentActivity comment = start(NewsCommentActivity.class, new Intent().putExtra("topicid", 8510).putExtra("way", 1));
		comment.findViewById(R.id.chat_btn_face).performClick();
		ViewGroup faces = comment.findViewById(R.id.chat_gridview);
		assertEquals(View.VISIBLE, faces.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking the first face inserts an img tag with the face URL at the start of the text.
		faces.getChildAt(0).findViewById(R.id.tipoff_item_img).performClick();

		comment.findViewById(R.id.chat_btn_image).performClick();
		AlertDialog from = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("选择图片来源", shadowOf(from).getTitle().toString());
		// The positive button picks the camera. The photo comes back as a Bitmap in the "data"
		// extra, and the screen uploads it.
		from.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent camera = next(comment);
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		shadowOf(comment).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		until(() -> "上传成功".equals(toast()));
		// Clearing the toasts stops toast() from still returning the first 上传成功, so the next wait
		// really waits for the second upload.
		ShadowToast.reset();
		comment.findViewById(R.id.chat_btn_image).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 系统相册
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(comment).receiveResult(next(comment), Activity.RESULT_OK, Gallery.pick("gallery96"));
		until(() -> "上传成功".equals(toast()));
		String text = comment.<EditText>findViewById(R.id.chat_edt).getText().toString();
		assertTrue(text.startsWith("<img src='" + QuadatorConstant.faceurl));
		// Each uploaded picture is added as an img tag whose URL begins with bbsUrl. The URL is
		// captured so the file can be fetched. Pattern.quote keeps the base URL's dots literal.
		Matcher img = Pattern.compile("<img src='(" + Pattern.quote(QuadatorConstant.bbsUrl) + "[^']+)'/>").matcher(text);
		assertTrue(text, img.find());
		HttpURLConnection served = (HttpURLConnection) new URL(img.group(1)).openConnection();
		assertEquals(200, served.getResponseCode());
		// A second match is the gallery picture's tag, which follows the camera photo's.
		assertTrue(text, img.find()); // the gallery's picture

		comment.findViewById(R.id.chat_btn_send).performClick();
		until(comment::isFinishing);
		assertEquals("评论成功", toast());
		// The server stores the text exactly as sent, face and img tags included.
		assertEquals(text, TafbServer.store().where("comments", "topicid", 8510).get(0).get("content").getAsString());
	}

	@Test
	public void commentRules() throws Exception {
		// a guest is sent to log in
		NewsCommentActivity guest = start(NewsCommentActivity.class, new Intent().putExtra("topicid", 8509).putExtra("way", 1));
		assertEquals("请登录", toast());
		assertEquals(LoginActivity.class.getName(), next(guest).getComponent().getClassName());
		assertTrue(guest.isFinishing());
		// the server refuses a comment on a topic it does not have
		login(790);
		// Topic 8599 is not in the store. The send fails with a toast, the screen stays open, and
		// no comment is stored.
		final NewsCommentActivity comment = start(NewsCommentActivity.class, new Intent().putExtra("topicid", 8599).putExtra("way", 1));
		((EditText) comment.findViewById(R.id.chat_edt)).setText("无处可评");
		comment.findViewById(R.id.chat_btn_send).performClick();
		until(() -> "连接失败".equals(toast()));
		assertFalse(comment.isFinishing());
		assertTrue(TafbServer.store().where("comments", "topicid", 8599).isEmpty());
	}
}

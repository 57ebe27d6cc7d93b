/*
 * Shows one news article in a WebView and offers actions on it. The article is fetched by a POST
 * that carries the contentid from the launching intent. The JSON reply is mapped to
 * GetNewsDetails, and its fields are wrapped in generated HTML (heading, styles, source line, ad
 * slot, post-processing scripts) that is loaded into the WebView. The same fetch runs again on
 * every resume, which also refreshes the comment-count badge on the liuyan button. Until the first
 * good reply stores getdetails, only the back button responds. After that the buttons open comment
 * screens, sharing or collecting through ShowPopup, and long-pressing an image offers to download
 * it.
 */
package com.quadator.tafb.activity.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.quadator.tafb.activity.R;
import com.quadator.tafb.activity.personal.LoginActivity;
import com.quadator.tafb.po.news.GetNewsDetails;
import com.quadator.tafb.utils.BaseHelper;
import com.quadator.tafb.utils.GsonUtil;
import com.quadator.tafb.utils.QuadatorConstant;
import com.quadator.tafb.view.BadgeView;
import com.quadator.tafb.view.ShowPopup;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;

import org.json.JSONObject;

public class NewsDetailsArticleActivity extends Activity {
    @ViewInject(R.id.newsdetails_webView)
    WebView wb_news;
    @ViewInject(R.id.newsdetails_btn_back)
    Button back;
    @ViewInject(R.id.newsdetails_btn_comment)
    Button comment;
    @ViewInject(R.id.newsdetails_btn_liuyan)
    Button liuyan;
    @ViewInject(R.id.newsdetails_btn_collect)
    Button collect;
    @ViewInject(R.id.newsdetails_btn_share)
    Button share;
    @ViewInject(R.id.newsdetails_line)
    LinearLayout line;
    /**
     * Endpoint for the article request, read from QuadatorConstant in initData before the first
     * fetch.
     */
    private String url;
    /**
     * Ids from the launching intent's extras. Both stay 0 when the intent has no extras or lacks
     * the keys, since Bundle.getInt defaults to 0. contentid selects the article; topicid goes to
     * the comment screens and to collecting.
     */
    private int topicid;
    /**
     * Created on the first successful reply and reused on later refreshes, so resuming never
     * attaches a second badge to the liuyan button.
     */
    public BadgeView badgeview;
    String title;
    private ProgressDialog progressDialog;
    private String result;
    private JSONObject jsonObj;
    private String newsurl;
    private int contentid;
    /**
     * Stays null until a reply whose result is not "failed" is parsed; onClick checks it before
     * touching any article data.
     */
    private GetNewsDetails getdetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsdetails);
        ViewUtils.inject(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("请稍后...");

        initData();

    }

    /**
     * 初始化各项数据
     */
    private void initData() {
        // A missing intent or missing extras are tolerated: the ids keep their default of 0 and
        // the request is still sent.
        Intent i = getIntent();
        if (i != null) {
            Bundle bundle = i.getExtras();
            if (bundle != null) {
                topicid = bundle.getInt("topicid");
                contentid = bundle.getInt("contentid");
            }
        }
        url = QuadatorConstant.getArticle;
        wb_news.clearFormData();
        wb_news.setVisibility(View.VISIBLE);
        wb_news.setWebChromeClient(new WebChromeClient());
        wb_news.loadUrl("http://dup.baidustatic.com/js/zm.js");
        WebSettings webSetting = wb_news.getSettings();
        webSetting.setDefaultTextEncodingName("utf-8");
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setNeedInitialFocus(false);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Every long press is consumed by returning true. Only a press on an image (plain, linked,
        // or linked with src) opens the save dialog, using the image address from getExtra.
        wb_news.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final WebView.HitTestResult hitTestResult = ((WebView) v).getHitTestResult();
                    if ((hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE) || (hitTestResult.getType() == WebView.HitTestResult.IMAGE_ANCHOR_TYPE) || (hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                        final String imgURL = hitTestResult.getExtra().toString();
                        Log.e("0538", "保存这个图片！" + imgURL);
                        dialog_down(imgURL);
                    }
                    return true;
                }
            });
        // Shows an empty page while the article request is pending; onSuccess replaces it with the
        // real content.
        wb_news.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        initHttp();
    }

    /**
     * Shows the progress dialog first. The dialog is dismissed on failure and after every success
     * branch, including parse errors, so it never stays up once the callback has run.
     */
    private void initHttp() {
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.addBodyParameter("contentid", contentid + "");
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onFailure(HttpException error, String message) {
                    Toast.makeText(NewsDetailsArticleActivity.this, R.string.error_connect, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();

                }
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        // The reply is parsed twice: once as a raw JSONObject only to read
                        // "result", then by Gson into GetNewsDetails. Any result other than
                        // "failed" counts as success. A missing result key, malformed JSON or a
                        // null data object throws, and the catch shows the transform error.
                        jsonObj = new JSONObject(responseInfo.result);
                        result = jsonObj.getString("result");
                        if ("failed".equals(result)) {
                            Toast.makeText(NewsDetailsArticleActivity.this, R.string.error_load, Toast.LENGTH_SHORT).show();
                        } else {
                            getdetails = GsonUtil.GsonToObject(responseInfo.result, GetNewsDetails.class);
                            newsurl = getdetails.getData().getUrl();
                            String source = getdetails.getData().getSource();
                            // A null source becomes empty, so htmlEncode below always gets a
                            // string and the line shows just the label.
                            if (source == null) {
                                source = "";
                            }
                            int count = getdetails.getData().getResponses();
                            if (badgeview == null) {
                                badgeview = new BadgeView(NewsDetailsArticleActivity.this, liuyan);
                                badgeview.setBadgeMargin(0, 0);
                            }
                            // Example: 3 responses shows a badge reading "3". A count of 0 hides
                            // the badge, which clears a count shown by an earlier refresh.
                            if (count != 0) {
                                badgeview.setText(count + "");
                                badgeview.show();
                            } else {
                                badgeview.hide();
                            }
                            // These scripts are appended after the article body, so the img, span
                            // and p elements already exist when they run. They reset text-indent
                            // to 0 on the parents of images and spans, and on the grandparent when
                            // an image sits in a strong tag. This undoes the 2em paragraph indent
                            // from the stylesheet. They also trim each paragraph's inner HTML.
                            String js = "<script>var ps=document.getElementsByTagName('img'); for(var i=0;i<ps.length;i++) {ps[i].parentNode.style.textIndent='0';if(ps[i].parentNode.tagName=='STRONG'){ps[i].parentNode.parentNode.style.textIndent='0'}}</script>"
                                + "<script>var ps=document.getElementsByTagName('span'); for(var i=0;i<ps.length;i++) {ps[i].parentNode.style.textIndent='0';}</script>"
                                + "<script>var ps=document.getElementsByTagName('p');"
                                + "for(var i=0;i < ps.length;i++){ var str = ps[i].innerHTML; str = str.trim(); ps[i].innerHTML=str;} String.prototype.trim=function(){ return this.replace(/(^\\s*)|(\\s*$)/g,'').replace(/(^(&nbsp;)*)|((&nbsp;)*$)/g,'');}</script>" ;
                            // The title and source are HTML-escaped, but the article content is
                            // inserted as-is, so its own markup renders.
                            String title = "<h1 style=\"font-size: 24px;color: #000;line-height: 30px;padding: 10px 0 5px 0;text-align: left;text-shadow: 1px 1px 1px #fff;font-weight: bold;\">" +
                                TextUtils.htmlEncode(String.valueOf(getdetails.getData().getTitle())) + "</h1>";
                            // Fixes images at 280px wide and gives paragraphs a 2em first-line
                            // indent, 34px line height and 20px text.
                            String css = "<style type=\"text/css\">img{width:280px;} object { max-width: 100%;}p{text-indent:2em;color: #575757;line-height:34px;font-size:20px;font-family:宋体;}</style>";
                            String ht = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /><script type=\"text/javascript\" src=\"http://dup.baidustatic.com/js/zm.js\"></script></head>";
                            ht = ht + title + css + ("<div style=\"color:#999; font-size:12px;\">来源:" + TextUtils.htmlEncode(source) + "</div>");
                            ht += ("<div id=\"baidu_dup_1055491\"></div><script type=\"text/javascript\">"
                                    + "(BAIDU_DUP=window.BAIDU_DUP||[]).push(['fillAsync','1055491','baidu_dup_1055491']);</script>");
                            // Document order is: head with viewport and script, heading, styles,
                            // source line, ad slot, raw content, two line breaks, then the
                            // scripts. The base URL is what relative links in the content resolve
                            // against.
                            wb_news.loadDataWithBaseURL("http://dup.baidustatic.com/js/zm.js", ht
                                                        + getdetails.getData().getContent() + "<br/><br/>" + js, "text/html", "utf-8", null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                                wb_news.addJavascriptInterface(this, "javatojs");
                            wb_news.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

                        }
                    } catch (Exception e) {
                        Toast.makeText(NewsDetailsArticleActivity.this, R.string.error_transform, Toast.LENGTH_SHORT).show();
                    }
                    progressDialog.dismiss();

                }
            });
    }

    /**
     * Asks for confirmation before saving. Confirm dismisses the dialog and starts downImage with
     * the long-pressed address; cancel only dismisses.
     */
    protected void dialog_down(final String imgURL) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("保存图片");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    downImage(imgURL);

                }
            });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Downloads to a timestamped file under the external storage root. For example, at
     * 1700000000000 ms the target is /0538/download/1700000000000.jpg. The name changes every
     * millisecond, so saving the same image twice creates two files.
     */
    private void downImage(String imgURL) {
        String imageFile = "/0538/download/" + System.currentTimeMillis() + ".jpg";
        HttpUtils downloader = new HttpUtils();
        downloader.download(imgURL, Environment.getExternalStorageDirectory() + imageFile, true, new RequestCallBack<File>() {
                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    try {
                        // Broadcasts MEDIA_MOUNTED for the storage root so media listeners can
                        // pick up the new file. Any exception from the broadcast is swallowed, and
                        // the success toast still shows.
                        Intent localIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
                        localIntent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
                        sendBroadcast(localIntent);
                    } catch (Exception e) {
                    }
                    BaseHelper.shortToast(getApplicationContext(), "保存成功");
                }
                @Override
                public void onFailure(HttpException error, String message) {
                    BaseHelper.shortToast(getApplicationContext(), "下载失败");
                }
            });
    }

    /**
     * Handles all five toolbar buttons through xUtils click injection. Each click builds a
     * ShowPopup with the share URL, the title, and whether comments are allowed (allowcomment
     * equal to 1).
     */
    @OnClick({ R.id.newsdetails_btn_back, R.id.newsdetails_btn_liuyan, R.id.newsdetails_btn_comment, R.id.newsdetails_btn_share,
              R.id.newsdetails_btn_collect })
    public void onClick(View v) {
        // Article details not loaded yet: only the back button works
        if (getdetails == null) {
            if (v.getId() == R.id.newsdetails_btn_back) {
                finish();
            }
            return;
        }
        final ShowPopup sp = new ShowPopup(this);
        sp.isEdit = getdetails.getData().getAllowcomment() == 1;
        sp.setUrl(newsurl);
        sp.setTitle(getdetails.getData().getTitle());
        switch (v.getId()) {
        case R.id.newsdetails_btn_back:
            finish();
            break;
        // Writing a comment is offered only when allowcomment is 1; otherwise a toast says
        // commenting is unavailable.
        case R.id.newsdetails_btn_comment:
            if (sp.isEdit) {
                Intent i=new Intent();
                i.putExtra("way", 1);
                i.putExtra("topicid", topicid);
                i.setClass(this, NewsCommentActivity.class);
                startActivity(i);
            } else {
                Toast.makeText(this, "暂时不能评论", Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.newsdetails_btn_share:
            sp.onekeyshare();
            break;
        case R.id.newsdetails_btn_collect:
            // A ctuserid of 0 is taken as not logged in and leads to the login screen instead of
            // the collect request of type 1.
            if (sp.getCtuserid() != 0) {
                sp.collectHttp(1, topicid, contentid);
            } else {
                Toast.makeText(this, "请登陆!", Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, LoginActivity.class));
            }
            break;
        // Viewing comments does not depend on allowcomment; it needs only the topicid.
        case R.id.newsdetails_btn_liuyan:
            Intent intent = new Intent();
            intent.putExtra("topicid", topicid);
            intent.setClass(this, CommentsActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }

    }

    /**
     * Pause and resume are reported to StatService in matching pairs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        // Refetches the article each time the screen returns to the foreground, which updates the
        // badge count after the comment screens close.
        initHttp();
    }

    private void showPopup(int x, int y) {
        findViewById(R.id.layout_newsdetails);
        final ShowPopup sp = new ShowPopup(this);

        sp.isEdit = getdetails.getData().getAllowcomment() == 1;
        sp.setUrl(newsurl);
        sp.setTitle(getdetails.getData().getTitle());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView once the activity is gone; the view must not be used after this
        // call.
        wb_news.destroy();

    }
}

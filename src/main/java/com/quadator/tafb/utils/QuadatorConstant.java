package com.quadator.tafb.utils;

/**
 * Every server address of the app, built from one setting: the system property "tafb.server"
 * (a base URL ending in '/'). Each request URL is the base plus a path named after its field.
 */
public class QuadatorConstant {
	private static final String server = System.getProperty("tafb.server", "http://127.0.0.1:8080/");

	// Tab positions remembered between the news and bbs screens and their tab editors.
	public static int newslocation = 0;
	public static int bbslocation = 0;

	// The server root without its trailing '/' (callers append "/image/...").
	public static String url = server.substring(0, server.length() - 1);
	// Prefixes that callers complete: photo + "?size=big&uid=" + uid, getMemberPic + uid, the others + a file path.
	public static String photo = server + "photo";
	public static String getMemberPic = server + "getMemberPic?uid=";
	public static String faceurl = server + "faceurl/";
	public static String img = server + "img/";
	public static String video = server + "video/";
	public static String shopGetPic = server + "shopGetPic/";
	public static String getPic = server + "getPic/";
	public static String groupUrl = server + "groupUrl/";
	public static String bbsUrl = server + "bbsUrl/";

	public static String agreeRequest = server + "agreeRequest";
	public static String allPreview = server + "allPreview";
	public static String applyFriend = server + "applyFriend";
	public static String changeGroup = server + "changeGroup";
	public static String changeImg = server + "changeImg";
	public static String changeInf = server + "changeInf";
	public static String chatUMessage = server + "chatUMessage";
	public static String collectRecord = server + "collectRecord";
	public static String createGroup = server + "createGroup";
	public static String dealInvite = server + "dealInvite";
	public static String dealNotification = server + "dealNotification";
	public static String deleteCollect = server + "deleteCollect";
	public static String deleteCollectGoods = server + "deleteCollectGoods";
	public static String deleteFriendByUid = server + "deleteFriendByUid";
	public static String deleteGroupMemberString = server + "deleteGroupMemberString";
	public static String exitGroup = server + "exitGroup";
	public static String findPasswd = server + "findPasswd";
	public static String getAllAd = server + "getAllAd";
	public static String getAllCategory = server + "getAllCategory";
	public static String getAllForum = server + "getAllForum";
	public static String getAllGooods = server + "getAllGooods";
	public static String getAllShowGooods = server + "getAllShowGooods";
	public static String getAllUpGroup = server + "getAllUpGroup";
	public static String getArticle = server + "getArticle";
	public static String getByTopicid = server + "getByTopicid";
	public static String getCategory = server + "getCategory";
	public static String getChildByParent = server + "getChildByParent";
	public static String getCollectRecord = server + "getCollectRecord";
	public static String getCommentsList = server + "getCommentsList";
	public static String getContent = server + "getContent";
	public static String getCredits = server + "getCredits";
	public static String getForumByUid = server + "getForumByUid";
	public static String getFriendByUid = server + "getFriendByUid";
	public static String getGroupByUid = server + "getGroupByUid";
	public static String getMembersGroup = server + "getMembersGroup";
	public static String getNotification = server + "getNotification";
	public static String getPcPostByTid = server + "getPcPostByTid";
	public static String getPcThreadByFid = server + "getPcThreadByFid";
	public static String getPicture = server + "getPicture";
	public static String getPlaza = server + "getPlaza";
	public static String getPostByTid = server + "getPostByTid";
	public static String getSlider = server + "getSlider";
	public static String getSpecial = server + "getSpecial";
	public static String getThreadByFid = server + "getThreadByFid";
	public static String getThreadByTid = server + "getThreadByTid";
	public static String getThreadByTid_group = server + "getThreadByTid_group";
	public static String getThreadByUid = server + "getThreadByUid";
	public static String getTopThread = server + "getTopThread";
	public static String getUserAllOrderByUserId = server + "getUserAllOrderByUserId";
	public static String getUserByUserid = server + "getUserByUserid";
	public static String getUserByUsername = server + "getUserByUsername";
	// The version record (po.slider.VersionMessage), asked for by BaseActivity.checkVersions.
	public static String getVersion = server + "getVersion";
	public static String getVideo = server + "getVideo";
	public static String getpublishPost = server + "getpublishPost";
	public static String goodsDetailGet = server + "goodsDetailGet";
	public static String ifsign = server + "ifsign";
	public static String insertAppraise = server + "insertAppraise";
	public static String insertCollectGoods = server + "insertCollectGoods";
	public static String insertOrder = server + "insertOrder";
	public static String inviteJoin = server + "inviteJoin";
	public static String joinGroup = server + "joinGroup";
	public static String loginuser = server + "loginuser";
	public static String membersGroup = server + "membersGroup";
	public static String mobileFeedback = server + "mobileFeedback";
	public static String myselfPreview = server + "myselfPreview";
	public static String parentCategoryGet = server + "parentCategoryGet";
	public static String publishNews = server + "publishNews";
	public static String publishPost = server + "publishPost";
	public static String publishPreview = server + "publishPreview";
	public static String publishThread = server + "publishThread";
	public static String publishThread_group = server + "publishThread_group";
	public static String registeruser = server + "registeruser";
	public static String saveComment = server + "saveComment";
	public static String searchByTitleCmsTop = server + "searchByTitleCmsTop";
	public static String searchByTitleDiscuz = server + "searchByTitleDiscuz";
	public static String searchUMessage = server + "searchUMessage";
	public static String selectGoodsByUserId = server + "selectGoodsByUserId";
	public static String sendUMessage = server + "sendUMessage";
	public static String setMarkNotification = server + "setMarkNotification";
	public static String sign = server + "sign";
	public static String timeline = server + "timeline";
	public static String updateByUserid = server + "updateByUserid";
	public static String updateForumByUid = server + "updateForumByUid";
	public static String uploadIcon = server + "uploadIcon";
	public static String uploadImg = server + "uploadImg";
}

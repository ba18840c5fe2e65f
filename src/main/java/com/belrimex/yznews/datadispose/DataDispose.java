/*
 * Downloads, parses and posts data for a forum-style news client using Apache HttpClient and Gson,
 * and turns responses into the app's data objects: tabs, post lists, post bodies, photo groups,
 * headline pages and the face table. Most readers go through getJsonObject or getJsonArray. These
 * call getJsonString to fetch a page, cache its text to a file path derived from the URL when an
 * SD card is present, and delete that file if parsing fails. Writers build form or multipart
 * POSTs; sendPost and replyPost first call sendPicPost to upload the images in
 * MyConfig.localImgUrl, then send the returned ids as a comma-joined "aids" field. Two kinds of
 * shared state matter: ShareCookie's cookie store, which the three-argument getPostResult replaces
 * on login and later requests attach, and MyConfig static fields, which are read (uid, userName,
 * userHash, localImgUrl) and written (version info from readXML, the faceInfoList cache).
 */
package com.belrimex.yznews.datadispose;

import android.content.Context;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.constant.ShareCookie;
import com.belrimex.yznews.data.ColumnType_Send;
import com.belrimex.yznews.data.FaceInfo;
import com.belrimex.yznews.data.HandleType;
import com.belrimex.yznews.data.HandlinesBasicInfo;
import com.belrimex.yznews.data.HandlinesInfo;
import com.belrimex.yznews.data.Photo;
import com.belrimex.yznews.data.PhotoInfo;
import com.belrimex.yznews.data.PostInfo;
import com.belrimex.yznews.data.PostListInfo;
import com.belrimex.yznews.data.ReplyLandlord;
import com.belrimex.yznews.data.SubPhoto;
import com.belrimex.yznews.data.TabType;
import com.belrimex.yznews.main.R;
import com.belrimex.yznews.util.FileUtils;
import com.belrimex.yznews.util.Methods;
import com.belrimex.yznews.util.NetworkUtils;
import com.belrimex.yznews.util.StringUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DataDispose {

	private final static String TAG = "DataDispose";

	/**
	 * When true, getJsonString and the getPostResult overloads print URLs and raw responses to
	 * stdout; it is private and never reassigned here.
	 */
	private static boolean DEBUG = false;

	/**
	 * 创建线程池, 4个核心线程, 最大30个线程, 空闲6秒,待执行任务采用无界队列
	 */
	public static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(4, 30,
			6, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	// ==========================================================================
	// 操作JSON数据,获取JSON对象
	// ==========================================================================

	/**
	 * @decrition 获取Json字符串.
	 * @param url
	 * @return json字符串
	 */
	public static String getJsonString(String url) {
		// Starts empty so that offline, non-200 and failing requests all return "", which
		// getJsonObject and getJsonArray treat as no data.
		String result = "";
		// Mode 0 path built from the URL; getJsonObject and getJsonArray compute the same path
		// from the same URL, so a failed parse can delete the file written below.
		String filePath = StringUtils.SetUrlToFilePath(0, url);
		if (DEBUG)
			System.out.println("DataDisposeURL-->" + url);
		// When the network check fails no request is made and "" is returned; the cached file is
		// written here but never read back by this method.
		if (NetworkUtils.isNetworkAvailable()) {
			// 构造HttpGet请求对象
			HttpGet httpGetRequest = null;
			// 设置连接超时 和 响应超时
			try {
				httpGetRequest = new HttpGet(new URI(url));
				// 取得HttpGet对象的参数
				HttpParams httpParameters = new BasicHttpParams();
				// 30-second connect and 30-second socket timeouts are set on the request's own
				// params, not on the client.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);
				httpGetRequest.setParams(httpParameters);
				httpGetRequest.setURI(new URI(url));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			// A new client per call, given the shared cookie store so pages that depend on the
			// login session come back as the logged-in user sees them.
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httpclient.setCookieStore(ShareCookie.getCookie());
			// 关闭Expect: 100-continue
			httpclient.getParams().setBooleanParameter(
					"http.protocol.expect-continue", false);

			// Only a 200 status fills result; any other status leaves "" and nothing is cached.
			try {
				// 获得HttpResponse对象
				HttpResponse httpResponse = httpclient.execute(httpGetRequest);
				// 判断是否请求成功
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 获得返回的字符串
					result = EntityUtils.toString(httpResponse.getEntity());
					if (DEBUG)
						System.out.println("DataDispose---result-->" + result);
					// 写入本地文件
					if (FileUtils.isHasSDCard()) {
						// Written only when FileUtils reports an SD card; each successful fetch of
						// the same URL overwrites the previous copy.
						File file = new File(filePath);
						FileUtils.writeTextFile(file, result);
					}
				}
			} catch (UnknownHostException e) {
				// An unknown host is only logged; result is still "" because execute failed before
				// the body was read.
				e.printStackTrace();
			} catch (Exception e) {
				// Any other failure, including one after the body was read, resets result to "" so
				// a half-processed result is never returned.
				result = "";
				e.printStackTrace();
			}
			// The connection manager is shut down after every attempt, so the client is used for
			// exactly one request.
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * desc: 重新定位.
	 * 
	 * @param httpclient
	 */
	public void setNewLocation(DefaultHttpClient httpclient) {
		/** 构建HttpHost **/
		HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
		/** 创建HttpClient **/
		DefaultHttpClient httpClient = new DefaultHttpClient();

		/** 将HttpHost添加到HttpClient **/
		httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
				proxy);

		/** 创建HttpGet **/
		HttpGet request = new HttpGet("http://www.google.com?url="
				+ "http://wap.baidu.com/");
		try {
			httpClient.setRedirectHandler(new RedirectHandler() {

				public boolean isRedirectRequested(HttpResponse response,
						HttpContext context) {
					return false;
				}

				public URI getLocationURI(HttpResponse response, HttpContext context)
						throws ProtocolException {
					// 获取Response状态码
					int statusCode = response.getStatusLine().getStatusCode();
					return null;
				}


			});

			/** 执行request请求 **/
			HttpResponse response = httpClient.execute(request);
			// 获取Response状态码
			int statusCode = response.getStatusLine().getStatusCode();
			String strUri = "";
			Header[] header = response.getAllHeaders();
			String header0 = header[0].toString();
			HashMap<String, String> hm = new HashMap<String, String>();
			for (int i = 0; i < header.length; i++) {
				hm.put(header[i].getName(), header[i].getValue());
				strUri += header[i].getName() + ":" + header[i].getValue();
				strUri += "\n";
			}
			/** 释放连接 **/
			httpClient.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param url
	 * @return JsonObject
	 */
	public static JsonObject getJsonObject(String url) {
		JsonObject object = null;
		// An empty string from getJsonString (offline, non-200, error) makes this return null
		// before any parsing.
		String result = getJsonString(url);
		String filePath = StringUtils.SetUrlToFilePath(0, url);
		File file = new File(filePath);
		// 判断Json字符串
		if (result == null || result.equals("")) {
			return null;
		}
		try {
			// JsonMethed turns the text into an element and then an object; a JsonParseException
			// leaves object null.
			JsonElement json = JsonMethed.getJsonElement(result);
			object = JsonMethed.getJsonObject(json);
		} catch (JsonParseException e) {
			e.printStackTrace();
			// 删除原文件,防止再不正常
			if (result != null && FileUtils.isHasSDCard() && file.exists()) {
				file.delete();
			}
		}
		// Null means either no data or a body that could not be parsed; callers cannot tell which.
		return object;
	}

	/**
	 * @param url
	 * @return JsonArray
	 */
	public static JsonArray getJsonArray(String url) {
		JsonArray array = null;
		// Same flow as getJsonObject, but the element is converted to a JsonArray; getTabTypes
		// reads its column list through this.
		String result = getJsonString(url);
		String filePath = StringUtils.SetUrlToFilePath(0, url);
		File file = new File(filePath);
		// 判断Json字符串
		if (result == null || result.equals("")) {
			return null;
		}
		try {
			JsonElement json = JsonMethed.getJsonElement(result);
			array = JsonMethed.getJsonArray(json);
		} catch (JsonParseException e) {
			e.printStackTrace();
			// 删除原文件,防止再不正常
			if (result != null && FileUtils.isHasSDCard() && file.exists()) {
				file.delete();
			}
		}
		return array;
	}

	/**
	 * 上传 登陆 用户 信息
	 * 
	 * @param forumname
	 */
	public static int sendLoginUserInfo(String forumname) {
		// Returns -1 when no object came back; otherwise the "scalar" field is parsed as an int,
		// so a non-numeric scalar throws NumberFormatException to the caller.
		JsonObject jsonObject = getJsonObject(MyConfig
				.sendLoginUserInfo(forumname));
		if (jsonObject == null) {
			return -1;
		} else {
			return Integer.parseInt(JsonMethed.getJsonString(jsonObject.get("scalar")));
		}
	}

	/**
	 * 上传用户登出信息
	 * 
	 * @param id
	 * @return
	 */
	public static boolean sendLogoutUserInfo(String id) {
		// Success only means the GET answered 200; the body is not read and the shared cookie
		// store is not attached.
		String url = MyConfig.sendLogoutUserInfo(id);
		boolean isoffline = false;
		if (NetworkUtils.isNetworkAvailable()) {
			HttpGet httpGetRequest = new HttpGet(url);
			// 取得HttpGet对象的参数
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			httpGetRequest.setParams(httpParameters);
			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpGetRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					isoffline = true;
				}
			} catch (Exception e) {

			}
		}
		// Offline and any exception both give false, the same as a non-200 answer.
		return isoffline;
	}

	/**
	 * 向服务器传 电话信息
	 * 
	 * @param deviceId
	 *            电话随机码
	 */
	public static boolean registerPhone(String deviceId) {
		// True only when the network is up, a JSON object came back and its "scalar" reads exactly
		// "1"; for example "0" gives false.
		boolean isSendSucess = false;
		if (NetworkUtils.isNetworkAvailable()) {
			JsonObject jsonObject = getJsonObject(MyConfig
					.registerPhone(deviceId));
			if (jsonObject != null) {
				String result = jsonObject.get("scalar").getAsString();
				if (result.equals("1")) {
					isSendSucess = true;
				}
			}
		}
		return isSendSucess;
	}

	/**
	 * 从网络上读取XML版本信息
	 * 
	 * @param url
	 * @return
	 */
	public static InputStream readXMLDataFromInternet(String url)
			throws IOException {
		// Returns the live stream of the open connection, which the caller must read and close;
		// null when offline or the status is not 200, while connection errors propagate as
		// IOException.
		InputStream inStream = null;
		if (NetworkUtils.isNetworkAvailable()) {
			URL infoUrl = new URL(url);
			URLConnection connection = infoUrl.openConnection();
			connection.setConnectTimeout(30000);// 30秒钟
			connection.setReadTimeout(30000);
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			// The URLConnection is cast to HttpURLConnection to read the status code.
			int responseCode = httpConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				inStream = httpConnection.getInputStream();
				return inStream;
			}
		}
		return null;
	}
	
	/**
	 * 解析XML文件
	 * @param inputStream
	 * @param inputEncoding
	 * @return
	 * @throws Exception
	 */
	public static String readXML(InputStream inputStream, String inputEncoding)
			throws Exception {
		// Stays "" when the document has no updateInfo element.
		String msg = "";
		XmlPullParserFactory pullParseFac = XmlPullParserFactory.newInstance();
		XmlPullParser pullParser = pullParseFac.newPullParser();
		pullParser.setInput(inputStream, inputEncoding);

		int eventType = pullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// getName is null for text and other events; the comparisons put the constant first,
			// so a null name simply matches nothing.
			String nodeName = pullParser.getName();
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			// nextText reads up to the element's end tag, and the next() at the loop's end moves
			// past it. Each recognised element writes a static MyConfig field, so calling readXML
			// changes app-wide settings such as the API host and the version values.
			case XmlPullParser.START_TAG:
				if ("verName".equals(nodeName)) {
					MyConfig.lastVerName = pullParser.nextText();// 用于获取节点内的文本信息
				}
				if ("apihost".equals(nodeName)) {
					MyConfig.apiHost = pullParser.nextText();
				}
				if ("apkUrl".equals(nodeName)) {
					MyConfig.apkUrl = pullParser.nextText();
				}
				if ("verCode".equals(nodeName)) {
					// verCode must hold an integer; otherwise NumberFormatException propagates out
					// of readXML.
					MyConfig.lastVerCode = Integer.parseInt(pullParser.nextText());
				}
				if ("updateInfo".equals(nodeName)) {
					msg = pullParser.nextText();
				}
				break;
			}
			eventType = pullParser.next();
		}

		return msg;
	}

	/**
	 * 提交信息 解析信息 返回的信息未提交
	 * 
	 * @param url
	 * @param params
	 * @return
	 */
	public static String getPostResult(String url, List<NameValuePair> params) {
		// Attaches both the shared cookie store and the shared HttpContext from ShareCookie so the
		// request carries login state; this overload never replaces the stored cookies.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.setCookieStore(ShareCookie.getCookie());
		// 实例化HTTP方法
		HttpPost httpRequest = new HttpPost(url);
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		httpRequest.setParams(httpParameters);

		try {
			// 请求http post
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "GBK"));
			HttpResponse httpResponse = httpClient.execute(httpRequest,
					ShareCookie.getHttpContext());
			// 取得HTTP response
			// 获取并打印服务器端响应字符串
			HttpEntity entity = httpResponse.getEntity();
			InputStream is = entity.getContent();
			// Lines are appended without separators, so newlines in the response are dropped; the
			// reader decodes with the platform default charset.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			StringBuilder strBuilder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				strBuilder.append(line);
			}
			String strResult = strBuilder.toString();
			if (DEBUG)
				System.out.println("getPostResult-->" + strResult);
			reader.close();
			// Reached only on success; on any exception the trace is printed and "" is returned.
			httpClient.getConnectionManager().shutdown();
			return strResult;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 提交信息 解析信息 判断是否为登陆，是否需要缓存cookie
	 * 
	 * @param url
	 * @param params
	 * @param islogin
	 * @return
	 */
	public static String getPostResult(String url, List<NameValuePair> params, boolean islogin) {
		// A client with no cookies attached; login and registration go through this overload.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		if (DEBUG)
			System.out.println("Post  url-->" + url);
		// 实例化HTTP方法
		HttpPost httpRequest = new HttpPost(url);
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		httpRequest.setParams(httpParameters);

		try {
			// 请求http post
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// 取得HTTP response
			// 获取并打印服务器端响应字符串
			HttpEntity entity = httpResponse.getEntity();
			InputStream is = entity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			StringBuilder strBuilder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				strBuilder.append(line);
			}
			// For a login, the shared store is cleared and then set to this client's store holding
			// whatever cookies the server sent. The response body is not checked, so a failed
			// login also replaces the stored cookies.
			if (islogin) {
				ShareCookie.clearCookie();
				ShareCookie.setCookie(httpClient.getCookieStore());
			}
			String strResult = strBuilder.toString();
			if (DEBUG)
				System.out.println("getPostResult-->" + strResult);
			reader.close();
			httpClient.getConnectionManager().shutdown();
			return strResult;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 提交意见反馈信息
	 * 
	 * @param memo
	 * @param email
	 * @param qq
	 */
	public static String sendFeedBack(String company_id, String phone_type, String backtype, String memo, String ip,
			String email, String qq) {
		// uid and username come from MyConfig, so they reflect whoever is logged in when this is
		// called; the other fields pass through unchanged.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("company_id", company_id));
		params.add(new BasicNameValuePair("phone_type", phone_type));
		params.add(new BasicNameValuePair("back_type", backtype));
		params.add(new BasicNameValuePair("memo", memo));
		params.add(new BasicNameValuePair("ip", ip));
		params.add(new BasicNameValuePair("uid", String.valueOf(MyConfig.uid)));
		params.add(new BasicNameValuePair("username", MyConfig.userName));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("qq", qq));

		// Uses the cookie-carrying two-argument overload; a failure gives "", which is then handed
		// to JsonMethed.
		String result = getPostResult(MyConfig.sendfeedbackUrl, params);
		JsonElement json = JsonMethed.getJsonElement(result); // 获取Json对象
		String scalarstring = ""; // 返回结果
		// Stays "" when nothing parsed; otherwise it is the top-level object's "scalar" value as a
		// string.
		if (json != null) {
			JsonObject json_result = JsonMethed.getJsonObject(json);// 全局JsonObject
			scalarstring = JsonMethed.getJsonString(json_result.get("scalar"));
		}
		return scalarstring;
	}

	/**
	 * 登陆
	 * 
	 * @param userName
	 * @param password
	 * @return
	 */
	public static String isLogin(String userName, String password) {
		// Returns the raw login response rather than a verdict; islogin true makes getPostResult
		// store the resulting cookies in ShareCookie for later requests.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pwuser", userName));
		params.add(new BasicNameValuePair("pwpwd", password));
		params.add(new BasicNameValuePair("step", "2"));
		String result = getPostResult(MyConfig.loginUrl, params, true);
		return result;
	}

	/**
	 * @decrition tabtype 0表示从头条进入;1表示从热门进入.
	 * @param url
	 * @return
	 */
	public static ArrayList<TabType> getTabTypes(int tabtype, String url,
			String id) {
		String fid = "";
		String name = "";
		String id_ = "";
		HandleType handleType;
		JsonObject jsonObject_forumItem = null; // 一条栏目Json对象
		JsonObject jsonObject_handletype = null; // 栏目处理列表Json对象
		JsonArray jsonArray = null; // 栏目Json数组
		JsonArray jsonArray_handletype = null; // 栏目处理Json数组
		TabType tabType; // Tab栏目
		ArrayList<TabType> tabTypes = new ArrayList<TabType>(1);

		// Each array element becomes one TabType of type TabType_Sub_PostList carrying the
		// element's fid and name.
		jsonArray = getJsonArray(url);
		if (jsonArray != null && jsonArray.size() != 0) {
			for (int i = 0; i < jsonArray.size(); i++) {
				tabType = new TabType();
				jsonObject_forumItem = JsonMethed.getJsonObject(jsonArray
						.get(i));
				try {
					fid = JsonMethed.getJsonString(jsonObject_forumItem
							.get("fid"));
					name = JsonMethed.getJsonString(jsonObject_forumItem
							.get("name"));
					tabType.setName(name);
					tabType.setId(fid);
					tabType.setType(TabType.TabType_Sub_PostList);
					tabType.setRes_backgroud(R.drawable.tabsub_btnbg_default);

					// Entries in the element's topictype array fill the resolved, replied and
					// unresolved slots by exact match on the three status names. Entries with any
					// other name leave no trace on the tab, and a later entry with the same name
					// overwrites an earlier one.
					jsonArray_handletype = JsonMethed
							.getJsonArray(jsonObject_forumItem
									.get("topictype"));
					if (jsonArray_handletype != null
							&& jsonArray_handletype.size() != 0) {
						for (int j = 0; j < jsonArray_handletype.size(); j++) {
							handleType = new HandleType();
							jsonObject_handletype = JsonMethed
									.getJsonObject(jsonArray_handletype.get(j));
							fid = JsonMethed.getJsonString(jsonObject_handletype
									.get("fid"));
							name = JsonMethed.getJsonString(jsonObject_handletype
									.get("name"));
							id_ = JsonMethed.getJsonString(jsonObject_handletype
									.get("id"));
							handleType.setName(name);
							handleType.setId(id_);
							handleType.setFid(fid);
							// 在已处理、已回复或未处理栏目内加入栏目信息
							if (name.equals("已处理")) {
								tabType.getResolved().setName(name);
								tabType.getResolved().setId(id_);
								tabType.getResolved().setFid(fid);
							} else if (name.equals("已回复")) {
								tabType.getReplyed().setName(name);
								tabType.getReplyed().setId(id_);
								tabType.getReplyed().setFid(fid);
							} else if (name.equals("未处理")) {
								tabType.getUnresolved().setName(name);
								tabType.getUnresolved().setId(id_);
								tabType.getUnresolved().setFid(fid);
							}
						}
					}
				} catch (JsonParseException e) {

				} catch (Exception e) {

				}
				// Added even if a field failed to read, since exceptions above are swallowed; such
				// a tab keeps its default values.
				tabTypes.add(tabType);
			}
		}
		// 来自“头条”
		if (tabtype == 0) {
			// For tabtype 0 the header tab's name and type depend on id: news_fid gives the
			// headline type and huati_fid the hot-topic type, while any other id leaves the
			// TabType defaults.
			tabType = new TabType();
			// .如果是从头条进入,取得头条文本Title
			if (id.equals(MyConstants.news_fid)) {
				tabType.setName("头条");
				tabType.setType(TabType.TabType_Sub_Headlines);
			}
			// .如果是从热门进入,取得热门中标题Title
			if (id.equals(MyConstants.huati_fid)) {
				tabType.setName("热门");
				tabType.setType(TabType.TabType_Sub_HuaTi);
			}
			tabType.setId(id);
			tabType.setRes_backgroud(R.drawable.tabsub_btnbg_default);
			// Inserting at index 0 shifts the server columns right, so three columns become
			// indexes 1 to 3 behind the header tab.
			tabTypes.add(0, tabType);
		}
		// 来自“热门”
		if (tabtype == 1) {
			// tabtype 1 prepends a fixed hot tab of type TabType_Sub_Trade; any value other than 0
			// or 1 adds no header tab.
			tabType = new TabType();
			tabType.setName("热门");
			tabType.setType(TabType.TabType_Sub_Trade);
			tabType.setId(id);
			tabType.setRes_backgroud(R.drawable.tabsub_btnbg_default);
			tabTypes.add(0, tabType);
		}
		return tabTypes;
	}

	/**
	 * @decrition 获取贴子列表.
	 * @param postlist_type
	 * @param fid
	 * @param page
	 * @return
	 */
	public static PostListInfo getPostListInfo(int postlist_type, String fid,
			String page) {
		// These strings live outside the post loop and are not reset per post, so a field whose
		// read throws keeps the previous post's value.
		String tid = "";
		String title = "";
		String author = "";
		String type = "";
		String date = "";
		String replies = "";
		String views = "";
		String ifupload = "";

		PostListInfo postListInfo = new PostListInfo();
		PostInfo postInfo;

		// The URL is built from postlist_type, fid and page before fid is reused as a per-post
		// variable below, so that reuse does not affect the request.
		String url = MyConfig.requestPostListUrl(postlist_type, fid, page);
		JsonObject jsonObject = null; // Json对象
		JsonObject jsonObject_postlist = null; // 每条贴子Json对象
		JsonObject jsonObject_chchlid = null; // 每个主题类型Json对象
		JsonArray jsonArray_postlist = null; // 贴子相关Json数组

		jsonObject = getJsonObject(url);
		// 判断Json字符串
		if (jsonObject == null) {
			return null;
		} else {
			try {
				// "page" is read as [perPage, curPage, topic]; for example [20, 2, 137] gives 20
				// per page, page 2 and 137 topics. A missing or short array leaves the page
				// defaults.
				int perPage = JsonMethed.getJsonInt(JsonMethed.getJsonArray(
						jsonObject.get("page")).get(0));
				int curPage = JsonMethed.getJsonInt(JsonMethed.getJsonArray(
						jsonObject.get("page")).get(1));
				int topic = JsonMethed.getJsonInt(JsonMethed.getJsonArray(
						jsonObject.get("page")).get(2));
				postListInfo.getPage().setPerPage(perPage);
				postListInfo.getPage().setCurPage(curPage);
				postListInfo.getPage().setTopic(topic);
			} catch (JsonParseException e) {

			} catch (Exception e) {

			}

			// 获取列表的主题类型列表
			jsonArray_postlist = JsonMethed.getJsonArray(JsonMethed
					.getJsonObject(jsonObject.get("foruminfo")).get("topictype"));
			// 如果有子类,则存入列表中
			if (jsonArray_postlist!=null) {
				// Each foruminfo.topictype entry becomes one ColumnType_Send; unlike the post
				// fields, name, id and fid are reset per entry, so a failed read gives "" or 0.
				for (int i = 0; i < jsonArray_postlist.size(); i++) {
					ColumnType_Send postType = new ColumnType_Send();
					jsonObject_chchlid = JsonMethed
							.getJsonObject(jsonArray_postlist.get(i));
					String name = "";
					int typeId = 0;
					int typeFid = 0;
					try {
						name = JsonMethed.getJsonString(jsonObject_chchlid
								.get("name"));
						typeId = JsonMethed.getJsonInt(jsonObject_chchlid
								.get("id"));
						typeFid = JsonMethed.getJsonInt(jsonObject_chchlid
								.get("fid"));
					} catch (JsonParseException e) {

					} catch (Exception e) {

					}
					postType.setName(name);
					postType.setId(typeId);
					postType.setFid(typeFid);
					postListInfo.getTypeList().add(postType);
				}
			} else {
				// Without topictype, a single entry is built from the forum's own fid and name
				// with id 0, so the type list gets one entry in this case too.
				ColumnType_Send postType = new ColumnType_Send();
				int typeFid = 0;
				String name = "";
				try {
					typeFid = JsonMethed.getJsonInt(JsonMethed.getJsonObject(
							jsonObject.get("foruminfo")).get("fid"));
					name = JsonMethed.getJsonString(JsonMethed.getJsonObject(
							jsonObject.get("foruminfo")).get("name"));
				} catch (JsonParseException e) {

				} catch (Exception e) {

				}
				postType.setFid(typeFid);
				postType.setId(0);
				postType.setName(name);
				postListInfo.getTypeList().add(postType);
			}
			// 获取帖子列表
			jsonArray_postlist = null;
			// Types 0 and 2 both read threads.common and type 1 reads threads.topped; any other
			// value leaves the array null and the post list empty.
			switch (postlist_type) {
			///头条,热门等普通列表
			case 0:
				jsonArray_postlist = JsonMethed.getJsonArray(JsonMethed
						.getJsonObject(jsonObject.get("threads")).get("common"));
				break;
			//置顶列表
			case 1:
				jsonArray_postlist = JsonMethed.getJsonArray(JsonMethed
						.getJsonObject(jsonObject.get("threads")).get("topped"));
				break;
			//普通列表/分类列表
			case 2:
				jsonArray_postlist = JsonMethed.getJsonArray(JsonMethed
						.getJsonObject(jsonObject.get("threads")).get("common"));
				break;
			default:
				break;
			}

			if (jsonArray_postlist != null) {
				for (int i = 0; i < jsonArray_postlist.size(); i++) {
					postInfo = new PostInfo();
					jsonObject_postlist = JsonMethed.getJsonObject(jsonArray_postlist
							.get(i));
					try {
						tid = JsonMethed.getJsonString(jsonObject_postlist.get("tid"));
						fid = JsonMethed.getJsonString(jsonObject_postlist.get("fid"));
						title = JsonMethed.getJsonString(jsonObject_postlist.get("subject"));
						author = JsonMethed.getJsonString(jsonObject_postlist.get("author"));
						type = JsonMethed.getJsonString(jsonObject_postlist.get("type"));
						date = JsonMethed.getJsonString(jsonObject_postlist.get("postdate"));
						replies = JsonMethed.getJsonString(jsonObject_postlist.get("replies"));
						views = JsonMethed.getJsonString(jsonObject_postlist.get("hits"));
						ifupload = JsonMethed.getJsonString(jsonObject_postlist.get("ifupload"));
					} catch (JsonParseException e) {

					} catch (Exception e) {

					}
					postInfo.getPostBasic().setTid(tid);
					postInfo.getPostBasic().setFid(fid);
					postInfo.getPostBasic().setTitle(title);
					postInfo.getPostBasic().setAuthor(author);
					postInfo.getPostBasic().setType(type);
					postInfo.getPostBasic().setDate(date);
					// replies and hits arrive as strings and become the topic and article counts
					// through Integer.valueOf, which throws NumberFormatException out of this
					// method on a non-numeric value.
					postInfo.getPostBasic().setTopic(Integer.valueOf(replies));
					postInfo.getPostBasic().setArticle(Integer.valueOf(views));
					postInfo.getPostBasic().setIfupload(ifupload);
					postListInfo.getList().add(postInfo);
				}
			}
		}
		return postListInfo;
	}

	/**
	 * @decrition 获取贴子内容.
	 * @param _tid
	 * @param page
	 * @param uid
	 * @return
	 */
	public static PostInfo getPostInfo(String _tid, String page, String uid,
			int orderType) {
		int ivalue = 0;
		String string_ = "";
		PostInfo postInfo;
		ReplyLandlord replyLandlord;
		JsonObject jsonObject = null; // Json对象
		JsonObject jsonObject_foruminfo_content_list = null; // 帖子每条内容Json对象
		JsonArray jsonArray_foruminfo_content_list = null; // 帖子内容Json数组
		JsonArray jsonArray_foruminfo_content_list_img = null;
		// orderType 1 requests the last-post URL. With 0, a null, empty or "0" uid uses the
		// two-argument post URL and any other uid the uid-filtered URL. Any other orderType also
		// uses the uid-filtered URL.
		if (orderType == 1) {
			try {
				jsonObject = getJsonObject(MyConfig.requestLastPostUrl(_tid,
						page));
			} catch (JsonParseException e) {
				return null;
			} catch (Exception e2) {
				return null;
			}
		} else if (orderType == 0) {
			if (uid == null || uid.equals("") || uid.equals("0")) {
				try {
					jsonObject = getJsonObject(MyConfig.requestPostUrl(_tid,
							page));
				} catch (JsonParseException e) {
					return null;
				} catch (Exception e2) {
					return null;
				}
			} else {
				jsonObject = getJsonObject(MyConfig.requestPostUrl(_tid, page,
						uid));
			}
		} else {
			jsonObject = getJsonObject(MyConfig
					.requestPostUrl(_tid, page, uid));
		}
		// 判断Json字符串
		if (jsonObject == null) {
			return null;
		} else {
			//将内容保存到PostInfo
			postInfo = new PostInfo();
			try {
				// Same [perPage, curPage, topic] layout as in getPostListInfo, read here with
				// Gson's own getters.
				int curPage = jsonObject.get("page").getAsJsonArray().get(1).getAsInt();
				int topic = jsonObject.get("page").getAsJsonArray().get(2).getAsInt();
				int perPage = jsonObject.get("page").getAsJsonArray().get(0).getAsInt();
				postInfo.getPage().setCurPage(curPage);
				postInfo.getPage().setPerPage(perPage);
				postInfo.getPage().setTopic(topic);
			} catch (JsonParseException e) {

			} catch (Exception e) {

			}
			
			// Each postlist element becomes one ReplyLandlord; every field is read in its own try,
			// so one bad field does not stop the rest.
			jsonArray_foruminfo_content_list = JsonMethed.getJsonArray(jsonObject.get("postlist"));
			if (jsonArray_foruminfo_content_list != null) {
				for (int i = 0; i < jsonArray_foruminfo_content_list.size(); i++) {
					replyLandlord = new ReplyLandlord();
					//先将List放空（防止出现不同论坛下乱加图片现象）
					ArrayList<String> contentUrlList = new ArrayList<String>(1);
					contentUrlList.clear();
					jsonObject_foruminfo_content_list = JsonMethed
							.getJsonObject(jsonArray_foruminfo_content_list
									.get(i));

					try {
						ivalue = JsonMethed.getJsonInt(jsonObject_foruminfo_content_list
								.get("fid"));
						replyLandlord.setFid(ivalue);
					} catch (JsonParseException e) {

					} catch (Exception e) {

					}

					try {
						ivalue = JsonMethed
								.getJsonInt(jsonObject_foruminfo_content_list
										.get("tid"));
						replyLandlord.setTid(ivalue);
					} catch (JsonParseException e) {

					} catch (Exception e) {

					}

					try {
						ivalue = JsonMethed.getJsonInt(jsonObject_foruminfo_content_list
								.get("lou"));
						replyLandlord.setLou(ivalue);
					} catch (JsonParseException e) {

					} catch (Exception e) {

					}

					try {
						ivalue = JsonMethed
								.getJsonInt(jsonObject_foruminfo_content_list
										.get("authorid"));
						replyLandlord.setAuthorid(ivalue);
					} catch (JsonParseException e) {

					} catch (Exception e) {

					}

					try {
						string_ = JsonMethed
								.getJsonString(jsonObject_foruminfo_content_list
										.get("subject"));
						// A space is inserted after each "<", so "<b>x" is stored as "< b>x".
						replyLandlord.setSubject(string_.replaceAll("<", "< "));
					} catch (JsonParseException e) {

					} catch (Exception e) {

					}

					try {
						string_ = JsonMethed
								.getJsonString(jsonObject_foruminfo_content_list
										.get("content"));
						// The displayed text comes from Methods.setNewContent, while picture URLs
						// are taken from the original content, not the rewritten text.
						String newContent = Methods.setNewContent(string_);
						contentUrlList = Methods.getContentPicUrlList(string_);
						replyLandlord.setContent(newContent);
					} catch (Exception e) {

					}

					try {
						string_ = JsonMethed
								.getJsonString(jsonObject_foruminfo_content_list
										.get("author"));
						replyLandlord.setAuthor(string_);
					} catch (JsonParseException e) {

					} catch (Exception e) {

					}

					try {
						string_ = JsonMethed
								.getJsonString(jsonObject_foruminfo_content_list
										.get("postdate"));
						replyLandlord.setPostdate(string_);
					} catch (JsonParseException e) {

					} catch (Exception e) {

					}

					try {
						string_ = JsonMethed
								.getJsonString(jsonObject_foruminfo_content_list
										.get("micon"));
						replyLandlord.setImgUrl(string_);
					} catch (JsonParseException e) {

					} catch (Exception e) {

					}

					//获取贴子附件里的图片列表
					jsonArray_foruminfo_content_list_img = JsonMethed
							.getJsonArray(jsonObject_foruminfo_content_list
									.get("attachments"));
					// imgs is emptied first so it holds only this reply's images. Content images
					// are then inserted at the front one at a time, skipping any already present,
					// so content [A, B] with attachments [C] ends as [B, A, C].
					replyLandlord.imgs.clear();
					if (jsonArray_foruminfo_content_list_img != null) {
						for (int j = 0; j < jsonArray_foruminfo_content_list_img
								.size(); j++) {

							try {
								string_ = jsonArray_foruminfo_content_list_img
										.get(j).getAsJsonObject().get("url")
										.getAsString();

								String kString = "";
								// Only the text after the last "/" is tested by
								// Methods.isImageBySuffix; for ".../a/pic.jpg" the test sees
								// "pic.jpg".
								kString = string_.substring(string_
										.lastIndexOf("/") + 1);
								if (Methods.isImageBySuffix(kString)) {
									replyLandlord.imgs.add(string_);
								}

							} catch (Exception e) {
								// A bad attachment entry is skipped and the loop goes on with the
								// next one.
								string_ = "";
							}

						}
					}

					// 在imgs集合头部添加文中的图片链接
					for (int m = 0; m < contentUrlList.size(); m++) {
						// 避免集合中已经有这个图片
						if (!replyLandlord.imgs.contains(contentUrlList.get(m)))
							replyLandlord.imgs.add(0, contentUrlList.get(m));
					}
					// 加入到列表尾部
					postInfo.getReplyList().add(replyLandlord);
				}
			}
		}
		return postInfo;
	}

	/**
	 * 从assets中读取表情表
	 * 
	 * @param c
	 * @return
	 */
	public static ArrayList<FaceInfo>getFaceTable(Context c){
		// The first successful load is cached in MyConfig.faceInfoList and returned on later
		// calls; an empty cached list counts as not loaded, so the asset is read again.
		String resultString="";
		InputStream is = null;
		ArrayList<FaceInfo>faceInfoList;
		if (MyConfig.faceInfoList != null
				&& MyConfig.faceInfoList.size() != 0)
			faceInfoList = MyConfig.faceInfoList;
		else {
			faceInfoList = new ArrayList<FaceInfo>();
			String string = null;

			try {
				is = c.getAssets().open("facetab.php");
				// The asset's lines are joined without separators and parsed as JSON holding a
				// "child" array of objects with "code" and "path".
				BufferedReader input = new BufferedReader(
						new InputStreamReader(is));

				while ((string = input.readLine()) != null) {
					resultString += string;
				}
				input.close();
				// 获取Json对象
				JsonElement json = JsonMethed.getJsonElement(resultString);
				// 表情Json数组
				JsonObject jsonObject = JsonMethed.getJsonObject(json);
				JsonArray jsonArray = JsonMethed.getJsonArray(jsonObject
						.get("child"));
				FaceInfo faceInfo = null;
				faceInfoList.clear();
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.size(); i++) {
						jsonObject = JsonMethed.getJsonObject(jsonArray.get(i));
						faceInfo = new FaceInfo(JsonMethed.getJsonString(jsonObject
								.get("code")), JsonMethed
								.getJsonString(jsonObject
										.get("path")));
						faceInfoList.add(faceInfo);
					}
				}
				// Written only after a complete parse; if "child" is missing, an empty list is
				// stored, which the size check at the start treats as not loaded.
				MyConfig.faceInfoList = faceInfoList;
			} catch (Exception e) {
				// A missing asset or malformed JSON returns null and leaves any earlier cache
				// untouched.
				faceInfoList = null;
			}
		}
		return faceInfoList;
	}	

	/**
	 * @decrition 发贴.
	 * @param fid
	 * @param sortID
	 * @param title
	 * @param content
	 * @return
	 */
	public static String sendPost(int fid, int sortID, String title,
			String content) {
		String errorString = "";
		JsonElement picJsonelement = null; // 获取Json对象
		// Images are uploaded before the post, even when MyConfig.localImgUrl is empty, and the
		// upload's answer decides what happens next.
		String picListString = DataDispose.sendPicPost();
		JsonArray JsonArray_PicList = null;
		String picListString_new = "";
		try {
			// sendPicPost returns an exception's message on failure, which can be null, or the
			// server text, which can be empty; either case ends here with null before anything is
			// posted.
			if (picListString == null || picListString.equals("")) {
				return null;
			}
			picJsonelement = new JsonParser().parse(picListString);
			// A JSON object from the upload means an error; its "message" is wrapped in the same
			// {"result":"0","message":...} shape used for the other failures.
			if (picJsonelement.isJsonObject()) {
				errorString = picJsonelement.getAsJsonObject().get("message")
						.getAsString();
				return "{\"result\":\"0\",\"message\":\"" + errorString + "\"}";
			} else if (picJsonelement.isJsonArray()) {
				// 如果不是返回错误信息的对象,就是返回图片id的数组,说明图片上传成功了
				JsonArray_PicList = new JsonParser().parse(picListString)
						.getAsJsonArray();
				// The ids are joined with commas and no trailing comma, so [12, 15, 19] becomes
				// "12,15,19"; an empty array leaves "".
				for (int i = 0; i < JsonArray_PicList.size(); i++) {
					// 如果已经是最后一个元素了
					if (i == JsonArray_PicList.size() - 1) {
						picListString_new += JsonArray_PicList.get(i)
								.getAsString();
						break;
					}
					picListString_new += JsonArray_PicList.get(i)
							.getAsString() + ",";
				}
			}
		} catch (IllegalArgumentException e) {
			// Upload text that is not valid JSON is only logged; the method continues to the image
			// check below with no ids.
			e.printStackTrace();
		} catch (JsonParseException e) {
			e.printStackTrace();
		}

		// 有本地图片却没有取得图片id时,提示附件上传失败
		if ((JsonArray_PicList == null || picListString_new.equals(""))
				&& MyConfig.localImgUrl.size() > 0) {
			// Images were selected but no ids came back, so nothing is posted; with no local
			// images an empty aids field is sent instead.
			return "{\"result\":\"0\",\"message\":\"附件图片上传失败！\"}";
		}

		// The post carries the shared cookies and HttpContext, with author and verify taken from
		// MyConfig's logged-in values.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// 添加登陆状态Cookie
		httpClient.setCookieStore(ShareCookie.getCookie());
		MultipartEntity multi = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		// 实例化HTTP方法
		HttpPost httpRequest = new HttpPost(MyConfig.sendPostUrl);

		try {
			// Only the title and content parts are given an explicit UTF-8 charset; the other
			// string parts use StringBody's default.
			multi.addPart("fid", new StringBody(String.valueOf(fid)));
			multi.addPart("aids", new StringBody(picListString_new));
			multi.addPart("author", new StringBody(MyConfig.userName));
			multi.addPart("verify", new StringBody(MyConfig.userHash));
			multi.addPart("step", new StringBody("2"));
			multi.addPart("p_type", new StringBody(String.valueOf(sortID)));
			multi.addPart("action", new StringBody("new"));
			multi.addPart("cid", new StringBody("0"));
			// The paragraph tag added by the editor is removed from the title, both in raw form
			// and HTML-escaped.
			String strNewTitle = title.replaceAll("<p dir=ltr>", "");
			strNewTitle = strNewTitle.replaceAll("&lt;p dir=ltr&gt;", "");
			multi.addPart("atc_title", new StringBody(strNewTitle,
					Charset.forName("UTF-8")));
			// Content cleanup runs in this order: <u> tags removed, the paragraph tag removed in
			// both forms, &nbsp; turned into a space, <br> into a newline. So "a<br>b&nbsp;c"
			// becomes "a\nb c". The title variable is reused to hold the content.
			String strTempContent = content.replaceAll("<u>|</u>", "");
			strNewTitle = strTempContent.replaceAll("<p dir=ltr>", "");
			strNewTitle = strNewTitle.replaceAll("&lt;p dir=ltr&gt;", "");
			strNewTitle = strNewTitle.replaceAll("&nbsp;", " ");
			strNewTitle = strNewTitle.replaceAll("<br>", "\n");
			multi.addPart("atc_content",
					new StringBody(strNewTitle, Charset.forName("UTF-8")));

			httpRequest.setEntity(multi);
			HttpResponse httpResponse = httpClient.execute(httpRequest,
					ShareCookie.getHttpContext());
			// 取得HTTP response
			// 获取并打印服务器端响应字符串
			HttpEntity entity = httpResponse.getEntity();
			InputStream is = entity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			StringBuilder strBuilder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				strBuilder.append(line);
			}
			reader.close();
			httpClient.getConnectionManager().shutdown();
			// Returns the raw server text on success.
			return strBuilder.toString();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (Exception e) {
			// Every failure returns the exception's message, so callers get a plain string in the
			// same slot as a server reply.
			e.printStackTrace();
			return e.getMessage();
		}
	}

	/**
	 * @decrition 回贴.
	 * @param fid
	 * @param tid
	 * @param title
	 * @param content
	 * @return
	 */
	public static String replyPost(int fid, int tid, String title,
			String content) {
		// Same upload, id joining and text cleanup as sendPost, posting to the same URL but with
		// action "reply".
		String errorString = "";
		JsonElement picJsonelement = null; // 获取Json对象
		String picListString = DataDispose.sendPicPost();
		JsonArray JsonArray_PicList = null;
		String picListString_new = "";
		try {
			if (picListString == null || picListString.equals("")) {
				return null;
			}
			picJsonelement = new JsonParser().parse(picListString);
			if (picJsonelement.isJsonObject()) {
				errorString = picJsonelement.getAsJsonObject().get("message")
						.getAsString();
				return "{\"result\":\"0\",\"message\":\"" + errorString + "\"}";
			} else if (picJsonelement.isJsonArray()) {
				// 如果不是返回错误信息的对象,就是返回图片id的数组,说明图片上传成功了
				JsonArray_PicList = new JsonParser().parse(picListString)
						.getAsJsonArray();
				for (int i = 0; i < JsonArray_PicList.size(); i++) {
					// 如果已经是最后一个元素了
					if (i == JsonArray_PicList.size() - 1) {
						picListString_new += JsonArray_PicList.get(i)
								.getAsString();
						break;
					}
					picListString_new += JsonArray_PicList.get(i)
							.getAsString() + ",";
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (JsonParseException e) {
			e.printStackTrace();
		}

		// 有本地图片却没有取得图片id时,提示附件上传失败
		if ((JsonArray_PicList == null || picListString_new.equals(""))
				&& MyConfig.localImgUrl.size() > 0) {
			// Same rule as in sendPost: selected images with no returned ids stop the reply before
			// it is sent.
			return "{\"result\":\"0\",\"message\":\"附件图片上传失败！\"}";
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();
		// 添加登陆状态Cookie
		httpClient.setCookieStore(ShareCookie.getCookie());

		MultipartEntity multi = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		// 实例化HTTP方法
		HttpPost httpRequest = new HttpPost(MyConfig.sendPostUrl);

		try {
			multi.addPart("fid", new StringBody(String.valueOf(fid)));
			// tid names the thread being answered; unlike a new post there is no p_type part.
			multi.addPart("tid", new StringBody(String.valueOf(tid)));

			multi.addPart("aids", new StringBody(picListString_new));
			multi.addPart("author", new StringBody(MyConfig.userName));
			multi.addPart("verify", new StringBody(MyConfig.userHash));
			multi.addPart("step", new StringBody("2"));
			multi.addPart("action", new StringBody("reply"));
			multi.addPart("cid", new StringBody("0"));
			String strNewTitle = title.replaceAll("<p dir=ltr>", "");
			strNewTitle = strNewTitle.replaceAll("&lt;p dir=ltr&gt;", "");
			multi.addPart("atc_title", new StringBody(strNewTitle,
					Charset.forName("UTF-8")));
			String strTempContent = content.replaceAll("<u>|</u>", "");
			strNewTitle = strTempContent.replaceAll("<p dir=ltr>", "");
			strNewTitle = strNewTitle.replaceAll("&lt;p dir=ltr&gt;", "");
			strNewTitle = strNewTitle.replaceAll("&nbsp;", " ");
			strNewTitle = strNewTitle.replaceAll("<br>", "\n");
			multi.addPart("atc_content",
					new StringBody(strNewTitle, Charset.forName("UTF-8")));

			httpRequest.setEntity(multi);
			HttpResponse httpResponse = httpClient.execute(httpRequest,
					ShareCookie.getHttpContext());
			// 取得HTTP response
			// 获取并打印服务器端响应字符串
			HttpEntity entity = httpResponse.getEntity();
			InputStream is = entity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			StringBuilder strBuilder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				strBuilder.append(line);
			}
			reader.close();
			httpClient.getConnectionManager().shutdown();
			return strBuilder.toString();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	/**
	 * @decrition 上传本地图片附件.
	 * @return 服务器返回的字符串或错误信息
	 */
	public static String sendPicPost() {
		// Uses the shared cookies and HttpContext; the response is either an id array or an error
		// object, as sendPost and replyPost interpret it.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// 添加登陆状态Cookie
		httpClient.setCookieStore(ShareCookie.getCookie());
		// 实例化HTTP方法
		MultipartEntity multi = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		HttpPost httpRequest = new HttpPost(MyConfig.sendPicPostUrl);
		try {
			// attcount is the number of local images; with none, the request carries only attcount
			// and uid.
			String string = String.valueOf(MyConfig.localImgUrl.size());
			multi.addPart("attcount", new StringBody(string));
			string = String.valueOf(MyConfig.uid);
			multi.addPart("uid", new StringBody(string));

			File mFile;
			for (int i = 0; i < MyConfig.localImgUrl.size(); i++) {
				mFile = new File(MyConfig.localImgUrl.get(i));
				// A substring test on the lower-cased file name, so any name containing "gif" or
				// "jpg" passes; one failing file aborts the whole upload before anything is sent.
				if (!mFile.getName().toLowerCase().contains("gif")
						&& !mFile.getName().toLowerCase().contains("jpg")) {
					return "{\"result\":\"0\",\"message\":\"请选择正确文件格式（gif或jpg）！\"}";
				}
				// 500 * 1024 = 512000 bytes; a file of that size or larger aborts the upload.
				if (mFile.length() >= 500 * 1024)
					return "{\"result\":\"0\",\"message\":\"请确保单个文件大小小于500k！\"}";
				string = String.valueOf(i);
				// Parts are named attachment_0, attachment_1 and so on, in the order of
				// MyConfig.localImgUrl.
				multi.addPart("attachment_" + string, new FileBody(mFile));
			}
			httpRequest.setEntity(multi);
			HttpResponse httpResponse = httpClient.execute(httpRequest,
					ShareCookie.getHttpContext());
			// 取得HTTP response
			// 获取并打印服务器端响应字符串
			HttpEntity entity = httpResponse.getEntity();
			InputStream is = entity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			StringBuilder strBuilder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				strBuilder.append(line);
			}
			reader.close();
			httpClient.getConnectionManager().shutdown();
			return strBuilder.toString();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (IOException e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	/**
	 * @decrition 获取图片组相关Json数据，并解析到PhotoInfo中
	 * @param page
	 * @param prepage
	 * @return
	 */
	public static PhotoInfo getPhotoGroupInfo(String page, String prepage) {

		JsonObject jsonObject = null; // Json对象
		JsonObject jsonObject_imgList = null; // 一组的全部图片Json对象
		JsonObject jsonObject_imgSub = null; // 每张图片Json对象
		JsonArray jsonArray_photoGroup = null; // 图片相关Json数组
		JsonArray jsonArray_imgList = null; // 一组的全部图片Json数组
		JsonArray jsonArray_attachments = null; // 图片附件Json数组
		Photo photoinfo;
		SubPhoto subphotoinfo;
		PhotoInfo photoInfo = null;

		String string = "";
		// The URL comes from page and prepage through MyConfig.
		String url = MyConfig.requestPhotoGroupUrl(page, prepage);

		jsonObject = getJsonObject(url);
		// 判断Json字符串
		if (jsonObject == null) {
			return null;
		} else {
			photoInfo = new PhotoInfo();
			try {
				int curPage = jsonObject.get("page").getAsJsonArray().get(1)
						.getAsInt();
				int topic = jsonObject.get("page").getAsJsonArray().get(2)
						.getAsInt();
				int perPage = jsonObject.get("page").getAsJsonArray().get(0)
						.getAsInt();
				photoInfo.getPage().setCurPage(curPage);
				photoInfo.getPage().setPerPage(perPage);
				photoInfo.getPage().setTopic(topic);
			} catch (JsonParseException e) {

			} catch (Exception e) {

			}

			// "list" is an array of groups, each itself an array of photo entries; every entry
			// becomes one Photo, and all are flattened into one list in order.
			jsonArray_photoGroup = JsonMethed.getJsonArray(jsonObject
					.get("list"));
			if (jsonArray_photoGroup != null) {
				for (int i = 0; i < jsonArray_photoGroup.size(); i++) {
					// 找到多组中的某组
					jsonArray_imgList = JsonMethed
							.getJsonArray(jsonArray_photoGroup.get(i));

					for (int j = 0; j < jsonArray_imgList.size(); j++) {
						photoinfo = new Photo();
						jsonObject_imgList = JsonMethed
								.getJsonObject(jsonArray_imgList.get(j));
						try {
							string = JsonMethed
									.getJsonString(jsonObject_imgList
											.get("tid"));
							photoinfo.setId(string);

						} catch (Exception e) {

						}
						try {
							string = JsonMethed
									.getJsonString(jsonObject_imgList
											.get("title"));
							photoinfo.setTitle(string);

						} catch (Exception e) {

						}

						// Each attachment becomes a SubPhoto whose desc, url and aid are each read
						// in their own try.
						jsonArray_attachments = JsonMethed
								.getJsonArray(jsonObject_imgList
										.get("attachments"));
						if (jsonArray_attachments != null) {
							for (int k = 0; k < jsonArray_attachments.size(); k++) {
								// 得到组中的一个对象
								jsonObject_imgSub = JsonMethed
										.getJsonObject(jsonArray_attachments
												.get(k));

								// 存储具体图片信息到类中
								subphotoinfo = new SubPhoto();
								try {
									string = JsonMethed
											.getJsonString(jsonObject_imgSub
													.get("desc"));
									subphotoinfo.setDesc(string);

								} catch (Exception e) {

								}

								try {
									string = JsonMethed
											.getJsonString(jsonObject_imgSub
													.get("url"));
									subphotoinfo.setUrl(string);

								} catch (Exception e) {

								}

								try {
									string = JsonMethed
											.getJsonString(jsonObject_imgSub
													.get("aid"));
									subphotoinfo.setAid(string);

								} catch (Exception e) {

								}

								// 加入取得的组中的某个图片
								photoinfo.getPhotoList().add(subphotoinfo);
							}
							// 取首图做为每组的题图
							if (photoinfo.getPhotoList() != null
									&& photoinfo.getPhotoList().size() != 0)
								photoinfo.setTitlePic(photoinfo.getPhotoList()
										.get(0).getUrl());
						}
						// The photo is added whether or not it had attachments; without any, no
						// title picture is set.
						photoInfo.getPhotoList().add(photoinfo);
					}
				}
			}
		}
		return photoInfo;
	}

	/**
	 * @descrition 获取头条内容.
	 * @param type
	 * @param page
	 * @return
	 */
	public static HandlinesInfo getHandlinesInfo(String page, int type) {
		// Makes two requests, one for the picture strip and one for the paged list; either
		// returning no object or no "list" array gives null.
		HandlinesInfo handlinesInfo = null;
		JsonObject jsonObjectimg = null; // Json对象
		JsonObject jsonObjectlist = null; // Json对象
		JsonObject jsonObject_list_img = null;
		JsonObject jsonObject_list_list = null;
		JsonArray jsonArray_img_list = null; // Json数组
		JsonArray jsonArray_list_list = null; // Json数组
		String img = "";
		String descrip = "";

		String url_pic = MyConfig.requestHandlinesPicUrl(type);
		String url_2 = MyConfig.requestHandlinesListUrl(type, page);

		jsonObjectimg = getJsonObject(url_pic);
		jsonObjectlist = getJsonObject(url_2);
		if (jsonObjectimg == null || jsonObjectlist == null)
			return null;
		else {
			handlinesInfo = new HandlinesInfo();
			jsonArray_img_list = JsonMethed.getJsonArray(jsonObjectimg
					.get("list"));
			jsonArray_list_list = JsonMethed.getJsonArray(jsonObjectlist
					.get("list"));
		}
		// 判断Json字符串
		if (jsonObjectimg == null || jsonArray_img_list == null
				|| jsonObjectlist == null || jsonArray_list_list == null) {
			return null;
		}

		// A "result" of 0 in either response returns null; a missing or unreadable result is
		// ignored and parsing continues.
		try {
			if (JsonMethed.getJsonInt(jsonObjectimg.get("result")) == 0) {
				return null;
			}
			if (JsonMethed.getJsonInt(jsonObjectlist.get("result")) == 0) {
				return null;
			}
		} catch (JsonParseException e) {

		} catch (Exception e) {

		}

		// 获取头条图片列表
		if (jsonArray_img_list != null) {
			for (int i = 0; i < jsonArray_img_list.size(); i++) {

				jsonObject_list_img = JsonMethed
						.getJsonObject(jsonArray_img_list.get(i));
				// Picture entries keep descrip as "" because it is only filled in the list loop
				// that follows; fid is set to "" on every entry.
				img = JsonMethed.getJsonString(jsonObject_list_img.get("img"));
				String author = JsonMethed.getJsonString(jsonObject_list_img
						.get("author"));
				String url = JsonMethed.getJsonString(jsonObject_list_img
						.get("url"));
				String title = JsonMethed.getJsonString(jsonObject_list_img
						.get("title"));
				String tid = JsonMethed.getJsonString(jsonObject_list_img
						.get("tid"));
				// Paging comes from the list response even for picture entries: index 1 is the
				// current page, index 2 is stored as replies, index 0 is the page size, and every
				// entry gets the same values.
				int curPage = JsonMethed.getJsonInt(JsonMethed.getJsonArray(
						jsonObjectlist.get("page")).get(1));
				int topic = JsonMethed.getJsonInt(JsonMethed.getJsonArray(
						jsonObjectlist.get("page")).get(2));
				int perPage = JsonMethed.getJsonInt(JsonMethed.getJsonArray(
						jsonObjectlist.get("page")).get(0));
				// 把图片列表中每个元素解析并加入到成员内
				HandlinesBasicInfo handlinesBasicInfo = new HandlinesBasicInfo();
				handlinesBasicInfo.setCurPage(curPage);
				handlinesBasicInfo.setPerPage(perPage);
				handlinesBasicInfo.setReplies(topic);
				handlinesBasicInfo.setAuthor(author);
				handlinesBasicInfo.setImg(img);
				handlinesBasicInfo.setUrl(url);
				handlinesBasicInfo.setTitle(title);
				handlinesBasicInfo.setTid(tid);
				handlinesBasicInfo.setFid("");
				handlinesBasicInfo.setDescrip(descrip);
				handlinesInfo.getHandlinesImg().add(handlinesBasicInfo);
			}
		}

		// 获取头条列表
		if (jsonArray_list_list != null) {
			for (int i = 0; i < jsonArray_list_list.size(); i++) {

				jsonObject_list_list = JsonMethed
						.getJsonObject(jsonArray_list_list.get(i));
				int curPage = JsonMethed.getJsonInt(JsonMethed.getJsonArray(
						jsonObjectlist.get("page")).get(1));
				int topic = JsonMethed.getJsonInt(JsonMethed.getJsonArray(
						jsonObjectlist.get("page")).get(2));
				int perPage = JsonMethed.getJsonInt(JsonMethed.getJsonArray(
						jsonObjectlist.get("page")).get(0));
				// 把列表中每个元素解析并加入到成员内
				HandlinesBasicInfo handlinesBasicInfo = new HandlinesBasicInfo();
				handlinesBasicInfo.setCurPage(curPage);
				handlinesBasicInfo.setPerPage(perPage);
				handlinesBasicInfo.setReplies(topic);

				// List entries read the same fields as picture entries plus descrip.
				img = JsonMethed.getJsonString(jsonObject_list_list.get("img"));
				String author = JsonMethed
						.getJsonString(jsonObject_list_list.get("author"));
				String url = JsonMethed.getJsonString(jsonObject_list_list
						.get("url"));
				String title = JsonMethed.getJsonString(jsonObject_list_list
						.get("title"));
				String tid = JsonMethed.getJsonString(jsonObject_list_list
						.get("tid"));
				descrip = JsonMethed.getJsonString(jsonObject_list_list
						.get("descrip"));

				handlinesBasicInfo.setAuthor(author);
				handlinesBasicInfo.setImg(img);
				handlinesBasicInfo.setUrl(url);
				handlinesBasicInfo.setTitle(title);
				handlinesBasicInfo.setTid(tid);
				handlinesBasicInfo.setFid("");
				handlinesBasicInfo.setDescrip(descrip);
				handlinesInfo.getHandlinesList().add(handlinesBasicInfo);
			}
		}
		return handlinesInfo;
	}

	/**
	 * 注册
	 * 
	 * @param userName
	 * @param pwd
	 * @param confirmpwd
	 * @param email
	 * @return
	 */
	public static String registerAccount(String userName, String pwd,
			String confirmpwd, String email) {
		// Sent without cookies and without storing any (islogin false); pwpwd2 carries the
		// confirmation, and the raw response is returned.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pwuser", userName));
		params.add(new BasicNameValuePair("pwpwd", pwd));
		params.add(new BasicNameValuePair("pwpwd2", confirmpwd));
		params.add(new BasicNameValuePair("email", email));

		String result = getPostResult(MyConfig.registerUrl, params, false);
		return result;
	}
}

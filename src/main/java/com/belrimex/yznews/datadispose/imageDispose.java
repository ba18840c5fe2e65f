/*
 * Loads remote images into ImageViews and HTML TextViews, caching downloads as files under the
 * image cache directories and reading them back on later calls. Most loaders build a cache path
 * from the URL, show a placeholder, decode the cached file when it exists, and otherwise queue a
 * download on the shared threadPool; the worker calls an ImgGetSave overload and posts a Boolean
 * to a Handler created on the calling thread, whose handleMessage decodes the saved file there.
 * The requestingImgUrl map, shared by all workers, marks URLs being downloaded so a second request
 * for the same URL returns false instead of downloading twice. Because the pool's queue is
 * unbounded, at most two tasks run at once and the rest wait. getTextImg and finalGetDrawable work
 * as a pair for Html.fromHtml: the first returns a placeholder and starts a download, then
 * re-renders the text so the second picks up the cached file.
 */
package com.belrimex.yznews.datadispose;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.main.ExitApplication;
import com.belrimex.yznews.main.R;
import com.belrimex.yznews.util.FileUtils;
import com.belrimex.yznews.util.Methods;
import com.belrimex.yznews.util.SystemMemoryUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*******************************************************************************
 * 图片加载处理
 */
public class imageDispose {

	// 固定大小的线程池
	public static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(2, 10,
			6, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	//图片正在请求的URL集合
	public static Map<String, Object> requestingImgUrl = Collections.synchronizedMap(new HashMap<String, Object>());
	// 图片宽度
	public static int default_width = MyConfig.screenUtils.getDefault_Width();
	// 图片高度
	public static int default_height = MyConfig.screenUtils.getDefault_Height();

	/*******************************************************************************
	 * 判断本地是否存在此图片
	 */
	public static boolean isImgExisted(String urlString) {
		boolean isExist = false;
		String fileName = urlString.substring(urlString.lastIndexOf('/') + 1);
		String fileDir = MyConstants.CACHE_IMG_PATH;
		String filePath = fileDir + fileName;
		if (FileUtils.isHasSDCard()) {
			File file = new File(filePath);
			if (file.exists()) {
				isExist = true;
			}
		}
		return isExist;
	}

	/*******************************************************************************
	 * 保存图片到相册文件夹下
	 */
	public static boolean saveImgToPhoto(String urlString) {
		// Copies the cached file named by the URL's last path segment into the save directory.
		// Returns false when there is no SD card or the image was never cached; otherwise the
		// result is whatever Methods.copyfile reports.
		boolean isCopyed = false;
		String fileName = urlString.substring(urlString.lastIndexOf('/') + 1);
		String fileDir = MyConstants.CACHE_IMG_PATH;
		if (FileUtils.isHasSDCard()) {
			String filePath = fileDir + fileName;
			File file = new File(filePath);
			if (file.exists()) {
				String newfileDir = MyConstants.CACHE_SAVE_IMG_PATH;
				String newfilePath = newfileDir + fileName;
				File newfile = new File(newfilePath);
				// The save directory may not exist yet; creating its parents first lets the copy
				// open the destination file.
				if (!(newfile.getParentFile().exists())) {
					newfile.getParentFile().mkdirs();
				}
				isCopyed = Methods.copyfile(file, newfile);
			}
		}
		return isCopyed;
	}

	/*******************************************************************************
	 * 加载并处理图片
	 */
	public static void loadDrawable(final String urlString,
			final ImageView imageView, final int defaultDrawable) {
		String fileName = "";
		// Replacing the whole string as its own target yields the sized URL from
		// MyConfig.requestImageUrl, built from the sizes read once at class load.
		String newurlString = urlString.replace(urlString,MyConfig.requestImageUrl(default_width, default_height, urlString));
		fileName += newurlString.replaceAll("[/|&|?|:|%]+", "_");
		final String fileDir = MyConstants.CACHE_IMG_PATH;
		final String filePath = fileDir + fileName;
		// The placeholder is set first, so the view shows it while a download runs and keeps it
		// when nothing can be decoded.
		imageView.setImageResource(defaultDrawable);
		// 判断SD卡是否存在
		if (FileUtils.isHasSDCard()) {
			File file = new File(filePath);
			// 判断文件是否存在或者是否超出内存限制范围，如果存在则拿出来去显示
			if (file.exists()) {
				// Free memory is compared with the file's size on disk as a rough guard before
				// decoding. When the file exists but fails this or the isImage check, the
				// placeholder stays and no new download is started.
				if (Methods.isImage(filePath) && SystemMemoryUtil.getAvailMemory(ExitApplication.getInstance().getApplicationContext()) > file.length()) {
					Bitmap bitmap = BitmapFactory.decodeFile(filePath);
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			} else {
				// 下载该文件，下载完成后回调
				final Handler handler = new Handler() {
					public void handleMessage(Message message) {
						// message.obj is the Boolean the worker posts: true only when ImgGetSave
						// saved the file. False also comes back when the URL was already being
						// fetched by another call, in which case this view keeps its placeholder.
						boolean state = (Boolean) message.obj;
						// 当回调成功之后，实现从本地拿出显示图片
						if (state) {
							Bitmap bitmap = null;
							try {
								// The file is read back from disk rather than passed in the
								// message, so decoding happens on the handler's thread after
								// ImgGetSave's rename has made it visible under filePath.
								bitmap = BitmapFactory.decodeFile(filePath);
							} catch (Exception e) {
							}
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					}
				};
				// The worker passes the caller's URL and the same default sizes, so ImgGetSave
				// builds the same sized request and the saved file lands at filePath.
				threadPool.execute(new Runnable() {
					@Override
					public void run() {
						Message message;
						if(ImgGetSave(urlString, filePath, default_width, default_height)){
							// 通知
							message = handler.obtainMessage(0,true);
						}else{
							// 通知
							message = handler.obtainMessage(0,false);
						}
						handler.sendMessage(message);
					}
				});
			}
		}
	}
	/*******************************************************************************
	 * 按照指定尺寸返回图片
	 */
	public static void loadDrawable(final String urlString,
			final ImageView imageView, final int defaultDrawable,
			final int width, final int height) {
		// Same flow as the three-argument loadDrawable, but the caller's width and height choose
		// both the request URL and the cache file name, so one image at two sizes is cached twice.
		imageView.setImageResource(defaultDrawable);
		String fileName = "";
		imageView.setImageResource(defaultDrawable);
		// An empty URL leaves only the placeholder: nothing is looked up or downloaded.
		if (!urlString.equals("")) {
			String newurlString = urlString.replace(urlString,MyConfig.requestImageUrl(width, height,urlString));
			fileName += newurlString.replaceAll("[/|&|?|:|%]+", "_");
			String fileDir = MyConstants.CACHE_IMG_PATH;
			final String filePath = fileDir + fileName;
			if (FileUtils.isHasSDCard()) {
				File file = new File(filePath);
				if (file.exists()) { // 判断文件是否存在或者是否超出内存限制范围，如果存在则拿出来去显示
					if (Methods.isImage(filePath)&& SystemMemoryUtil.getAvailMemory(ExitApplication.getInstance().getApplicationContext()) > file.length()) {
						Bitmap bitmap = BitmapFactory.decodeFile(filePath);
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						}
					}
				} else {
					// 下载该文件
					final Handler handler = new Handler() {
						public void handleMessage(Message message) {
							boolean state = (Boolean) message.obj;
							if (state) {
								// 当回调成功之后，实现从本地拿出显示图片
								Bitmap bitmap = null;
								try {
									bitmap = BitmapFactory
											.decodeFile(filePath);
								} catch (Exception e) {
								}
								if (bitmap != null) {
									imageView.setImageBitmap(bitmap);
								}
							}
						}
					};
					threadPool.execute(new Runnable() {
						@Override
						public void run() {
							Message message;
							// The caller's width and height go into both the request URL and the
							// cache file name, so they must match those of filePath above.
							if(ImgGetSave(urlString,filePath,width,height)){
								// 通知
								message = handler.obtainMessage(0,true);
							}else{
								// 通知
								message = handler.obtainMessage(0,false);
							}
							handler.sendMessage(message);
						}
					});
				}
			}
		}
	}
	/*******************************************************************************
	 * 获取文本处理后的Drawable图片
	 */
	public static Drawable getTextImg(final Context c,final String urlString,
			final TextView textView, final String contentString)
			throws IOException {
		// Returns a drawable at once for use inside an image getter and, when the image is not
		// cached yet, starts a download whose handler re-renders contentString into textView. Face
		// images (URLs containing FACE_IMG_CONTAIN_PATH) and other images use different cache
		// paths, sizes and download overloads.
		String fileDir = "";
		String fileName_new = "";
		// fileName_old is the URL's last segment and fileName_new the flattened sized name; face
		// files keep the URL's directory part but swap the old name for the new one, while other
		// images are cached under the bare old name.
		String fileName_old = urlString.substring(urlString.lastIndexOf('/') + 1);
		String newurlString = urlString.replace(urlString,MyConfig.requestImageUrl(default_width, default_height,urlString));
		fileName_new += newurlString.replaceAll("[/|&|?|:|%]+", "_");
		Drawable drawable = c.getResources().getDrawable(R.drawable.defaultface);
		// 加载表情
		if (urlString.toLowerCase().contains(MyConstants.FACE_IMG_CONTAIN_PATH)) {
			String rexString = "/\\w*/\\w*\\.GIF|/\\w*/\\w*\\.gif";
			Pattern pattern = Pattern.compile(rexString);
			Matcher matcher = pattern.matcher(urlString);
			if (matcher.find()) {
				fileDir = matcher.group();
			}
			String filePath = MyConstants.CACHE_FACE_IMG_PATH + fileDir;
			filePath.replace(fileName_old, "");
			// In the example the path now ends in "/face/" followed by the flattened sized URL,
			// the same name finalGetDrawable builds for this face.
			filePath = filePath.replace(fileName_old, fileName_new);
			// A final copy is needed because the anonymous Runnable below captures it.
			final String filePath_ = filePath;
			if (FileUtils.isHasSDCard()) {
				File file = new File(filePath_);
				if (file.exists()) {
					if (Methods.isImage(filePath_)&& SystemMemoryUtil.getAvailMemory(ExitApplication.getInstance().getApplicationContext()) > file.length()) {
						drawable = Drawable.createFromPath(filePath);
						if (drawable != null) {
							// Faces get a square of DEFAULT_FACE_WIDTH on each side, whatever
							// their own size.
							drawable.setBounds(0, 0, MyConstants.DEFAULT_FACE_WIDTH, MyConstants.DEFAULT_FACE_WIDTH);
						}
					}
					// A cached face returns here and never reaches the intrinsic-size bounds set
					// at the end of the method.
					return drawable;
				}else{
					// 下载该文件
					final Handler handler = new Handler() {
						// On success the whole HTML is parsed again, and each image tag goes
						// through finalGetDrawable, which now finds this face in the cache. The
						// null checks skip the re-render when any captured argument is missing.
						public void handleMessage(Message message) {
							boolean state = (Boolean) message.obj;
							if (state && textView!=null && c!=null && contentString !=null) {
							textView.setText(Html.fromHtml(contentString,new Html.ImageGetter()  
	                        {  
	                            @Override  
	                            public Drawable getDrawable(String source) {  
	                            Drawable drawable = finalGetDrawable(c, source); 
	                            if(drawable!=null){
					                drawable.setBounds(0, 0, MyConstants.DEFAULT_FACE_WIDTH,MyConstants.DEFAULT_FACE_WIDTH);
	                            }
								return drawable;
								}  
							},null));
							}
						}
					};
					threadPool.execute(new Runnable() {
						@Override
						public void run() {
							Message message;
							// Faces are downloaded at the default sizes, the same sizes used to
							// build fileName_new, so the saved file lands at filePath_.
							if(ImgGetSave(urlString,filePath_,default_width, default_height)){
								// 通知
								message = handler.obtainMessage(0,true);
							}else{
								// 通知
								message = handler.obtainMessage(0,false);
							}
							handler.sendMessage(message);
						}
					});
				}
			}
		} else{
			// When MyConfig.image_show is false, non-face images become a transparent drawable and
			// nothing is loaded.
			if(MyConfig.image_show){
			    drawable = c.getResources().getDrawable(R.drawable.defalut_img_small);
				fileDir = MyConstants.CACHE_IMG_PATH;
				// Non-face images are cached under the bare last segment, the name that
				// finalGetDrawable's non-face branch and isImgExisted look for.
				String filePath = fileDir + fileName_old;
				final String filePath_ = filePath;
				if (FileUtils.isHasSDCard()) {
					File file = new File(filePath_);
					if (file.exists()) {
						if (Methods.isImage(filePath_)&& SystemMemoryUtil.getAvailMemory(ExitApplication.getInstance().getApplicationContext()) > file.length()) {
							drawable = Drawable.createFromPath(filePath);
							// Bounds are the default width and height from the screen utility, not
							// the image's own size.
							drawable.setBounds(0, 0, MyConfig.screenUtils.getDefault_Width(), MyConfig.screenUtils.getDefault_Height());
						}
						return drawable;
					}else{
						final Handler handler = new Handler() {
							public void handleMessage(Message message) {
								boolean state = (Boolean) message.obj;
									if (state && textView!=null && c!=null && contentString !=null) {
										textView.setText(Html.fromHtml(contentString,new Html.ImageGetter()  
				                        {  
				                            @Override  
				                            public Drawable getDrawable(String source) {  
				                            // Each image finalGetDrawable returns then gets the
				                            // default bounds, overriding the ones it set itself.
				                            Drawable drawable = finalGetDrawable(c, source); 
							                drawable.setBounds(0, 0, MyConfig.screenUtils.getDefault_Width(), MyConfig.screenUtils.getDefault_Height());
											return drawable;
											}  
										},null));
								}
							}
						};
						threadPool.execute(new Runnable() {
							@Override
							public void run() {
								Message message;
								// The two-argument overload requests a width-only URL but still
								// saves under the bare name held in filePath_.
								if(ImgGetSave(urlString,filePath_)){
									// 通知
									message = handler.obtainMessage(0,true);
								}else{
									// 通知
									message = handler.obtainMessage(0,false);
								}
								handler.sendMessage(message);
							}
						});
					}
				}
			}else{
				drawable = c.getResources().getDrawable(R.drawable.bg_transparent);
				return drawable;
			}
		}
		// Reached when a download was started or there is no SD card; the placeholder gets its own
		// intrinsic size as bounds.
		if(drawable!=null){
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
		}
		return drawable;
	}
	/*******************************************************************************
	 * 将图片转成Drawable
	 */
	public static  Drawable finalGetDrawable(final Context c,String urlString){
		// Builds a drawable synchronously from the cache, for image getters such as the one
		// getTextImg installs. A face missing from the cache is fetched over the network on the
		// calling thread; any other image missing from the cache comes back as the defalut_img_big
		// placeholder with no download started.
		String fileDir = "";
		String fileName = urlString.substring(urlString.lastIndexOf('/') + 1);
		Drawable drawable;
		// 加载表情
		if (urlString.toLowerCase().contains(MyConstants.FACE_IMG_CONTAIN_PATH)) {
			drawable = c.getResources().getDrawable(R.drawable.defaultface);
			// Same last-two-segments pattern as getTextImg, so both derive the same face directory
			// from one URL.
			String rexString = "/\\w*/\\w*\\.GIF|/\\w*/\\w*\\.gif";
			Pattern pattern = Pattern.compile(rexString);
			Matcher matcher = pattern.matcher(urlString);
			if (matcher.find()) {
				fileDir = matcher.group();
			}
			String filePath = MyConstants.CACHE_FACE_IMG_PATH + fileDir;
			// Looks up the flattened sized name that getTextImg saves the face under.
			filePath = filePath.replace(fileName, MyConfig.requestImageUrl(default_width, default_height, urlString)
					.replaceAll("[/|&|?|:|%]+", "_"));
			if (FileUtils.isHasSDCard()) {
				File file = new File(filePath);
				if (file.exists()) {
					if (Methods.isImage(filePath)&& SystemMemoryUtil.getAvailMemory(ExitApplication.getInstance().getApplicationContext()) > file.length()) {
						drawable = Drawable.createFromPath(filePath);
						// Cached faces are scaled by the screen's scaled density: a 24 by 24 face
						// at density 2 gets bounds of 48 by 48.
						drawable.setBounds(
								0,
								0,
								(int) (drawable.getIntrinsicWidth() * MyConfig.screenUtils.getScaledDensity()),
								(int) (drawable.getIntrinsicHeight() * MyConfig.screenUtils.getScaledDensity()));
					}
					// A cached face is returned as it is; only a missing one is fetched.
					return drawable;
				}
			}
			// Reached when the face file is missing or there is no SD card. The stream is
			// requested at DEFAULT_FACE_WIDTH and is not written to the cache here.
			InputStream is = getImgInputStreamFromNet(urlString,MyConstants.DEFAULT_FACE_WIDTH);
			// 通过数据流获得图像
			drawable = Drawable.createFromStream(is, urlString);
		}else{
			drawable = c.getResources().getDrawable(R.drawable.defalut_img_big);
			fileDir = MyConstants.CACHE_IMG_PATH;
			String filePath = fileDir + fileName;
			if (FileUtils.isHasSDCard()) {
				File file = new File(filePath);
				if (file.exists()) {
					if (Methods.isImage(filePath)&& SystemMemoryUtil.getAvailMemory(ExitApplication.getInstance().getApplicationContext()) > file.length()) {
						drawable = Drawable.createFromPath(filePath);
						// The width limit is a fixed fraction of the screen width. An image whose
						// density-scaled width exceeds it is shrunk to the limit with its aspect
						// ratio kept; otherwise it is only scaled by density.
						int width = (int) (MyConfig.screenUtils.getWidth() * 0.9166666666666666);
						if (drawable.getIntrinsicWidth() * MyConfig.screenUtils.getScaledDensity() > width) {
							// Height comes from the unscaled intrinsic sizes: with a limit of 660
							// and a 400 by 300 image at density 2, 800 exceeds 660 and the height
							// is 660 * 300 / 400 = 495. A 300 by 200 image at that density stays
							// at 600 by 400.
							int height = (int) ((float) width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
							drawable.setBounds(0, 0, width, height);
						} else {
							drawable.setBounds(
									0,
									0,
									(int) (drawable.getIntrinsicWidth() * MyConfig.screenUtils.getScaledDensity()),
									(int) (drawable.getIntrinsicHeight() * MyConfig.screenUtils.getScaledDensity()));
						}
					}
				}
			}
		}
		return drawable;
	}
	/*******************************************************************************
	 * 下载服务器图片
	 */
	public static Boolean ImgGetSave(String urlString, String pathString) {
		// If the URL is already in the map, another thread is downloading it. This call skips the
		// download and returns false. Map and check are shared by the pool's threads, so the
		// check and the marking are one step on a synchronized map.
		if(requestingImgUrl.put(urlString, urlString) == null){//先判断是否已经请求此url，并记下此url
		// Only a width goes into this request URL, a fixed fraction of the screen width;
		// pathString is used exactly as the caller gives it.
		try {
			int width = (int) (MyConfig.screenUtils.getWidth() * 0.9166666666666666);
			String newurlString = urlString.replace(urlString, MyConfig.requestImageUrl(width, urlString));
			URL url_ = new URL(newurlString);
			HttpURLConnection conn_ = (HttpURLConnection) url_.openConnection();
			conn_.setConnectTimeout(30000);
			int cod_ = conn_.getResponseCode();
			if (cod_ == HttpURLConnection.HTTP_OK) {
				InputStream inStream = conn_.getInputStream();
				if (FileUtils.isHasSDCard()) {
					// The nomedia directory is created if absent before the image is written.
					File file = new File(MyConfig.nomedia_path);
					if (!file.exists()) {
						file.mkdirs();
					}
					// The body goes to pathString plus ".dat" and is renamed only after the copy
					// finishes, so a half-written file never appears under pathString, which the
					// loaders test with exists() to choose between decoding and downloading.
					File tmpfile = new File(pathString + ".dat");
					if (!(tmpfile.getParentFile().exists())) {
						tmpfile.getParentFile().mkdirs();
					}
					FileOutputStream outStream = new FileOutputStream(tmpfile);
					// 存储为文件，后缀名为dat
					if (outStream.equals("")) {
						if(requestingImgUrl.containsKey(urlString)){
							requestingImgUrl.remove(urlString);
						}
						return false;
					}
					// Copies in 1 KB chunks until read() returns -1 at the end of the stream.
					byte[] buffer = new byte[1024];
					int len;
					while ((len = inStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, len);
					}
					outStream.flush();
					outStream.close();
					inStream.close();
					tmpfile.renameTo(new File(pathString));
					// Removing the marker lets a later call download this URL again, for example
					// after the cached file has been deleted.
					requestingImgUrl.remove(urlString);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a malformed URL, a timeout or a write error, clears the marker
			// so the URL is not left marked as in flight, and reports false.
			if(requestingImgUrl.containsKey(urlString)){
				requestingImgUrl.remove(urlString);
			}
			return false;
		}
		// Reached when the status was not 200 or there is no SD card: this call's own marker is
		// removed. A URL already being fetched keeps its marker.
		if(requestingImgUrl.containsKey(urlString)){
			requestingImgUrl.remove(urlString);
		}
		}
		// Also the result when another call already had this URL in flight.
		return false;
	}
	/*******************************************************************************
	 * 下载服务器图片
	 */
	public static Boolean ImgGetSave(String urlString,String pathString,int width, int height) {
		// Same steps as the two-argument overload, but the caller's width and height shape the
		// request URL; the loaders pass the same sizes they used to name pathString.
		if(requestingImgUrl.put(urlString, urlString) == null){//先判断是否已经请求此url，并记下此url
			try {
				String newurlString = urlString.replace(urlString, MyConfig.requestImageUrl(width, height,urlString));
				URL url_ = new URL(newurlString);
				HttpURLConnection conn_ = (HttpURLConnection) url_.openConnection();
				conn_.setConnectTimeout(30000);
				int cod_ = conn_.getResponseCode();
				if (cod_ == HttpURLConnection.HTTP_OK) {
					InputStream inStream = conn_.getInputStream();
					if (FileUtils.isHasSDCard()) {
						File file = new File(MyConfig.nomedia_path);
						if (!file.exists()) {
							file.mkdirs();
						}
						File tmpfile = new File(pathString + ".dat");
						if (!(tmpfile.getParentFile().exists())) {
							tmpfile.getParentFile().mkdirs();
						}
						FileOutputStream outStream = new FileOutputStream(tmpfile);
						// 存储为文件，后缀名为dat
						if (outStream.equals("")) {
							if(requestingImgUrl.containsKey(urlString)){
								requestingImgUrl.remove(urlString);
							}
							return false;
						}
						byte[] buffer = new byte[1024];
						int len;
						while ((len = inStream.read(buffer)) != -1) {
							outStream.write(buffer, 0, len);
						}
						outStream.flush();
						outStream.close();
						inStream.close();
						tmpfile.renameTo(new File(pathString));
						requestingImgUrl.remove(urlString);
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(requestingImgUrl.containsKey(urlString)){
					requestingImgUrl.remove(urlString);
				}
				return false;
			}
			// Only this call's own marker is removed; a URL already being fetched keeps its marker.
			if(requestingImgUrl.containsKey(urlString)){
				requestingImgUrl.remove(urlString);
			}
		}
		return false;
	}
	
	/*******************************************************************************
	 * 展示画廊
	 */
	@SuppressWarnings("deprecation")
	public static void loadGarlleyView(final  String urlString, final ImageView imageView,
			final int defaultDrawable,final int width) {
		// Gallery images are cached under the bare last segment of the URL and downloaded through
		// the two-argument ImgGetSave, which requests a width-only URL.
		String fileName = urlString.substring(urlString.lastIndexOf('/') + 1);
		String fileDir = MyConstants.CACHE_IMG_PATH;
		final String filePath = fileDir + fileName;
		imageView.setImageResource(defaultDrawable);
		if (FileUtils.isHasSDCard()) {
			File file = new File(filePath);
			// This branch needs both an existing file and free memory above its size. Otherwise
			// the file is downloaded, which needs the SD card to save it.
			if (file.exists()&& SystemMemoryUtil.getAvailMemory(ExitApplication.getInstance().getApplicationContext()) > file.length()) {
					imageView.requestFocus();
					try {
						// The first decode fills outWidth with the stored width; the same options
						// object then carries inSampleSize into the second decode.
						final BitmapFactory.Options options = new BitmapFactory.Options();
						BitmapFactory.decodeFile(filePath, options);
							int bmpwidth = options.outWidth;
							if (bmpwidth > width) {
								// f compares the target width, adjusted by screen width, with the
								// stored width, and inSampleSize is roughly the ceiling of 1/f.
								// With a 720-pixel screen, width 300 and a 1500-pixel image, f =
								// 720 / 480 * 300 / 1500 = 0.3 and 1 / 0.3 + 0.9999 truncates to
								// 4. The decoder rounds a value that is not a power of two down to
								// one.
								float f = MyConfig.screenUtils.getWidth() / 480.0f * width / bmpwidth;
								options.inSampleSize = (int) (1.0f / f + 0.9999);
								Bitmap bm = BitmapFactory.decodeFile(filePath, options);
								if (bm != null) {
									imageView.setImageBitmap(bm);
								} else {
									imageView.setImageResource(defaultDrawable);
								}
							} else {
								// Images no wider than width decode at full size, since
								// inSampleSize keeps its default.
								Bitmap bm = BitmapFactory.decodeFile(filePath, options);
								if (bm != null) {
									imageView.setImageBitmap(bm);
								} else {
									imageView.setImageResource(defaultDrawable);
								}
							}
					}catch (Exception e) {
						imageView.setImageResource(defaultDrawable);
						// A file that throws while decoding is deleted, so the next call for this
						// URL downloads it again.
						file.delete();
					}
				}else{
			// 下载该文件
			final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					// Runs on the calling thread once the worker reports; a false result,
					// including a URL already in flight, leaves the placeholder.
					boolean state = (Boolean) message.obj;
					if (state) {
						final BitmapFactory.Options options = new BitmapFactory.Options();
						BitmapFactory.decodeFile(
								filePath, options);
						int bmpwidth = options.outWidth;
						if (bmpwidth > width) {
							float f = MyConfig.screenUtils.getWidth()
									/ 480.0f
									* width / bmpwidth;
							// Same sampling rule as for the cached file, applied once the download is done.
							options.inSampleSize = (int) (1.0f / f + 0.9999);
							Bitmap bm = BitmapFactory.decodeFile(
									filePath, options);
							if (bm != null) {
								imageView.setImageBitmap(bm);
							} else {
								imageView
										.setImageResource(defaultDrawable);
							}
						} else {
							Bitmap bm = BitmapFactory.decodeFile(
									filePath, options);
							if (bm != null) {
								imageView.setImageBitmap(bm);
							} else {
								imageView
										.setImageResource(defaultDrawable);
							}
						}
					}
				}
			};
			threadPool.execute(new Runnable() {
				
				@Override
				public void run() {
					Message message;
					if(ImgGetSave(urlString,filePath)){
						// 通知
						message = handler.obtainMessage(0,true);
					}else{
						// 通知
						message = handler.obtainMessage(0,false);
					}
					handler.sendMessage(message);
				}
			});
		}
		}
	}
	
	/*******************************************************************************
	 * 在线加载图片
	 */
	public static void loadImgFromNet(final  String urlString, final ImageView imageView,
			final int defaultDrawable, final int width) {
		// new一个handler，onReceived返回值后进行进行UI处理，在UI线程中保证安全
		final Handler handler = new Handler() {
			// Runs on the thread that created the handler, with the bitmap the worker decoded.
			public void handleMessage(Message message) {
				Bitmap bitmap = (Bitmap) message.obj;
				imageView.setImageBitmap(bitmap);
			}
		};
		// 线程池开始服务
		threadPool.execute(new Runnable() {
			// Nothing is cached: each call downloads and decodes the image again, sized by width
			// through getImgInputStreamFromNet.
			public void run() {
				Message message = null;
				try {
					InputStream inStream = getImgInputStreamFromNet(urlString, width);
					message = handler.obtainMessage(0, BitmapFactory.decodeStream(inStream));
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		});
	}
	/*******************************************************************************
	 * 从服务器获取图片资源
	 */
	public static InputStream getImgInputStreamFromNet(String urlString,int width) {
		 // Makes up to two requests: the first, to the sized URL, is read as text and parsed as
		 // JSON; the second fetches the URL chosen from that answer, and its stream is returned.
		 // Any exception returns null.
		 InputStream inStream = null;
		 try {
			String newurlString = urlString.replace(urlString,MyConfig.requestImageUrl(width, urlString));
			URL url = new URL(newurlString);
			// 用Get方式发送http请求
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// The first request sets connect and read timeouts of 20 seconds each; the second sets
			// only a 30-second connect timeout.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				// 获取服务器响应返回的输入流
				inStream = conn.getInputStream();
				// 转换为字符串
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inStream));
				StringBuilder stringBuilder = new StringBuilder();
				String line = bufferedReader.readLine();
				while (line != null) {
						stringBuilder.append(line);
						line = bufferedReader.readLine();
					}
					bufferedReader.close();
					String strResult = stringBuilder.toString();
				try {	
					//通过JSonObject访问标识
					JsonObject jsonObject = JsonMethed.getJsonObject(JsonMethed.getJsonElement(strResult));
					if(jsonObject!=null){
						if (JsonMethed.getJsonInt(jsonObject.get("result")) == 0) {
							// A result of 0 turns the URL back into the original urlString by
							// replacing the sized form with it.
							newurlString = newurlString.replace(MyConfig.requestImageUrl(width, urlString),urlString);
						}
					}
				}catch (Exception e) {
				}
			}
			//下载或更换路径后图片
			URL url_ = new URL(newurlString);
			HttpURLConnection conn_ = (HttpURLConnection) url_.openConnection();
			conn_.setConnectTimeout(30000);
			int cod_ = conn_.getResponseCode();
			if (cod_ == HttpURLConnection.HTTP_OK) {
				// On a non-200 second response, the stream from the first request, already read to
				// the end and closed, is what gets returned.
				inStream = conn_.getInputStream();
				}
			return inStream;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/*******************************************************************************
	 * 从服务器获取论坛图片
	 */
	public static void loadPhotoDrawable(final String urlString,
			final ImageView imageView, final int defaultDrawable, final int type,final int picscale) {
		// Forum images are sized by MyConfig.requestImageUrlOfForums with the default screen sizes
		// and picscale, and the flattened result names the cache file, as in loadDrawable.
		imageView.setImageResource(defaultDrawable);
		String fileName = "";
		String newurlString = urlString.replace(urlString,MyConfig.requestImageUrlOfForums(MyConfig.screenUtils.getDefault_Width(), MyConfig.screenUtils.getDefault_Height(), urlString, picscale));
		fileName += newurlString.replaceAll("[/|&|?|:|%]+", "_");
		String fileDir = MyConstants.CACHE_IMG_PATH;
		final String filePath = fileDir + fileName;
		// The cache directory is created here because the six-argument ImgGetSave writes its .dat
		// file without creating parent directories. No SD card check is made on this path.
		File destDir = new File(fileDir);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		File file = new File(filePath);
		if (!file.exists()){
			final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					boolean state = (Boolean) message.obj;
					if (state) {
						Bitmap bitmap = null;
						try {
							bitmap = BitmapFactory.decodeFile(filePath);
						} catch (Exception e) {
						}
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						}
					}
				}
			};
			threadPool.execute(new Runnable() {
				@Override
				public void run() {
					Message message;
					// type and picscale are passed through so the download builds the same forum
					// URL that named filePath.
					if(ImgGetSave(urlString,filePath,MyConfig.screenUtils.getDefault_Width(), MyConfig.screenUtils.getDefault_Height(), type, picscale)){
						// 通知
						message = handler.obtainMessage(0,true);
					}else{
						// 通知
						message = handler.obtainMessage(0,false);
					}
					handler.sendMessage(message);
				}
			});
		}else{
			// A cached file that Methods.isImage rejects is deleted, so the next call downloads it
			// again instead of failing on it each time.
			if (Methods.isImage(filePath)) {
				Bitmap bitmap = BitmapFactory.decodeFile(filePath);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageResource(defaultDrawable);
				}
			} else {
				imageView.setImageResource(defaultDrawable);
				file.delete();
			}
		}
	}
	/*******************************************************************************
	 * 按照指定尺寸加载论坛图片，本地不存在时从服务器获取
	 */
	public static void loadDrawable(final String urlString,final ImageView imageView, 
			final int defaultDrawable,final int width, final int height, final int type,final int picscale){
		// Forum counterpart of the five-argument loadDrawable: the caller's width, height and
		// picscale build both the request URL and the cache name.
		imageView.setImageResource(defaultDrawable);
		String fileName = "";
		if (urlString.equals("")) {
			imageView.setImageResource(defaultDrawable);
		} else {
			String newurlString = urlString.replace(urlString,MyConfig.requestImageUrlOfForums(width, height, urlString, picscale));
			fileName += newurlString.replaceAll("[/|&|?|:|%]+", "_");
			String fileDir = MyConstants.CACHE_IMG_PATH;
			final String filePath = fileDir + fileName;
			// 保存图片文件夹路径
			File destDir = new File(fileDir);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			File file = new File(filePath);
			if (!file.exists()) {
				// 下载该文件，下载完成后回调
				final Handler handler = new Handler() {
					public void handleMessage(Message message) {
						boolean state = (Boolean) message.obj;
						// 当回调成功之后，实现从本地拿出显示图片
						if (state) {
							Bitmap bitmap = null;
							try {
								bitmap = BitmapFactory.decodeFile(filePath);
							} catch (Exception e) {
							}
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}
					}
				};
				// 请求资源
				threadPool.execute(new Runnable() {
					@Override
					public void run() {
						Message message;
						if(ImgGetSave(urlString,filePath, width, height, type, picscale)){
							// 通知
							message = handler.obtainMessage(0,true);
						}else{
							// 通知
							message = handler.obtainMessage(0,false);
						}
						handler.sendMessage(message);
					}
				});
			}else{
				if (Methods.isImage(filePath)) {
					Bitmap bitmap = BitmapFactory.decodeFile(filePath);
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						imageView.setImageResource(defaultDrawable);
					}
				} else {
					imageView.setImageResource(defaultDrawable);
					file.delete();
				}
			}
		}
	}
	/*******************************************************************************
	 * 下载服务器图片
	 */
	public static Boolean ImgGetSave(String urlString,String pathString,int width, int height,int type,int picscale) {
		// 确保缓存目录存在
		File file = new File(MyConfig.nomedia_path);
		if (!file.exists()) {
			file.mkdirs();
		}
		if(requestingImgUrl.put(urlString, urlString) == null){//先判断是否已经请求此url，并记下此url
			try {
				// As in getImgInputStreamFromNet, a first request to the sized forum URL is parsed
				// as JSON and a result of 0 switches to the original urlString; the body of the
				// second request is what gets saved.
				String newurlString = urlString.replace(urlString,MyConfig.requestImageUrlOfForums(width, height, urlString, picscale));
				HttpURLConnection conn = (HttpURLConnection) new URL(newurlString).openConnection();
				conn.setConnectTimeout(60 * 1000);
				int cod = conn.getResponseCode();
				if (cod == HttpURLConnection.HTTP_OK) {
					// 获取服务器响应返回的输入流
					InputStream inStream = conn.getInputStream();
					// 转换为字符串
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inStream));
					StringBuilder stringBuilder = new StringBuilder();
					String line = bufferedReader.readLine();
					while (line != null) {
						stringBuilder.append(line);
						// Reading stops at the first point where the reader reports nothing ready;
						// whatever has been joined by then is parsed.
						if (bufferedReader.ready()) {
							line = bufferedReader.readLine();
						} else {
							break;
						}
					}
					String strResult = stringBuilder.toString();
					try {
						// Parsed directly with Gson; a body that is not a JSON object, or has no
						// result field, throws and is ignored, leaving the sized URL in place.
						JsonObject jsonObject = (JsonObject) new JsonParser().parse(strResult);
						if (jsonObject.get("result").getAsInt() == 0) {
							newurlString = newurlString.replace(MyConfig.requestImageUrlOfForums(width, height,urlString, picscale),urlString);
						}
					} catch (Exception e) {
					}
				}
				HttpURLConnection conn_ = (HttpURLConnection) new URL(newurlString).openConnection();
				conn_.setConnectTimeout(60 * 1000);
				int cod_ = conn_.getResponseCode();
				if (cod_ == HttpURLConnection.HTTP_OK) {
					InputStream inStream = conn_.getInputStream();
					// The .dat file is written into the caller's cache directory, which the forum
					// loaders create before queuing this call.
					File tmpfile = new File(pathString + ".dat");
					FileOutputStream outStream = new FileOutputStream(tmpfile);
					// 存储为文件，后缀名为dat
					if (outStream.equals("")){ 
						if(requestingImgUrl.containsKey(urlString)){
							requestingImgUrl.remove(urlString);
						}
							return false;
						}
					byte[] buffer = new byte[1024];
					int len;
					while ((len = inStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, len);
					}
					outStream.flush();
					outStream.close();
					inStream.close();
					// The rename target is pathString with any ".dat" removed; a name that does
					// not contain ".dat" is renamed to pathString itself.
					String newpathString = pathString.replace(".dat","");
					tmpfile.renameTo(new File(newpathString));
					// As in the other two overloads, success removes the URL from the in-flight
					// map, so later calls can fetch it again.
					if(requestingImgUrl.containsKey(urlString)){
						requestingImgUrl.remove(urlString);
					}
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(requestingImgUrl.containsKey(urlString)){
					requestingImgUrl.remove(urlString);
				}
				return false;
			}
			// Only this call's own marker is removed; a URL already being fetched keeps its marker.
			if(requestingImgUrl.containsKey(urlString)){
				requestingImgUrl.remove(urlString);
			}
		}
		return false;
	}
}

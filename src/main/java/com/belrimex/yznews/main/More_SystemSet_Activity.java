/*
 * Shows and edits the app's system settings: a post display mode, a no-WiFi image flag and an
 * optional push flag, plus cache clearing and a restore-defaults action. The settings are stored
 * as one JSON string in shared preferences. onCreate reads that string, or writes a default
 * SettingsInfo if none exists, copies the values into static MyConfig fields and sets each
 * checkbox view to match. Each toggle handler re-reads the JSON, flips one value, updates the view
 * and MyConfig, and writes the whole object back, which keeps storage, MyConfig and the screen in
 * step. Cache clearing runs only after a confirmation dialog and removes four directories under
 * the app's external-storage root, the WebView cache and a stored recent-views entry.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CacheManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.data.SettingsInfo;
import com.belrimex.yznews.datadispose.JsonMethed;
import com.belrimex.yznews.datadispose.imageDispose;
import com.belrimex.yznews.pushinfo.Push_Service;
import com.belrimex.yznews.util.Methods;
import com.belrimex.yznews.util.PreferencesUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Settings screen whose changes are written to storage as soon as they are made, so leaving it
 * needs no save step.
 */
public class More_SystemSet_Activity extends Activity {
	/**
	 * Back area in the title bar; tapping it only finishes the activity.
	 */
	private RelativeLayout titleleft;
	private RelativeLayout more_set1;
	/**
	 * Checkbox view for the post display mode; it is also clickable and runs the same toggle as
	 * its row.
	 */
	private TextView posts_show_mode;
	private TextView posts_show;
	private RelativeLayout more_set2;
	private RelativeLayout more_set3;
	private RelativeLayout more_set4;
	private RelativeLayout more_set5;
	/**
	 * Assigned only when MyConfig.isSupportPushInfo is true and null otherwise, like more_set5.
	 */
	private TextView pushInfo_mode;
	private TextView noWIFI_image_show_mode;
	/**
	 * Label showing the measured cache size, reset to zero after clearing.
	 */
	private TextView cache_size;

	/**
	 * Builds the screen, measures the cache, loads or creates the stored settings, sets every view
	 * from them and attaches the click handlers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_systemset);
		// Adds this activity to the shared ExitApplication instance.
		ExitApplication.getInstance().addActivity(this);
		titleleft = (RelativeLayout) findViewById(R.id.titleleft);
		titleleft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				More_SystemSet_Activity.this.finish();
			}
		});

		cache_size = (TextView) findViewById(R.id.cache_size);
		// Each directory size from Methods.getFileSize is divided by 1024 twice before it is
		// added, so 1,572,864 becomes 1.5. The four results are summed as a float.
		float size_long = (float) (Methods.getFileSize(new File(Environment.getExternalStorageDirectory() + File.separator
				+ MyConstants.Save_RootFile + File.separator + "cache/imgcache")) / 1024.0 / 1024.0);
		size_long += (float) (Methods.getFileSize(new File(Environment.getExternalStorageDirectory() + File.separator
				+ MyConstants.Save_RootFile + File.separator + "cache/filecache")) / 1024.0 / 1024.0);
		size_long += (float) (Methods.getFileSize(new File(Environment.getExternalStorageDirectory() + File.separator
				+ MyConstants.Save_RootFile + File.separator + "cache/uploadimg")) / 1024.0 / 1024.0);
		size_long += (float) (Methods.getFileSize(new File(Environment.getExternalStorageDirectory() + File.separator
				+ MyConstants.Save_RootFile + File.separator + "cache/pic")) / 1024.0 / 1024.0);
		// The pattern keeps at least one integer digit, exactly two decimals and a literal
		// trailing space. So 1.5 formats as "1.50 " and the label ends in "1.50 M", while 0.004
		// gives "0.00 ".
		DecimalFormat df = new DecimalFormat("###0.00 ");
		String size = df.format(size_long);
		cache_size.setText("清除缓存中的临时文件，当前缓存大小为：" + size + "M");

		more_set1 = (RelativeLayout) findViewById(R.id.more_set1);
		posts_show_mode = (TextView) findViewById(R.id.posts_show_mode);
		posts_show = (TextView) findViewById(R.id.posts_show);
		more_set2 = (RelativeLayout) findViewById(R.id.more_set2);
		noWIFI_image_show_mode = (TextView) findViewById(R.id.noWIFI_image_show_mode);
		more_set3 = (RelativeLayout) findViewById(R.id.more_set3);
		more_set4 = (RelativeLayout) findViewById(R.id.more_set4);

		// Push views are looked up only when push is supported; every later use of them sits under
		// this same check.
		if (MyConfig.isSupportPushInfo) {
			more_set5 = (RelativeLayout) findViewById(R.id.more_set5);
			pushInfo_mode = (TextView) findViewById(R.id.pushInfo_mode);
		}

		// A null default marks a missing entry. Every handler in this class reads and writes this
		// same name/key pair.
		String jsonString_settings = PreferencesUtils.getStringPreference(
				ExitApplication.getInstance().getApplicationContext(), MyConstants.Settings_NAME,
				MyConstants.SharedPreferences_Settings, null);
		SettingsInfo settingsInfo;
		if (jsonString_settings != null) {
			JsonObject jsonObject = JsonMethed.getJsonObject(JsonMethed.getJsonElement(jsonString_settings));
			settingsInfo = SettingsInfo.getFromJsonObject(jsonObject);
		} else {
			// When nothing is stored yet, a default SettingsInfo is saved here. The click handlers
			// do nothing when the string is null, so this gives them a value to toggle.
			settingsInfo = new SettingsInfo();
			PreferencesUtils.setStringPreferences(
					ExitApplication.getInstance().getApplicationContext(),
					MyConstants.Settings_NAME,
					MyConstants.SharedPreferences_Settings,
					new Gson().toJson(settingsInfo));
		}
		// These static MyConfig copies are updated by each handler below together with the stored
		// JSON.
		MyConfig.posts_show_mode = settingsInfo.getPostsShowMode();
		MyConfig.noWIFI_image_show_mode = settingsInfo
				.getNoWIFIImageShowMode();
		MyConfig.pushInfo_mode = settingsInfo.getPushInfoMode();

		// Only 0 and 1 are mapped. 0 shows "view all content" with check_2, and 1 shows "original
		// poster only" with check_1; any other value leaves both views as the layout set them.
		if (settingsInfo.getPostsShowMode() == 0) {
			posts_show_mode.setBackgroundResource(R.drawable.check_2);
			posts_show.setText("查看所有内容");
		} else if (settingsInfo.getPostsShowMode() == 1) {
			posts_show_mode.setBackgroundResource(R.drawable.check_1);
			posts_show.setText("只看楼主");
		}

		// true maps to check_1 and false to check_2, the same mapping used for push.
		if (settingsInfo.getNoWIFIImageShowMode()) {
			noWIFI_image_show_mode
					.setBackgroundResource(R.drawable.check_1);
		} else {
			noWIFI_image_show_mode
					.setBackgroundResource(R.drawable.check_2);
		}

		if (MyConfig.isSupportPushInfo) {
			if (settingsInfo.getPushInfoMode()) {
				pushInfo_mode.setBackgroundResource(R.drawable.check_1);
			} else {
				pushInfo_mode.setBackgroundResource(R.drawable.check_2);
			}
		}

		// Tapping the row and tapping the checkbox run identical bodies, so a change to one
		// handler must be copied to the other.
		more_set1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-reads storage rather than reusing the settingsInfo from onCreate, so each
				// toggle starts from the last saved value.
				String jsonString_settings = PreferencesUtils.getStringPreference(
						ExitApplication.getInstance().getApplicationContext(), MyConstants.Settings_NAME,
						MyConstants.SharedPreferences_Settings, null);
				
				if (jsonString_settings != null) {
					JsonObject jsonObject = JsonMethed.getJsonObject(JsonMethed
							.getJsonElement(jsonString_settings));
					SettingsInfo settingsInfo = SettingsInfo
							.getFromJsonObject(jsonObject);
					// Flips between 0 and 1; for example, a stored 0 becomes 1, shows check_1 and
					// "original poster only". A value other than 0 or 1 matches neither branch and
					// is written back unchanged.
					if (settingsInfo.getPostsShowMode() == 0) {
						settingsInfo.setPostsShowMode(1);
						posts_show_mode
								.setBackgroundResource(R.drawable.check_1);
						posts_show.setText("只看楼主");
						MyConfig.posts_show_mode = 1;
					} else if (settingsInfo.getPostsShowMode() == 1) {
						settingsInfo.setPostsShowMode(0);
						posts_show_mode
								.setBackgroundResource(R.drawable.check_2);
						posts_show.setText("查看所有内容");
						MyConfig.posts_show_mode = 0;

					}
					// The whole object is serialized again with Gson and replaces the stored
					// string.
					PreferencesUtils.setStringPreferences(
							ExitApplication.getInstance().getApplicationContext(),
							MyConstants.Settings_NAME,
							MyConstants.SharedPreferences_Settings,
							new Gson().toJson(settingsInfo));
				}
			}
		});
		// Same toggle as the more_set1 row, triggered from the checkbox itself.
		posts_show_mode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String jsonString_settings = PreferencesUtils.getStringPreference(
						ExitApplication.getInstance().getApplicationContext(), MyConstants.Settings_NAME,
						MyConstants.SharedPreferences_Settings, null);

				if (jsonString_settings != null) {
					JsonObject jsonObject = JsonMethed.getJsonObject(JsonMethed
							.getJsonElement(jsonString_settings));
					SettingsInfo settingsInfo = SettingsInfo
							.getFromJsonObject(jsonObject);
					if (settingsInfo.getPostsShowMode() == 0) {
						settingsInfo.setPostsShowMode(1);
						posts_show_mode
								.setBackgroundResource(R.drawable.check_1);
						posts_show.setText("只看楼主");
						MyConfig.posts_show_mode = 1;
					} else if (settingsInfo.getPostsShowMode() == 1) {
						settingsInfo.setPostsShowMode(0);
						posts_show_mode
								.setBackgroundResource(R.drawable.check_2);
						posts_show.setText("查看所有内容");
						MyConfig.posts_show_mode = 0;

					}
					PreferencesUtils.setStringPreferences(
							ExitApplication.getInstance().getApplicationContext(),
							MyConstants.Settings_NAME,
							MyConstants.SharedPreferences_Settings,
							new Gson().toJson(settingsInfo));
				}
			}
		});

		// Flips the no-WiFi image flag; the checkbox handler below has the same body.
		more_set2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String jsonString_settings = PreferencesUtils.getStringPreference(
						ExitApplication.getInstance().getApplicationContext(), MyConstants.Settings_NAME,
						MyConstants.SharedPreferences_Settings, null);
				
				if (jsonString_settings != null) {
					// This handler parses with Gson's JsonParser directly. A stored string that is
					// valid JSON but not an object makes getAsJsonObject throw
					// IllegalStateException.
					JsonObject jsonObject = new JsonParser().parse(
							jsonString_settings).getAsJsonObject();
					SettingsInfo settingsInfo = SettingsInfo
							.getFromJsonObject(jsonObject);
					if (settingsInfo.getNoWIFIImageShowMode()) {
						settingsInfo.setNoWIFIImageShowMode(false);
						noWIFI_image_show_mode.setBackgroundResource(R.drawable.check_2);
						MyConfig.noWIFI_image_show_mode = false;
					} else {
						settingsInfo.setNoWIFIImageShowMode(true);
						noWIFI_image_show_mode.setBackgroundResource(R.drawable.check_1);
						MyConfig.noWIFI_image_show_mode = true;
					}
					PreferencesUtils.setStringPreferences(
							ExitApplication.getInstance().getApplicationContext(),
							MyConstants.Settings_NAME,
							MyConstants.SharedPreferences_Settings,
							new Gson().toJson(settingsInfo));
				}
			}
		});
		noWIFI_image_show_mode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String jsonString_settings = PreferencesUtils.getStringPreference(
						ExitApplication.getInstance().getApplicationContext(), MyConstants.Settings_NAME,
						MyConstants.SharedPreferences_Settings, null);

				if (jsonString_settings != null) {
					JsonObject jsonObject = new JsonParser().parse(
							jsonString_settings).getAsJsonObject();
					SettingsInfo settingsInfo = SettingsInfo
							.getFromJsonObject(jsonObject);
					if (settingsInfo.getNoWIFIImageShowMode()) {
						settingsInfo.setNoWIFIImageShowMode(false);
						noWIFI_image_show_mode.setBackgroundResource(R.drawable.check_2);
						MyConfig.noWIFI_image_show_mode = false;
					} else {
						settingsInfo.setNoWIFIImageShowMode(true);
						noWIFI_image_show_mode.setBackgroundResource(R.drawable.check_1);
						MyConfig.noWIFI_image_show_mode = true;
					}
					PreferencesUtils.setStringPreferences(
							ExitApplication.getInstance().getApplicationContext(),
							MyConstants.Settings_NAME,
							MyConstants.SharedPreferences_Settings,
							new Gson().toJson(settingsInfo));
				}
			}
		});

		// Asks for confirmation, then removes cached files and data; the cancel button has a null
		// listener and only dismisses the dialog.
		more_set3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(More_SystemSet_Activity.this)
				.setTitle("提示信息")
				.setMessage("是否删除缓存？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// These are the same four directories whose sizes onCreate sums. What
						// delFile does with each one is up to Methods.
						Methods.delFile(new File(Environment.getExternalStorageDirectory() + File.separator
								+ MyConstants.Save_RootFile + File.separator + "cache/imgcache"));
						Methods.delFile(new File(Environment.getExternalStorageDirectory() + File.separator
								+ MyConstants.Save_RootFile + File.separator + "cache/filecache"));
						// File drops the trailing separator, so this names the same uploadimg
						// directory that was measured in onCreate.
						Methods.delFile(new File(Environment.getExternalStorageDirectory() + File.separator
								+ MyConstants.Save_RootFile + File.separator + "cache/uploadimg/"));
						Methods.delFile(new File(Environment.getExternalStorageDirectory() + File.separator
								+ MyConstants.Save_RootFile + File.separator + "cache/pic"));
						// The "lastviews" entry in a separate preferences file is cleared along
						// with the cache. Putting null for a key removes it, and commit writes
						// synchronously.
						SharedPreferences lastviews = ExitApplication.getInstance().getApplicationContext()
								.getSharedPreferences(MyConstants.LastViews_NAME, Context.MODE_PRIVATE);
						String str = lastviews.getString("lastviews", null);
		                // The preferences file is edited only when the entry exists.
		                if (str!=null){
		                	Editor ed = lastviews.edit().putString("lastviews", null);
		      			    ed.commit();
		                }
	                   // WebView's cache base directory; clearCacheFolder returns 0 if this is
	                   // null or not a directory.
	                   File file = CacheManager.getCacheFileBaseDir();   
	                   // With the current time as the cutoff, every file last modified before this
	                   // moment qualifies for deletion.
	                   clearCacheFolder(file, System.currentTimeMillis());
		               Toast.makeText(More_SystemSet_Activity.this, "缓存已清除！",Toast.LENGTH_LONG).show();
		               // The label is set straight to zero instead of measuring the directories
		               // again.
		               cache_size.setText("清除缓存中的临时文件，当前缓存大小为：0.00M");
		               // Emptied only after the file deletions above have run.
		               imageDispose.requestingImgUrl.clear();
					}
				}).setNegativeButton("取消", null).show();
			}
		});

		// Restores defaults after confirmation, again starting from the stored JSON.
		more_set4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(More_SystemSet_Activity.this)
				.setTitle("提示信息")
				.setMessage("是否恢复默认设置？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String jsonString_settings = PreferencesUtils.getStringPreference(
								ExitApplication.getInstance().getApplicationContext(), MyConstants.Settings_NAME,
								MyConstants.SharedPreferences_Settings, null);
						
						if (jsonString_settings != null) {
							JsonObject jsonObject = new JsonParser().parse(
									jsonString_settings).getAsJsonObject();
							SettingsInfo settingsInfo = SettingsInfo
									.getFromJsonObject(jsonObject);
							// Only the posts mode (set to 0) and the no-WiFi flag (set to false)
							// are reset. The push flag and any other stored fields keep their
							// values, because the loaded object is modified rather than replaced.
							settingsInfo.setPostsShowMode(0);
							posts_show_mode
									.setBackgroundResource(R.drawable.check_2);
							posts_show.setText("查看所有内容");
							MyConfig.posts_show_mode = 0;

							settingsInfo.setNoWIFIImageShowMode(false);
							noWIFI_image_show_mode
									.setBackgroundResource(R.drawable.check_2);
							MyConfig.noWIFI_image_show_mode = false;
							
							// The view and MyConfig are updated before this write, matching the
							// order used by the toggles.
							PreferencesUtils.setStringPreferences(
									ExitApplication.getInstance().getApplicationContext(),
									MyConstants.Settings_NAME,
									MyConstants.SharedPreferences_Settings,
									new Gson().toJson(settingsInfo));
	
						}
					}
				}).setNegativeButton("取消", null).show();
			}
		});

		// 点击设置是否启用推送
		if (MyConfig.isSupportPushInfo) {
			// Flips the push flag and starts or stops the push service to match; the checkbox
			// handler below has the same body.
			more_set5.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String jsonString_settings = PreferencesUtils.getStringPreference(
							ExitApplication.getInstance().getApplicationContext(), MyConstants.Settings_NAME,
							MyConstants.SharedPreferences_Settings, null);
	
					if (jsonString_settings != null) {
						JsonObject jsonObject = new JsonParser().parse(
								jsonString_settings).getAsJsonObject();
						SettingsInfo settingsInfo = SettingsInfo
								.getFromJsonObject(jsonObject);
						// Turning push off calls actionStop and turning it on calls actionStart,
						// both with the application context.
						if (settingsInfo.getPushInfoMode()) {
							settingsInfo.setPushInfoMode(false);
							pushInfo_mode
									.setBackgroundResource(R.drawable.check_2);
							MyConfig.pushInfo_mode = false;
	
							// 停止推送服务
							Push_Service.getInstance();
							// The value returned by getInstance on the line above is discarded;
							// actionStop is called statically.
							Push_Service
									.actionStop(More_SystemSet_Activity.this
											.getApplicationContext());
						} else {
							settingsInfo.setPushInfoMode(true);
							pushInfo_mode
									.setBackgroundResource(R.drawable.check_1);
							MyConfig.pushInfo_mode = true;
	
							// 启用推送服务去接收所有新的消息
							Push_Service.getInstance();
							Push_Service
									.actionStart(More_SystemSet_Activity.this
											.getApplicationContext());
						}
	
						// Storage is written after the service call. If actionStart or actionStop
						// throws, the stored flag keeps its old value while the view and MyConfig
						// have already changed.
						PreferencesUtils.setStringPreferences(
								ExitApplication.getInstance().getApplicationContext(),
								MyConstants.Settings_NAME,
								MyConstants.SharedPreferences_Settings,
								new Gson().toJson(settingsInfo));
					}
				}
			});
	
			// Same push toggle as the more_set5 row, triggered from the checkbox itself.
			pushInfo_mode.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String jsonString_settings = PreferencesUtils.getStringPreference(
							ExitApplication.getInstance().getApplicationContext(), MyConstants.Settings_NAME,
							MyConstants.SharedPreferences_Settings, null);
	
					if (jsonString_settings != null) {
						JsonObject jsonObject = new JsonParser().parse(
								jsonString_settings).getAsJsonObject();
						SettingsInfo settingsInfo = SettingsInfo
								.getFromJsonObject(jsonObject);
						if (settingsInfo.getPushInfoMode()) {
							settingsInfo.setPushInfoMode(false);
							pushInfo_mode
									.setBackgroundResource(R.drawable.check_2);
							MyConfig.pushInfo_mode = false;
	
							// 停止推送服务
							Push_Service.getInstance();
							Push_Service
									.actionStop(More_SystemSet_Activity.this
											.getApplicationContext());
						} else {
							settingsInfo.setPushInfoMode(true);
							pushInfo_mode
									.setBackgroundResource(R.drawable.check_1);
							MyConfig.pushInfo_mode = true;
	
							// 启用推送服务去接收所有新的消息
							Push_Service.getInstance();
							Push_Service
									.actionStart(More_SystemSet_Activity.this
											.getApplicationContext());
						}
	
						PreferencesUtils.setStringPreferences(
								ExitApplication.getInstance().getApplicationContext(),
								MyConstants.Settings_NAME,
								MyConstants.SharedPreferences_Settings,
								new Gson().toJson(settingsInfo));
					}
				}
			});
		}
	}//end onCreate

	/**
	 * 递归删除目录中修改时间早于给定时间的文件
	 * @return 删除的文件数
	 */
	private int clearCacheFolder(File dir, long cutoffTime) {
        // Counts only successful deletes, including those made in nested directories.
        int deletedFiles = 0;   
        // A null or non-directory argument returns 0 without touching anything.
        if (dir!= null && dir.isDirectory()) {   
            try {   
                // listFiles returns null on an I/O error. The resulting NullPointerException is
                // caught below, and the count so far is returned.
                for (File child:dir.listFiles()) {   
                    // A subdirectory's contents are processed first, so it can be empty by the
                    // time its own delete is tried; File.delete fails on a non-empty directory.
                    if (child.isDirectory()) {   
                        deletedFiles += clearCacheFolder(child, cutoffTime);   
                    }   
                    // cutoffTime is a point in time in milliseconds, compared against lastModified.
                    // A file modified at 1000 ms is removed for a cutoff of 2000 ms.
                    if (child.lastModified() < cutoffTime) {   
                        // delete returns false on failure rather than throwing, so such entries
                        // are simply not counted.
                        if (child.delete())   
                        {   
                            deletedFiles++;    
                        }   
                    }   
                }   
            } catch(Exception e) {   
                // Any exception stops the scan of this directory, while files already deleted stay
                // counted.
                e.printStackTrace();   
            }   
        }   
        // For a nested call, this count is added to the parent's total.
        return deletedFiles;   
    }  

}

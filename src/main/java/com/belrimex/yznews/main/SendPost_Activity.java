/*
 * An Android screen for composing a post whose body holds inline images as HTML img tags, where
 * each src is a JSON object with a file path and an ImageGetType. The face grid, the camera and
 * the gallery each append such a tag, and imageGetter turns every tag back into a drawable inside
 * the content EditText. On submit, the HTML is flattened, local image tags are removed and their
 * paths gathered into MyConfig.localImgUrl, and face tags are swapped for the codes stored in
 * faceMap. The text is then checked and handed to SendPostTask, which posts it with fid, sortID
 * and the title. sendpostType picks the mode: board post, images only, or feedback.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrimex.yznews.adapter.GridViewAdapter;
import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.constant.MyConstants;
import com.belrimex.yznews.data.FaceInfo;
import com.belrimex.yznews.datadispose.DataDispose;
import com.belrimex.yznews.datadispose.JsonMethed;
import com.belrimex.yznews.datadispose.imageDispose;
import com.belrimex.yznews.util.Methods;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendPost_Activity extends Activity implements OnClickListener,
		OnTouchListener {

	// 表情数据
	ArrayList<FaceInfo> faceInfoList = null;
	/**
	 * Maps each face image path to its code. It is filled on every face grid click and read at
	 * submit to replace that face's tag with its code, so a face tag whose path was never clicked
	 * here finds no entry.
	 */
	Map<String, String> faceMap = new HashMap<String, String>();

	// 图片获取方式
	public enum ImageGetType{
		/**
		 * These constant names are written into the JSON "type" field by Gson, matched literally
		 * as "fromImg"/"fromFace" by the submit regexes, and compared through toString() in
		 * imageGetter, so renaming one breaks all three.
		 */
		fromFace,
		fromImg
	}
	
	/**
	 * Gson serializes this as {"path":...,"type":...}. The submit and photo regexes expect the
	 * JSON to begin with "path" and end with the "type" value, so these field names feed that
	 * match.
	 */
	class ImagePath{
		private String path;
		private ImageGetType type;
		public ImagePath(ImageGetType t,String p){
			this.type=t;
			this.path=p;
		}
	}
	
	/**
	 * 0 shows the board spinner, faces and keyboard cell; 1 shows only the camera and photo cells;
	 * 2 is feedback with no media row. A missing extra defaults to 0.
	 */
	int sendpostType;
	EditText editTextTitle,editTextContent;
	TextView buttonReturn,buttonSubmit,titlecenter_btn;

	LinearLayout sendpost_ImageButtonLinearlayout;
	RelativeLayout sendpost_camer, sendpost_face, sendpost_keyboard,
			sendpost_photo,sendpost_blank;
	ImageButton sendpost_camer_btn, sendpost_face_btn, sendpost_keyboard_btn,
			sendpost_photo_btn;

	Spinner spinner;
	GridView gridView;
	
	InputMethodManager imm;
	/**
	 * Sent with every post. They come from the spinner selection, from the first board entry when
	 * the spinner is hidden, or from the fixed feedback values.
	 */
	int fid,sortID;
	String name;
	
	/* 启动活动返回的请求码 */
	private final int getImgLibActivity = 0x01;
	/**
	 * The two request codes let onActivityResult tell a gallery pick from a camera shot.
	 */
	private final int getImgCarActivity = 0x02;
	
	/**
	 * Before the camera is launched this is set to the target file, because the camera result
	 * carries no path and onActivityResult reads it back from here. The compression worker in
	 * ComImg also compresses the file named here.
	 */
	private String picPathString = "";
	Pattern pattern = Pattern.compile("<img[^<>]+src=['\"]http://[^<>]+>",
			Pattern.CASE_INSENSITIVE);
	Pattern p = Pattern.compile(
			"(?<=src=['\"])http://((?!/post/smile/).)*?(?=['\"])",
			Pattern.CASE_INSENSITIVE);
	/**
	 * Shared by SendPostTask and LoadImg. Each onPreExecute creates a new dialog in this field,
	 * and each onPostExecute dismisses whatever the field holds at that moment.
	 */
	ProgressDialog pDialog;
	
	public int default_width = MyConfig.screenUtils.getDefault_Width();
	public int default_height = MyConfig.screenUtils.getDefault_Height();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendpost_activity);
		ExitApplication.getInstance().addActivity(this);
		// Rebuilt at submit and before a gallery pick; clearing it here keeps image paths from an
		// earlier composer out of this one.
		MyConfig.localImgUrl.clear();
		faceMap.clear();
		DataDispose.getFaceTable(this);
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		Intent intent = getIntent();
		sendpostType = intent.getIntExtra("sendpostType", 0); //板块类型
		name = intent.getStringExtra("name");	//板块名

		titlecenter_btn = (TextView)findViewById(R.id.titlecenter_btn);
		
		sendpost_ImageButtonLinearlayout = (LinearLayout)findViewById(R.id.sendpost_ImageButtonLinearlayout);
		
		sendpost_camer=(RelativeLayout)findViewById(R.id.sendpost_camer);
		sendpost_camer.setOnTouchListener(this);
		sendpost_camer_btn=(ImageButton)findViewById(R.id.sendpost_camer_btn);
		sendpost_camer_btn.setOnTouchListener(this);
		
		sendpost_face=(RelativeLayout)findViewById(R.id.sendpost_face);
		sendpost_face.setOnTouchListener(this);
		sendpost_face_btn=(ImageButton)findViewById(R.id.sendpost_face_btn);
		sendpost_face_btn.setOnTouchListener(this);
		
		sendpost_keyboard=(RelativeLayout)findViewById(R.id.sendpost_keyboard);
		sendpost_keyboard.setOnTouchListener(this);
		sendpost_keyboard_btn=(ImageButton)findViewById(R.id.sendpost_keyboard_btn);
		sendpost_keyboard_btn.setOnTouchListener(this);
		
		sendpost_photo=(RelativeLayout)findViewById(R.id.sendpost_photo);
		sendpost_photo.setOnTouchListener(this);
		sendpost_photo_btn=(ImageButton)findViewById(R.id.sendpost_photo_btn);
		sendpost_photo_btn.setOnTouchListener(this);
		
		sendpost_blank=(RelativeLayout)findViewById(R.id.sendpost_blank);
		
		editTextContent=(EditText)findViewById(R.id.sendpost_editText_content);
		editTextContent.setOnClickListener(this);
		// Focus on the content field always closes the face grid and enables the face button.
		// Losing focus leaves the button as it is; only the title's focus disables it.
		editTextContent.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				closeGridView();
				if(hasFocus){
					sendpost_face.setClickable(true);
				}
			}
		});
		
		editTextTitle=(EditText)findViewById(R.id.sendpost_editText_title);
		editTextTitle.setOnClickListener(this);
		editTextTitle.setHint("请输入标题");
		// While the title has focus, the face button is made non-clickable, so onTouch closes the
		// grid instead of opening it.
		editTextTitle.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				closeGridView();
				if(hasFocus){
					sendpost_face.setClickable(false);
				}else{
					sendpost_face.setClickable(true);
				}
			}
		});
		
		buttonReturn = (TextView) findViewById(R.id.sendpost_return_button);
		buttonReturn.setOnClickListener(this);
		buttonReturn.setVisibility(View.VISIBLE);
		
		buttonSubmit = (TextView) findViewById(R.id.sendpost_submit_button);
		buttonSubmit.setOnClickListener(this);
		
		spinner = (Spinner) findViewById(R.id.sendpost_spiner);
		
		if(sendpostType == 0){
			spinner.setVisibility(View.VISIBLE);
			sendpost_ImageButtonLinearlayout.setVisibility(View.VISIBLE);
			sendpost_face.setVisibility(View.VISIBLE);
			sendpost_keyboard.setVisibility(View.VISIBLE);
			sendpost_blank.setVisibility(View.VISIBLE);
			titlecenter_btn.setText("发帖");
			// The spinner is shown only when the first board entry has a non-zero fid. Otherwise
			// the first entry's fid, if there is one, is used directly.
			if(MyConfig.postTypeList.size()>0&&MyConfig.postTypeList.get(0).getFid() != 0){
				ArrayList<String> spinerArrayList = new ArrayList<String>();
				// select stays 0 when name is null, empty or matches no board. If several boards
				// share the name, the last match wins.
				int select = 0;
				for (int i = 0; i < MyConfig.postTypeList.size(); i++) {
					spinerArrayList.add(MyConfig.postTypeList.get(i).getName());
					if(name !=null && !name.equals("") && name.equals(MyConfig.postTypeList.get(i).getName())){
						select = i;
					}
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, spinerArrayList);
				adapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				spinner.setSelection(select);
			}else{
				if(MyConfig.postTypeList.size()>0)
					fid = MyConfig.postTypeList.get(0).getFid();
				spinner.setVisibility(View.GONE);
			}
			// onItemSelected indexes postTypeList by the spinner position, so the adapter must
			// list the boards in the same order as postTypeList, as the loop above builds it.
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					fid = MyConfig.postTypeList.get(pos).getFid();
					sortID = MyConfig.postTypeList.get(pos).getId();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					fid = MyConfig.postTypeList.get(0).getFid();
					sortID = MyConfig.postTypeList.get(0).getId();
				}
			});
		}else if (sendpostType == 1) {
			spinner.setVisibility(View.GONE);
			sendpost_ImageButtonLinearlayout.setVisibility(View.VISIBLE);
			// With the face, keyboard and blank cells gone, a weight sum of 2 lets the camera and
			// photo cells share the row.
			sendpost_ImageButtonLinearlayout.setWeightSum(2);
			sendpost_face.setVisibility(View.GONE);
			sendpost_keyboard.setVisibility(View.GONE);
			sendpost_blank.setVisibility(View.GONE);
		}else if (sendpostType == 2) {
			//意见反馈
			spinner.setVisibility(View.GONE);
			sendpost_ImageButtonLinearlayout.setVisibility(View.GONE);
			titlecenter_btn.setText("意见反馈");
			// Feedback posts use fixed fid and sortID values instead of a board choice. The
			// spinner stays hidden but still gets a one-item adapter.
			fid = 54;
			sortID = 6;
			
			ArrayList<String> spinerArrayList = new ArrayList<String>();
			spinerArrayList.add("意见反馈");
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, spinerArrayList);
			adapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			titlecenter_btn.setText("意见反馈");
			editTextContent.setHint("写下您想说的话...");
			spinner.setFocusable(false);
			
		}
		
		spinner.setPrompt("请选择子版块类型：");

		gridView = (GridView) findViewById(R.id.sendpost_gridView1);
		gridView.setVisibility(View.GONE);
		
		faceInfoList = DataDispose.getFaceTable(this);
		
		// Face images are cached only in board mode with a non-empty face table. The grid adapter
		// below is set in every mode.
		if(null != faceInfoList && faceInfoList.size() != 0 && sendpostType == 0){   //加载表情
			new LoadImg().execute();
		}
		gridView.setAdapter(new GridViewAdapter(SendPost_Activity.this,
				faceInfoList));
		
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Html.toHtml writes src with double quotes, which clash with the JSON's own
				// quotes. The replaceAll calls turn src=" into src=' and "}" into "}', so
				// src="{"path":"x","type":"fromFace"}" becomes
				// src='{"path":"x","type":"fromFace"}'. Paragraph tags are stripped so that each
				// insert does not wrap the text again.
				String editString = Html.toHtml(editTextContent.getText());
				Gson gson = new Gson(); 
				editString += "<img src='" + gson.toJson(new ImagePath(ImageGetType.fromFace,faceInfoList.get(position).getPath())) + "'/>";
				faceMap.put(faceInfoList.get(position).getPath(), faceInfoList.get(position).getCode());
				editString = editString.replaceAll("<p[^>]*>|</p>\\n", "");
				editString = editString.replaceAll("src=\"", "src='");
				editString = editString.replaceAll("\"\\}\"", "\"}'");
				editTextContent.setText(editString);
				// Html.fromHtml passes each img src, here the JSON, to imageGetter, which parses
				// it to choose the drawable.
				editTextContent.setText(Html.fromHtml(editString,imageGetter,null));
			}
		});

	}
	
	/**
	 * 通过URI取得文件绝对路径
	 * @param uri
	 * @return
	 */
	protected String getAbsoluteImagePath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Only the first row of the MediaStore DATA column is read. A plain file URI, or one the
		// media store cannot resolve or gives no path for, yields the URI's own path.
		Cursor cursor = managedQuery(uri,proj,null,null,null);
		if (cursor == null) {
			return uri.getPath();
		}
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		return path == null ? uri.getPath() : path;
	}
	
	/* 
	 * 功能：获取相册图片和拍照返回图片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, including the user cancelling the picker or camera,
		// only shows the failure toast.
		if(Activity.RESULT_OK == resultCode){	//图片获取成功
			switch(requestCode){
			case getImgLibActivity:	//相册图片获取
				Uri uri = data.getData();
				picPathString = getAbsoluteImagePath(uri);
				File imgLibFile = new File(picPathString);
				if(imgLibFile.exists()){
					ComImg(imgLibFile);
				}
				break;
			case getImgCarActivity:	//拍照返回的图片获取
				// The camera writes to the file chosen at launch. The exists check skips
				// compression when nothing was written there.
				File carFile = new File(picPathString);
				if(carFile.exists()){
					ComImg(carFile);
				}
				break;
			}
		}else{
			Toast.makeText(this, "获取图像失败！", Toast.LENGTH_LONG).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	void ComImg(File file){
		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage("图片压缩中，请稍后……");
		pDialog.show();
		// The Handler is built on the UI thread, so handleMessage runs there and may touch the
		// EditText. An empty path in msg.obj is the worker's signal that compression failed.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				pDialog.dismiss();
				String path = (String) msg.obj;
				if (path.equals("")) {
					Toast.makeText(SendPost_Activity.this, "压缩图片失败，请重新选择图片！", Toast.LENGTH_SHORT).show();
				} else {
					String editString = Html.toHtml(editTextContent.getText());
					Gson gson = new Gson(); 
					// Uses the same tag encoding as a face, but with type fromImg and the
					// compressed file's path. No faceMap entry is made, so submit strips this tag
					// rather than replacing it.
					editString += "<img src='" + gson.toJson(new ImagePath(ImageGetType.fromImg,path)) + "'/>";
					editString = editString.replaceAll("<p[^>]*>|</p>\\n", "");
					editString = editString.replaceAll("src=\"", "src='");
					editString = editString.replaceAll("\"\\}\"", "\"}'");
					editTextContent.setText(Html.fromHtml(editString,imageGetter,null));
				}
			}
		};
		// Compression runs off the UI thread. An IOException from Methods.compressImg becomes an
		// empty path, which the handler reports as a failure.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg;
				try {
					msg = handler.obtainMessage(0, Methods
							.compressImg(
									new File(picPathString))
							.getAbsolutePath()); // 创建一个Message对象
				} catch (IOException e) {
					msg = handler.obtainMessage(0, "");
				}
				handler.sendMessage(msg); // 将Message对象发送出去
			}
		}).start();
	}
	
	/* 
	 * 功能：其余控件点击事件(发表文章)
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.sendpost_return_button: // 返回按钮
			finish();
			break;
		case R.id.sendpost_submit_button: // 发送按钮
			// A uid of 0 opens the account screen and leaves the draft untouched.
			if (MyConfig.uid == 0) {
				// 提示登录
				Intent logIntent = new Intent();
				logIntent.setClass(SendPost_Activity.this, More_Accountmanager_Activity.class);
				startActivity(logIntent);
			} else {
				if(editTextTitle.getText() != null && !editTextTitle.getText().toString().equals("")){
					// Unlike the insert paths, this strips every <p> and </p> whether or not a
					// newline follows.
					String editString = Html.toHtml(editTextContent.getText()).replaceAll("<p[^>]*>|</p>", "");
					editString = editString.replaceAll("src=\"", "src='");
					editString = editString.replaceAll("\"\\}\"", "\"}'");
					// Each local image tag is cut from the text and its path added to localImgUrl.
					// For example, hi<img src='{"path":"/s/a.jpg","type":"fromImg"}'> leaves "hi"
					// and localImgUrl ["/s/a.jpg"]. The images travel through localImgUrl, not in
					// the text.
					Pattern p= Pattern.compile("<img src='\\{\"path\":[^<]*?\"type\":\"fromImg\"\\}'>");
					Matcher m = p.matcher(editString);
					MyConfig.localImgUrl.clear();
					while (m.find()) {
						String tmp = m.group();
						editString = editString.replace(tmp, "");
						tmp = tmp.replace("<img src='", "");
						tmp = tmp.replace("'>", "");
						JsonObject jsonObject = new JsonParser().parse(tmp).getAsJsonObject();
						tmp = jsonObject.get("path").getAsString();
						MyConfig.localImgUrl.add(tmp);
					}
					// Each face tag is replaced by the code that faceMap holds for its path, so a
					// face shows as its code in the text sent.
					p = Pattern.compile("<img src='\\{\"path\":[^<]*?\"type\":\"fromFace\"\\}'>");
					m = p.matcher(editString);
					while (m.find()) {
						String tmp = m.group();
						String jsonString = tmp.replace("<img src='", "");
						jsonString = jsonString.replace("'>", "");
						JsonObject jsonObject = new JsonParser().parse(jsonString).getAsJsonObject();
						jsonString = jsonObject.get("path").getAsString();
						String jsonString1 = faceMap.get(jsonString);
						editString = editString.replace(tmp, jsonString1);
					}
					// The check runs after local image tags were removed, so a post holding only
					// pictures counts as empty and is rejected.
					editString = editString.trim();
					if (editString.equals("")) {
						Toast.makeText(SendPost_Activity.this, "内容不能为空！", Toast.LENGTH_LONG)
								.show();
						break;
					}
					// Bytes are counted in the platform charset, UTF-8 on Android. "abc" (3 bytes)
					// is rejected, and so is one CJK character (3 bytes), while two CJK characters
					// (6 bytes) pass.
					if (editString.getBytes().length < 4) {
						Toast.makeText(SendPost_Activity.this, "内容不能小于4个字节！", Toast.LENGTH_LONG)
								.show();
						break;
					}
					//检查图片的张数
					if (MyConfig.localImgUrl.size()>MyConfig.pic_total) {
						Toast.makeText(SendPost_Activity.this,
								"最多可传3张图片！", Toast.LENGTH_LONG).show();
						break;
					}
					// Only the cleaned body is passed in; the task reads the title and fid/sortID
					// itself.
					new SendPostTask().execute(editString);
				}
				else
					Toast.makeText(SendPost_Activity.this, "标题不能为空！", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.sendpost_editText_title:
			closeGridView();
			sendpost_face.setClickable(false);
			break;
		case R.id.sendpost_editText_content:
			closeGridView();
			sendpost_face.setClickable(true);
			break;
		}
	}
	
	public void closeGridView(){
		gridView.setVisibility(View.GONE);
		gridView.setClickable(false);
	}
	
	/**
	 * Rebuilds the adapter each time it opens and hides the soft keyboard so the grid takes its
	 * place.
	 */
	public void openGridView(){
		gridView.setAdapter(new GridViewAdapter(SendPost_Activity.this,
				faceInfoList));
		gridView.setVisibility(View.VISIBLE);
		imm.hideSoftInputFromWindow(editTextContent.getWindowToken(), 0);
		gridView.setClickable(true);
	}
	
	/* 
	 * 功能：多媒体文件按钮点击事件
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (view.getId()) {
		case R.id.sendpost_camer_btn:
			// Each media cell is highlighted on ACTION_DOWN, and on ACTION_UP the highlight is
			// cleared and the action runs.
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				sendpost_camer.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.sendpost_btn_select));
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				sendpost_camer.setBackgroundDrawable(null);
				Calendar c = Calendar.getInstance();
				// 以下是获取时间
				String year = String.valueOf(c.get(Calendar.YEAR));
				// Calendar months are 0-based, hence +1. No field is zero-padded.
				String month = String.valueOf(c.get(Calendar.MONTH) + 1);
				String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
				String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
				String mini = String.valueOf(c.get(Calendar.MINUTE));
				String second = String.valueOf(c.get(Calendar.SECOND));
				String name = "IMG_"+year+"_"+month+"_"+day+"_"+hour+"_"+mini+"_"+second;
				String status = Environment.getExternalStorageState();	//判断是否有SD卡
				if(!status.equals(Environment.MEDIA_MOUNTED)){
					Toast.makeText(this, "无SD卡,无法启用本功能！", Toast.LENGTH_LONG).show();
					break;
				}
				//新建文件
				picPathString = Environment.getExternalStorageDirectory() + File.separator
					+ MyConstants.Save_RootFile + File.separator + "cache/pic/";
				File destDir = new File(picPathString);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
				picPathString += name + ".jpg";
				File imgFile = new File(picPathString);
				
				//生成FileUri实体类
				Uri mImageUri = Uri.fromFile(imgFile);
				// The limit counts images already in the content. At or above pic_total, the
				// camera is not launched.
				if (Methods.getPicCount(Html.toHtml(editTextContent.getText())) >= MyConfig.pic_total) {
					Toast.makeText(SendPost_Activity.this,
							"最多可传3张图片！", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				//设置输入输出默认途径
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
				startActivityForResult(intent, getImgCarActivity);
				
			}
			break;
		case R.id.sendpost_photo_btn:
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				sendpost_photo.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.sendpost_btn_select));
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				sendpost_photo.setBackgroundDrawable(null);
				if (Methods.getPicCount(Html.toHtml(editTextContent.getText())) >= MyConfig.pic_total) {
					Toast.makeText(SendPost_Activity.this,
							"最多可传3张图片！", Toast.LENGTH_SHORT)
							.show();
					break;
				}else{
					// Before the gallery opens, the local image paths in the content are collected
					// into localImgUrl again, the same way as at submit.
					String editString = Html.toHtml(editTextContent.getText());
					editString = editString.replaceAll("<p[^>]*>|</p>\\n", "");
					editString = editString.replaceAll("src=\"", "src='");
					editString = editString.replaceAll("\"\\}\"", "\"}'");
					
					Pattern p = Pattern.compile("<img src='\\{\"path\":[^<]*?\"type\":\"fromImg\"\\}'>");
					Matcher m = p.matcher(editString);
					MyConfig.localImgUrl.clear();
					while (m.find()) {
						String tmp = m.group();
						editString = editString.replace(tmp, "");
						tmp = tmp.replace("<img src='", "");
						tmp = tmp.replace("'>", "");
						JsonObject jsonObject = new JsonParser().parse(tmp).getAsJsonObject();
						tmp = jsonObject.get("path").getAsString();
						MyConfig.localImgUrl.add(tmp);
					}
					Intent intent = new Intent();
					/* 开启Pictures画面Type设定为image */
					intent.setType("image/*");
					/* 使用Intent.ACTION_GET_CONTENT这个Action */
					intent.setAction(Intent.ACTION_GET_CONTENT);
					/* 取得相片后返回本画面 */
					startActivityForResult(intent, getImgLibActivity);
				}
			}
			break;
		case R.id.sendpost_face:
		case R.id.sendpost_face_btn:
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				sendpost_face.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.sendpost_btn_select));
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				sendpost_face.setBackgroundDrawable(null);
				// While the title has focus the button is not clickable and opens no faces.
				if(sendpost_face.isClickable() && gridView.getVisibility() != View.VISIBLE){
					openGridView();
				}else{
					closeGridView();
				}
			}
			break;
		case R.id.sendpost_keyboard:
		case R.id.sendpost_keyboard_btn:
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				sendpost_keyboard.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.sendpost_btn_select));
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				sendpost_keyboard.setBackgroundDrawable(null);
				// Toggles the soft keyboard and always hides the face grid.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				gridView.setVisibility(View.GONE);
			}
			break;
		}
		// Returning true for every touch consumes the whole gesture, so ACTION_UP reaches this
		// method and the views' own click handling never runs.
		return true;
	}

	public void clearData(){
		editTextTitle.setText("");
		editTextContent.setText("");
		spinner.setSelection(0);
	}
	

	/*
	 * 功能：发贴 Task
	 */
	class SendPostTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			
			try {
				// A result of 1 shows the message, or a default, and closes the screen. A result
				// of 0 shows the failure message. Any other value shows nothing. Any exception
				// while parsing, such as a missing or non-JSON response, shows the file-format
				// toast.
				JsonObject jsonObject = JsonMethed
						.getJsonObject(JsonMethed.getJsonElement(result));
				int result_ = JsonMethed.getJsonInt(jsonObject.get("result")); // 发帖结果
				String message = JsonMethed.getJsonString(jsonObject
						.get("message")); // 发帖结果说明
				if (result_ == 1) {
					// 发帖成功
					if (message == null || message.equals("")) {
						message = "恭喜您，回帖成功!";
					}
					Toast.makeText(SendPost_Activity.this, message,
							Toast.LENGTH_SHORT).show();
					finish();
				} else if (result_ == 0) {
					// 发帖失败
					if (message == null || message.equals("")) {
						message = "真遗憾，回帖出错啦...!";
					}
					Toast.makeText(SendPost_Activity.this, message, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
                Toast.makeText(SendPost_Activity.this, "请确认文件格式为gif或jpg格式，且单个文件不大于500k", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(SendPost_Activity.this);
			pDialog.setMessage("数据传输中，请耐心等候！");
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... editString) {
			
			String title = editTextTitle.getText().toString();	//标题
			String content = editString[0];
			// DataDispose.sendPost returns the server response string, which onPostExecute parses.
			String path = DataDispose.sendPost(fid, sortID, title, content);

			return path;
		}

	}
	

	/*
	 * 功能：加载表情Task
	 */
	class LoadImg extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			Boolean HasCash = true;
			
			for (int i = 0; i < faceInfoList.size(); i++) {
				String filePath = faceInfoList.get(i).getPath();
				// fileName is the last path segment; it names the asset copied in when the cached
				// file is missing.
				String fileName = filePath.substring(filePath.lastIndexOf('/')+1);
		        String rexString = "/\\w*/\\w*\\.GIF|/\\w*/\\w*\\.gif"; //判断后缀名是否符合的正则表达式
		        Pattern pattern = Pattern.compile(rexString);
		        Matcher matcher = pattern.matcher(filePath);
		        if(matcher.find()){
		        	filePath = matcher.group();
		        }
		        filePath.replace(fileName, "");
				String fileDir = Environment.getExternalStorageDirectory() + File.separator + MyConstants.Save_RootFile
						+ File.separator + "cache/imgcache/";
				// The cache file name joins the default screen size with the face path, where
				// every run of / | & ? : % becomes "_". For example, a path ending in img/a/1.gif
				// ends the name with img_a_1.gif.
				filePath = fileDir + "http_bbs.yznews.com.cn_phoneapi_gs_android_image.php_width=" + MyConfig.screenUtils.getDefault_Width() + "_height=" + MyConfig.screenUtils.getDefault_Height() + "_scale=1" + "_path=" + faceInfoList.get(i).getPath().replaceAll("[/|&|?|:|%]+", "_");
				File destDir = new File(fileDir);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
				//判断是否有缓存图片
				File file = new File(filePath);
				if (!file.exists()) {
					//不存在图片
					if (!Methods.getImageFromAssetsFile(SendPost_Activity.this, fileName, filePath)) {
						HasCash = false;
					}
				}
				// Reports the 0-based index; onProgressUpdate shows it as a 1-based count.
				publishProgress(i);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pDialog.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(SendPost_Activity.this);
			pDialog.setMessage("本地加载表情，请耐心等候……");
			pDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setMessage("本地加载表情，请耐心等候……\n正在加载第 " + (values[0] + 1) + " 张表情(共32张)");
			super.onProgressUpdate(values);
		}
	}
	
	/**
	 * src is the JSON written by the insert paths. The app icon is returned when the type matches
	 * neither value or loading a face fails.
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {

		public Drawable getDrawable(String source) {
			JsonObject jsonObject = new JsonParser().parse(source).getAsJsonObject();
			Drawable drawable = getResources().getDrawable(R.drawable.icon);
			if (jsonObject.get("type").getAsString().equals(ImageGetType.fromFace.toString())) {
				try {
					drawable = imageDispose.getTextImg(SendPost_Activity.this,
							jsonObject.get("path").getAsString(), null, null);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else if(jsonObject.get("type").getAsString().equals(ImageGetType.fromImg.toString())){
				drawable = Drawable.createFromPath(jsonObject.get("path").getAsString());
				// Pictures wider than 11/12 of the screen width are scaled down, keeping their
				// aspect. For example, a screen 720 wide gives 660, so a 1320x990 image gets
				// bounds 660x495. Narrower pictures keep their own size.
				int width = (int) (0.9166666666666666 * MyConfig.screenUtils.getWidth());
				if (drawable.getIntrinsicWidth() > width) {
					int height = (int) (width * (float)drawable.getIntrinsicHeight() / (float)drawable.getIntrinsicWidth());
					drawable.setBounds(0, 0, width, height);
				} else {
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				}
			}
			return drawable;
		}
	};
	
}

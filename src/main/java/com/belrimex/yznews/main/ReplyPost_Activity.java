/*
 * Shows a screen for writing a reply to a thread, whose fid and tid come from the launching
 * intent. Face icons and attached pictures live in the content field as img tags whose source is a
 * Gson-serialized ImagePath; imageGetter turns that JSON back into drawables each time the text is
 * re-rendered. Pictures come from the gallery or camera through onActivityResult, are compressed
 * on a worker thread by ComImg and then appended. On submit, onClick strips picture tags into the
 * shared MyConfig.localImgUrl list, swaps face tags for the codes stored in faceMap, validates,
 * and hands the text to SendPostTask. LoadImg copies face images from assets into an
 * external-storage cache when the screen opens.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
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

/**
 * The activity is the click listener for the return and submit buttons and both edit fields, and
 * the touch listener for the four toolbar containers and their buttons; onTouch returns true, so
 * it consumes every touch it receives.
 */
public class ReplyPost_Activity extends Activity implements OnClickListener,
		OnTouchListener {
	TextView buttonReturn, buttonSubmit;
	EditText editTextTitle, editTextContent;
	Spinner spinner;
	GridView gridView;
	/**
	 * pDialog is shown and dismissed by LoadImg and pdialog by SendPostTask; ComImg uses its own
	 * local dialog, which hides pDialog inside that method.
	 */
	ProgressDialog pDialog, pdialog;
	/**
	 * Both default to 0 when the intent lacks the extra, and both are passed unchanged to
	 * DataDispose.replyPost.
	 */
	int fid, tid;
	private ImageView picture;
	LinearLayout sendpost_ImageButtonLinearlayout;

	RelativeLayout sendpost_camer, sendpost_face, sendpost_keyboard,
			sendpost_photo;
	ImageButton sendpost_camer_btn, sendpost_face_btn, sendpost_keyboard_btn,
			sendpost_photo_btn;
	InputMethodManager imm;
	/**
	 * Indexed by grid position in the face picker; may be null, so LoadImg is only started when it
	 * holds entries.
	 */
	ArrayList<FaceInfo> faceInfoList = null;
	/**
	 * Filled with face path to face code each time a face is inserted, then read at submit to turn
	 * each face tag back into its code.
	 */
	Map<String, String> faceMap = new HashMap<String, String>();
	/**
	 * Gson writes these constants by name ("fromFace" or "fromImg") into the type key, which the
	 * submit patterns and imageGetter compare against.
	 */
	public enum ImageGetType {fromFace, fromImg};
	/**
	 * Request codes for startActivityForResult: 1 for the gallery picker and 2 for the camera,
	 * told apart in onActivityResult.
	 */
	public final int getImgLibActivity = 1;
	public final int getImgCarActivity = 2;
	/**
	 * Set to the camera output path before capture, or to the resolved gallery path;
	 * onActivityResult and ComImg's worker thread read it back.
	 */
	private String picPathString = "";
	public int default_width = MyConfig.screenUtils.getDefault_Width();
	public int default_height = MyConfig.screenUtils.getDefault_Height();
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sendpost_activity);
		ExitApplication.getInstance().addActivity(this);
		
		
		// MyConfig.localImgUrl is static shared state, so clearing it keeps picture paths from an
		// earlier screen out of this reply.
		MyConfig.localImgUrl.clear();
		
		TextView text = (TextView) findViewById(R.id.titlecenter_btn);
		text.setText("回帖");
		
		TextView submitbtn = (TextView) findViewById(R.id.sendpost_submit_button);
	    submitbtn.setText("回复");
	    LinearLayout sendpost_title= (LinearLayout) findViewById(R.id.sendpost_title);
		// The title row is hidden, but editTextTitle's text is still sent as the title by
		// SendPostTask.
		sendpost_title.setVisibility(View.GONE);
		
	    sendpost_ImageButtonLinearlayout = (LinearLayout) findViewById(R.id.sendpost_ImageButtonLinearlayout);
	    sendpost_ImageButtonLinearlayout.setVisibility(View.VISIBLE);
	    
		Intent intent = this.getIntent(); 
		tid = intent.getIntExtra("tid", 0);
		fid = intent.getIntExtra("fid", 0);
		faceMap.clear();
		DataDispose.getFaceTable(this);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		sendpost_camer = (RelativeLayout) this.findViewById(R.id.sendpost_camer);
		// Each container and its inner button get this listener; onTouch handles both IDs for face
		// and keyboard, but only the button IDs for camera and photo.
		sendpost_camer.setOnTouchListener(this);
		sendpost_camer_btn = (ImageButton)this.findViewById(R.id.sendpost_camer_btn);
		sendpost_camer_btn.setOnTouchListener(this);
		sendpost_face = (RelativeLayout) this.findViewById(R.id.sendpost_face);
		sendpost_face.setOnTouchListener(this);
		sendpost_face_btn = (ImageButton)this.findViewById(R.id.sendpost_face_btn);
		sendpost_face_btn.setOnTouchListener(this);
		sendpost_keyboard = (RelativeLayout) this.findViewById(R.id.sendpost_keyboard);
		sendpost_keyboard.setOnTouchListener(this);
		sendpost_keyboard_btn = (ImageButton)this.findViewById(R.id.sendpost_keyboard_btn);
		sendpost_keyboard_btn.setOnTouchListener(this);
		sendpost_photo = (RelativeLayout) this.findViewById(R.id.sendpost_photo);
		sendpost_photo.setOnTouchListener(this);
		sendpost_photo_btn = (ImageButton)this.findViewById(R.id.sendpost_photo_btn);
		sendpost_photo_btn.setOnTouchListener(this);
		
		editTextContent = (EditText) this.findViewById(R.id.sendpost_editText_content);
		editTextContent.setOnClickListener(this);
		// Any focus change hides the face grid. Focus on the content re-enables the face button,
		// which the title field disables while it has focus.
		editTextContent.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				closeGridView();
				if(hasFocus == true){
					sendpost_face.setClickable(true);
				}
			}
		});
		
		editTextTitle = (EditText) this.findViewById(R.id.sendpost_editText_title);
		editTextTitle.setOnClickListener(this);
		editTextTitle.setHint("请输入标题（可以为空）");
		editTextTitle.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				closeGridView();
				if(hasFocus == true){
					sendpost_face.setClickable(false);
				}else{
					sendpost_face.setClickable(true);
				}
			}	
		});
		buttonReturn = (TextView) this.findViewById(R.id.sendpost_return_button);
		buttonReturn.setOnClickListener(this);
		buttonSubmit = (TextView) this.findViewById(R.id.sendpost_submit_button);
		buttonSubmit.setOnClickListener(this);
		spinner = (Spinner) this.findViewById(R.id.sendpost_spiner);
		spinner.setVisibility(View.GONE);
		gridView = (GridView) findViewById(R.id.sendpost_gridView1);
		gridView.setVisibility(View.GONE);
		faceInfoList = DataDispose.getFaceTable(this);
	    if (faceInfoList != null && faceInfoList.size() != 0){
	    	new LoadImg().execute();
	    }
	    
	    // The adapter is built even if faceInfoList is null, because the null check above only
	    // guards LoadImg.
	    gridView.setAdapter(new GridViewAdapter(this,faceInfoList));
	    gridView.setOnItemClickListener(new OnItemClickListener() {        
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {  
            	
            	// Round-trips the content through HTML: convert the current text, append a new
            	// tag, normalize, then re-render. The new tag's src is JSON such as
            	// {"path":"…","type":"fromFace"}; the submit patterns expect path before type, the
            	// order in which ImagePath declares its fields.
            	String editString = Html.toHtml(editTextContent.getText());
            	Gson gson = new Gson();
            	editString += "<img src='" + gson.toJson(new ImagePath(ImageGetType.fromFace, faceInfoList.get(position).getPath())) + "'/>";
            	faceMap.put(faceInfoList.get(position).getPath(), faceInfoList.get(position).getCode());
            	// Html.toHtml wraps text in paragraph tags and writes src="{"path":…}" with the
            	// JSON quotes unescaped. Dropping the paragraph tags stops line breaks from piling
            	// up on each round-trip. Turning src=" into src=' and "}" into "}' leaves single
            	// quotes around the JSON so its double quotes survive fromHtml.
            	editString = editString.replaceAll("<p[^>]*>|</p>\\n", "");
            	editString = editString.replaceAll("src=\"", "src='");
            	editString = editString.replaceAll("\"\\}\"", "\"}'");
            	editTextContent.setText(editString);
            	// fromHtml calls imageGetter once per img tag, so existing faces and pictures are
            	// drawn again along with the new one.
            	editTextContent.setText(Html.fromHtml(editString, imageGetter, null));
            }  
        }); 
	
	}

    /**
     * Serialized by Gson into the img source; its field names become the "path" and "type" keys
     * that imageGetter and the submit code read.
     */
    class ImagePath{
    	private String path;
    	private ImageGetType type;
    	public ImagePath(ImageGetType t, String p){
    		type = t;
    		path = p;
    	}
    }
    
	/**
	 * Reads the file path from the media store's DATA column. It assumes the cursor has at least
	 * one row; for an empty result, getString after moveToFirst fails. A plain file URI, or one
	 * the media store cannot resolve or gives no path for, yields the URI's own path.
	 */
	protected String getAbsoluteImagePath(Uri uri) {
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		if (cursor == null) {
			return uri.getPath();
		}
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();		
		String path = cursor.getString(column_index);
		return path == null ? uri.getPath() : path;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any code other than RESULT_OK, including a user cancel, shows the failure toast.
		if (resultCode == RESULT_OK) {
			if (requestCode == getImgLibActivity) {
				// The picked URI is resolved to a file path; when no file exists at that path,
				// nothing is inserted and no message is shown.
				Uri uri = data.getData();
				picPathString = getAbsoluteImagePath(uri);
				File file = new File(picPathString);
			    if (file.exists()) {
			    	ComImg(file);
			    }
			}
			else if (requestCode == getImgCarActivity) {
				// The camera wrote its image to picPathString, which onTouch set and passed as
				// EXTRA_OUTPUT before the capture started.
				File file = new File(picPathString);
				if (file.exists()) {
					ComImg(file);
				}
			}
		}
		else {
			Toast.makeText(this, "获取图像失败！", Toast.LENGTH_LONG).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Shows a dialog, compresses on a new thread and posts the result to a Handler made here on
	 * the calling thread, where the text is updated. The worker reads picPathString rather than
	 * the file argument; both callers build file from that field, so they name the same file.
	 */
	void ComImg(File file){
		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage("图片压缩中，请稍后……");
		pDialog.show();
		final Handler handler = new Handler() {
            public void handleMessage(Message message) {
            	pDialog.dismiss();
            	String path = (String)message.obj;
            	// An empty path is the failure signal sent by the worker when compressImg throws
            	// IOException.
            	if (path.equals("")) {
            		Toast.makeText(ReplyPost_Activity.this, "压缩图片失败，请重新选择图片！", Toast.LENGTH_SHORT).show();
            	}
            	else {
            		String editString = Html.toHtml(editTextContent.getText());
                	Gson gson = new Gson();
                	// Appends a fromImg tag, using the same append-and-normalize steps as face
                	// insertion so the submit pattern can find it.
                	editString += "<img src='" + gson.toJson(new ImagePath(ImageGetType.fromImg, path)) + "'/>";
                    editString = editString.replaceAll("<p[^>]*>|</p>\\n", "");
                    editString = editString.replaceAll("src=\"", "src='");
                    editString = editString.replaceAll("\"\\}\"", "\"}'");
                	editTextContent.setText(Html.fromHtml(editString, imageGetter, null));
            	}
            }
        };
        new Thread(new Runnable() {
        	public void run() {
        		Message message;
                try {
                	message = handler.obtainMessage(0, Methods.compressImg(new File(picPathString)).getAbsolutePath());
                }
                catch (IOException e) {
                	message = handler.obtainMessage(0, "");
                }
                handler.sendMessage(message);
        	}
        }).start();
	}
	
	@Override
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.sendpost_return_button:
			finish();
			break;
		case R.id.sendpost_submit_button:
			// A uid of 0 opens the account screen instead of submitting; the break skips all
			// validation.
			if(MyConfig.uid == 0){
				Intent logIntent = new Intent();
				logIntent.setClass(this, More_Accountmanager_Activity.class);
				startActivity(logIntent);
				break;
			}
			else {
				// After the normalization a picture tag reads <img
				// src='{"path":"…","type":"fromImg"}'>, because toHtml closes the tag with ">,
				// which becomes "}'>. That is the exact form the pattern below matches.
				String editString = Html.toHtml(editTextContent.getText());
				editString = editString.replaceAll("<p[^>]*>|</p>\\n", "");
				editString = editString.replaceAll("src=\"", "src='");
				editString = editString.replaceAll("\"\\}\"", "\"}'");
				
				// The lazy [^<]*? spans the path value up to the type key, so one tag is matched
				// at a time without crossing into the next tag.
				Pattern p = Pattern.compile("<img src='\\{\"path\":[^<]*?\"type\":\"fromImg\"\\}'>");
				Matcher m = p.matcher(editString);
				// Each picture tag is removed from the text that is sent, and its path, read from
				// the JSON once the wrapper is stripped, is added to the shared list.
				MyConfig.localImgUrl.clear();
				while (m.find()){
					String tmp = m.group();
					editString = editString.replace(tmp, "");
				
					tmp = tmp.replace("<img src='", "");
					tmp = tmp.replace("'>", "");
					JsonObject jsonObject = new JsonParser().parse(tmp).getAsJsonObject();
					tmp = jsonObject.get("path").getAsString();
				
					MyConfig.localImgUrl.add(tmp);
				}
				// Each face tag is replaced by the code recorded in faceMap for its path; for
				// example, a face whose path maps to code ":)" is sent as ":)".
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
				// The checks run in order: empty text, under 4 bytes in the default charset, then
				// too many pictures. With UTF-8, "ab" (2 bytes) and a single Chinese character (3
				// bytes) are rejected, while "ab" plus one Chinese character (5 bytes) passes.
				editString = editString.trim();
				
				if(editString.equals("")){
					Toast.makeText(this, "内容不能为空！", Toast.LENGTH_LONG).show();
					break;
				}
				if(editString.getBytes().length < 4){
					Toast.makeText(this, "内容不能小于4个字节！", Toast.LENGTH_LONG).show();
					break;
				}
				// The count compared is the number of picture tags collected above, against
				// MyConfig.pic_total.
				if(MyConfig.localImgUrl.size() > MyConfig.pic_total){
					Toast.makeText(this, "最多可传3张图片！", Toast.LENGTH_LONG).show();
					break;
				}
				new SendPostTask().execute(editString);
				break;
			}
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

    /**
     * Making the grid not clickable along with hiding it keeps the hidden grid from taking item
     * clicks.
     */
    public void closeGridView(){
    	gridView.setVisibility(View.GONE);
        gridView.setClickable(false);
    }
    
    /**
     * Builds a new adapter each time it opens and hides the keyboard, so the grid and keyboard
     * don't show together.
     */
    public void openGridView(){
    	gridView.setAdapter(new GridViewAdapter(this, faceInfoList));
    	gridView.setVisibility(View.VISIBLE);
        imm.hideSoftInputFromWindow(editTextContent.getWindowToken(), 0);
        gridView.setClickable(true);
    }
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Each button highlights its container on ACTION_DOWN and on ACTION_UP clears the
		// highlight and runs its action; other actions change nothing.
		switch (v.getId()) {
		case R.id.sendpost_face:
		case R.id.sendpost_face_btn:
			if(event.getAction() == MotionEvent.ACTION_DOWN){
	    		  sendpost_face.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.sendpost_btn_select));
	    	}else if(event.getAction() == MotionEvent.ACTION_UP){
	    		  sendpost_face.setBackgroundDrawable(null);
	    		  // A tap toggles the face grid: it opens when not visible and closes otherwise.
	    		  if(gridView.getVisibility() != View.VISIBLE)
	    		      openGridView();
	    		  else{
	    			  closeGridView();  
             	  }
	    	 }
			break;
		case R.id.sendpost_keyboard:
		case R.id.sendpost_keyboard_btn:
			if(event.getAction() == MotionEvent.ACTION_DOWN){
	    		  sendpost_keyboard.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.sendpost_btn_select));
	    	}else if(event.getAction() == MotionEvent.ACTION_UP){
	    		  sendpost_keyboard.setBackgroundDrawable(null);
	    	      // toggleSoftInput flips the keyboard between shown and hidden, while the face
	    	      // grid is hidden directly.
	    	      imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  
	    	      gridView.setVisibility(View.GONE);
	    	 }
			break;
		case R.id.sendpost_camer_btn:
			if(event.getAction() == MotionEvent.ACTION_DOWN){
	    		  sendpost_camer.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.sendpost_btn_select));
	    	}else if(event.getAction() == MotionEvent.ACTION_UP){
	    		  sendpost_camer.setBackgroundDrawable(null);
		  			// Builds the file name from the current time with unpadded fields, so minute 5
		  			// gives "_5" rather than "_05", and two captures in the same second share a
		  			// name.
		  			Calendar c = Calendar.getInstance();  
		  			String year = String.valueOf(c.get(Calendar.YEAR));  
		  	    	String month = String.valueOf(c.get(Calendar.MONTH)+1);  
		  	    	String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));  
		  	    	String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));  
		  	    	String minute = String.valueOf(c.get(Calendar.MINUTE));  
		  	    	String second = String.valueOf(c.get(Calendar.SECOND));
		  			String picName = "IMG_" + year +"_" + month + "_" + day + "_" + hour + "_" + minute + "_" + second;
		  			Uri mImageUri = null;

			            String status = Environment.getExternalStorageState();    
			            if (status.equals(Environment.MEDIA_MOUNTED)) {    
			            	// The camera output directory lives under the app's root folder on
			            	// external storage and is created when missing.
			            	picPathString = Environment.getExternalStorageDirectory() + File.separator + MyConstants.Save_RootFile + File.separator + "cache/pic/";
			            	File destDir = new File(picPathString);    
			                 if (!destDir.exists()) {    
			                      destDir.mkdirs();    
			                 } 

			                 // picPathString is set before the picture-count check below, so it
			                 // holds the new path even when the capture is refused.
			                 picPathString = picPathString + picName + ".jpg";
			  					File imgFile = new File(picPathString);
			            	mImageUri = Uri.fromFile(imgFile);
			            }    
			            else {
			            	Toast.makeText(this, "无SD卡,无法启用本功能！", Toast.LENGTH_LONG).show();
			            	break;
			            }  
			            
		  		  	    // Checks the count already in the text before starting the capture: with
		  		  	    // pic_total pictures in it, no more is taken.
		  		  	    if(Methods.getPicCount(Html.toHtml(editTextContent.getText())) >= MyConfig.pic_total){
		  		  	    	Toast.makeText(this, "最多可传3张图片！", Toast.LENGTH_SHORT).show();
		  		  	    	break;
		  		  	    }  
		  			
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// EXTRA_OUTPUT makes the camera write the full image to this file instead of
					// returning a thumbnail.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
					startActivityForResult(intent,getImgCarActivity);
	    	 }
			break;
		case R.id.sendpost_photo_btn:
			if(event.getAction() == MotionEvent.ACTION_DOWN){
	    		  sendpost_photo.setBackgroundDrawable(v.getResources().getDrawable(R.drawable.sendpost_btn_select));
	    	}else if(event.getAction() == MotionEvent.ACTION_UP){
	    		  sendpost_photo.setBackgroundDrawable(null);
	    		  // Refuses to open the gallery once the text already holds pic_total pictures.
	    		  if(Methods.getPicCount(Html.toHtml(editTextContent.getText())) >= MyConfig.pic_total){
	    		  	Toast.makeText(this, "最多可传3张图片！", Toast.LENGTH_SHORT).show();
	    		  	break;
	    		  }
	    		// Rebuilds MyConfig.localImgUrl from the picture tags now in the text, with the
	    		// same normalization and pattern as submit.
	    		String editString = Html.toHtml(editTextContent.getText());
				editString = editString.replaceAll("<p[^>]*>|</p>\\n", "");
				editString = editString.replaceAll("src=\"", "src='");
				editString = editString.replaceAll("\"\\}\"", "\"}'");
				Pattern p = Pattern.compile("<img src='\\{\"path\":[^<]*?\"type\":\"fromImg\"\\}'>");
				Matcher m = p.matcher(editString);
				MyConfig.localImgUrl.clear();
				while (m.find()){
					String tmp = m.group();
					editString = editString.replace(tmp, "");
					tmp = tmp.replace("<img src='", "");
					tmp = tmp.replace("'>", "");
					JsonObject jsonObject = new JsonParser().parse(tmp).getAsJsonObject();
					tmp = jsonObject.get("path").getAsString();
					
					MyConfig.localImgUrl.add(tmp);
				}
	    		
	    		  Intent intent=new Intent();     	  
	              intent.setType("image/*");     
	              intent.setAction(Intent.ACTION_GET_CONTENT);
	              startActivityForResult(intent, getImgLibActivity);
	    	}
			break;
		}
		return true;
	}
	
	// The img source is a JSON ImagePath: either a face icon or a local picture
	Html.ImageGetter imageGetter = new Html.ImageGetter() {

		// Parses the tag source as ImagePath JSON. The app icon is returned when the type is
		// neither value or a face image fails to load.
		public Drawable getDrawable(String source) {		
			JsonObject jsonObject = new JsonParser().parse(source).getAsJsonObject();
			Drawable drawable = getResources().getDrawable(R.drawable.icon) ;
			if (jsonObject.get("type").getAsString().equals(ImageGetType.fromFace.toString())) {
				try {
					drawable = imageDispose.getTextImg(ReplyPost_Activity.this, jsonObject.get("path").getAsString(), null, null);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else if (jsonObject.get("type").getAsString().equals(ImageGetType.fromImg.toString())) {
				drawable = Drawable.createFromPath(jsonObject.get("path").getAsString());
				// Pictures wider than a fixed share of the screen width are scaled down and keep
				// their aspect ratio. For a limit of 990 px, a 1980×1485 image is drawn at
				// 990×742, since 990*1485/1980 = 742.5 is truncated.
				int width = (int)(MyConfig.screenUtils.getWidth()*0.9166666666666666);
				if (drawable.getIntrinsicWidth() > width) {
					int height = (int)(width * (float)drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
					drawable.setBounds(0, 0,  width, height);
				}
				else {
					// Pictures within the limit are drawn at their own size; a drawable needs
					// bounds set before fromHtml can lay it out.
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),   
						         drawable.getIntrinsicHeight());
				}
			}

			return drawable;
		}
	};
	
    /**
     * Runs once per screen opening, with a progress message for each face while the files are
     * prepared.
     */
    class LoadImg extends AsyncTask<Void, Integer, Void>{
    	   
 	    @Override
 	    protected void onPreExecute() {
 	    	pDialog = new ProgressDialog(ReplyPost_Activity.this);
 	    	pDialog.setMessage("本地加载表情，请耐心等候……");
 	    	pDialog.show();
 	        super.onPreExecute();
 	    }
 	  
 	    @Override
 	    protected Void doInBackground(Void... params) {
 	    	Boolean isChange = true;
 	    	for(int i = 0; i < faceInfoList.size(); i++) {
 	    		String filePath = faceInfoList.get(i).getPath();
 	    		
 	    		// The last path segment is the asset name to copy; for example "face/smile.gif"
 	    		// gives "smile.gif".
 	    		String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
 	    		
 	    		String rexString = "/\\w*/\\w*\\.GIF|/\\w*/\\w*\\.gif";
 	    		Pattern pattern = Pattern.compile(rexString);
 	    		Matcher matcher = pattern.matcher(filePath);
 	    		if (matcher.find()) filePath = matcher.group();
 	    		filePath.replace(fileName, "");
 	    		
 	    		String fileDir = Environment.getExternalStorageDirectory() +
						File.separator + MyConstants.Save_RootFile + File.separator + "cache/imgcache/";
 	    		// The cache name embeds the default screen size and the face path, with each run
 	    		// of /, |, &, ?, : or % replaced by one underscore. For example, "face/a.gif"
 	    		// becomes "face_a.gif".
 	    		filePath = fileDir + "http_forum.example_phoneapi_gs_android_image.php_width=" + 
								MyConfig.screenUtils.getDefault_Width() + "_height=" + MyConfig.screenUtils.getDefault_Height() + "_scale=1" + "_path=" + faceInfoList.get(i).getPath().replaceAll("[/|&|?|:|%]+", "_");
 	    		
 	    		File destDir = new File(fileDir);
 	    		if (!destDir.exists()) destDir.mkdirs();
 	    		File file = new File(filePath);
 	    		if (!file.exists()) {
 	    			// The asset is copied only when the cache file is missing, so later openings
 	    			// skip faces already cached.
 	    			if (Methods.getImageFromAssetsFile(ReplyPost_Activity.this, fileName, filePath)==false) {
 	    				isChange = false;
 	    			}
 	    		}
 	    		publishProgress(i);
 	    	}
 	        return null;
 	    }
 	    @Override
 	    protected void onProgressUpdate(Integer... values) {
 	      // Progress values are 0-based indexes, so the message shows index + 1.
 	      pDialog.setMessage("本地加载表情，请耐心等候……" + "\n正在加载第 " + String.valueOf(values[0]+1) + " 张表情(共32张)" );
 	    
 	        super.onProgressUpdate(values);
 	    }
 	    @Override
 	    protected void onPostExecute(Void result) {
 	    	pDialog.dismiss();
 	        super.onPostExecute(result);
 	    }
    }
    
    /**
     * Shows a dialog the user cannot cancel, sends the reply off the main thread and handles the
     * JSON reply. A result of 1 toasts the message and closes the screen; 0 toasts it and stays;
     * any other value shows nothing. Any exception while parsing shows the file-format toast.
     */
    class SendPostTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			pdialog.dismiss();
			try {
				JsonObject jsonObject = JsonMethed.getJsonObject(JsonMethed.getJsonElement(result));
				int result_ = JsonMethed.getJsonInt(jsonObject.get("result"));
				String message = JsonMethed.getJsonString(jsonObject.get("message"));
				if(result_ == 1){
					// An empty or missing server message falls back to a fixed success text; the
					// branch for 0 does the same with a failure text.
					if(message == null || message.equals("")){
						message = "恭喜您，回帖成功!";
					}
					Toast.makeText(ReplyPost_Activity.this, message, Toast.LENGTH_SHORT).show();
					finish(); 
					return;
				}else if(result_ == 0){
					if(message == null || message.equals("")){
						message = "真遗憾，回帖出错啦...!";
					}
					Toast.makeText(ReplyPost_Activity.this, message, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(ReplyPost_Activity.this, "请确认文件格式为gif或jpg格式，且单个文件不大于500k", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdialog = new ProgressDialog(ReplyPost_Activity.this);
			pdialog.setMessage("数据传输中，请耐心等候！");
			pdialog.setCancelable(false);
			pdialog.show();
		}

		@Override
		protected String doInBackground(String... editString) {
			// Sends fid, tid, the hidden title field's text and the cleaned content produced by
			// onClick.
			String result = DataDispose.replyPost(fid, tid, editTextTitle.getText().toString(), editString[0]);
			return result;
		}
		
	}

}

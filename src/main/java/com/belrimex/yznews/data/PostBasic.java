/*
 * Holds the summary of one forum thread: ids, title, author, topic type, date, reply and view
 * counts, and an attachment flag. Strings default to empty and counts to 0. Because stored records
 * are plain Gson JSON of this class, renaming a field stops older records from restoring that
 * value.
 */
package com.belrimex.yznews.data;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * @note 贴子基本信息
 * 
 * 最近浏览记录以 Gson 序列化本类后保存，getFromJsonObject 按同样的字段名读回。
 */
public class PostBasic 
{
	private String tid = ""; //贴子id
	private String fid = ""; //栏目id
	private String title = ""; //标题
	private String author = ""; //作者
	private String authorid = ""; //作者id
	private String type = ""; //主题类型
	private String date = ""; //发表时间
	private int topic = 0; //回复数
	private int article = 0; //浏览数
	private String ifupload = ""; //是否有附件
	
	public String getTid()
	{
		return this.tid;
	}
	
	public void setTid(String tid)
	{
		this.tid = tid;
	}
	
	public String getFid()
	{
		return this.fid;
	}
	
	public void setFid(String fid)
	{
		this.fid = fid;
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public String getAuthor()
	{
		return this.author;
	}
	
	public void setAuthor(String author)
	{
		this.author = author;
	}
	
	public String getAuthorid()
	{
		return this.authorid;
	}
	
	public void setAuthorid(String authorid)
	{
		this.authorid = authorid;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public String getDate()
	{
		return this.date;
	}
	
	public void setDate(String date)
	{
		this.date = date;
	}
	
	public int getTopic()
	{
		return this.topic;
	}
	
	public void setTopic(int topic)
	{
		this.topic = topic;
	}
	
	public int getArticle()
	{
		return this.article;
	}
	
	public void setArticle(int article)
	{
		this.article = article;
	}
	
	public String getIfupload()
	{
		return this.ifupload;
	}
	
	public void setIfupload(String ifupload)
	{
		this.ifupload = ifupload;
	}
	
	/**
	 * 读回 Gson 保存的 JSON，缺失的字段保留默认值
	 */
	public static PostBasic getFromJsonObject(JsonObject jsonObject)
	{
		// Gson can call the implicit no-argument constructor here, so the field initializers run
		// before the JSON values are applied.
		return new Gson().fromJson(jsonObject, PostBasic.class);
	}
}

/*
 * Holds one floor of a thread: forum and thread ids, floor number, author id and name, subject,
 * HTML content, post time, avatar address, and image links. Posts_Activity treats the floor
 * numbered 1 as the thread starter and takes its author id as the starter uid. PostNews_Activity
 * appends each link in imgs of the first entry to that entry's content as an image tag.
 */
package com.belrimex.yznews.data;

import java.util.ArrayList;

/**
 * @note 贴子内容（楼主及跟帖）
 */
public class ReplyLandlord 
{
	private int fid = 0; //栏目id
	private int tid = 0; //贴子id
	/**
	 * A value of 1 marks the opening post, from which Posts_Activity records the starter's uid.
	 */
	private int lou = 0; //楼层
	/**
	 * Posts_Activity turns this into a string to filter a thread by its starter.
	 */
	private int authorid = 0; //作者id
	private String subject = ""; //标题
	private String content = ""; //内容
	private String author = ""; //作者
	private String postdate = ""; //发表时间
	private String imgUrl = ""; //作者头像
	/**
	 * 公开字段：解析时直接向其中加入附件和正文里的图片链接，getImgs 返回的是同一个列表。
	 */
	public ArrayList<String> imgs = new ArrayList<String>(1); //图片列表
	
	public int getFid()
	{
		return this.fid;
	}
	
	public void setFid(int fid)
	{
		this.fid = fid;
	}
	
	public int getTid()
	{
		return this.tid;
	}
	
	public void setTid(int tid)
	{
		this.tid = tid;
	}
	
	public int getLou()
	{
		return this.lou;
	}
	
	public void setLou(int lou)
	{
		this.lou = lou;
	}
	
	public int getAuthorid()
	{
		return this.authorid;
	}
	
	public void setAuthorid(int authorid)
	{
		this.authorid = authorid;
	}
	
	public String getSubject()
	{
		return this.subject;
	}
	
	public void setSubject(String subject)
	{
		this.subject = subject;
	}
	
	public String getContent()
	{
		return this.content;
	}
	
	public void setContent(String content)
	{
		this.content = content;
	}
	
	public String getAuthor()
	{
		return this.author;
	}
	
	public void setAuthor(String author)
	{
		this.author = author;
	}
	
	public String getPostdate()
	{
		return this.postdate;
	}
	
	public void setPostdate(String postdate)
	{
		this.postdate = postdate;
	}
	
	public String getImgUrl()
	{
		return this.imgUrl;
	}
	
	public void setImgUrl(String imgUrl)
	{
		this.imgUrl = imgUrl;
	}
	
	public ArrayList<String> getImgs()
	{
		return this.imgs;
	}
}

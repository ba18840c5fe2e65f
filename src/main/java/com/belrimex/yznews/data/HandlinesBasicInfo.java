/*
 * Holds one headline entry: paging counters, author, image and link addresses, title, thread and
 * forum ids, and a summary. String fields start as empty strings and ints as 0, so unset values
 * read as empty rather than null. HandlinesAdapter renders the title as HTML and hides the summary
 * row for this entry when descrip is empty.
 */
package com.belrimex.yznews.data;

/**
 * @note 头条资讯单条信息
 */
public class HandlinesBasicInfo 
{
	private int curPage = 0; //当前页
	private int perPage = 0; //每页条数
	private int replies = 0; //总条数
	private String author = ""; //作者
	private String img = ""; //图片地址
	private String url = ""; //链接地址
	private String title = ""; //标题
	private String tid = ""; //贴子id
	private String fid = ""; //栏目id
	private String descrip = ""; //摘要
	
	public void setCurPage(int curPage)
	{
		this.curPage = curPage;
	}
	
	public int getPerPage()
	{
		return this.perPage;
	}
	
	public void setPerPage(int perPage)
	{
		this.perPage = perPage;
	}
	
	public int getReplies()
	{
		return this.replies;
	}
	
	public void setReplies(int replies)
	{
		this.replies = replies;
	}
	
	public void setAuthor(String author)
	{
		this.author = author;
	}
	
	public String getImg()
	{
		return this.img;
	}
	
	public void setImg(String img)
	{
		this.img = img;
	}
	
	public String getUrl()
	{
		return this.url;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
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
	
	public String getDescrip()
	{
		return this.descrip;
	}
	
	/**
	 * A null or empty value hides the summary line in HandlinesAdapter, which checks for both.
	 */
	public void setDescrip(String descrip)
	{
		this.descrip = descrip;
	}
}

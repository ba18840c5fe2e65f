/*
 * Holds one photo set: id, title, title picture and title URL strings, which start empty rather
 * than null, plus a list of SubPhoto items.
 */
package com.belrimex.yznews.data;

import java.util.ArrayList;

public class Photo 
{
	private String id = "";
	private String title = "";
	private String titlepic = "";
	private String titleurl = "";
	private ArrayList<SubPhoto> photolist = new ArrayList<SubPhoto>();
	
	public String getId()
	{
		return this.id;
	}
	
	/**
	 * Returns the live list, not a copy, so adding to it changes this Photo.
	 */
	public ArrayList<SubPhoto> getPhotoList()
	{
		return this.photolist;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public String getTitlePic()
	{
		return this.titlepic;
	}
	
	public void setTitlePic(String titlepic)
	{
		this.titlepic = titlepic;
	}
	
	public String getTitleUrl()
	{
		return this.titleurl;
	}
	
	public void setTitleUrl(String titleurl)
	{
		this.titleurl = titleurl;
	}
}

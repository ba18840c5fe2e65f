/*
 * Pairs two lists of HandlinesBasicInfo items, one for images and one for title-bar entries; the
 * getters hand out the live lists, so callers fill them in place.
 */
package com.belrimex.yznews.data;

import java.util.ArrayList;

/**
 * @note 头条资讯（包括图片）
 */
public class HandlinesInfo
{
	private ArrayList<HandlinesBasicInfo> handlinesimg = new ArrayList<HandlinesBasicInfo>();//图片
	private ArrayList<HandlinesBasicInfo> handlineslist = new ArrayList<HandlinesBasicInfo>(1);//标题栏
	
	public HandlinesInfo()
	{
		
	}
	
	public ArrayList<HandlinesBasicInfo> getHandlinesImg()
	{
		return this.handlinesimg;
	}

	public ArrayList<HandlinesBasicInfo> getHandlinesList()
	{
		return this.handlineslist;
	}
}

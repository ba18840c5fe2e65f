/*
 * Pairs paging data with a list of photo groups. Both are created with the object and handed out
 * directly, so callers fill them in place.
 */
package com.belrimex.yznews.data;

import java.util.ArrayList;

/**
 * @note 图库信息（分页及图片组列表）
 */
public class PhotoInfo 
{
	private Page page = new Page(); //分页信息
	private ArrayList<Photo> photolist = new ArrayList<Photo>(1); //图片组列表
	
	public PhotoInfo()
	{
	}
	
	public Page getPage()
	{
		return this.page;
	}
	
	/**
	 * 返回的是成员列表本身，调用者直接向其中添加。
	 */
	public ArrayList<Photo> getPhotoList()
	{
		return this.photolist;
	}
}

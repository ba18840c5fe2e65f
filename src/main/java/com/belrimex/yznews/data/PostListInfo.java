/*
 * Holds a Page, a list of PostInfo entries and a list of ColumnType_Send types, all created in the
 * constructor and handed out live by the getters.
 */
package com.belrimex.yznews.data;

import java.util.ArrayList;

/**
 * @note 原创点评列表
 * 
 */
public class PostListInfo 
{
	private Page page = null;				//分页信息
 	/**
 	 * Unlike the other fields this list is public, so outside code can reassign it and getList
 	 * returns whatever it holds then.
 	 */
 	public ArrayList<PostInfo> list;   //原创点评
 	private ArrayList<ColumnType_Send> postTypeList;	//发表栏目列表
 	
 	public PostListInfo()
 	{
 		page = new Page();
 		list = new ArrayList<PostInfo>(1);
 		postTypeList = new ArrayList<ColumnType_Send>(1);
 	}

	public Page getPage() 
	{
		return this.page;
	}
	
	public ArrayList<PostInfo> getList()
	{
		return this.list;
	}

	public ArrayList<ColumnType_Send> getTypeList()
	{
		return this.postTypeList;
	}
}

/*
 * Holds one section a post can be sent to: a display name, its forum id, and a topic category id
 * where 0 means no category. Instances are collected in MyConfig.postTypeList.
 */
package com.belrimex.yznews.data;

/**
 * @note 发表栏目（发贴时可选的栏目及主题分类）
 */
public class ColumnType_Send 
{
	private String name = ""; //名称
	private int id = 0; //主题分类id，0 表示不分类
	private int fid = 0; //栏目id
	
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public int getId()
	{
		return this.id;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public int getFid()
	{
		return this.fid;
	}
	
	public void setFid(int fid)
	{
		this.fid = fid;
	}
}

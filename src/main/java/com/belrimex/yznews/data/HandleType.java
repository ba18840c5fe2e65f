/*
 * Stores a name, a type id and a forum id as strings, each defaulting to empty and set through its
 * own setter.
 */
package com.belrimex.yznews.data;

/**
 * @note 栏目处理类型（已处理、已回复、未处理）
 */
public class HandleType 
{
	private String name = ""; //名称
	private String id = ""; //类型id
	private String fid = ""; //栏目id
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public void setFid(String fid)
	{
		this.fid = fid;
	}
}

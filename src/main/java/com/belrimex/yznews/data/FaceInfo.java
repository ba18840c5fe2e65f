/*
 * An emoticon code paired with the path of its image, both set only by the constructor and read
 * through getters.
 */
package com.belrimex.yznews.data;

/**
 * @note 表情信息
 */
public class FaceInfo 
{
	private String code = ""; //表情代码
	private String path = ""; //表情图片路径
	
	public FaceInfo(String code, String path)
	{
		this.code = code;
		this.path = path;
	}
	
	public String getCode()
	{
		return this.code;
	}
	
	public String getPath()
	{
		return this.path;
	}
}

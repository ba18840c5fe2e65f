/*
 * Holds one photo entry's aid, name, url, dfadmin and desc strings, which start empty rather than
 * null, and builds an entry from a JsonObject.
 */
package com.belrimex.yznews.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

public class SubPhoto 
{
	private String aid = "";
	private String name = "";
	private String url = "";
	private String dfadmin = "";
	private String desc = "";
	
	public String getAid()
	{
		return this.aid;
	}
	
	public void setAid(String aid)
	{
		this.aid = aid;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getUrl()
	{
		return this.url;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getDfadmin()
	{
		return this.dfadmin;
	}
	
	public void setDfadmin(String dfadmin)
	{
		this.dfadmin = dfadmin;
	}
	
	public String getDesc()
	{
		return this.desc;
	}
	
	public void setDesc(String desc)
	{
		this.desc = desc;
	}
	
	/**
	 * Keys are read in order, and any exception ends the reads: a missing key makes get return
	 * null and the next call throw. Fields read before the failure keep their values and the rest
	 * stay empty strings; a null jsonObject yields an entry with every field empty.
	 */
	public static SubPhoto getFromJsonObject(JsonObject jsonObject)
	{
		SubPhoto subPhoto = new SubPhoto();
		try
		{
			subPhoto.setAid(jsonObject.get("aid").getAsString());
			subPhoto.setName(jsonObject.get("name").getAsString());
			subPhoto.setUrl(jsonObject.get("url").getAsString());
			subPhoto.setDfadmin(jsonObject.get("dfadmin").getAsString());
			subPhoto.setDesc(jsonObject.get("desc").getAsString());
		}
		catch(JsonParseException ex)
		{
			
		}
		catch(Exception ex)
		{
			
		}
		return subPhoto;
	}
}

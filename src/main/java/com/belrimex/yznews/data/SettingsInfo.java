/*
 * Keeps the posts display mode, the non-Wi-Fi image flag, the push flag and the sound flag, and
 * rebuilds them from a JsonObject. Defaults are mode 0, image flag off, push on and sound on.
 */
package com.belrimex.yznews.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

public class SettingsInfo 
{
	public int posts_show_mode = 0; //原创点评显示模式
	public boolean noWIFI_image_show_mode = false; //非Wifi环境下是否显示图片
	public boolean pushInfo_mode = true; //是否推送信息
	public boolean isOpenSound = true;

	public boolean isOpenSound() {
		return isOpenSound;
	}

	public void setOpenSound(boolean isOpenSound) {
		this.isOpenSound = isOpenSound;
	}

	public int getPostsShowMode()
	{
		return this.posts_show_mode;
	}
	
	public void setPostsShowMode(int mode)
	{
		this.posts_show_mode = mode;
	}
	
	public void setNoWIFIImageShowMode(boolean mode)
	{
		this.noWIFI_image_show_mode = mode;
	}
	
	public boolean getNoWIFIImageShowMode()
	{
		return this.noWIFI_image_show_mode;
	}
	
	public boolean getPushInfoMode()
	{
		return this.pushInfo_mode;
	}
	
	public void setPushInfoMode(boolean mode)
	{
		this.pushInfo_mode = mode;
	}
	
	/**
	 * Keys are read in this order and the first failure stops the rest. A missing key makes get
	 * return null, and the next call throws NullPointerException, which the second catch swallows;
	 * values read before that point are kept and the rest keep their defaults.
	 */
	public static SettingsInfo getFromJsonObject(JsonObject jsonObject)
	{
		SettingsInfo settings = new SettingsInfo();
		try
		{
			settings.setNoWIFIImageShowMode(jsonObject.get("noWIFI_image_show_mode").getAsBoolean());
			settings.setPostsShowMode(jsonObject.get("posts_show_mode").getAsInt());
			settings.setPushInfoMode(jsonObject.get("pushInfo_mode").getAsBoolean());
			settings.setOpenSound(jsonObject.get("isOpenSound").getAsBoolean());
		}
		catch(JsonParseException ex)
		{
			// A JsonParseException instead resets all four settings to the defaults, discarding
			// any values already read.
			settings.setPostsShowMode(0);
			settings.setNoWIFIImageShowMode(false);
			settings.setPushInfoMode(true);
			settings.setOpenSound(true);
		}
		catch(Exception ex)
		{

		}
		return settings;
	}
}

/*
 * Holds one saved account: user name, password, remember-password and auto-login flags, and user
 * id. It is written into the account manager file as Gson JSON. The accessor names (getUserName)
 * differ from the field names, but only the field names become keys, so renaming a field changes
 * the stored format.
 */
package com.belrimex.yznews.data;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * @note 账户登录信息
 * 
 * 以 Gson 序列化后保存在账户管理文件中，字段名即 JSON 键名（用户名的键为 "username"）。
 */
public class UserLoginInfo 
{
	private String username = ""; //用户名
	private String password = ""; //密码
	private boolean remeberPwd = false; //是否记住密码
	private boolean autologin = false; //是否自动登录
	private int uid = 0; //用户id
	
	public String getUserName()
	{
		return this.username;
	}
	
	public void setUserName(String username)
	{
		this.username = username;
	}
	
	public String getPassword()
	{
		return this.password;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public boolean getRemeberPwd()
	{
		return this.remeberPwd;
	}
	
	public void setRemeberPwd(boolean remeberPwd)
	{
		this.remeberPwd = remeberPwd;
	}
	
	public boolean getAutologin()
	{
		return this.autologin;
	}
	
	public void setAutologin(boolean autologin)
	{
		this.autologin = autologin;
	}
	
	public int getUid()
	{
		return this.uid;
	}
	
	public void setUid(int uid)
	{
		this.uid = uid;
	}
	
	/**
	 * 读回 Gson 保存的 JSON，缺失的字段保留默认值
	 */
	public static UserLoginInfo getFromJsonObject(JsonObject jsonObject)
	{
		// The implicit no-argument constructor lets the initializers give defaults, such as false
		// flags and uid 0, for keys missing from the JSON.
		return new Gson().fromJson(jsonObject, UserLoginInfo.class);
	}
}

/*
 * Describes one tab: its name, id, an int type drawn from the TabType_ constants, a background
 * resource and a view ID, plus three HandleType references. Int fields left unset stay -1 and
 * strings stay empty.
 */
package com.belrimex.yznews.data;

/**
 * @note 标签页类型
 */
public class TabType 
{
	public static final String TAG = "TabType";

	public static final int TabType_HasSubTab = 0; //带有子栏目的标签页类型
	public static final int TabType_Politics = 1; //静态页面类型
	public static final int TabType_Picture = 2; //精美图库类型
	public static final int TabType_Setting = 3; //设置类型
	public static final int TabType_More = 4;  //更多类型
	public static final int TabType_Sub_PostList = 5; //帖子列表（二级）类型
	public static final int TabType_Sub_Headlines = 6; //头条资讯（二级）类型
	public static final int TabType_Sub_HuaTi = 7; //话题列表（二级）类型
	public static final int TabType_Sub_Trade = 8;  //换购类型

	private String name = ""; //名称
	private String id = "";  //id
	/**
	 * -1 matches none of the TabType_ constants above, so it marks a type that was never set.
	 */
	private int type = -1; //类型
	private int res_backgroud = -1; //标签页背景
	private int view_ID = -1;	//界面ID

	/**
	 * Nothing in this class assigns these three, so their getters return null.
	 */
	private HandleType resolved = null;
	private HandleType unresolved = null;
	private HandleType replyed = null;

	public TabType()
	{

	}
	
	/**
	 * Leaves view_ID at -1; it must be set separately through setView_ID.
	 */
	public TabType(String name, String id, int type, int res_backgroud)
	{
		this.name = name;
		this.id = id;
		this.type = type;
		this.res_backgroud = res_backgroud;
	}

	public HandleType getResolved()
	{
		return this.resolved;
	}
	
	public HandleType getUnresolved()
	{
		return this.unresolved;
	}
	
	public HandleType getReplyed()
	{
		return this.replyed;
	}

	public int getView_ID()
	{
		return this.view_ID;
	}

	public void setView_ID(int view_ID)
	{
		this.view_ID = view_ID;
	}

	public int getRes_backgroud() 
	{
		return this.res_backgroud;
	}
	
	public void setRes_backgroud(int res_backgroud)
	{
		this.res_backgroud = res_backgroud;
	}

	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public int getType() 
	{
		return this.type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public String getId()
	{
		return this.id;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
}

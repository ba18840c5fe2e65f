/*
 * Holds the paging figures of a server response: items per page, current page and total items,
 * from which getTotal_page derives the page count.
 */
package com.belrimex.yznews.data;

/**
 * @note 分页信息
 */
public class Page 
{
	private int perPage = 0; //每页条数
	private int curPage = 0; //当前页
	private int topic = 0; //总条数
	
	public void setPerPage(int perPage)
	{
		this.perPage = perPage;
	}
	
	public int getCurPage()
	{
		return this.curPage;
	}
	
	public void setCurPage(int curPage)
	{
		this.curPage = curPage;
	}
	
	public void setTopic(int topic)
	{
		this.topic = topic;
	}
	
	/**
	 * 总页数：总条数除以每页条数后向上取整，例如 45 条每页 20 条为 3 页；每页条数为 0 时返回 0。
	 */
	public int getTotal_page()
	{
		if (this.perPage <= 0)
		{
			return 0;
		}
		// Adding perPage - 1 before the integer division rounds up; for example 40 items at 20 per
		// page gives 59 / 20 = 2, and 0 items gives 0.
		return (this.topic + this.perPage - 1) / this.perPage;
	}
}

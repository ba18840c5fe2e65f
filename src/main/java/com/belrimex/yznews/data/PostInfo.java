/*
 * Groups a Page, a PostBasic and a list of ReplyLandlord replies; all three are created eagerly,
 * have no setters and are returned live, so callers fill them in place and never get null.
 */
package com.belrimex.yznews.data;

import java.util.ArrayList;

/**
 * @note 点评信息
 *
 */
public class PostInfo
{
	private Page page = new Page();
	private PostBasic postBasic = new PostBasic();
	private ArrayList<ReplyLandlord> replyList = new ArrayList<ReplyLandlord>(1);//跟帖
	
	public PostInfo()
	{
	}

	public Page getPage() 
	{
		return this.page;
	}
	
	public PostBasic getPostBasic()
	{
		return this.postBasic;
	}
	
	public ArrayList<ReplyLandlord> getReplyList()
	{
		return this.replyList;
	}
}

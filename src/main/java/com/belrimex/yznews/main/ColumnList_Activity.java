/*
 * Shows a pull-to-refresh list of sub-columns passed in as a JSON array, and opens
 * PostList_Activity for the column tapped. onCreate reads the intent extras and wires the refresh
 * and click listeners. Only for TabType_More does it parse moreList into moreTabList and bind that
 * list through ColumnListAdapter. onPause saves the first visible position and onResume scrolls
 * back to it.
 */
package com.belrimex.yznews.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belrimex.yznews.adapter.ColumnListAdapter;
import com.belrimex.yznews.data.TabType;
import com.belrimex.yznews.datadispose.JsonMethed;
import com.belrimex.yznews.myview.PullToRefreshListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

/**
 * @note 栏目列表
 *
 */
public class ColumnList_Activity extends Activity 
{
	private PullToRefreshListView listView;
	/**
	 * Starts at 1, so the first onResume, which comes before any onPause, scrolls to position 1
	 * rather than 0.
	 */
	private int firstpos = 1; //上次索引位置，用来再次进入时定位

	private int tabtype = 3;
	public TextView titleleft_btn;		//标题栏左侧的文字
	public TextView titlecenter_btn;	//标题栏中心的标题
	public TextView titleright_btn;		//标题栏右侧的文字
	
	//前一个页面传递进来的参数
	private String moreList_json = ""; 	//更多的json
	private String parentname = ""; 	//父栏目名称
	
	private ArrayList<TabType> moreTabList = null;
	private ColumnListAdapter columnListAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_postlist);
		
		ExitApplication.getInstance().addActivity(this);
		// Defaults to TabType_HasSubTab, which the switch below ignores, so without a TabType
		// extra the list stays empty.
		tabtype = getIntent().getIntExtra("TabType", TabType.TabType_HasSubTab);//栏目类型
		parentname = getIntent().getStringExtra("parentname");	//父栏目名称
		moreList_json = getIntent().getStringExtra("moreList");	//栏目列表
		listView = (PullToRefreshListView) findViewById(R.id.listView);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				OnRefresh();
			}
		});
		listView.loadingbtn.setVisibility(View.GONE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)//栏目列表
			{
				// Position 0 and the last position, or the last two when two footer views exist,
				// are not column rows, and the rest shift down by one. Example: with 5 columns and
				// two footers getCount is 8, so positions 0, 6 and 7 are ignored and 1..5 map to
				// indexes 0..4.
				if(position == 0 || position == listView.getCount()-1 ||(listView.getFooterViewsCount() == 2 && position == listView.getCount()-2)) return;
				position -= 1;
				Intent intent = new Intent(ColumnList_Activity.this, PostList_Activity.class);
				intent.putExtra("TabType", moreTabList.get(position).getType());
				intent.putExtra("PostListType", 0);
				intent.putExtra("fid", moreTabList.get(position).getId());
				intent.putExtra("ismoreItem", true);
				intent.putExtra("name", moreTabList.get(position).getName()); 		//名称
				intent.putExtra("parentname", parentname); //父栏目名称
				startActivity(intent);
			}
		});
		switch(tabtype)
		{
		case TabType.TabType_More: //栏目列表
			// A missing moreList extra gives null here; null and empty text both leave the list
			// unbound.
			if(moreList_json != null && !moreList_json.equals(""))
			{
				// Unparsable text, a non-array and an empty array all come back as null, which
				// leaves moreTabList and columnListAdapter null.
				JsonArray moreTabJA = JsonMethed.getJsonArray(JsonMethed.getJsonElement(moreList_json));
				if(moreTabJA != null && moreTabJA.size() != 0)
				{
					moreTabList = getFromJsonArray(moreTabJA);
					columnListAdapter = new ColumnListAdapter(this, moreTabList);
					listView.setAdapter(columnListAdapter);
				}
			}
			break;
		default: break;
		}
	}

	/**
	 * columnListAdapter is only created for a non-empty TabType_More list; without it there is
	 * nothing to refresh.
	 */
	protected void OnRefresh() 
	{
		listView.setFid("ColumnList");
		listView.onRefreshComplete();
		if (columnListAdapter != null)
			columnListAdapter.notifyDataSetChanged(); //ListView数据刷新
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saved here so that onResume can restore the scroll position after returning from
		// PostList_Activity.
		firstpos = listView.getFirstVisiblePosition();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		listView.setSelectionFromTop(firstpos, 0);
	}

	/**
	 * Every array item yields one TabType, even when reading it fails, so the result is as long as
	 * the array. A null or empty array gives an empty list, never null.
	 */
	public static ArrayList<TabType> getFromJsonArray(JsonArray jsonArray)
	{
		ArrayList<TabType> tabTypes = new ArrayList<TabType>();
		if(jsonArray != null && jsonArray.size() != 0)
		{
			for(int i = 0 ; i < jsonArray.size(); ++i)
			{
				JsonObject jsonObject = JsonMethed.getJsonObject(jsonArray.get(i));
				TabType tabType = new TabType();
				try
				{
					// Fields are read in this order and the first failure stops the rest. A
					// missing id or name stores null, not an empty string. A missing or
					// non-primitive res_backgroud, type or view_ID makes getJsonInt return null,
					// and unboxing that throws NullPointerException, caught below, so that field
					// and later ones keep -1. A non-object item makes jsonObject null and leaves
					// the whole TabType at its defaults.
					tabType.setId(JsonMethed.getJsonString(jsonObject.get("id")));
					tabType.setName(JsonMethed.getJsonString(jsonObject.get("name")));
					tabType.setRes_backgroud(JsonMethed.getJsonInt(jsonObject.get("res_backgroud")));
                    tabType.setType(JsonMethed.getJsonInt(jsonObject.get("type")));
                    tabType.setView_ID(JsonMethed.getJsonInt(jsonObject.get("view_ID")));
				}
				catch(JsonParseException ex)
				{
					
				}
				catch(Exception ex)
				{
					
				}
				tabTypes.add(tabType);
			}
			return tabTypes;
		}
		else
		{
			return tabTypes;
		}
	}
}

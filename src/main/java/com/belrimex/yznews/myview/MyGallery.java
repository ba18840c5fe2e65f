/*
 * A Gallery subclass with no behaviour of its own; both constructors just pass their arguments
 * straight to Gallery.
 */
package com.belrimex.yznews.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 图片画廊（由布局文件创建）
 */
@SuppressWarnings("deprecation")
public class MyGallery extends Gallery {

	public MyGallery(Context context) {
		super(context);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * A plain View subclass with no drawing, fields or state; both constructors only forward their
 * arguments to View.
 */
package com.belrimex.yznews.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 页码指示器
 */
public class PageIndicatorView extends View {

	public PageIndicatorView(Context context) {
		super(context);
	}

	public PageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

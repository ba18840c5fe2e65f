/*
 * A loading dialog in a transparent style that never closes on a touch outside it. Back-key
 * cancelling is on by default and can be turned off with the two-argument constructor.
 */
package com.belrimex.yznews.myview;

import android.app.Dialog;
import android.content.Context;

import com.belrimex.yznews.main.R;

/**
 * 加载中对话框（透明背景）
 */
public class LoadingDialog extends Dialog {

	/**
	 * 默认可以用返回键取消
	 */
	public LoadingDialog(Context context) {
		this(context, true);
	}

	public LoadingDialog(Context context, boolean cancelable) {
		super(context, R.style.TRANSDIALOG);
		setContentView(R.layout.loadingview);
		setCancelable(cancelable);
		setCanceledOnTouchOutside(false);
	}
}

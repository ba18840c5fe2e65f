/*
 * Only stores the Context it is given; the class has no other behaviour.
 */
package com.belrimex.yznews.myview;

import android.content.Context;

/**
 * 声音管理（保存应用上下文）
 */
public class SoundManager {

	private Context _context; // 上下文

	public SoundManager(Context context) {
		this._context = context;
	}
}

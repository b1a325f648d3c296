/*
 * Delivers each filtered bitmap of a BitmapGetFilters run to the caller.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

public interface onGetFiltersOutFrameListener {
	/**
	 * 每个滤镜处理后的bitmap, 按滤镜的顺序, 在处理线程中回调.
	 */
	void onOutFrame(BitmapGetFilters v, Bitmap bmp);
}

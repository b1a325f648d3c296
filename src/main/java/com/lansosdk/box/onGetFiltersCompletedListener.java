/*
 * Lets a caller learn that a BitmapGetFilters run has ended.
 */
package com.lansosdk.box;

public interface onGetFiltersCompletedListener {
	/**
	 * 所有滤镜都已处理完成, 在处理线程中回调.
	 */
	void onCompleted(BitmapGetFilters v);
}

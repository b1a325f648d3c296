/*
 * Makes BoxMediaInfo available under this name, built from a path alone.
 */
package com.lansosdk.box;

/**
 * 音视频信息, 继承自BoxMediaInfo.
 */
public final class MediaInfoReader  extends BoxMediaInfo{
	
	public MediaInfoReader(String path) {
		super(path);
	}

}

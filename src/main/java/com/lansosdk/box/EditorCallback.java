package com.lansosdk.box;

/**
 * 空的标记接口
 */
public interface EditorCallback {
}

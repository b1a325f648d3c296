/*
 * Four texture rotation values, one for each quarter turn starting from NORMAL.
 */
package com.lansosdk.LanSongFilter;

/**
 * 纹理的旋转角度.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}

package com.lansosdk.LanSongFilter;

/**
 * 美白滤镜. 它的程序由内置的native程序提供(见LayerRenderer和FilterDrawer), 这里只是类型.
 */
public class LanSongBeautyWhiteFilter extends LanSongFilter {

}

package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * 透明像素滤镜的基类. 程序由内置的native程序提供(LayerShader.gxo8, 见LayerRenderer).
 */
public class AlphaPixelFilterBase extends LanSongFilter {

}

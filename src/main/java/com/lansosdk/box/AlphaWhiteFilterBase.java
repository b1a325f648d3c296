package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * 透明白色滤镜的基类. 程序由内置的native程序提供(LayerShader.vxo1, 见LayerRenderer).
 */
public class AlphaWhiteFilterBase extends LanSongFilter {

}

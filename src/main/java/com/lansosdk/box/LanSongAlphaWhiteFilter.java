package com.lansosdk.box;

/**
 * 透明白色
 */
public class LanSongAlphaWhiteFilter extends AlphaWhiteFilterBase {

}

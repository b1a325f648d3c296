/*
 * Exposes AlphaPixelFilterBase under this name, adding no members or behaviour of its own.
 */
package com.lansosdk.box;

public class  LanSongAlphaPixelFilter extends AlphaPixelFilterBase
{

}

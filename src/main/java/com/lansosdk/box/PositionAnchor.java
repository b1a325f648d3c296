/*
 * Anchor positions: the four corners and the centre.
 */
package com.lansosdk.box;

public enum PositionAnchor {
    LeftTop,
    LeftBottom,
    RightTop,
    RightBottom,
    Center
}

/*
 * Returns a float's absolute value by clearing the sign bit of its raw bits.
 */
package com.lansosdk.box;

public final class FloatMath {

    public static float abs(float value) {
        int bits = Float.floatToRawIntBits(value);
        // clear the sign bit
        int absBits = bits & 2147483647;
        return Float.intBitsToFloat(absBits);
    }

}

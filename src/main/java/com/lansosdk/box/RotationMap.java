/*
 * Builds a fixed four-entry int table once at class load. Slots 1 to 3 hold their own index and
 * slot 0 holds 4, each written only if reading the matching Rotation2 constant raises no
 * NoSuchFieldError.
 */
package com.lansosdk.box;

final class RotationMap {
  static final int[] rotationMap;

  static {
    Rotation2.values();
    rotationMap = new int[4];

    try {
        int rotation90 = Rotation2.ROTATION_90;
        rotationMap[1] = 1;
    }catch (NoSuchFieldError ignored){

    }
    try {
      int rotation180 = Rotation2.ROTATION_180;
      rotationMap[2] = 2;
    } catch (NoSuchFieldError ignored) {
    }
    try {
        int rotation270 = Rotation2.ROTATION_270;
        rotationMap[3] = 3;
    } catch (NoSuchFieldError ignored) {
    }
    try {
        int rotation0 = Rotation2.ROTATION_0;
        rotationMap[0] = 4;
    } catch (NoSuchFieldError ignored) {}
  }
}

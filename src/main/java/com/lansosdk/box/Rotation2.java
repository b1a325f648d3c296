package com.lansosdk.box;

/**
 * Camera frame rotations as int constants, in steps of 90 degrees; values() lists them in order.
 */
public final class Rotation2 {
	public static final int ROTATION_0 = 0;
	public static final int ROTATION_90 = 1;
	public static final int ROTATION_180 = 2;
	public static final int ROTATION_270 = 3;

	private Rotation2() {
	}

	public static int[] values() {
		return new int[] { ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270 };
	}
}

package com.lansosdk.box;

/**
 * Texture coordinates for the quad bottom left, bottom right, top left, top right (the order of
 * CameraRenderer's vertices), turned by a Rotation2 value and flipped as asked. Every value is 0 or
 * 1.
 */
public final class TexCoords {
	public static final float[] DEFAULT = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };

	private static final float[] ROTATED_90 = { 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f };
	private static final float[] ROTATED_180 = { 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f };
	private static final float[] ROTATED_270 = { 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f };

	private TexCoords() {
	}

	/**
	 * Returns a new array, so the tables above are never changed. flipH mirrors x, flipV mirrors y.
	 */
	public static float[] forTransform(int rotation, boolean flipH, boolean flipV) {
		float[] base;
		switch (rotation) {
		case Rotation2.ROTATION_90:
			base = ROTATED_90;
			break;
		case Rotation2.ROTATION_180:
			base = ROTATED_180;
			break;
		case Rotation2.ROTATION_270:
			base = ROTATED_270;
			break;
		default:
			base = DEFAULT;
		}
		float[] coords = base.clone();
		for (int i = 0; i < coords.length; i += 2) {
			if (flipH) {
				coords[i] = 1.0f - coords[i];
			}
			if (flipV) {
				coords[i + 1] = 1.0f - coords[i + 1];
			}
		}
		return coords;
	}
}

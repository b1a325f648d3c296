/*
 * Builds a separable blur from two BlurPass filters. Both share one five-tap fragment shader and
 * differ only in direction: one steps along x, the other along y. Each pass turns its pixel step
 * into texture units once the output size is known, queuing the offsets with setFloat so they
 * apply at that pass's next draw.
 */
package com.lansosdk.LanSongFilter;

/**
 * 高斯模糊, 分成横向和纵向两次绘制. Layer把getBlurWidth和getBlurHeight各放入一个画板大小的滤镜层.
 */
public class LanSongBlurFilter extends LanSongFilter {

    private static final String BLUR_FRAGMENT_SHADER = "varying vec2 textureCoordinate;\n"
            + "uniform float texelWidthOffset;\nuniform float texelHeightOffset;\n"
            + "void main()\n{\n"
            + "    vec2 step = vec2(texelWidthOffset, texelHeightOffset);\n"
            + "    vec4 sum = texture2D(inputImageTexture, textureCoordinate) * 0.227027;\n"
            + "    sum += texture2D(inputImageTexture, textureCoordinate + step * 1.384615) * 0.316216;\n"
            + "    sum += texture2D(inputImageTexture, textureCoordinate - step * 1.384615) * 0.316216;\n"
            + "    sum += texture2D(inputImageTexture, textureCoordinate + step * 3.230769) * 0.070270;\n"
            + "    sum += texture2D(inputImageTexture, textureCoordinate - step * 3.230769) * 0.070270;\n"
            + "    gl_FragColor = sum;\n}";

    private final LanSongFilter blurWidth;
    private final LanSongFilter blurHeight;

    public LanSongBlurFilter() {
        this(1.0f);
    }

    /**
     * @param blurSize 采样间隔, 以像素为单位.
     */
    public LanSongBlurFilter(float blurSize) {
        blurWidth = new BlurPass(blurSize, 0);
        // The zero ratio keeps each pass one-dimensional, because its offset on the other axis is
        // 0.
        blurHeight = new BlurPass(0, blurSize);
    }

    public LanSongFilter getBlurWidth() {
        return blurWidth;
    }

    public LanSongFilter getBlurHeight() {
        return blurHeight;
    }

    /**
     * 一个方向的模糊, 纹理单位的步长按输出大小算出.
     */
    private static class BlurPass extends LanSongFilter {
        private final float ratioX;
        private final float ratioY;
        private int widthOffsetLocation;
        private int heightOffsetLocation;

        BlurPass(float ratioX, float ratioY) {
            super(NO_FILTER_VERTEX_SHADER, BLUR_FRAGMENT_SHADER);
            this.ratioX = ratioX;
            this.ratioY = ratioY;
        }

        /**
         * Both init paths look up the offset uniforms after the base class has found its own
         * locations; onOutputSizeChanged relies on them being set.
         */
        @Override
        public void onInit(int program) {
            super.onInit(program);
            findOffsets();
        }

        @Override
        public void onInit() {
            super.onInit();
            findOffsets();
        }

        private void findOffsets() {
            widthOffsetLocation = android.opengl.GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
            heightOffsetLocation = android.opengl.GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
        }

        @Override
        public void onOutputSizeChanged(int width, int height) {
            super.onOutputSizeChanged(width, height);
            // A zero size is skipped so it is never divided by; with blurSize 1 and a width of
            // 720, the horizontal step is 1/720 of the texture.
            if (width > 0 && height > 0) {
                setFloat(widthOffsetLocation, ratioX / width);
                setFloat(heightOffsetLocation, ratioY / height);
            }
        }
    }
}

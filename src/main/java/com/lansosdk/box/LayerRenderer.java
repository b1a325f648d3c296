/*
 * Renders a 2D source texture through a filter program into an offscreen framebuffer, whose color
 * texture getTextureId returns. applyFilter should run before draw: it selects or builds the
 * program, then looks up the attributes and four color uniforms. draw binds the framebuffer,
 * switches the viewport to the layer size when it differs from the target size, and hands a
 * four-vertex quad to LayerShader.runLayer. It then restores GL state and the target viewport.
 * release frees the GL objects and destroys the filter when canDestory allows it.
 */
package com.lansosdk.box;

import android.opengl.GLES20;
import android.util.Log;

import com.lansosdk.LanSongFilter.LanSongBeautyFilter;
import com.lansosdk.LanSongFilter.LanSongBeautyWhiteFilter;
import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.FloatBuffer;

public final class LayerRenderer
{

    private static final String logTag = LSLog.TAG;
    /**
     * A filter's fragment source is appended right after this header, so it must not declare the
     * precision or inputImageTexture again.
     */
    private final String fragmentShaderHeader = "precision mediump float;\nuniform sampler2D inputImageTexture;\n";
    private int program;

    private int positionAttrib;
    private int texCoordAttrib;
    private FloatBuffer texCoordBuffer;
    private FloatBuffer vertexBuffer;
    private int vertexStride;
    private int coordsPerVertex;
    private int vertexCount;
    private int texCoordStride;

    /**
     * The four locations stay -1 until applyFilter finds the matching uniform, and nothing here
     * changes the 1.0 values, so draw sets each uniform it finds to 1.0.
     */
    private int alphaLocation;
    private float alphaValue;

    private int greenLocation;
    private float greenValue;

    private float redValue;
    private int redLocation;

    private int blueLocation;
    private float blueValue;
    private LanSongFilter filter;

    private int[] framebuffers;
    private int[] textures;

    private int[] renderbuffers;

    private int width;
    private int height;

    private int targetWidth;
    private int targetHeight;

    /**
     * A full clip-space quad in triangle-strip order (bottom-left, bottom-right, top-left,
     * top-right), with texture coordinates 0..1 on the same corners. The buffers are built once
     * and shared by all instances.
     */
    private static final float[] defaultVertices;
    private static final float[] defaultTexCoords;

    private static final FloatBuffer defaultVertexBuffer;
    private static final FloatBuffer defaultTexCoordBuffer;

    /**
     * Unlike the four-argument constructor, this one sets no wrap or filter parameters, and it
     * leaves the attachments to GlHelper.attachBuffers.
     */
    public LayerRenderer(int width, int height, int targetWidth, int targetHeight, int extra)
    {
        this.program = -1;
        this.alphaLocation = -1;
        this.alphaValue = 1.0F;
        this.redValue = 1.0F;
        this.redLocation = -1;
        this.greenLocation = -1;
        this.greenValue = 1.0F;
        this.blueLocation = -1;
        this.blueValue = 1.0F;
        this.filter = null;

        this.width=width;
        this.height=height;

        this.targetWidth=targetWidth;
        this.targetHeight=targetHeight;

        if (this.framebuffers != null) {
            GlUtil.glDeleteFramebuffers(1, this.framebuffers, 0);
            this.framebuffers = null;
        }

        if (this.textures != null) {
            GlUtil.glDeleteTextures(1, this.textures, 0);
            this.textures = null;
        }

        if (this.renderbuffers != null) {
            GlUtil.glDeleteRenderbuffers(1, this.renderbuffers, 0);
            this.renderbuffers = null;
        }

        this.framebuffers = new int[1];
        this.textures = new int[1];
        this.renderbuffers = new int[1];
        GlUtil.genFramebuffer(1, this.framebuffers, 0);
        GlUtil.genRenderbuffer(1, this.renderbuffers, 0);//renderbuffers

        GlUtil.genTextures(1, this.textures, 0);
        GlUtil.bindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffers[0]);
        GlUtil.activeTexture(GLES20.GL_TEXTURE0);
        GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, this.textures[0]);
        GlUtil.allocTexture(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        GlHelper.attachBuffers(width,height ,this.textures[0] ,this.renderbuffers[0]);

        this.initBuffers();
    }

    /**
     * Worked values: 2 floats per vertex gives a stride of 2<<2 = 8 bytes, and 8 floats / 2 = 4
     * vertices. Texture coordinates use the same 8-byte stride.
     */
    private void initBuffers() {
        this.texCoordBuffer = defaultTexCoordBuffer;
        this.vertexBuffer = defaultVertexBuffer;
        this.coordsPerVertex = 2;
        this.vertexStride = this.coordsPerVertex << 2;
        this.vertexCount = 8 / this.coordsPerVertex;
        this.texCoordStride = 8;
    }

    protected final void draw(int texId) {

        GlHelper.bindFramebuffer(this.framebuffers[0]);

        // A 720x1280 layer drawn for a 1080x1920 target uses a 720x1280 viewport here and gets
        // 1080x1920 back at the end. When the sizes are equal, the current viewport is used as it
        // is.
        if(this.width !=this.targetWidth || this.height !=this.targetHeight){
            GlHelper.setViewport(width,height);
        }

        // 没有可用的 program 时跳过绘制, 但仍恢复状态.
        render:
        {
            // A filter's own program is used ahead of this.program. The break skips drawing but
            // still falls through to the state restore below.
            if (filter != null)
                GlUtil.useProgram(filter.getProgramId());
            else if (this.program == -1) {
                LSLog.w("opengl render error code 601");
                break render;
            } else {
                GlUtil.useProgram(this.program);
            }


            if (this.alphaLocation != -1) {
                GlUtil.setUniform1f(this.alphaLocation, this.alphaValue);
            }

            if (this.redLocation != -1) {
                GlUtil.setUniform1f(this.redLocation, this.redValue);
            }

            if (this.greenLocation != -1) {
                GlUtil.setUniform1f(this.greenLocation, this.greenValue);
            }

            if (this.blueLocation != -1) {
                GlUtil.setUniform1f(this.blueLocation, this.blueValue);
            }

            // Pending tasks run after useProgram, so uniform updates they issue reach the active
            // program.
            if (this.filter != null) {
                this.filter.runPendingOnDrawTasks();
            }


            GlUtil.activeTexture(GLES20.GL_TEXTURE0);
            GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, texId);

            GlUtil.enableVertexAttribArray(this.positionAttrib);
            GlUtil.glVertexAttribPointer(this.positionAttrib, this.coordsPerVertex, GLES20.GL_FLOAT, false, this.vertexStride, this.vertexBuffer);
            GlUtil.enableVertexAttribArray(this.texCoordAttrib);
            // Texture coordinates are also read as 2 floats per vertex, matching the default
            // buffers.
            GlUtil.glVertexAttribPointer(this.texCoordAttrib, this.coordsPerVertex, GLES20.GL_FLOAT, false, this.texCoordStride, this.texCoordBuffer);


            if (this.filter != null) {
                // The filter is told the layer size on every draw, not only when the filter is
                // applied.
                this.filter.onOutputSizeChanged(this.width, this.height);
                this.filter.onDrawArraysPre();
            }


            LayerShader.runLayer(0, this.vertexCount);
            if (this.filter != null) {
                this.filter.onDrawArraysAfter();
            }

            GlUtil.disableVertexAttribArray(this.positionAttrib);
            GlUtil.disableVertexAttribArray(this.texCoordAttrib);
            GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, 0);
            GlUtil.useProgram(0);
        }

        //恢复状态.
        GlHelper.restoreGlState();
        // This must use the same condition as the switch at the start, so the two setViewport
        // calls stay paired.
        if(this.width !=this.targetWidth || this.height !=this.targetHeight){
            GlHelper.setViewport(this.targetWidth,this.targetHeight);
        }
    }

    /**
     * A null argument becomes a plain LanSongFilter. The early return compares only classes, so a
     * different instance of the current filter's class keeps the old filter and its settings.
     * Otherwise the old filter is destroyed only when canDestory allows. The first matching
     * instanceof picks the program, so the order of the checks decides the program for a filter
     * matching more than one type.
     */
    protected final int applyFilter(LanSongFilter filter1) {
        if (filter1 == null) {
            filter1 = new LanSongFilter();
        }
        if ((this.program != -1) && (this.filter != null) && (this.filter.getClass().equals(filter1.getClass())))
            return this.program;

        if ((this.filter != null) && (this.filter.canDestory())) {
            this.filter.destroy();
        }
        this.filter = filter1;
        if (!this.filter.isInited()) {
            if ((this.filter instanceof LanSongBeautyWhiteFilter))
                this.program = GlHelper.getBeautyWhiteProgram(0);
            else if ((this.filter instanceof LanSongBeautyFilter))
                this.program = GlHelper.getBeautyProgram(0);
            else if ((this.filter instanceof AlphaPixelFilterBase))
                this.program = LayerShader.gxo8();
            else if ((this.filter instanceof AlphaWhiteFilterBase))
                this.program = LayerShader.vxo1();
            else if ((this.filter instanceof ScaleFilter))
                this.program = LayerShader.vxo2();
            else {
                String str = this.fragmentShaderHeader + this.filter.getFragmentShader();
                this.program = GlShaderUtil.createProgram(this.filter.getVertexShader(), str);
            }

            // Only an uninitialized filter is bound to the new program and told the layer size; an
            // initialized one keeps its own program.
            this.filter.init(this.program);
            this.filter.onOutputSizeChanged(this.width, this.height);
        } else {
            this.program = this.filter.getProgramId();
        }
        this.filter.usedRetain();
        // Locations are read again for the chosen program, and a name the shader lacks gives -1,
        // which draw then skips.
        this.positionAttrib = GlUtil.getAttribLocation(this.program, "position");
        this.texCoordAttrib = GlUtil.getAttribLocation(this.program, "inputTextureCoordinate");
        this.alphaLocation = GlUtil.glGetUniformLocation(this.program, "alphaPercent");
        this.redLocation = GlUtil.glGetUniformLocation(this.program, "redPercent");
        this.greenLocation = GlUtil.glGetUniformLocation(this.program, "greenPercent");
        this.blueLocation = GlUtil.glGetUniformLocation(this.program, "bluePercent");
        return this.program;
    }

    protected final int getTextureId() {
        return this.textures[0];
    }

    protected final void release() {
        if (this.program == -1) {
            GlUtil.glDeleteProgram(this.program);
            this.program = -1;
        }

        // After this, getTextureId throws because textures is null.
        if (this.framebuffers != null) {
            GlUtil.glDeleteFramebuffers(1, this.framebuffers, 0);
            this.framebuffers = null;
        }

        if (this.textures != null) {
            GlUtil.glDeleteTextures(1, this.textures, 0);
            this.textures = null;
        }

        if (this.renderbuffers != null) {
            GlUtil.glDeleteRenderbuffers(1, this.renderbuffers, 0);
            this.renderbuffers = null;
        }

        // The reference is dropped even when canDestory keeps the filter alive.
        if ((this.filter != null) && (this.filter.canDestory())) {
            this.filter.destroy();
        }

        this.filter = null;
    }

    static {
        defaultVertices = new float[] { -1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F };
        defaultTexCoords = new float[] { 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F };
        defaultVertexBuffer = GlShaderUtil.toFloatBuffer(defaultVertices);
        defaultTexCoordBuffer = GlShaderUtil.toFloatBuffer(defaultTexCoords);
    }


    /**
     * Builds a clamped, linear-filtered color texture plus a 16-bit depth renderbuffer, both width
     * x height, with GL_TEXTURE3 passed to activeTexture. An incomplete framebuffer is only logged.
     */
    protected LayerRenderer(int width, int height, int targetWidth, int targetHeight) {
        this.program = -1;
        this.alphaLocation = -1;
        this.alphaValue = 1.0F;

        this.redValue = 1.0F;
        this.redLocation = -1;

        this.greenLocation = -1;
        this.greenValue = 1.0F;

        this.blueLocation = -1;
        this.blueValue = 1.0F;

        this.filter = null;
        
        this.width = width;
        this.height = height;
        this.targetWidth=targetWidth;
        this.targetHeight=targetHeight;

        if (framebuffers != null) {
            GlUtil.glDeleteFramebuffers(1, framebuffers, 0);
            framebuffers = null;
        }

        if (textures != null) {
            GlUtil.glDeleteTextures(1, textures, 0);
            textures = null;
        }

        if (renderbuffers != null) {
            GlUtil.glDeleteRenderbuffers(1, renderbuffers, 0);
            renderbuffers = null;
        }

        framebuffers = new int[1];
        textures = new int[1];
        renderbuffers = new int[1];
        GlUtil.genFramebuffer(1, framebuffers, 0);
        GlUtil.genRenderbuffer(1, renderbuffers, 0);//renderbuffers

        GlUtil.genTextures(1, textures, 0);
        GlUtil.bindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
        // Unlike the five-argument constructor, unit 3 is active here, and it stays active after
        // the constructor returns.
        GlUtil.activeTexture(GLES20.GL_TEXTURE3);
        GlUtil.bindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GlUtil.allocTexture(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        GlUtil.setTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.setTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.setTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GlUtil.setTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GlUtil.attachColorTexture(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textures[0], 0);

        GlUtil.bindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffers[0]);
        GlUtil.setRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
        GlUtil.attachDepthBuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER,
                renderbuffers[0]);

        int status = 0;
        // The renderer is still usable after this log, with draws going to an incomplete
        // framebuffer.
        if ((status = GlUtil.getFramebufferStatus(GLES20.GL_FRAMEBUFFER)) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(logTag, ": Failed to set up render buffer with status " + status + " and OpenGLES error "
                    + GlUtil.getError());
        }
        initBuffers();
    }
}

/*
 * Wraps one GLES20 program that draws a texture as a full quad, with hooks for subclasses. Either
 * init overload sets the program, calls onInit to look up the attribute and uniform locations,
 * then calls onInitialized. onDraw then uses the program, runs the queued uniform tasks and issues
 * the draw, calling onDrawArraysPre and onDrawArraysAfter around it. Uniform setters never touch
 * GL directly: they queue Runnables under a lock, so they can be called from any thread and take
 * effect on the GL thread at the next draw.
 */
package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;

import com.lansosdk.box.GlShaderUtil;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * 滤镜基类: 一个由顶点和片元着色器组成的GLES20程序.
 *
 * 片元着色器不写precision和inputImageTexture, 由绘制者(LayerRenderer等)在前面加上.
 * setFloat等设置先放入队列, 在绘制前(runPendingOnDrawTasks)执行.
 * 一个滤镜可被多个绘制者共用, usedRetain/canDestory是它的引用计数.
 */
public class LanSongFilter {

    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}";
    public static final String NO_FILTER_FRAGMENT_SHADER = "varying vec2 textureCoordinate;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";

    /**
     * Prepended only by init(); a program passed to init(int) must already contain these
     * declarations.
     */
    private static final String FRAGMENT_HEADER = "precision mediump float;\nuniform sampler2D inputImageTexture;\n";

    private final LinkedList<Runnable> runOnDraw;
    private final String vertexShader;
    private final String fragmentShader;
    private int program;
    private int attribPosition;
    private int attribTextureCoordinate;
    private int uniformTexture;
    protected int outputWidth;
    protected int outputHeight;
    private boolean isInited;
    /**
     * Set only by init(), so destroy deletes a program only when this filter compiled it.
     */
    private boolean ownProgram;
    /**
     * Number of users, counted by usedRetain and canDestory; it starts at 0.
     */
    private int retainCount;

    public LanSongFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public LanSongFilter(String vertexShader, String fragmentShader) {
        this.runOnDraw = new LinkedList<Runnable>();
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * 自己编译程序(加上片元头), 用于直接调用onDraw的场合.
     */
    public final void init() {
        program = GlShaderUtil.createProgram(getVertexShader(), FRAGMENT_HEADER + getFragmentShader());
        ownProgram = true;
        onInit();
        onInitialized();
        isInited = true;
    }

    /**
     * 使用外部已创建的程序, 程序属于调用者, destroy不会删除它.
     */
    public final void init(int program) {
        this.program = program;
        ownProgram = false;
        onInit(program);
        onInitialized();
        isInited = true;
    }

    /**
     * Subclasses override both overloads, because init() calls this one and init(int) calls the
     * other.
     */
    public void onInit() {
        findLocations();
    }

    public void onInit(int program) {
        findLocations();
    }

    private void findLocations() {
        attribPosition = GLES20.glGetAttribLocation(program, "position");
        attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        uniformTexture = GLES20.glGetUniformLocation(program, "inputImageTexture");
    }

    public void onInitialized() {
    }

    public final void destroy() {
        isInited = false;
        // A program given to init(int) belongs to the caller and is left alive; program is reset
        // to 0 either way, and onDestroy runs last so subclasses can free their own GL objects.
        if (ownProgram && program != 0) {
            GLES20.glDeleteProgram(program);
        }
        program = 0;
        onDestroy();
    }

    protected void onDestroy() {
    }

    public final void usedRetain() {
        synchronized (this) {
            retainCount++;
        }
    }

    /**
     * 减少一次引用, 没有使用者时返回true.
     */
    public final boolean canDestory() {
        // Example: two drawers call usedRetain, giving 2; the first canDestory returns false at 1,
        // and the second returns true at 0.
        synchronized (this) {
            retainCount--;
            return retainCount <= 0;
        }
    }

    public void onOutputSizeChanged(final int width, final int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * 自己完成一次绘制: 二维纹理textureId画成4个顶点的三角形带.
     */
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
        GLES20.glUseProgram(program);
        // Queued tasks run after glUseProgram because glUniform calls act on the program in use;
        // they run even when the filter is not initialised, but nothing is drawn then.
        runPendingOnDrawTasks();
        if (!isInited) {
            return;
        }
        // Positions are reset so GL reads each buffer from its start; each vertex takes two floats
        // in both buffers.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(attribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);
        // A textureId of -1 leaves whatever texture is already bound on unit 0.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(uniformTexture, 0);
        }
        onDrawArraysPre();
        // Four vertices as a triangle strip cover the quad with two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        onDrawArraysAfter();
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void onDrawArraysPre() {
    }

    public void onDrawArraysAfter() {
    }

    /**
     * 执行排队的设置, 在useProgram之后, 绘制之前调用.
     */
    public final void runPendingOnDrawTasks() {
        // Tasks run in the order they were queued, and a task queued by a running task also runs
        // before this returns, since the loop checks the list again.
        synchronized (runOnDraw) {
            while (!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }
    }

    public boolean isInited() {
        return isInited;
    }

    public int getProgram() {
        return program;
    }

    public int getProgramId() {
        return program;
    }

    public String getVertexShader() {
        return vertexShader;
    }

    public String getFragmentShader() {
        return fragmentShader;
    }

    protected void setFloat(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // The value is captured when setFloat is called, not when the task runs.
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    protected void setFloatVec3(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // FloatBuffer.wrap shares arrayValue, so the values uploaded are those the array
                // holds when the task runs.
                GLES20.glUniform3fv(location, 1, FloatBuffer.wrap(arrayValue));
            }
        });
    }

    protected void runOnDraw(final Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }
}

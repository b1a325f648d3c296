/*
 * Base for drawable layers placed on a pad. It holds pad and layer sizes, a transform object for
 * position, scale, rotation and mirroring, pixel effect parameters, a chain of filter render
 * stages, animations and display time ranges. Filter changes asked for from other threads are
 * stored under filterLock and applied later by applyPendingFilterOps, which rebuilds the stages;
 * applyFilterChain then runs a texture through each stage in order and keeps the last output id.
 * updateAnimations, using the time given to setTimeUs, sets visibility from the time ranges and
 * runs each animation. Availability and MV end events are posted as messages to a Looper-bound
 * handler, and the static helpers call the listeners.
 */
package com.lansosdk.box;

import android.graphics.PointF;
import android.os.Looper;

import com.lansosdk.LanSongFilter.LanSongBlurFilter;
import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
Layer 层(又称为容器)

该类是图层抽象类,提供缩放,旋转,增加各种动画效果, display time range等.

DrawPad 可以混合多个Layer，或者多个Layer叠加。
 */
public abstract class Layer {

    /**
     * 默认缩放的百分比
     */
    public static final int DEFAULT_ZOOM_PERCENT = 0;

    /**
     * 默认旋转角度
     */
    public static final float DEFAULT_ROTATE_PERCENT = 0.0f;


    /**
     * vibile be seen
     */
    public final static int VISIBLE = 0x00000000;
    /**
     * when invisible, layer will not be seen.
     */
    public final static int INVISIBLE = 0x00000004;
    /**
     * only preview be seen, failed on encode.
     */
    public final static int VISIBLE_ONLY_PREVIEW = 0x00000005;
    /**
     * only encode be see, failed on preview.
     */
    public final static int VISIBLE_ONLY_ENCODE = 0x00000006;

    /**
     * Public; set by setId and read by getId, and not used elsewhere in this class.
     */
    public int mID = 0;
    /**
     * Written by setVisibility under visibilityLock and by updateAnimations under animationLock.
     */
    private int visibility = VISIBLE;

    protected String tag = null;
    protected int padWidth; // 画板的宽
    protected int padHeight; // 画板的高
    protected int layerWidth; // 元素本身的宽(不缩放)/渲染目标的宽
    protected int layerHeight;// 元素本身的高(不缩放)/渲染目标的高
    protected int filterWidth;
    protected int filterHeight;
    protected LayerDrawer layerTransform = null;    // screen transform,获取矩阵坐标的
    protected EffectParams effectParams;//layer effect params, builtin effects.   抽象的渲染时用的.
    protected boolean released = false;// 是否已经释放了
    /**
     * Both constructors replace this default: the first with its argument, the second with
     * AUTO_FLUSH.
     */
    protected DrawPadUpdateMode updateMode = DrawPadUpdateMode.ALL_VIDEO_READY;
    protected long currentTimeUs = 0;
    protected LayerHandler messageHandler;
    /**
     * LayerRenderer stages in draw order; null or empty means applyFilterChain passes its input id
     * through.
     */
    private ArrayList filterStages = null;
    /**
     * Texture id of the last stage that drew, or the input id when there are no stages.
     */
    private int filterOutput; // 渲染了滤镜后, 记录最后滤镜ID

    protected onMVLayerEndListener mvLayerEndListener = null;


    /**
     * Guards reads of visibility and setVisibility; released is also read under it.
     */
    private Object visibilityLock = new Object();
    /**
     * Holds the constructor's filter until initFilters turns it into stages.
     */
    private ArrayList<LanSongFilter> initialFilters = null;

    /**
     * Guards both animations and timeRanges, so list changes and updateAnimations do not
     * interleave.
     */
    private Object animationLock = new Object();
    private ArrayList animations;// 动画列表
    private ArrayList timeRanges;

    private boolean dirty = false;
    private boolean pendingSetup = false;

    private Object filterLock = new Object();

    /**
     * 0 means nothing pending, 1 a single filter in pendingFilter, 2 a list in pendingFilterList;
     * read and written under filterLock.
     */
    private int pendingFilterOp = 0;

    /**
     * keep in sync with pendingFilterOp
     */
    private ArrayList pendingFilterList = null;// 滤镜等待的列表
    private LanSongFilter pendingFilter = null;// 等待的滤镜

    private int indexInDrawPad = 0; // 在画板中第几个位置(下标从0开始)
    /**
     * Set by setOnLayerAvailableListener and read by notifyAvailable and dispatchAvailable, with
     * no lock.
     */
    onLayerAvailableListener availableListener = null;

    /**
     * The filter size starts at the pad size, and the given filter is only recorded here; its
     * stages are built in initFilters.
     */
    protected Layer(int drawPadWidth, int drawPadHeight, LanSongFilter filter, DrawPadUpdateMode updateMode) {
        padWidth = drawPadWidth;
        padHeight = drawPadHeight;
        filterWidth = padWidth;  // #filter use.
        filterHeight = padHeight;

        animations = new ArrayList();
        timeRanges = new ArrayList();
        this.updateMode = updateMode;
        if (filter != null) {
            initialFilters = new ArrayList();
            initialFilters.add(filter);
        }
        // The handler binds to the calling thread's Looper if it has one, otherwise to the main
        // Looper; with neither, notifyAvailable and notifyMVLayerEnd send nothing.
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            messageHandler = new LayerHandler(this, this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            messageHandler = new LayerHandler(this, this, looper);
        } else {
            messageHandler = null;
        }
    }

    /**
     * Pad and filter sizes stay 0 here until setPadSize is called, and stages built before that
     * would be sized 0.
     */
    protected Layer() {
        animations = new ArrayList();
        timeRanges = new ArrayList();
        updateMode = DrawPadUpdateMode.AUTO_FLUSH;

        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            messageHandler = new LayerHandler(this, this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            messageHandler = new LayerHandler(this, this, looper);
        } else {
            messageHandler = null;
        }
    }

    /**
     * Also resets the filter size to the pad size, replacing any earlier setFilterSize values.
     */
    protected final void setPadSize(int width, int height) {
        padWidth = width;
        padHeight = height;
        filterWidth = padWidth;
        filterHeight = padHeight;
    }

    /**
     * The body runs only while effectParams is null, so later calls do nothing; the result is
     * always 0. A blur filter becomes two stages and each other filter one stage sized filterWidth
     * x filterHeight.
     */
    protected int initFilters() {
        // create effects
        if(effectParams==null){
            effectParams = new EffectParams();

            // create filters
            if (initialFilters != null) {
                filterStages = new ArrayList();
                LanSongFilter filter;
                LayerRenderer stage;

                Iterator itr = initialFilters.iterator();
                while (itr.hasNext()) {
                    filter = (LanSongFilter) itr.next();

                    if (filter instanceof LanSongBlurFilter) {
                        addBlurFilters((LanSongBlurFilter) filter);
                    } else {
                        stage = new LayerRenderer(filterWidth, filterHeight,  padWidth, padHeight,  102);
                        stage.applyFilter(filter);
                        filterStages.add(stage);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Pushes the current layer size into the effect parameters; does nothing before initFilters
     * creates them.
     */
    protected final void renderEffects() {
        if (effectParams != null)
            effectParams.setSize(layerWidth, layerHeight, 0);
    }

    protected final void setFilterSize(int width, int height) {
        filterWidth = width;
        filterHeight = height;
    }

    public int getVisibility() {
        synchronized (visibilityLock) {
            return visibility;
        }
    }

    /**
     * Any value other than VISIBLE, INVISIBLE or VISIBLE_ONLY_PREVIEW is stored as VISIBLE; e.g.
     * passing VISIBLE_ONLY_ENCODE (6) stores VISIBLE (0).
     */
    public void setVisibility(int vi) {
        synchronized (visibilityLock) {
            if (vi == VISIBLE || vi == INVISIBLE || vi == VISIBLE_ONLY_PREVIEW)
            {
                this.visibility = vi;
            } else {
                this.visibility = VISIBLE;
            }
        }
    }

    /**
     * A released layer is never visible; otherwise VISIBLE and VISIBLE_ONLY_PREVIEW count.
     * isVisibleOrOnlyPreview gives the same result.
     */
    protected final boolean isVisibleNow() {
        synchronized (visibilityLock) {
            if (released)
                return false;

            return visibility == VISIBLE || visibility == VISIBLE_ONLY_PREVIEW;
        }
    }

    protected final boolean isVisibleOrOnlyPreview() {
        synchronized (visibilityLock) {
            if (released)
                return false;

            return visibility == VISIBLE_ONLY_PREVIEW || visibility == VISIBLE;
        }
    }

    /**
     * For encoding, VISIBLE and VISIBLE_ONLY_ENCODE count, and a released layer never does.
     */
    protected final boolean isVisibleForEncode() {
        synchronized (visibilityLock) {
            if (released)
                return false;

            return visibility == VISIBLE_ONLY_ENCODE || visibility == VISIBLE;
        }
    }

    protected final void markDirty() {
        dirty = true;
    }

    /**
     * Returns the flag and clears it in one call, so a single markDirty is reported by one check
     * only.
     */
    protected final boolean consumeDirty() {
        boolean wasDirty = dirty;
        dirty = false;
        return wasDirty;
    }

    protected final void markPendingSetup() {
        pendingSetup = true;
    }


    public String getTAG() {
        return tag;
    }

    public void setTAG(String tag) {
        this.tag = tag;
    }

    public int getId() {
        return mID;
    }

    public void setId(int tag) {
        this.mID = tag;
    }

    public int getPadHeight() {
        return padHeight;
    }

    public int getPadWidth() {
        return padWidth;
    }

    public int getLayerWidth() {
        return layerWidth;
    }

    public int getLayerHeight() {
        return layerHeight;
    }

    /**
     * Frees the effect params and each filter stage, then nulls the lists. Animations and time
     * ranges are cleared and dropped too.
     */
    protected void releaseResources() {
        if (animations != null) {
            animations.clear();
            animations = null;
        }
        if (timeRanges != null) {
            timeRanges.clear();
            timeRanges = null;
        }

        if (effectParams != null) {
            effectParams.release();
            effectParams = null;
        }
        if (filterStages != null && filterStages.size() > 0) {
            LayerRenderer stage;
            Iterator itr = filterStages.iterator();
            while (itr.hasNext()) {
                stage = (LayerRenderer) itr.next();
                stage.release();
            }
            filterStages.clear();
        }
        filterStages = null;

    }

    protected abstract boolean prepareLayer();

    /**
     * Set zoom
     * 
     * @param scale
     *            zoom ratio
     */

    public void setScale(float scale) {
        // Scale is taken against the pad, not the layer: 0.5 on a 1280x720 pad sets 640x360.
        // Ignored before the transform exists.
        if (layerTransform != null) {
            float dispScaleWidth = padWidth * scale;
            float dispScaleHeight = padHeight * scale;
            layerTransform.setScaledSize(dispScaleWidth, dispScaleHeight);
        }
    }

    /**
     * Takes the scaled size in pixels directly; logs a warning instead when the transform is not
     * set.
     */
    public void setScaledValue(float layerDispScaleWidth, float layerDispScaleHeight) {
        if (layerTransform != null) {
            layerTransform.setScaledSize(layerDispScaleWidth, layerDispScaleHeight);
        } else {
            LSLog.w(" set Scaled Value error. layer is not inited");
        }

    }

    /**
     * Set zoom
     * 
     * @param scaleX scaleX Horizontal zoom
     * @param scaleY Vertical zoom
     */

    public void setScale(float scaleX, float scaleY) {
        // Each axis scales its own pad side, e.g. (1, 0.5) on a 1280x720 pad sets 1280x360.
        if (layerTransform != null) {
            float dispScaleWidth = padWidth * scaleX;
            float dispScaleHeight = padHeight * scaleY;
            layerTransform.setScaledSize(dispScaleWidth, dispScaleHeight);
        }
    }

    /**
     * Returns the scaled width in pixels from the transform, or -1 when there is none.
     */
    public float getScaleX() {
        if (layerTransform != null) {
            return layerTransform.getScaledWidth();
        }
        return -1;
    }

    /**
     * Returns the scaled height in pixels, or -1 when there is no transform.
     */
    public float getScaleY() {
        if (layerTransform != null) {
            return layerTransform.getScaledHeight();
        }
        return -1;
    }

    /**
     * Return the same values as getScaleX and getScaleY, including -1 without a transform.
     */
    public float getScaleWidth() {
        if (layerTransform != null) {
            return layerTransform.getScaledWidth();
        }
        return -1;
    }

    public float getScaleHeiht() {
        if (layerTransform != null) {
            return layerTransform.getScaledHeight();
        }
        return -1;
    }

    /**
     * 添加滤镜 filer
     * 
     * @param filter
     */
    protected boolean setFilter(LanSongFilter filter) {
        // 把filters剔除.
        if (filterStages != null && filterStages.size() > 0) {
            // Each old stage is released before the list is cleared, so its resources are freed
            // and not just dropped.
            LayerRenderer stage;
            Iterator itr = filterStages.iterator();
            while (itr.hasNext()) {
                stage = (LayerRenderer) itr.next();
                stage.release();
            }
            filterStages.clear();
        }
        // A null filter sets the list to null, so applyFilterChain passes its input through
        // unfiltered.
        if (filter != null) {
            if (filterStages == null) {
                filterStages = new ArrayList();
            }

            // A blur filter takes two stages, the width pass then the height pass, both sized to
            // the pad rather than filterWidth x filterHeight.
            if (filter instanceof LanSongBlurFilter) {
                addBlurFilters((LanSongBlurFilter) filter);
            } else {
                LayerRenderer stage = new LayerRenderer(filterWidth, filterHeight,  padWidth, padHeight, 102);
                stage.applyFilter(filter);
                filterStages.add(stage);
            }

        } else {
            filterStages = null;
        }

        return true;
    }

    /**
     * Same rebuild as setFilter, for a whole list applied in list order; a null or empty list
     * leaves no stages.
     */
    protected final boolean setFilterList(List filters) {
        // 把filters剔除.
        if (filterStages != null && filterStages.size() > 0) {
            LayerRenderer stage;
            Iterator itr = filterStages.iterator();
            while (itr.hasNext()) {
                stage = (LayerRenderer) itr.next();
                stage.release();
            }
            filterStages.clear();
        }

        if (filters != null && filters.size() > 0) {
            if (filterStages == null) {
                filterStages = new ArrayList();
            }
            LanSongFilter filter;
            LayerRenderer stage;
            // Stage order follows list order, so the first filter in the list draws first.
            for (int i = 0; i < filters.size(); i++) {
                filter = (LanSongFilter) filters.get(i);

                if (filter instanceof LanSongBlurFilter) {
                    addBlurFilters((LanSongBlurFilter) filter);
                } else {
                    stage = new LayerRenderer(filterWidth, filterHeight, padWidth, padHeight,  102);
                    stage.applyFilter(filter);
                    filterStages.add(stage);
                }
            }
        } else {
            filterStages = null;
        }
        return true;
    }

    /**
     * 依次渲染滤镜链, 记录最后一个滤镜输出的纹理ID.
     * 
     * @param inputId 输入纹理ID, -1表示无效
     */
    protected final void applyFilterChain(int inputId) {

        // With -1 nothing runs and the previous output id stays.
        if (inputId != -1) {
            filterOutput = inputId;
            if (filterStages != null && filterStages.size() > 0) {
                LayerRenderer stage;
                // Each stage reads the previous stage's texture: input 5 through stages A and B
                // runs A.draw(5), then B.draw on A's texture, and B's texture becomes the output.
                for (int i = 0; i < filterStages.size(); i++) {
                    stage = (LayerRenderer) filterStages.get(i);
                    stage.draw(filterOutput);
                    filterOutput = stage.getTextureId();
                }
            }
        }
    }

    /**
     * 滤镜变换, 用该 filter替换当前的pendingFilter 在activity/opengl线程调用
     * 
     * @param filter
     */
    public void switchFilterTo(LanSongFilter filter) {
        // Only records the request under filterLock; stages change when applyPendingFilterOps
        // runs, and another call before that replaces this one.
        synchronized (filterLock) {
            pendingFilter = filter;
            pendingFilterOp = 1;
        }
    }

    /**
     * 滤镜变换, 用该 filterlist替换当前的pendingFilter 在activity/opengl线程调用
     * 
     * @param filters
     */
    public void switchFilterList(ArrayList filters) {
        // Sets op 2, so a single filter stored earlier is ignored; only the last op code is acted
        // on.
        synchronized (filterLock) {
            pendingFilterList = filters;
            pendingFilterOp = 2;
        }
    }

    /**
     * Holds the result of the last applyFilterChain call that had an input other than -1.
     */
    protected final int getFilterOutput() {
        return filterOutput;
    }

    /**
     * Get the position hierarchy in the composite drawing board
     * 拿到画板中的第几个位置(下标从0开始). 是第几个layer, 即在DrawPad里面的几号位置.
     * @return
     */
    public int getIndexLayerInDrawPad() {
        // Guarded by the layer's own monitor, the same one setIndexInDrawPad and markReleased use.
        synchronized (this) {
            return indexInDrawPad;
        }
    }

    /**
     * 设置画板里面,这是第几个?
     * 
     * @param indexInDrawPad
     */
    protected final void setIndexInDrawPad(int indexInDrawPad) {
        synchronized (this) {
            this.indexInDrawPad = indexInDrawPad;
        }
    }

    /**
     * 旋转角度  0.001-359.999
     * 
     * @param angle
     */
    public void setRotate(float angle) {
        // Ignored before the transform is set.
        if (layerTransform != null) {
            layerTransform.setRotation(angle);
        }
    }

    /**
     * 旋转, 例如: setRotate(-90, 540, 810, 270)
     *
     * @param angle  0-360
     * @param x width offset [0,width]
     * @param y height offset [0,height]
     * @param range rotation range
     */
    public void setRotate(float angle, float x, float y, float range) {
        if (layerTransform != null) {
            layerTransform.setRotation(angle, x, y, range);
        }
    }

    protected void fixCoordinate() {
        if (layerTransform != null)
            layerTransform.fixCoordinate();

    }

    protected void clearCoordinate() {
        if (layerTransform != null)
            layerTransform.clearCoordinate();
    }

    public void resetLayerCoord() {
        if (layerTransform != null) {
            layerTransform.resetCoordinate();
        }
    }

    /**
     * Calls the same resetCoordinate as resetLayerCoord, so it does exactly what that method does.
     */
    public void cancelLayerMirror() {
        if (layerTransform != null) {
            layerTransform.resetCoordinate();
        }
    }

    /**
     * You can use this function to set the flip value, and you only need to use it once.
     *
     * @param flipH 是否横向翻转
     * @param flipV 是否纵向反转.
     */
    public void setLayerMirror(boolean flipH, boolean flipV) {

        if (layerTransform != null) {
            layerTransform.setMirror(flipH, flipV);
        }
    }

    /**
     * 获取当前旋转的角度
     * 
     * @return
     */
    public float getRotation() {
        return layerTransform != null ? layerTransform.getRotation() : 0f;
    }

    /**
     * 设置当前layer的位置.坐标原点是 LT, right是x, bottom是y. 即: 类似于Android的left,top属性
     * 
     * @param x
     * @param y
     */
    public void setPosition(float x, float y) {
        // Converts from the top-left origin to the transform's bottom-up y: y = 100 on a 720-high
        // pad is stored as 620.
        if (layerTransform != null) {
            float transPostionY = padHeight - y;
            layerTransform.setPosition(x, transPostionY);
        } else {
            LSLog.w(" set Position error. layer is not inited");
        }
    }
    /**
     * 根据anchor确定layer中心的位置
     * 
     * @param anchor
     */
    public void setPosition(PositionAnchor anchor) {
        // Puts the layer centre half the scaled size in from the chosen corner: RightBottom with a
        // 400x300 scaled layer on 1280x720 gives (1080, 570), and any other anchor centres it.
        // Without a transform the sizes are -1 and setPosition only logs a warning.
        if (anchor == PositionAnchor.LeftTop) {
            setPosition(getScaleWidth() / 2, getScaleHeiht() / 2);
        } else if (anchor == PositionAnchor.LeftBottom) {
            setPosition(getScaleWidth() / 2, getPadHeight() - getScaleHeiht() / 2);
        } else if (anchor == PositionAnchor.RightTop) {
            setPosition(getPadWidth() - getScaleWidth() / 2, getScaleHeiht() / 2);
        } else if (anchor == PositionAnchor.RightBottom) {
            setPosition(getPadWidth() - getScaleWidth() / 2, getPadHeight() - getScaleHeiht() / 2);
        } else {
            setPosition(getPadWidth() / 2.0f, getPadHeight() / 2.0f);
        }
    }

    /**
     * 获取当前的layer位置
     * 
     * @return
     */
    public float getPositionX() {
        return layerTransform != null ? layerTransform.getPositionX() : 0f;
    }

    /**
     * 获取当前的layer位置
     * 
     * @return
     */
    public float getPositionY() {
        // Converts back to the top-left origin, so it returns the y that was given to setPosition.
        return layerTransform != null ? padHeight - layerTransform.getPositionY() : 0f;
    }

    /**
     * Pixel correction
     * 
     * @param value 0.0-1.0
     */
    public void setRedPercent(float value) {
        // Clamps into [0, 1]: 1.5 becomes 1 and -0.2 becomes 0. Ignored before initFilters creates
        // effectParams; the other channel setters work the same way.
        if (effectParams != null) {
            if (value > 1) {
                value = 1;
            }
            if (value < 0) {
                value = 0;
            }
            effectParams.setRed(value);
        }
    }

    /**
     * Pixel correction
     * 
     * @param value 0.0-1.0
     */
    public void setGreenPercent(float value) {
        if (effectParams != null) {
            if (value > 1) {
                value = 1;
            }
            if (value < 0) {
                value = 0;
            }
            effectParams.setGreen(value);
        }
    }

    /**
     * Pixel correction
     * 
     * @param value 0.0-1.0
     */
    public void setBluePercent(float value) {
        if (effectParams != null) {
            if (value > 1) {
                value = 1;
            }
            if (value < 0) {
                value = 0;
            }
            effectParams.setBlue(value);
        }
    }

    /**
     * Pixel correction
     * 
     * @param value 0.0-1.0
     */
    public void setAlphaPercent(float value) {
        if (effectParams != null) {
            if (value > 1) {
                value = 1;
            }
            if (value < 0) {
                value = 0;
            }
            effectParams.setAlpha(value);
        }
    }

    /**
     * Pixel correction
     * 
     * @param value 0.0-1.0
     */
    public void setRGBAPercent(float value) {
        // Applies one clamped value to red, green, blue and alpha together.
        if (effectParams != null) {
            if (value > 1) {
                value = 1;
            }
            if (value < 0) {
                value = 0;
            }
            effectParams.setRed(value);
            effectParams.setGreen(value);
            effectParams.setBlue(value);
            effectParams.setAlpha(value);
        }

    }

    /**
     * sets the drawn image to a circular display
     * 
     * @param radius Radius
     * @param configCenter Drawing the center center of the circle
     */
    public void setVisibleCircle(float radius, PointF configCenter) {
        if (effectParams != null) {
            effectParams.setCircleImage(radius, configCenter);
        }
    }

    /**
     * Set the side thickness and color values of the circle center
     * 
     * @param edgeRed
     * @param edgeGreen
     * @param edgeBlue
     * @param edgeWidthPixel
     * @param mixturePercent
     */
    public void setVisibleCircleeBorder(float edgeRed, float edgeGreen, float edgeBlue, float edgeWidthPixel, float mixturePercent) {
        if (effectParams != null) {
            // The border width is passed as a fraction of the layer width: 10 px on a 500 px wide
            // layer gives 0.02. This is float division, so a layerWidth of 0 gives infinity or
            // NaN, not an exception.
            effectParams.setEdgeParamsAlt(edgeWidthPixel / layerWidth, edgeRed, edgeGreen, edgeBlue, mixturePercent);
        }
    }

    /**
     * shows the drawn image as a rectangle within the coordinates
     * 
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public void setVisibleRect(float x, float y, float width, float height) {
        if (effectParams != null) {
            effectParams.setRectImage(x, y, width, height);
        }
    }

    /**
     * 矩形边框的颜色和宽度
     * 
     * @param edgeRed
     * @param edgeGreen
     * @param edgeBlue
     * @param edgeWidthPixel
     * @param mixturePercent
     */
    public void setVisibleRectBorder(float edgeRed, float edgeGreen, float edgeBlue, float edgeWidthPixel, float mixturePercent) {
        if (effectParams != null) {
            // Same width-to-fraction conversion as the circle border, but passed to setEdgeParams
            // instead of setEdgeParamsAlt.
            effectParams.setEdgeParams(edgeWidthPixel / layerWidth, edgeRed, edgeGreen, edgeBlue, mixturePercent);
        }
    }

    /**
     * Applies the one pending change by op code (1 from switchFilterTo, 2 from switchFilterList),
     * then clears the request. Holding filterLock for the whole step keeps a switch made during it
     * from being wiped by the clear.
     */
    protected void applyPendingFilterOps() {
        synchronized (filterLock) {
            if (pendingFilterOp > 0) {
                if (pendingFilterOp == 1) {
                    setFilter(pendingFilter);
                } else {
                    setFilterList(pendingFilterList);
                }
                pendingFilterOp = 0;
                pendingFilterList = null;
                pendingFilter = null;
            }
        }
    }

    /**
     * 初始化时的回调
     */
    protected abstract void onInit();

    protected abstract boolean isRenderable();

    /**
     * 渲染前调用
     * @param timeUs
     */
    protected final void setTimeUs(final long timeUs) {
        // updateAnimations uses this time for both the range check and each animation.
        currentTimeUs = timeUs;
    }

    /**
     * Add animation effects (effect, grid, rotate, fade in, fade out, rotate, etc.)
     * 
     * @param renderer
     */
    public void addAnimation(Animation renderer) {
        // Skips an animation already in the list, as judged by contains.
        synchronized (animationLock) {
            if (!this.animations.contains(renderer))
                this.animations.add(renderer);
        }
    }

    public void removeAnimation(Animation renderer) {
        synchronized (animationLock) {
            if (this.animations.contains(renderer))
                this.animations.remove(renderer);
        }
    }

    public void removeAllAnimation() {
        synchronized (animationLock) {
            this.animations.clear();
        }
    }

    /**
     * Skips a range already present; the (start, end) overload does not check for duplicates.
     */
    public void addDisplayTimeRange(TimeRange timerange) {
        synchronized (animationLock) {
            if (!this.timeRanges.contains(timerange))
                this.timeRanges.add(timerange);
        }
    }

    /**
     * Set the layer display time range
     *
     * 增加1个显示的时间段, endTimeUs必须大于startTimeUs, 否则忽略.
     * 
     * @param startTimeUs start time(us)
     * @param endTimeUs end time(us)
     */
    public void addDisplayTimeRange(long startTimeUs, long endTimeUs) {
        // An empty or reversed range such as (5000, 5000) is dropped without notice.
        synchronized (animationLock) {
            if (endTimeUs > startTimeUs) {
                TimeRange range = new TimeRange(startTimeUs, endTimeUs);
                this.timeRanges.add(range);
            }
        }
    }

    public void removeDisplayTimeRange(TimeRange range) {
        synchronized (animationLock) {
            if (this.timeRanges.contains(range))
                this.timeRanges.remove(range);
        }
    }

    public void removeAllDisplayTimeRange() {
        synchronized (animationLock) {
            this.timeRanges.clear();
        }
    }

    // 更新动画..
    protected void updateAnimations() {
        synchronized (animationLock) {
            boolean isFind = false;
            long nTimeUs = currentTimeUs;
            // With no ranges, the visibility from setVisibility stays; with any range, the ranges
            // decide visibility on every update.
            if (timeRanges != null && timeRanges.size() > 0) {
                TimeRange range;
                Iterator itr = timeRanges.iterator();
                while (itr.hasNext()) {
                    range = (TimeRange) itr.next();
                    // Both ends are inclusive: with ranges [0, 1000000] and [3000000, 4000000],
                    // time 1000000 is visible and 2000000 is not.
                    if (nTimeUs >= range.startUs && nTimeUs <= range.endUs) {
                        isFind = true;
                        visibility = VISIBLE;

                        break;
                    }
                }
                // No range matched, so the layer is hidden even if setVisibility made it visible.
                if (!isFind) {
                    visibility = INVISIBLE;
                }
            }
            // Animations then run in the order they were added, each with the same time.
            Animation animation;
            Iterator itr = animations.iterator();
            while (itr.hasNext()) {
                animation = (Animation) itr.next();
                animation.run(this, currentTimeUs);
            }
        }
    }

    protected abstract void drawLayer();

    protected abstract boolean isAvailable();

    /**
     * Once set, every isVisible check returns false.
     */
    protected void markReleased() {
        synchronized (this) {
            released = true;
        }
    }

    protected boolean isReleased() {
        return released;
    }

    /**
     * Empty in the base class; subclasses may override it.
     */
    protected void onTimeChanged(Layer layer, long currentPosUs) {
    }

    /**
     * When the current Layer is prepared, the prepare handler is notified via the callback function
     * done.
     * 
     * @param prepareListener
     *            callback function
     */
    public void setOnLayerAvailableListener(onLayerAvailableListener prepareListener) {
        availableListener = prepareListener;
    }

    protected final void notifyAvailable() {
        // Posts message code 804 rather than calling the listener here; with no handler or no
        // listener nothing is sent.
        if (messageHandler != null && availableListener != null) {
            messageHandler.sendMessage(messageHandler.obtainMessage(804));
        }
    }

    protected final void notifyMVLayerEnd() {
        // Same pattern with message code 805, checked against mvLayerEndListener.
        if (messageHandler != null && mvLayerEndListener != null) {
            messageHandler.sendMessage(messageHandler.obtainMessage(805));
        }
    }

    private void addBlurFilters(LanSongBlurFilter blurFilter) {

        // Needs filterStages to exist already, and every caller here creates it first; the width
        // pass is added before the height pass.
        if (filterStages != null && blurFilter != null) {
            LayerRenderer stage1 = new LayerRenderer(padWidth, padHeight,  padWidth, padHeight,  102);
            stage1.applyFilter(blurFilter.getBlurWidth());

            LayerRenderer stage2 = new LayerRenderer(padWidth, padHeight,  padWidth, padHeight,  102);
            stage2.applyFilter(blurFilter.getBlurHeight());

            filterStages.add(stage1);
            filterStages.add(stage2);
        }
    }

    /**
     * 回调layer可用的监听.
     */
    static void dispatchAvailable(Layer layer) {
        // Calls the listener on the thread that runs this method; a null listener is skipped.
        if (layer.availableListener != null) {
            layer.availableListener.onAvailable(layer);
        }
    }

    /**
     * 回调MV layer结束的监听.
     */
    static void dispatchMVLayerEnd(Layer layer) {
        // A null mvLayerEndListener is skipped.
        if (layer.mvLayerEndListener != null) {
            layer.mvLayerEndListener.onMVLayerEnd(layer);
        }
    }
}

/*
 * Loads an exported AE (bodymovin) json into a Composition holding size and frame rate, plus a
 * list of Layer objects, and draws one frame of it onto a Canvas. A caller picks the frame with
 * seekToFrame, which clamps it between the json's "ip" and "op", then calls draw. draw scales the
 * json's width and height to the canvas and asks each Layer to draw itself at that frame, bottom
 * layer first. The layer-info list is shared state: seekToFrame arms collection, and the next draw
 * fills the list with the layers it drew and disarms it.
 */
package com.lansosdk.LanSongAe;

import android.graphics.Canvas;

import com.lansosdk.LanSongAe.model.layer.Layer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个AE(bodymovin)导出的json动画. 先seekToFrame到某一帧, 再draw到Canvas上;
 * 整个json的画面缩放到Canvas的大小.
 * <p>
 * Frames are counted from the json's "ip": index 0 is "ip", and getLastFrameIndex() is the index
 * of "op", the end. Shape layers with rectangles are drawn (see model.layer.Layer).
 */
public class LSOAeDrawable {

    private final Composition composition;
    private final float startFrame, endFrame;
    /**
     * Holds one entry per element of the json's "layers", null where that element is not an
     * object, so a list index always equals the json index that draw's skipLayers refers to.
     */
    private final List<Layer> layers = new ArrayList<Layer>();
    /**
     * Filled by draw only while collectLayerInfos is set and never cleared here, so entries from
     * several armed draws pile up until the caller clears the list.
     */
    private final List currentLayerInfos = new ArrayList();
    private float frame;
    private boolean collectLayerInfos = false;

    /**
     * 创建一个LSOAeDrawable.
     *
     * @param json json文件的完整路径, 或者json的内容本身(以'{'开头).
     */
    public static LSOAeDrawable create(String json) throws IOException, JSONException {
        // Text whose trimmed form starts with '{' is parsed directly; anything else is opened as a
        // file path and read fully as UTF-8 before parsing.
        String text = json.trim();
        if (!text.startsWith("{")) {
            InputStream in = new FileInputStream(json);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                text = out.toString("UTF-8");
            } finally {
                in.close();
            }
        }
        return new LSOAeDrawable(new JSONObject(text));
    }

    private LSOAeDrawable(JSONObject json) {
        composition = new Composition(json.optInt("w", 0), json.optInt("h", 0), (float) json.optDouble("fr", 0));
        startFrame = (float) json.optDouble("ip", 0);
        // A missing "op" defaults to "ip", giving zero frames, zero duration and progress 0.
        endFrame = (float) json.optDouble("op", startFrame);
        frame = startFrame;
        JSONArray array = json.optJSONArray("layers");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject layer = array.optJSONObject(i);
                layers.add(layer != null ? new Layer(this, layer) : null);
            }
        }
    }

    public Composition getComposition() {
        return composition;
    }

    public int getJsonWidth() {
        return composition.width;
    }

    public int getJsonHeight() {
        return composition.height;
    }

    /**
     * 时长, 单位毫秒.
     */
    public long getDuration() {
        if (composition.frameRate <= 0) {
            return 0;
        }
        // Example: ip 10, op 70 and fr 30 give (70 - 10) * 1000 / 30 = 2000 ms; a frame rate of
        // zero or less returns 0 above instead of being divided by.
        return (long) ((endFrame - startFrame) * 1000f / composition.frameRate);
    }

    public int getLastFrameIndex() {
        // With ip 10 and op 70 this is 60, the index that seekToFrame maps onto "op" itself.
        return (int) (endFrame - startFrame);
    }

    public float getMaxFrame() {
        return endFrame;
    }

    public float getCurrentFrame() {
        return frame;
    }

    /**
     * 0..1 between the first frame and the end.
     */
    public float getProgress() {
        if (endFrame <= startFrame) {
            return 0;
        }
        return (frame - startFrame) / (endFrame - startFrame);
    }

    /**
     * @param index     帧序号, 0是第一帧.
     * @param layerInfo true: 下一次draw把画出的图层(model.layer.Layer)放到getCurrentLayerInfos()里.
     */
    public void seekToFrame(int index, boolean layerInfo) {
        // The index is an offset from "ip", clamped to [ip, op]: with ip 10 and op 70, index 5
        // gives frame 15, index 100 gives 70 and index -5 gives 10.
        frame = Math.max(startFrame, Math.min(endFrame, startFrame + index));
        collectLayerInfos = layerInfo;
    }

    /**
     * 上一次draw画出的图层; 调用者可以clear.
     */
    public List getCurrentLayerInfos() {
        return currentLayerInfos;
    }

    public void draw(Canvas canvas) {
        draw(canvas, null);
    }

    /**
     * Draws the current frame, leaving out the layers whose index in the json's "layers" is in
     * skipLayers (may be null).
     */
    @SuppressWarnings("unchecked")
    public void draw(Canvas canvas, List skipLayers) {
        // A zero or negative json size would make the scale factors below divide by zero, so
        // nothing is drawn.
        if (composition.width <= 0 || composition.height <= 0) {
            return;
        }
        canvas.save();
        // Maps json pixels onto the whole canvas: a 720x1280 json on a 360x640 canvas scales by
        // 0.5 on both axes, and the aspect ratio is not kept when the two differ.
        canvas.scale(canvas.getWidth() / (float) composition.width, canvas.getHeight() / (float) composition.height);
        // The first layer in the json is the topmost, so it is drawn last.
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            // skipLayers is searched with contains on a boxed int, so it must hold Integer indexes
            // into the json's "layers".
            if (layer == null || (skipLayers != null && skipLayers.contains(i))) {
                continue;
            }
            // Layer.draw returns false outside the layer's in and out points, so only layers shown
            // at this frame are collected.
            if (layer.draw(canvas, frame) && collectLayerInfos) {
                currentLayerInfos.add(layer);
            }
        }
        canvas.restore();
        // Collection lasts for one draw; a later draw collects again only after another
        // seekToFrame with layerInfo true.
        collectLayerInfos = false;
    }

    /**
     * json的宽高和帧率.
     */
    public static class Composition {
        private final int width, height;
        private final float frameRate;

        Composition(int width, int height, float frameRate) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public float getFrameRate() {
            return frameRate;
        }
    }
}

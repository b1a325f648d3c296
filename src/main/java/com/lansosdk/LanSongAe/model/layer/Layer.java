/*
 * Turns one json layer into drawable rectangles and draws them at a composition frame. The
 * constructor reads the layer's in, out and start frames and its "ks" position and anchor. For a
 * shape layer (ty 4) it walks the "shapes" tree recursively: each group with a "tr" item adds its
 * position and anchor to a chain, and each rectangle that has a fill in the same item list becomes
 * a Content paired with the chain in force. draw checks the in and out points and converts to the
 * layer's own frame. It then applies the layer translation and, per content, that content's group
 * translations before drawing it.
 */
package com.lansosdk.LanSongAe.model.layer;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.lansosdk.LanSongAe.LSOAeDrawable;
import com.lansosdk.LanSongAe.model.value.FillValue;
import com.lansosdk.LanSongAe.model.value.PositionValue;
import com.lansosdk.LanSongAe.model.value.SizeValue;
import com.lansosdk.LanSongAe.render.content.Content;
import com.lansosdk.box.RectangleShape;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * AE json里的一个形状图层("ty":4). Its rectangles ("rc", filled by the "fl" of the same group)
 * become contents; the layer's and groups' transforms are applied as translations (position minus
 * anchor). Other layer and shape types are not drawn.
 */
public class Layer {
    private final String name;
    private final float inFrame, outFrame, startFrame;
    private final PositionValue position, anchor;
    private final List<Content> contents = new ArrayList<Content>();
    /** For each content, its groups' transforms, outermost first, as position/anchor pairs. */
    private final List<PositionValue[]> contentTransforms = new ArrayList<PositionValue[]>();

    public Layer(LSOAeDrawable drawable, JSONObject json) {
        name = json.optString("nm", "");
        inFrame = (float) json.optDouble("ip", 0);
        // A missing "op" means the layer never ends; draw treats the out point as exclusive.
        outFrame = (float) json.optDouble("op", Float.MAX_VALUE);
        // "st" is subtracted from the composition frame in draw, so keyframes inside this layer
        // are timed from its start.
        startFrame = (float) json.optDouble("st", 0);
        JSONObject ks = json.optJSONObject("ks");
        position = new PositionValue(ks != null ? ks.optJSONObject("p") : null);
        anchor = new PositionValue(ks != null ? ks.optJSONObject("a") : null);
        // Layers of any other type keep an empty content list, yet draw still returns true for
        // them inside their in and out points.
        if (json.optInt("ty", -1) == 4) {
            addShapes(drawable, json.optJSONArray("shapes"), new PositionValue[0]);
        }
    }

    public String getName() {
        return name;
    }

    private void addShapes(LSOAeDrawable drawable, JSONArray items, PositionValue[] groups) {
        if (items == null) {
            return;
        }
        // Only the first "fl" of this item list is used, and only for rectangles of this same
        // list; a nested group searches its own list and does not inherit it.
        JSONObject fill = null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && "fl".equals(item.optString("ty")) && fill == null) {
                fill = item;
            }
        }
        // The first item is the topmost, so items are added from the last one.
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String ty = item.optString("ty");
            if ("gr".equals(ty)) {
                JSONArray it = item.optJSONArray("it");
                PositionValue[] inner = groups;
                // A group without "tr" passes its parent's chain on unchanged; one with "tr" gets
                // a new array two longer, so the parent's array, which other contents may share,
                // is never altered.
                JSONObject tr = findTransform(it);
                if (tr != null) {
                    inner = new PositionValue[groups.length + 2];
                    System.arraycopy(groups, 0, inner, 0, groups.length);
                    inner[groups.length] = new PositionValue(tr.optJSONObject("p"));
                    inner[groups.length + 1] = new PositionValue(tr.optJSONObject("a"));
                }
                addShapes(drawable, it, inner);
            } else if ("rc".equals(ty) && fill != null) {
                RectangleShape shape = new RectangleShape(item.optString("nm", ""),
                        new PositionValue(item.optJSONObject("p")), new SizeValue(item.optJSONObject("s")),
                        new FillValue(fill.optJSONObject("c"), fill.optJSONObject("o")));
                contents.add(shape.createContent(drawable, this));
                // Stored at the same index as the content just added, which draw relies on to pair
                // them.
                contentTransforms.add(groups);
            }
        }
    }

    private static JSONObject findTransform(JSONArray items) {
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null && "tr".equals(item.optString("ty"))) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Draws the layer at the composition's frame; returns false when the layer is not shown then
     * (outside its in and out points).
     */
    public boolean draw(Canvas canvas, float frame) {
        // In and out points are compared with the composition frame, not the local one: with ip 0
        // and op 30, frame 29 is drawn and frame 30 is not.
        if (frame < inFrame || frame >= outFrame) {
            return false;
        }
        float local = frame - startFrame;
        canvas.save();
        translate(canvas, position, anchor, local);
        for (int i = 0; i < contents.size(); i++) {
            PositionValue[] groups = contentTransforms.get(i);
            // Each content's group translations sit inside their own save and restore so they do
            // not carry over to the next content; the outer save keeps the layer translation off
            // later layers.
            canvas.save();
            // The chain alternates position and anchor, outermost group first, so pairs are read
            // two at a time.
            for (int g = 0; g < groups.length; g += 2) {
                translate(canvas, groups[g], groups[g + 1], local);
            }
            contents.get(i).draw(canvas, local);
            canvas.restore();
        }
        canvas.restore();
        return true;
    }

    private static void translate(Canvas canvas, PositionValue p, PositionValue a, float frame) {
        PointF pos = p.getValue(frame);
        PointF anc = a.getValue(frame);
        // Moves the origin by position minus anchor: position (100, 50) with anchor (20, 10)
        // translates by (80, 40).
        canvas.translate(pos.x - anc.x, pos.y - anc.y);
    }

    @Override
    public String toString() {
        return "Layer{" + name + '}';
    }
}

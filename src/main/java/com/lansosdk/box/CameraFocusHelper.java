/*
 * Builds single-entry Camera.Area lists for focus and metering around a touch point. The
 * constructor fixes the surface bounds and a TouchCoordMapper. Each request centres a square on
 * the point, keeps it inside the bounds, maps it into camera space and rounds it to integers.
 * Focus squares take 20% of the shorter side and metering squares 30%. Each list is created once
 * and reused, so every call overwrites the rectangle in the list that an earlier call returned.
 */
package com.lansosdk.box;

import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a point on a width x height surface to one square focus or metering area in camera
 * coordinates. Width and height must both be positive before any area is requested, or coordMapper
 * stays null.
 */
public final class CameraFocusHelper {
    private final Rect bounds = new Rect(0, 0, 0, 0);
    private int width;
    private int height;
    private boolean mirrored;
    private int orientation;
    private TouchCoordMapper coordMapper;
    private List focusAreas;
    private List meteringAreas;


    public CameraFocusHelper(int width, int height, boolean mirrored, int orientation) {
        this.width = width;
        this.height = height;
        this.mirrored = mirrored;
        this.orientation = orientation;
        // bounds starts as all zeros, so this copy is skipped only when both sizes are zero.
        Rect surfaceBounds = this.toRect(new RectF(0.0F, 0.0F, this.width, this.height));
        if(!this.bounds.equals(surfaceBounds)) {
            this.bounds.set(surfaceBounds);
        }

        if(this.bounds.width() > 0 && this.bounds.height() > 0) {
            this.coordMapper = new TouchCoordMapper(this.mirrored, this.orientation, new RectF(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom));
        }

    }

    /**
     * Centres the area on the middle of the surface, for example (320, 240) on a 640x480 surface.
     */
    public final List getFocusAreas() {
        return this.getFocusAreas(this.width / 2, this.height / 2);
    }

    public final List getMeteringAreas() {
        return this.getMeteringAreas(this.width / 2, this.height / 2);
    }

    public final List getFocusAreas(int x, int y) {
        if(this.focusAreas == null) {
            this.focusAreas = new ArrayList();
            this.focusAreas.add(new Camera.Area(new Rect(), 1));
        }

        // The weight of 1 set at creation is kept and only the rect is replaced, so callers still
        // holding the list see the new area.
        Rect focusRect = this.computeArea(x, y, this.getFocusSize());
        ((Camera.Area)this.focusAreas.get(0)).rect = focusRect;
        return this.focusAreas;
    }

    public final List getMeteringAreas(int x, int y) {
        if(this.meteringAreas == null) {
            this.meteringAreas = new ArrayList();
            this.meteringAreas.add(new Camera.Area(new Rect(), 1));
        }

        Rect meteringRect = this.computeArea(x, y, this.getMeteringSize());
        ((Camera.Area)this.meteringAreas.get(0)).rect = meteringRect;
        return this.meteringAreas;
    }

    private int getFocusSize() {
        return (int)(0.2F * Math.min(this.bounds.width(), this.bounds.height()));
    }

    private int getMeteringSize() {
        return (int)(0.3F * Math.min(this.bounds.width(), this.bounds.height()));
    }

    private Rect computeArea(int x, int y, int size) {
        // The upper limit is the bound minus size, so the whole square stays inside. With 1000x600
        // bounds the focus size is 120, and x = 980 gives clamp(920, 0, 880) = 880, so the square
        // spans 880 to 1000.
        int areaLeft = clamp(x - size / 2, this.bounds.left, this.bounds.right - size);
        int areaTop = clamp(y - size / 2, this.bounds.top, this.bounds.bottom - size);
        RectF areaRect = new RectF(areaLeft, areaTop, areaLeft + size, areaTop + size);
        RectF focusCoords = this.coordMapper.mapToCameraSpace(areaRect);
        return this.toRect(focusCoords);
    }

    /**
     * max is tested before min, so if max is below min the result is max.
     */
    private static int clamp(int x, int min, int max) {
        if(x > max) {
            return max;
        } else {
            return x < min?min:x;
        }
    }

    private static void roundInto(RectF in, Rect out) {
        out.left = Math.round(in.left);
        out.top = Math.round(in.top);
        out.right = Math.round(in.right);
        out.bottom = Math.round(in.bottom);
    }

    private Rect toRect(RectF rf) {
        Rect out = new Rect();
        roundInto(rf, out);
        return out;
    }
}

/*
 * Fills a keyframed rectangle on the canvas each frame, reading its fill, position and size from
 * the RectangleShape and reusing one anti-aliased Paint.
 */
package com.lansosdk.LanSongAe.render.content;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.lansosdk.LanSongAe.LSOAeDrawable;
import com.lansosdk.LanSongAe.model.layer.Layer;
import com.lansosdk.box.RectangleShape;

/**
 * 绘制一个RectangleShape: 以position为中心, size为宽高, 用fill的颜色填充.
 */
public class RectangleContent implements Content {
    private final RectangleShape shape;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RectangleContent(LSOAeDrawable drawable, Layer layer, RectangleShape shape) {
        this.shape = shape;
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas, float frame) {
        int color = shape.getFill().getColor(frame);
        // A fully transparent colour draws nothing.
        if ((color >>> 24) == 0) {
            return;
        }
        PointF p = shape.getPosition().getValue(frame);
        PointF s = shape.getSize().getValue(frame);
        paint.setColor(color);
        // Position is the centre: position (50, 50) with size (20, 10) fills from (40, 45) to (60,
        // 55).
        canvas.drawRect(p.x - s.x / 2f, p.y - s.y / 2f, p.x + s.x / 2f, p.y + s.y / 2f, paint);
    }
}

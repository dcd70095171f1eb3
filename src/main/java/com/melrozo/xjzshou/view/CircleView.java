/*
 * Draws a frame in the theme color over the whole view, with a rounded-rectangle window cut
 * through it and a grey rounded outline around the window. Drawing happens on an offscreen layer,
 * so the XOR mode clears only the layer's own pixels before the layer is composited. All sizes are
 * fixed in dp by the constructor.
 */
package com.melrozo.xjzshou.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.valterix.log.L;
import com.valterix.tools.DensityUtil;
import com.melrozo.xjzshou.R;

public class CircleView extends View {
    private final Paint paint;
    private int color;
    private final Context context;
    private PorterDuffXfermode porterDuffXfermode;
    private int radius;
    private int strokeWidth;
    /**
     * Insets of the cut-out window (12 dp) and of the outline (11 dp); the outline sits 1 dp
     * outside the window edge.
     */
    private int interval, interval2;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.XOR);
        //获得颜色
        color = ContextCompat.getColor(this.context, R.color.t_mian_color);
        //指定半径
        radius = DensityUtil.dip2px(this.context, 10);
        strokeWidth = DensityUtil.dip2px(this.context, 3);
        interval = DensityUtil.dip2px(this.context, 12);
        interval2 = DensityUtil.dip2px(this.context, 11);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = canvas.saveLayer(0, 0, canvas.getWidth(),
                canvas.getHeight(), paint, Canvas.ALL_SAVE_FLAG);
        //指定颜色
        paint.setColor(color);
        //设置抗锯齿
        paint.setAntiAlias(true);
        //设置画笔风格
        paint.setStyle(Paint.Style.FILL);
        //获得画布的可绘制区域
        Rect bounds = new Rect();
        canvas.getClipBounds(bounds);
        //画布的四周矩形区域着色
        canvas.drawRect(bounds, paint);
        L.v("颜色值：" + color + "   " + bounds.bottom + "   " + bounds.right);
        //画圆角矩形
        paint.setXfermode(porterDuffXfermode);
        // The float-coordinate drawRoundRect overload needs API 21; below that the view shows only
        // the solid fill.
        if (Build.VERSION.SDK_INT >= 21) {
            paint.setColor(0xFF888888);
            paint.setStrokeWidth(strokeWidth);
            // Still FILL style, so the whole rectangle is cleared; e.g. a 300x200 px view with a
            // 24 px interval gets a window from (24,24) to (276,176).
            canvas.drawRoundRect(interval, interval, getWidth()-interval, getHeight()-interval, radius, radius, paint);
            // The outline is stroked with normal blending on a rect 11 dp in, so its 3 dp width
            // straddles the 12 dp window edge.
            paint.setStyle(Paint.Style.STROKE);
            paint.setXfermode(null);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawRoundRect(interval2, interval2, getWidth()-interval2, getHeight()-interval2, radius, radius, paint);
        }
        //还原画布到画这个圆角矩形之前的状态
        canvas.restoreToCount(count);
        //画完之后，切换画笔模式kill掉，否则会影响画别的图形
        paint.setXfermode(null);
        //画回白色，不然图片就不是白边框了
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);

        // onDraw sets color, antialias and style again at its start, so clearing the paint here
        // leaves nothing the next frame relies on.
        paint.reset();
    }
}

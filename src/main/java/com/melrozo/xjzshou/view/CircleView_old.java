/*
 * Fills the whole view in the theme color with a centred circular hole of radius 96 dp, then draws
 * four faint white rings outside the hole, each farther out and more transparent than the one
 * before. The hole is cut with XOR on an offscreen layer, and the rings are drawn straight onto
 * the canvas after the layer is restored.
 */
package com.melrozo.xjzshou.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.valterix.log.L;
import com.valterix.tools.DensityUtil;
import com.melrozo.xjzshou.R;

public class CircleView_old extends View{
    private final Paint paint;
    private int color;
    private final Context context;
    private PorterDuffXfermode porterDuffXfermode;
    private int radius;
    private int strokeWidth;
    /**
     * Spacing unit for the rings; radius, stroke width and spacing are converted from dp once in
     * the constructor.
     */
    private int interval;

    public CircleView_old(Context context) {
        this(context,null);
    }

    public CircleView_old(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        porterDuffXfermode= new PorterDuffXfermode(PorterDuff.Mode.XOR);
        //获得颜色
        color = ContextCompat.getColor(this.context, R.color.t_mian_color);
        //指定半径
        radius = DensityUtil.dip2px(this.context,96);
        strokeWidth = DensityUtil.dip2px(this.context,1);
        interval = DensityUtil.dip2px(this.context,24);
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
        canvas.drawRect(bounds,paint);
        L.v("颜色值："+color+"   "+bounds.bottom+"   "+bounds.right);
        //画圆
        paint.setXfermode(porterDuffXfermode);
        // In XOR mode, an opaque circle over the opaque fill clears the pixels where both overlap,
        // which leaves the hole.
        canvas.drawCircle(getWidth()/2, getHeight()/2, radius, paint);

        //画参考圈start
        //还原画布到画这个圆之前的状态
        canvas.restoreToCount(count);
        //画完圆之后，切换画笔模式kill掉，否则会影响画别的图形
        paint.setXfermode(null);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);//设置画笔宽度
        //alha说明
        //输入值：0～255
        //0：完全透明  255：完全不透明
        paint.setAlpha(60);//设置画笔透明度
        // Ring radii are radius plus interval/2, interval+interval/3, 2*interval+interval/2 and
        // 3*interval+interval/1.2; with 96 px and 24 px this gives 108, 128, 156 and 188 px, where
        // interval/3 uses integer division.
        canvas.drawCircle(getWidth()/2, getHeight()/2, radius+((float)interval)/2, paint);
        // Alpha falls from 60 to 40, 30 and 20 out of 255, so the outer rings fade.
        paint.setAlpha(40);//设置画笔透明度
        canvas.drawCircle(getWidth()/2, getHeight()/2, radius+interval+interval/3, paint);
        paint.setAlpha(30);//设置画笔透明度
        canvas.drawCircle(getWidth()/2, getHeight()/2, radius+interval+interval+interval/2, paint);
        paint.setAlpha(20);//设置画笔透明度
        // Dividing by 1.2f makes this radius a float, unlike the integer offsets of the two rings
        // before it.
        canvas.drawCircle(getWidth()/2, getHeight()/2, radius+interval+interval+interval+interval/1.2f, paint);
        //画参考圈end


        paint.reset();
    }
}

package com.selsania.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.selsania.R;

public class ChatBubbleDrawable extends Drawable
{

    private Paint fillingPaint;
    private Path path;
    private float edgeSize;
    private Paint outlinePaint;
    private float twentyDP;

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        createPath();
        super.onBoundsChange(bounds);
    }

    private void createPath()
    {
        Point curCurPoint;
        Point curLeftCurPoint;
        Point curMidLeftCurPoint;
        int edgeRadius = (int) edgeSize;
        int smallArmRadius = (int) twentyDP/2;
        int bubbleHeight=getBounds().height()-10;
        int bubbleWidth=getBounds().width()-20;

        // corner points of the small arm at the bottom left
        curCurPoint = new Point(getBounds().left+edgeRadius, getBounds().bottom-smallArmRadius);
        curLeftCurPoint = new Point(curCurPoint.x + smallArmRadius*2, curCurPoint.y);
        curMidLeftCurPoint = new Point(curCurPoint.x + smallArmRadius, curCurPoint.y + smallArmRadius);

        path = new Path();
        path.moveTo(curCurPoint.x, curCurPoint.y);
        path.lineTo(curMidLeftCurPoint.x,curMidLeftCurPoint.y);
        path.lineTo(curLeftCurPoint.x, curLeftCurPoint.y);
        path.lineTo(bubbleWidth-edgeRadius, curCurPoint.y);
        path.cubicTo(bubbleWidth, curCurPoint.y, bubbleWidth, curCurPoint.y, bubbleWidth, (curCurPoint.y - edgeRadius)-10);
        path.lineTo(bubbleWidth,  edgeRadius -10);
        path.cubicTo(bubbleWidth, 10, bubbleWidth, 10, bubbleWidth-edgeRadius, 10);
        path.lineTo(edgeRadius, 10);
        path.cubicTo( 10, 10, 10, 10,10, edgeRadius);
        path.lineTo(10, curCurPoint.y-edgeRadius);
        path.cubicTo(10, curCurPoint.y, 10, curCurPoint.y, edgeRadius, curCurPoint.y);
        path.close();
    }


    public ChatBubbleDrawable(Context ctx)
    {
        twentyDP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, ctx.getResources().getDisplayMetrics());
        edgeSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, ctx.getResources().getDisplayMetrics());

        fillingPaint = new Paint();
        fillingPaint.setAntiAlias(true);
        fillingPaint.setColor(ctx.getResources().getColor(R.color.selsania_black_alpha));

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeWidth(2);
        outlinePaint.setColor(Color.argb(76, 255, 255, 255));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        fillingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        createPath();
    }


    @Override
    public void draw(Canvas canvas)
    {
        canvas.drawPath(path, outlinePaint);
        canvas.drawPath(path, fillingPaint);
    }

    @Override
    public void setAlpha(int alpha)
    {

    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {

    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.UNKNOWN;
    }
}

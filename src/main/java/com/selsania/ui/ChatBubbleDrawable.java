/*
 * Draws a chat speech bubble: a rounded rectangle with a small triangle pointing down near its
 * bottom left corner. The outline is built as a Path in createPath and rebuilt whenever the bounds
 * change. draw strokes that path and then fills it, both with additive blending.
 */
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
        Point armLeft;
        Point armRight;
        Point armTip;
        int edgeRadius = (int) edgeSize;
        int smallArmRadius = (int) twentyDP/2;
        int bubbleHeight=getBounds().height()-10;
        // The right edge sits 20 px inside the bounds' width, while the top and left edges below
        // use a fixed 10 px inset.
        int bubbleWidth=getBounds().width()-20;

        // corner points of the small arm at the bottom left
        armLeft = new Point(getBounds().left+edgeRadius, getBounds().bottom-smallArmRadius);
        // Example on bounds (0,0,300,100) at density 2, where the edge radius is 40 px and the arm
        // radius 20 px: armLeft is (40,80), armRight is (80,80) and armTip is (60,100), so the
        // triangle hangs from y 80 down to the bottom edge.
        armRight = new Point(armLeft.x + smallArmRadius*2, armLeft.y);
        armTip = new Point(armLeft.x + smallArmRadius, armLeft.y + smallArmRadius);

        path = new Path();
        path.moveTo(armLeft.x, armLeft.y);
        path.lineTo(armTip.x,armTip.y);
        path.lineTo(armRight.x, armRight.y);
        // In that example the bottom edge runs to (240,80) and the right side climbs to (280,30).
        // Each corner is a cubic with both control points on the square corner, which rounds it.
        path.lineTo(bubbleWidth-edgeRadius, armLeft.y);
        path.cubicTo(bubbleWidth, armLeft.y, bubbleWidth, armLeft.y, bubbleWidth, (armLeft.y - edgeRadius)-10);
        path.lineTo(bubbleWidth,  edgeRadius -10);
        path.cubicTo(bubbleWidth, 10, bubbleWidth, 10, bubbleWidth-edgeRadius, 10);
        // The top edge runs to (40,10) and the left side to (10,40); close() joins the path back
        // at armLeft.
        path.lineTo(edgeRadius, 10);
        path.cubicTo( 10, 10, 10, 10,10, edgeRadius);
        path.lineTo(10, armLeft.y-edgeRadius);
        path.cubicTo(10, armLeft.y, 10, armLeft.y, edgeRadius, armLeft.y);
        path.close();
    }


    public ChatBubbleDrawable(Context ctx)
    {
        twentyDP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, ctx.getResources().getDisplayMetrics());
        // Both sizes are 20 dp converted to pixels for this screen. edgeSize is the corner radius,
        // and half of twentyDP is the triangle's radius.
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
        // Built against the still-empty default bounds, so path already exists when draw first
        // runs; onBoundsChange replaces it.
        createPath();
    }


    @Override
    public void draw(Canvas canvas)
    {
        // Stroke first, then fill, both with ADD, so the light outline and the translucent fill
        // add onto what lies beneath instead of covering it.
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

/*
 * The view keeps only the sweep in degrees. setCompleteDegree stores it and invalidates, and
 * onDraw recomputes the ring from the current size on each pass, drawing the grey full circle
 * first so that the blue sweep lies on top.
 */
package cn.com.evvarix.handerstarbms.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dial: a grey ring, and over it an arc from the top, clockwise, of the degrees last set.
 */
public class ClockView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int completeDegree;

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setCompleteDegree(int degree) {
        completeDegree = degree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a tenth of the shorter side, and the radius leaves a full stroke of
        // margin. A 200 px square gives a stroke of 20 and a radius of 80, so the ring's outer
        // edge sits 10 px inside.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        oval.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(21, 101, 192));
        canvas.drawArc(oval, -90, completeDegree, false, paint);
    }
}

package com.daldelix.blecarnewtorc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The joystick: a pad and a ball whose centre is (x, y). The control screens move the ball and
 * redraw it.
 */
public class Car_Right extends View {

    public float x, y;
    public float width, height;
    /** the ball's radius */
    public float width_ball;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Car_Right(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        width_ball = Math.min(w, h) / 6f;
        x = width / 2;
        y = height / 2;
    }

    /**
     * True when the offset (dx, dy) from the centre lies within r.
     */
    public boolean inCircle(float dx, float dy, float r) {
        return dx * dx + dy * dy <= r * r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(new RectF(0, 0, width, height), paint);
        paint.setColor(Color.BLUE);
        canvas.drawCircle(x, y, width_ball, paint);
    }
}

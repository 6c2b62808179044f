package com.daldelix.blecarnewtorc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * The drawing layer of hand-painted control. It reports the line to the handler: what=2 arg1=1
 * when a new line starts, what=1 with arg1=x, arg2=y for each point, what=2 arg1=2 when the finger
 * lifts. The line is drawn smoothed with quadratic Bezier segments.
 */
public class DrawingWithBezier extends View {

    private Handler handler;
    private Path path = new Path();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY;

    public DrawingWithBezier(Context context, Handler handler) {
        super(context);
        this.handler = handler;
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handler.obtainMessage(2, 1, 0).sendToTarget();
                path.reset();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                handler.obtainMessage(2, 2, 0).sendToTarget();
                invalidate();
                return true;
            default:
                return true;
        }
        lastX = x;
        lastY = y;
        handler.obtainMessage(1, (int) x, (int) y).sendToTarget();
        invalidate();
        return true;
    }

    public void removePath() {
        path.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}

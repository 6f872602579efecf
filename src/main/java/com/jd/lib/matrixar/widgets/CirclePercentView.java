/*
 * Draws a round progress button. A white ring is always drawn; when idle, a filled inner circle is
 * drawn in ringColor if record is set, otherwise in white. While running, a ringColor arc grows
 * from 12 o'clock with the progress and a rounded square fills the middle third. start() runs a
 * PercentTimer over duration, which calls updateSweep about 100 times. stop() cancels it, resets
 * the drawing and returns the last percentage. setDuration must be called before start, because
 * the timer reads duration when it is created.
 */
package com.jd.lib.matrixar.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.jd.lib.matrixar.R;
import com.jd.lib.matrixar.util.IntentUtil;
import com.jd.lib.matrixar.util.Logger;

public class CirclePercentView extends View {

    private CountDownTimer timer;

    int progress;

    public CirclePercentView(Context context) {
        this(context, null);
    }

    public CirclePercentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // get the radius and color
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.CiclePercentView
        );

        // The radius is in dp and defaults to 85, the ring colour defaults to red and record
        // defaults to false.
        radius = a.getInt(
                R.styleable.CiclePercentView_radius_int, 85
        );

        ringColor = a.getColor(
                R.styleable.CiclePercentView_ring_color, Color.RED
        );

        record = a.getBoolean(R.styleable.CiclePercentView_is_record, false);

        // release the TypedArray


        a.recycle();
        initPaints();

    }


    /**
     * The outer and inner rectangles are built once from radius in initPaints, not from the
     * measured size, so later layout changes do not resize the circles.
     */
    private RectF outerRect;
    private RectF innerRect;
    private RectF centerRect;
    private Paint centerPaint;
    private boolean record = false;
    boolean running = false;
    OnFinishListener listener = null;

    private void initPaints() {

        // -90 degrees puts the start of every arc at 12 o'clock.
        startAngle = -90;

        //两个矩形范围
        //绘制范围圆最外缘的矩形区域。
        outerRect = new RectF(
                6, 6,
                IntentUtil.dpToPx(getContext(), radius - 2),
                IntentUtil.dpToPx(getContext(), radius - 2)
        );


        //绘制圆环
        ringPaint = new Paint();
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setAntiAlias(true);
        ringPaint.setStrokeWidth(10);


        //绘制内部小圆
        innerPaint = new Paint();
        innerPaint.setAntiAlias(true);
        innerPaint.setColor(Color.WHITE);


        // Inset from outerRect: left and top move from 6 to 20, and right and bottom move 14
        // inward, leaving a gap between the ring and the filled circle.
        innerRect = new RectF(
                20, 20,
                IntentUtil.dpToPx(getContext(), radius - 2) - 14,
                IntentUtil.dpToPx(getContext(), radius - 2) - 14
        );

        //运行时绘制中心圆角矩形用
        centerPaint = new Paint();
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(ringColor);
        centerPaint.setAntiAlias(true);

    }

    private Paint ringPaint;
    private Paint innerPaint;

    private int ringColor;
    private int radius;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        ringPaint.setColor(Color.WHITE);
        canvas.drawArc(
                outerRect,
                startAngle,
                360,
                false,
                ringPaint
        );
        int recordColor = record ? ringColor : Color.WHITE;

        // running is only set to true by start() when record is set, so a view with record false
        // always draws the idle state.
        if (!running) {
            innerPaint.setColor(recordColor);
            canvas.drawArc(
                    innerRect,
                    startAngle,
                    360,
                    false,
                    innerPaint
            );
        } else {
            ringPaint.setColor(ringColor);
            canvas.drawArc(
                    outerRect,
                    startAngle,
                    sweepAngle,
                    false,
                    ringPaint
            );
            // Rebuilt on each frame from the measured size: for a 300px view it spans 100 to 200
            // on both axes.
            centerRect = new RectF(
                    getMeasuredWidth() / 3,
                    getMeasuredHeight() / 3,
                    getMeasuredWidth() / 3 * 2,
                    getMeasuredHeight() / 3 * 2
            );
            canvas.drawRoundRect(centerRect, 10, 10, centerPaint);
        }
    }

    private int startAngle;
    private int sweepAngle;
    private int duration;


    // 此函数用于更新画面
    final void updateSweep(int progress) {
        // Maps a percentage to degrees: 25 gives 90 and 100 gives a full 360.
        sweepAngle = (int) (progress / (100f) * 360);
        invalidate();
    }

    public final void setDuration(int duration) {
        // duration in milliseconds
        this.duration = duration;
    }

    public final void start() {
        Logger.log("circlePercentView::start()");
        if (timer != null)
            timer.cancel();
        // The interval of duration/100 gives about 100 ticks; for example, 10000 ms ticks every
        // 100 ms. The last argument is the total that PercentTimer divides by.
        timer = new PercentTimer(this, duration, (long) (duration / 100f), duration);
        timer.start();


        if (record) {
            running = true;
        }
    }

    public final int stop() {
        Logger.log("circlePercentView::stop()");
        // The value is captured before the reset so the caller learns how far recording got.
        int ret = progress;
        if (timer != null)
            timer.cancel();


        progress = 0;

        running = false;

        // Redraws at a sweep of 0 with running false, which returns the view to its idle look.
        updateSweep(progress);

        return ret;
    }

    public final void setListener(OnFinishListener listener) {
        this.listener = listener;
    }

    public interface OnFinishListener {
        void onFinish();
    }

}

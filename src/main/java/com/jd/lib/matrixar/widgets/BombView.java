/*
 * Plays a two-phase animation on a transparent SurfaceView, drawing on one background
 * HandlerThread shared by every instance. BombFrameCallback's ANIMATE loop posts RenderRunnable
 * about every 20 ms; it locks the surface canvas and calls onDraw. In the first phase the bomb
 * rises from the lower right along a curve, then goes straight up. Once its centre passes centerY,
 * particles rise and fade, and the bomb grows and fades at the centre. When no particles are left,
 * the loop stops, the view is hidden on the UI thread and the bitmaps are recycled. surfaceChanged
 * must run before drawing, since it sets the size fields that onDraw reads.
 */
package com.jd.lib.matrixar.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class BombView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Set once the first particle climbs above width*9/20; from then on every particle past the
     * halfway line loses 12 alpha per frame.
     */
    private boolean approaching = false;
    /**
     * Grows by 4dp per frame in the curved phase and drives both the bomb's position and its
     * scale.
     */
    private int scrollOffset = 0;
    private Paint paint;
    private List<Particle> particles;
    private Bomb bomb;
    private int width;
    private int height;
    private int centerX;
    private int centerY;
    private SurfaceHolder holder;

    private Random random = new Random();

    /**
     * The thread is started in the static block before any instance exists, so getLooper in the
     * handler field initializer gets a running looper.
     */
    private static HandlerThread renderThread = new HandlerThread("BombView");

    static {
        renderThread.start();
    }

    /**
     * A strong reference is kept here because WeakHandler holds the callback only weakly; without
     * it the callback could be collected and frames would silently stop.
     */
    private Handler.Callback frameCallback = new BombFrameCallback(this);

    Handler handler = new WeakHandler(frameCallback, renderThread.getLooper());

    /**
     * Created on the first surfaceCreated and reused after that.
     */
    RenderRunnable renderer;

    private int[] bombIds;
    private Bitmap[] bitmaps;

    public BombView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Synchronized because onDraw runs on the render thread and iterates while holding the
        // list's lock.
        particles = Collections.synchronizedList(new LinkedList<Particle>());
        holder = getHolder();
        holder.addCallback(this);
        holder.setKeepScreenOn(true);
        // A transparent format lets the frame cleared in onDraw show whatever lies behind the
        // view.
        holder.setFormat(PixelFormat.TRANSPARENT);

        paint = new Paint();
        bombIds = new int[]{};
        bitmaps = new Bitmap[bombIds.length];
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // Surface buffers keep old pixels, so each frame starts by clearing the whole canvas to
        // transparent.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        if (bomb == null || bomb.bitmap == null) {
            return;
        }

        // While the bomb's centre is still below centerY, the launch phase runs and particles are
        // neither moved nor drawn.
        if (bomb.y + (bomb.bitmap.getHeight() / 2) > centerY) {

            // 抛物线运动
            paint.setAlpha(255);

            if (bomb.x + (bomb.bitmap.getWidth() / 2) > (width / 2)) {
                // Example: width 1080 and scrollOffset 360 give scale 360*1.5/1080+1 = 1.5, x =
                // 945-360 = 585, and with height 1920, y = 1745 - 360*3.24 = 578, so the rise
                // grows quadratically with the offset.
                bomb.scale = (float) scrollOffset * 1.5f / width + 1.0f;
                canvas.save();
                bomb.x = width * 7 / 8 - scrollOffset;
                bomb.y = (int) (height * 10 / 11 - scrollOffset * (0.009f * scrollOffset));
                canvas.scale(bomb.scale, bomb.scale, bomb.x + bomb.bitmap.getWidth() / 2, bomb.y + bomb.bitmap.getHeight() / 2);
                canvas.drawBitmap(bomb.bitmap, bomb.x, bomb.y, paint);
                canvas.restore();
                scrollOffset += dpToPx(4);
            } else {
                canvas.save();
                canvas.scale(bomb.scale, bomb.scale, bomb.x + bomb.bitmap.getWidth() / 2, bomb.y + bomb.bitmap.getHeight() / 2);
                canvas.drawBitmap(bomb.bitmap, bomb.x, bomb.y, paint);
                canvas.restore();
                bomb.y -= dpToPx(5);
            }
            return;
        }

        // Index 0 is used as the lead particle that triggers fading for the whole group.
        if (!approaching && particles.size() > 0 && particles.get(0).y < width * 9 / 20) {
            approaching = true;
        }
        synchronized (particles) {
            // Walking backwards means remove() only shifts elements that were already visited.
            for (int i = particles.size() - 1; i >= 0 && particles.size() > 0; i--) {
                Particle particle = particles.get(i);
                // A particle whose centre is still below width/2 only climbs 2dp per frame and is
                // not drawn, so it first appears on reaching that line.
                if (particle.y + (particle.bitmap.getHeight() / 2) > width / 2) {
                    particle.y -= dpToPx(2);
                    continue;
                }
                if (approaching) {
                    // Example: from alpha 255, 22 frames (about 440 ms) take it to -9, and the
                    // particle is then removed.
                    particle.alpha = particle.alpha - 12;
                    if (particle.alpha < 0) {
                        particles.remove(particle);
                        continue;
                    }
                }
                particle.y -= dpToPx(1.2f);
                // Steps of 0.015 stop growth once the scale reaches about 1.2.
                if (particle.scale < 1.2f) {
                    particle.scale += 0.015f;
                }
                paint.setAlpha(particle.alpha);
                canvas.save();
                canvas.scale(particle.scale, particle.scale, particle.x + (particle.bitmap.getWidth() / 2), particle.y + (particle.bitmap.getHeight() / 2));
                // Rotating around the view centre rather than the particle spreads the particles
                // radially.
                canvas.rotate(particle.rotation, centerX, centerY);
                canvas.drawBitmap(particle.bitmap, particle.x, particle.y, paint);
                canvas.restore();
            }
        }
        // After the launch phase the bomb is pinned to the centre and only its scale and alpha
        // change.
        bomb.x = centerX - bomb.bitmap.getWidth() / 2;
        bomb.y = centerY - bomb.bitmap.getHeight() / 2;

        bomb.scale += 0.2;
        // Alpha falls 17 per frame: scale 2 gives 255, scale 4 gives 85, and at scale 5 it reaches
        // 0, so the bomb is no longer drawn.
        bomb.alpha = (int) (85 * (5f - bomb.scale));

        if (bomb.alpha > 0) {
            paint.setAlpha(bomb.alpha);
            canvas.save();
            canvas.scale(bomb.scale, bomb.scale, centerX, centerY);
            canvas.drawBitmap(bomb.bitmap, bomb.x, bomb.y, paint);
            canvas.restore();
        }

        // Removing all callbacks stops the ANIMATE loop. The hide task goes through View.post
        // because this code runs on the render thread. Setting bomb to null makes any later frame
        // only clear the canvas.
        if (particles.size() <= 0) {
            handler.removeCallbacksAndMessages(null);
            post(new HideViewTask(this));
            bomb = null;
            for (Bitmap bitmap : bitmaps) {
                if (bitmap == null) {
                    continue;
                }
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Bound to the holder given on the first creation; a later surfaceCreated reuses it.
        if (renderer == null) {
            renderer = new RenderRunnable(holder, this);
        }
        // An animation stopped with the last surface goes on.
        if (bomb != null) {
            handler.sendEmptyMessage(BombFrameCallback.ANIMATE);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.width = width;
        this.height = height;
        centerX = this.width / 2;
        centerY = this.width / 2;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stopping the loop here keeps the renderer from locking a canvas on a destroyed surface;
        // surfaceCreated restarts it while a bomb is still set.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Example: at density 3.0, dpToPx(4) returns 12 pixels.
     */
    private float dpToPx( float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    //避免内存泄露
    public final class WeakHandler extends Handler {
        private WeakReference<Callback> callbackRef;

        public WeakHandler(Callback callback, Looper looper) {
            super(looper);
            callbackRef = new WeakReference<>(callback);
        }

        @Override
        public final void handleMessage( Message msg) {
            if (callbackRef != null && callbackRef.get() != null) {
                callbackRef.get().handleMessage(msg);
            }
        }
    }

    /**
     * Positions are in pixels; alpha is fed to Paint.setAlpha each frame.
     */
    final class Particle {
        public float x;
        public float y;
        public int rotation;
        public float scale;
        public int alpha;
        public Bitmap bitmap;
    }

    final class Bomb {
        public int x;
        public int y;
        public float scale;
        public int alpha;
        public Bitmap bitmap;
    }

    final class RenderRunnable implements Runnable {
        private BombView view;
        private SurfaceHolder holder;

        public RenderRunnable( SurfaceHolder holder,  BombView view) {
            this.view = view;
            this.holder = holder;
        }

        /**
         * onDraw is called directly on the locked surface canvas instead of through the view's
         * draw pass, which this lint check would flag.
         */
        @SuppressLint("WrongCall")
        @Override
        public final void run() {
            Canvas canvas = null;
            try {
                // lockCanvas can return null when the surface is not ready; onDraw then returns at
                // once and nothing is posted.
                canvas = holder.lockCanvas();
                synchronized (holder) {
                    view.onDraw(canvas);
                }
            } finally {
                if (canvas != null) {
                    try {
                        // Exceptions from posting the frame are swallowed so the render thread
                        // keeps running.
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }


}

package com.melrilor.sandpatternsfree;

import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

/**
 * Runs the main game loop.
 */
public class GameLoop extends Thread {

    private static final String tag = GameLoop.class.getSimpleName();

    /**
     * Once cleared, the loop exits only after the current frame finishes.
     */
    private volatile boolean running;
    private SandView sandView;
    private SurfaceHolder holder;

    /**
     * Constructs a new game loop.
     *
     * @param sandView The sand view that the loop will update and draw
     */
    public GameLoop(SandView sandView) {

        this.sandView = sandView;
        this.holder = sandView.getHolder();

    }

    /**
     * Sets whether the loop is running.
     *
     * @param running True to run continuously, false to quit
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Runs the loop until the running flag is set to false.
     */
    @Override
    public void run() {

        // Write a message for the state of mind
        Log.d(tag, "Starting game loop");

        // Loop until running flag is cleared
        while (running) {

            // Grab the time
            long start = System.currentTimeMillis();

            // Prepare a canvas object
            Canvas c = null;
            // The finally block posts the canvas even if step or draw throws, so the surface is
            // not left locked.
            try {

                // Lock canvas
                c = holder.lockCanvas();

                // Modify members only when the canvas is locked
                synchronized (holder) {

                    // Do one step
                    sandView.step();

                    // Draw objects and overlays to canvas
                    sandView.drawScene(c);

                    // Sleep to aim for about 30fps
                    int sleep = (int)(33 - (System.currentTimeMillis() - start));
                    if (sleep > 0) {
                        // An interrupt is ignored; only clearing the running flag ends the loop.
                        try {
                            Thread.sleep(sleep);
                        } catch (InterruptedException e) {
                        }
                    }

                }

            } finally {

                // Fire off canvas
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }

            }

        }

    }

}

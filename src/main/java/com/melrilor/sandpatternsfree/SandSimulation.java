package com.melrilor.sandpatternsfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

/**
 * Wrapper for the SandEngine that handles the framing.
 */
public class SandSimulation {

    private boolean running;
    /**
     * These initial 4.0 values are always overwritten in the constructor.
     */
    private float scaleX = 4.0f, scaleY = 4.0f;
    private float fillRatio = 0.4f;
    private Object lock = new Object();
    private int screenWidth, screenHeight;
    private int gridWidth, gridHeight;
    private int[] gridPixels;
    private Bitmap gridBitmap;
    private SandEngine engine;
    private List<FallingGrain> pendingInput;
    private boolean inputPending;

    int[] columnLevels;

    /**
     * Must be built after App.onCreate, since it reads screen size from the App singleton. The
     * grid is fixed at 200x120 cells, and scale maps cells to screen pixels, so an 800x480 screen
     * gives 4.0 on both axes.
     */
    public SandSimulation() {

        // Determine scale
        Point point = App.getInstance().getScreenSize();
        screenWidth = point.x;
        screenHeight = point.y;
        gridWidth = 200;
        gridHeight = 120;
        scaleX = (float)screenWidth / gridWidth;
        scaleY = (float)screenHeight / gridHeight;

        // Create pixels buffer
        gridPixels = new int[gridWidth * gridHeight];

        // Create bitmap
        gridBitmap = Bitmap.createBitmap(gridWidth, gridHeight, Bitmap.Config.ARGB_8888);

        // Create engine
        engine = new SandEngine(gridWidth, gridHeight, scaleX, scaleY);

        // Create heights array
        columnLevels = new int[screenWidth];

    }

    /**
     * Copies the bitmap row by row with a stride equal to its width. It then renders into
     * gridPixels, so the target shows before any step runs.
     */
    private void feedBitmap(Bitmap bmp) {

        // Extract information
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        int[] bmpPixels = new int[bmpWidth * bmpHeight];
        bmp.getPixels(bmpPixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);

        // Load into engine
        engine.loadColors(bmpPixels, bmpWidth);

        // Extract pixels
        engine.renderPixels(gridPixels);

    }

    /**
     * Gets the width of the grid on which all the physics are calculated.
     *
     * @return The number of particles in the horizontal direction
     */
    public int getGridWidth() {
        return gridWidth;
    }

    /**
     * Resets the simulation and feeds in a new target bitmap.
     *
     * @param bmp The target bitmap
     */
    public void reset(Bitmap bmp) {

        // Stop and reset the engine
        running = false;
        inputPending = false;
        engine.reset();

        // Fill heights array
        for (int i = 0; i < columnLevels.length; i++) {

            // Calculate height for filled part
            columnLevels[i] = (int)(fillRatio * screenHeight);

        }

        // Pass the heights to the engine
        engine.setHeights(columnLevels);

        // Feed in target image
        feedBitmap(bmp);

    }

    /**
     * Draws the entire screen.
     *
     * @param canvas The canvas on which to draw
     */
    public void draw(Canvas canvas) {

        // Draw scaled bitmap
        Rect src = new Rect(0, 0, gridWidth, gridHeight);
        Rect dest = new Rect(0, 0, screenWidth, screenHeight);
        canvas.drawBitmap(gridBitmap, src, dest, null);

    }

    /**
     * Replaces all spouts with a new list.
     *
     * @param spouts The new spouts to display
     */
    public void setInput(List<FallingGrain> spouts) {

        // Input is only queued here. The engine receives it at the start of a later running,
        // unsettled update.
        synchronized (lock) {

            // Queues the spouts for change on the next update frame
            this.pendingInput = spouts;
            inputPending = true;

        }

    }

    /**
     * @return the scaleX
     */
    public float getScaleX() {
        return scaleX;
    }

    /**
     * @return the scaleY
     */
    public float getScaleY() {
        return scaleY;
    }

    /**
     * @return the gridPixels
     */
    public int[] getGridPixels() {
        // Returns the live buffer, so changes made through it appear in the bitmap on the next
        // update.
        return gridPixels;
    }

    /**
     * @return the columnLevels
     */
    public int[] getColumnLevels() {
        return columnLevels;
    }

    /**
     * Checks if the simulation is running
     *
     * @return True if the simulation is started and running, false otherwise
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Checks if the engine has settled.
     *
     * @return True if the engine reports it is settled, false otherwise
     */
    public boolean isSettled() {
        return engine.isSettled();
    }

    /**
     * Put the simulation into continuous mode.
     */
    public void start() {
        running = true;
    }

    /**
     * Updates each sand particle if running.
     */
    public void update() {

        // Check if running or not
        if (running && !engine.isSettled()) {

            // Apply queued spouts, under the same lock as setInput
            synchronized (lock) {
                if (inputPending && pendingInput != null) {
                    engine.setSpouts(pendingInput);
                    inputPending = false;
                }
            }

            // Run a step
            step();

        }

        // Set the pixels for the bitmap
        gridBitmap.setPixels(gridPixels, 0, gridWidth, 0, 0, gridWidth, gridHeight);

    }

    protected void step() {

        // Run simulation
        engine.step();

        // Extract pixels from sand engine
        engine.renderPixels(gridPixels);

    }

}

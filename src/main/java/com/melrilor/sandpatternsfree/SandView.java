/*
 * Runs the sand game on a SurfaceView: a sand grid built from a random gallery photo or bundled
 * pattern, plus a row of bubble sprites resting along its surface. Each bubble has two entries at
 * the same index, a dirty placeholder from the larger images and a placed bubble from the icons,
 * and the drawn sprites list holds one of the two per slot. step drives the phases: placeholders
 * drop onto the sand, the gaps between bubbles become falling grains and the grid starts. While
 * the grid runs, bubbles drift and are released as grains by taps or by the sand, until the grid
 * settles and the game ends.
 */
package com.melrilor.sandpatternsfree;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SandView extends SurfaceView implements SurfaceHolder.Callback
{
    private static final String logTag = SandView.class.getSimpleName();

    /**
     * Loop thread started on surface creation; set back to null only by stopRenderThread, after it
     * has been joined.
     */
    GameLoop renderThread;
    /**
     * Package-visible so ViewStopRunnable can reach launchSavePattern.
     */
    GameplayActivity activity;
    private SandSimulation grid;
    private Random random;
    private List<FallingGrain> fallingGrains;
    /**
     * Sprites that are drawn and hit-tested; slot i holds an entry taken from placeholderSprites
     * or placedSprites at index i, and slots are never removed, only locked, so the three lists
     * stay aligned by index.
     */
    private List<BitmapBounds> sprites;
    /**
     * Bubbles at rest on the sand, built from bubbleIcons and not dirty.
     */
    private List<BitmapBounds> placedSprites;
    private List<BitmapBounds> placeholderSprites;
    /**
     * Icon bitmaps, parallel by index with bubbleImages; replaceWithSmallerBubble and the fallback
     * in createBubbles scan them from the last index down.
     */
    List<Bitmap> bubbleIcons;
    /**
     * Set on the first step so the ambient sound starts only once per view.
     */
    private boolean soundStarted;
    private int screenWidth;
    private int screenHeight;
    /**
     * Grid width in cells, used as the row stride when indexing getGridPixels.
     */
    private int columnCount;
    /**
     * Screen pixels per grid cell, used to map a screen position to a cell.
     */
    private float cellWidth;
    private float cellHeight;
    List<Bitmap> bubbleImages;

    /**
     * Finds the unlocked sprite nearest the tap among those whose widened box holds it; getRight
     * and getBottom serve as width and height. A placed bubble shrinks to a narrower icon with its
     * freed width falling as grain, or is removed with its full width falling.
     */
    private void handleTap(int x, int y)
    {
        int closestIndex = -1;
        // Starts above any on-screen distance, so the first hit always wins.
        double closestDist = Integer.MAX_VALUE;

        for (int index = 0; index < sprites.size(); index++)
        {
            if (!sprites.get(index).locked)
            {

                BitmapBounds sprite = sprites.get(index);
                // Left and top move 10 pixels out and the size grows by 20: a 30x20 bubble at
                // (100, 50) is hit from x 90 to 139 and y 40 to 79.
                HitBox hitBox = new HitBox(sprite.originX - 10, sprite.originY - 10, sprite.getRight() + 20, sprite.getBottom() + 20);
                int spriteX = sprite.originX + sprite.getRight() / 2;
                int spriteY = sprite.originY + sprite.getBottom() / 2;

                if (hitBox.contains(x, y))
                {
                    // Distance to the sprite's centre picks one sprite where enlarged boxes
                    // overlap.
                    double dist = Math.sqrt(Math.pow(x - spriteX, 2) + Math.pow(y - spriteY, 2));

                    if (dist < closestDist)
                    {
                        closestIndex = index;
                        closestDist = dist;
                    }
                }
            }
        }

        boolean grainAdded = false;

        if (closestIndex >= 0)
        {
            BitmapBounds closestSprite = sprites.get(closestIndex);

            // Only placed bubbles produce grain; dirty placeholders take the branch below.
            if (!closestSprite.dirty)
            {
                int grainX = closestSprite.originX;
                int grainWidth = closestSprite.getRight();
                int smallerIndex = this.replaceWithSmallerBubble(closestIndex);

                if (smallerIndex >= 0)
                {
                    // The slot now shows the narrower, right-aligned bubble, and the grain covers
                    // only the freed left part: a 50-wide bubble at x 200 shrunk to 46 gives a
                    // 4-wide grain at x 200.
                    sprites.set(closestIndex, placedSprites.get(closestIndex));
                    grainWidth -= placedSprites.get(closestIndex).getRight();
                    SoundManager.getInstance().playBubblePop();
                }
                else
                {
                    // No narrower icon exists, so the bubble is locked and its full width falls.
                    this.removeSprite(closestSprite);
                }

                this.addFallingGrain(grainX, grainWidth);
                grainAdded = true;
            }
            else if (y < grid.getColumnLevels()[x])
            {
                this.removeSprite(closestSprite);
            }
        }

        if (grainAdded)
        {
            // The shared fallingGrains list is handed to the grid only when a grain was added.
            grid.setInput(fallingGrains);
        }
    }

    /**
     * Removal only locks the sprite: it stays in the list so indices stay aligned, and hit tests,
     * settleSprites and drawing skip it. A second call plays no second pop.
     */
    private void removeSprite(BitmapBounds sprite)
    {
        if (!sprite.locked)
        {
            SoundManager.getInstance().playBubblePop();
            sprite.locked = true;
        }
    }

    /**
     * The grain covers xPos to xPos + grainWidth, with no sideways speed and a vertical speed of
     * 5.
     */
    private void addFallingGrain(int xPos, int grainWidth)
    {
        FallingGrain grain = new FallingGrain();
        grain.x = xPos;
        grain.width = grainWidth;
        grain.speedX = 0.0F;
        grain.speedY = 5.0F;
        fallingGrains.add(grain);
    }

    /**
     * Takes the first icon, scanning from the last index down, that is narrower than the bubble
     * now placed at this index, and returns its index, or -1 when none is narrower or the index is
     * out of range. On success it replaces both the placed bubble and the placeholder for that
     * slot.
     */
    private int replaceWithSmallerBubble(int bubbleIndex)
    {
        int smallerIndex = -1;

        if (bubbleIndex >= 0 && bubbleIndex < placedSprites.size())
        {
            BitmapBounds placedBubble = placedSprites.get(bubbleIndex);
            int bubbleWidth = placedBubble.bitmap.getWidth();

            for (int iconIndex = bubbleIcons.size() - 1; iconIndex >= 0; --iconIndex)
            {
                int iconWidth = bubbleIcons.get(iconIndex).getWidth();

                if (iconWidth < bubbleWidth)
                {
                    smallerIndex = iconIndex;
                    break;
                }
            }

            if (smallerIndex >= 0)
            {
                // the smaller bubble stays aligned to the right edge of the old one
                BitmapBounds smallerBubble = new BitmapBounds(bubbleIcons.get(smallerIndex));
                // For a 50-wide bubble at x 200 and a 46-wide icon, the new origin is 200 + 4 =
                // 204.
                smallerBubble.originX = placedBubble.originX + (placedBubble.getRight() - smallerBubble.getRight());
                smallerBubble.originY = placedBubble.originY;
                BitmapBounds clickedPlaceholder = new BitmapBounds(bubbleImages.get(smallerIndex));
                clickedPlaceholder.dirty = true;
                placedSprites.set(bubbleIndex, smallerBubble);
                placeholderSprites.set(bubbleIndex, clickedPlaceholder);
            }
        }

        return smallerIndex;
    }

    /**
     * Builds the grid from a random photo when photo_on is set, falling back to a random pattern
     * when no photo loads. createBubbles needs screenWidth, screenHeight and the grid's column
     * levels, so it must come after reset and these reads.
     */
    private void setupGrid()
    {
        SettingsStore settings = SettingsStore.getInstance();
        Bitmap gridBitmap = null;

        if (settings.getBool("photo_on", false))
        {
            gridBitmap = this.loadRandomPhoto();
        }

        if (gridBitmap == null)
        {
            gridBitmap = this.loadRandomPattern();
        }

        grid.reset(gridBitmap);
        // The source is recycled right after reset, so reset must take what it needs from it
        // before returning.
        gridBitmap.recycle();
        Point screenSize = App.getInstance().getScreenSize();
        this.screenWidth = screenSize.x;
        this.screenHeight = screenSize.y;
        this.columnCount = grid.getGridWidth();
        this.cellWidth = grid.getScaleX();
        this.cellHeight = grid.getScaleY();
        this.createBubbles();
        this.setFocusable(true);
    }

    /**
     * Queries the media store for image paths, skipping titles that start with the screenshot
     * prefix string; the sort string orders by date, oldest or newest first at random, and carries
     * a limit of 100. One path is picked at random and loaded scaled down.
     */
    private Bitmap loadRandomPhoto()
    {
        ContentResolver contentResolver = this.activity.getContentResolver();
        Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String selection = "title NOT LIKE \'" + this.getResources().getString(R.string.screenshot_name_prefix) + "%\'";
        String sortOrder = "date_modified" + (this.random.nextBoolean() ? " ASC " : " DESC ") + " limit 100 ";
        String[] projection = new String[]{"title", "_data"};
        List<String> photoPaths = new ArrayList<>();

        Cursor cursor = null;

        try
        {
            cursor = contentResolver.query(imagesUri, projection, selection, null, sortOrder);

            // A null cursor makes this throw; the catch then leaves the list empty and the method
            // returns null.
            while (cursor.moveToNext())
            {
                int dataIndex = cursor.getColumnIndex("_data");
                photoPaths.add(cursor.getString(dataIndex));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        int photoCount = photoPaths.size();
        String photoPath = null;

        if (photoCount > 0)
        {
            int randomIndex = this.random.nextInt(photoCount);
            photoPath = photoPaths.get(randomIndex);
        }

        // A null path yields a null bitmap, which sends setupGrid to a pattern.
        return this.loadScaledBitmap(photoPath);
    }

    /**
     * Decodes only the bounds first, then picks a sample size that brings the image near 200 by 50
     * pixels: 1000x400 gives max(5, 8) + 0.5, truncated to 8. Returns null for a null or empty
     * path or an undecodable file.
     */
    private Bitmap loadScaledBitmap(String filePath)
    {
        Bitmap bitmap = null;

        if (filePath != null && !filePath.equals(""))
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            double maxValue = Math.max(options.outWidth / 200.0d, options.outHeight / 50.0d);
            BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
            scaledOptions.inSampleSize = (int)(maxValue + 0.5d);
            bitmap = BitmapFactory.decodeFile(filePath, scaledOptions);

            if (bitmap != null)
            {
                Log.d(logTag, " scaled bitmap size = " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
        }

        return bitmap;
    }

    /**
     * Picks one of 30 bundled patterns numbered 01 to 30: 7 becomes Patterns/pattern-07.png.
     */
    protected Bitmap loadRandomPattern()
    {
        int patternNumber = 1 + this.random.nextInt(30);
        String patternName = String.format("%02d", patternNumber);
        String fileName = "pattern-" + patternName + ".png";
        return App.getInstance().loadAsset("Patterns/" + fileName);
    }

    /**
     * Loads nine image and icon bitmaps into parallel lists, then lays random icons left to right
     * across the screen with random gaps. It packs the right end and adds one dirty placeholder
     * per bubble to sprites, each starting at screenHeight.
     */
    private void createBubbles()
    {
        int[] gaps = new int[] {0, 0, 4, 8, 12, 0};
        String[] imageSizes = new String[] {"16-18", "20-22", "24-26", "26-30", "28-34", "30-38", "33-42", "35-46", "37-50"};
        String[] iconSizes = new String[] {"18x15", "22x18", "26x22", "30x23", "34x24", "38x25", "42x26", "46x27", "50x28"};
        int count = imageSizes.length;

        for (int i = 0; i < count; ++i)
        {
            String assetName = "Bubbles/Bubble-" + imageSizes[i] + ".png";
            Bitmap bitmap = App.getInstance().loadAsset(assetName);
            bubbleImages.add(bitmap);
            assetName = "Bubbles/Bubble-" + iconSizes[i] + ".png";
            bitmap = App.getInstance().loadAsset(assetName);
            bubbleIcons.add(bitmap);
        }

        // spacing ends as the largest entry in gaps, 12 here, and caps the gaps in the right-end
        // packing.
        int spacing = 1;

        for (int i = 0; i < gaps.length; ++i)
        {
            if (spacing < gaps[i])
            {
                spacing = gaps[i];
            }
        }

        BitmapBounds bubble = null;
        int x = 0;
        int bubbleWidth = 0;
        int xInc = 0;

        // index only caps the count at screenWidth bubbles; the loop also stops at the break below
        // when no icon fits the space left.
        for (int index = 0; index < screenWidth; ++index)
        {
            int pos = this.random.nextInt(count);
            bubble = new BitmapBounds(bubbleIcons.get(pos));
            bubbleWidth = bubble.getRight();

            // When the random icon would pass the right edge, the first icon from the last index
            // down that still fits is taken instead; if none fits, the row is complete.
            if (bubble.getRight() + x > screenWidth)
            {
                bubbleWidth = 0;

                for (int iconIndex = bubbleIcons.size() - 1; iconIndex >= 0; --iconIndex)
                {
                    BitmapBounds icon = new BitmapBounds(bubbleIcons.get(iconIndex));

                    if (icon.getRight() + x <= screenWidth)
                    {
                        bubble = icon;
                        bubbleWidth = icon.getRight();
                        pos = iconIndex;
                        break;
                    }
                }

                if (bubbleWidth <= 0)
                {
                    break;
                }
            }

            // The first two bubbles get no gap because xInc is still 0; later ones take a random
            // entry from gaps.
            if (index > 1)
            {
                xInc = gaps[this.random.nextInt(gaps.length)];
            }

            // A gap that would push the bubble past the edge shrinks so the bubble ends exactly at
            // screenWidth: x 710, width 46, gap 12 on a 760 screen gives xInc = 760 - 46 - 710 =
            // 4.
            if (x + xInc + bubbleWidth > screenWidth)
            {
                xInc = screenWidth - bubbleWidth - x;
            }

            x += xInc;
            bubble.originX = x;
            // Each bubble's rest height is the column level at its left edge.
            bubble.originY = grid.getColumnLevels()[x];
            placedSprites.add(bubble);
            BitmapBounds placeholder = new BitmapBounds(bubbleImages.get(pos));
            // Placeholders start at screenHeight; moveSprites brings them to the column level
            // before the placed bubble replaces them.
            placeholder.originY = screenHeight;
            placeholder.dirty = true;
            placeholderSprites.add(placeholder);
            x += bubbleWidth;
        }

        // pack the last bubbles towards the right edge, limiting the gaps to the largest spacing
        for (int i = placedSprites.size() - 1; i > 1; --i)
        {
            // Works leftwards, placing each bubble against the next one's already-moved origin;
            // the last ends at screenWidth, the last two get no gap, and bubbles 0 and 1 are not
            // moved. A 40-wide last bubble on a 760 screen moves to 720.
            int posx = i == placedSprites.size() - 1 ? screenWidth : placedSprites.get(i + 1).originX;
            BitmapBounds bubbleImage = placedSprites.get(i);
            int posxGap = i >= placedSprites.size() - 2 ? 0 : posx - (bubbleImage.originX + bubbleImage.getRight());

            if (posxGap > spacing)
            {
                posxGap = spacing;
            }

            bubbleImage.originX = posx - (posxGap + bubbleImage.getRight());
        }

        // Every slot starts as a placeholder sharing its bubble's x.
        for (int i = 0; i < placeholderSprites.size(); ++i)
        {
            BitmapBounds placeholder = placeholderSprites.get(i);
            placeholder.originX = this.placedSprites.get(i).originX;
            sprites.add(placeholder);
        }
    }

    /**
     * All lists and the random source are created before setupGrid, which fills the lists and
     * draws random values.
     */
    public SandView(GameplayActivity activity)
    {
        super(activity);
        this.activity = activity;
        this.grid = new SandSimulation();
        this.getHolder().addCallback(this);
        this.random = new Random();
        this.bubbleImages = new ArrayList<>();
        this.bubbleIcons = new ArrayList<>();
        this.placeholderSprites = new ArrayList<>();
        this.placedSprites = new ArrayList<>();
        this.sprites = new ArrayList<>();
        this.fallingGrains = new ArrayList<>();
        this.setupGrid();
    }

    /**
     * Returns min when value is below min, max when above max, else value: clamp(-3, 0, 710) is 0.
     */
    protected int clamp(int value, int min, int max)
    {
        if (value >= min)
        {
            if (value > max)
            {
                min = max;
            }
            else
            {
                min = value;
            }
        }

        return min;
    }

    /**
     * Moves each unlocked sprite 1 to 4 lower in originY and up to 1 pixel sideways, but only when
     * the grid pixel at its centre column and new row has alpha under 60. Reaching originY 0 locks
     * it.
     */
    protected void settleSprites()
    {
        int[] pixels = grid.getGridPixels();
        int[] topPositions = grid.getColumnLevels();
        boolean updated = false;

        for (int index = 0; index < sprites.size(); ++index)
        {
            if (!sprites.get(index).locked)
            {
                BitmapBounds sprite = sprites.get(index);
                int offsetY = 1 + random.nextInt(4);
                int posY = sprite.originY - offsetY;

                if (posY <= 0)
                {
                    removeSprite(sprite);
                }
                else
                {
                    int offsetX = -1 + random.nextInt(3);
                    int posX = sprite.originX + offsetX;
                    // Keeps the whole sprite on screen so its centre column stays inside the grid.
                    posX = this.clamp(posX, 0, this.screenWidth - sprite.getRight());
                    int crossSection = posX + sprite.getRight() / 2;
                    int column = (int)(crossSection / this.cellWidth);
                    int row = (int)(posY / this.cellHeight);
                    // Row-major lookup: with columnCount 200, column 5 row 3 reads pixel 605.
                    int alpha = Color.alpha(pixels[column + row * columnCount]);

                    // A pixel with alpha 60 or more blocks the move, leaving the sprite where it
                    // was.
                    if (alpha < 60)
                    {
                        // A 28-high placed bubble at originY 100 is released once the column level
                        // at its new x exceeds 128; its width falls as grain and its placeholder
                        // takes over the slot and position.
                        if (!sprite.dirty && topPositions[posX] - sprite.originY > sprite.getBottom())
                        {
                            addFallingGrain(sprite.originX, sprite.getRight());
                            sprite = placeholderSprites.get(index);
                            sprites.set(index, sprite);
                            updated = true;
                        }

                        // Only placeholders drift sideways; placed bubbles move in y alone.
                        if (sprite.dirty)
                        {
                            sprite.originX = posX;
                        }

                        sprite.originY = posY;
                    }
                }
            }
        }

        if (updated)
        {
            grid.setInput(fallingGrains);
        }
    }

    /**
     * Lowers every sprite whose originY is above the column level at its x by 1 to 8, with up to 2
     * pixels of jitter and never below the level, and returns true while any moved. A placeholder
     * at its level is swapped for its placed bubble.
     */
    protected boolean moveSprites()
    {
        boolean running = false;

        for (int index = 0; index < sprites.size(); ++index)
        {
            BitmapBounds sprite = sprites.get(index);
            int posX = sprite.originX;
            int posY = sprite.originY;
            int spriteWidth = sprite.getRight();
            int mound = grid.getColumnLevels()[posX];

            if (posY - mound > 0)
            {
                running = true;
                int offsetX = this.random.nextInt(5) - 2;
                int offsetY = 1 + this.random.nextInt(8);
                // The upper bound keeps one spare pixel at the right edge, unlike settleSprites.
                posX = this.clamp(posX + offsetX, 0, this.screenWidth - 1 - spriteWidth);
                posY -= offsetY;

                if (posY < mound)
                {
                    posY = mound;
                }

                sprite.originY = posY;
                sprite.originX = posX;
            }
            else if (posY <= mound && sprite.dirty)
            {
                sprite = placedSprites.get(index);
                sprite.originY = mound;
                sprites.set(index, sprite);
            }
        }

        return running;
    }

    /**
     * Turns each gap between neighbouring placed bubbles into a grain: a 30-wide bubble at 100
     * followed by one at 140 gives a 10-wide grain at 130. The grid input is set even when no gap
     * exists.
     */
    private void settleGrains()
    {
        for (int index = 0; index < placedSprites.size() - 1; ++index)
        {
            int grainXMin = this.placedSprites.get(index).originX + this.placedSprites.get(index).getRight();
            int grainXMax = this.placedSprites.get(index + 1).originX;

            if (grainXMax > grainXMin)
            {
                this.addFallingGrain(grainXMin, grainXMax - grainXMin);
            }
        }

        this.grid.setInput(this.fallingGrains);
    }

    /**
     * Only clears the loop's running flag; joining and the save screen are left to
     * ViewStopRunnable on the UI thread.
     */
    private void endGame()
    {
        if (this.renderThread != null)
        {
            this.renderThread.setRunning(false);
        }

        this.activity.runOnUiThread(new ViewStopRunnable(this));
    }

    /**
     * Joins the loop, retrying when interrupted, so it must not run on the loop thread itself,
     * which would then wait on itself forever.
     */
    private void stopRenderThread()
    {
        if (renderThread != null)
        {
            GameLoop thread = renderThread;
            boolean retry = true;
            thread.setRunning(false);

            while (retry)
            {
                try
                {
                    thread.join();
                    retry = false;
                }
                catch (InterruptedException ignored)
                {
                }
            }

            renderThread = null;
            Log.d(logTag, "Thread was shut down cleanly");
        }
    }

    /**
     * Stops and joins the loop, releases sound and hides the ad.
     */
    public void pause()
    {
        stopRenderThread();
        SoundManager.getInstance().release();
        activity.setAdVisible(false);
    }

    /**
     * One frame: a settled grid ends the game; otherwise the grid advances and sprites either
     * settle against the running grid or drop, and once none is still dropping the gaps become
     * grains and the grid starts.
     */
    public void step()
    {
        if (grid.isSettled())
        {
            endGame();
            return;
        }

        grid.update();

        if (!soundStarted)
        {
            soundStarted = true;
            SoundManager.getInstance().playAmbient();
        }

        if (grid.isRunning())
        {
            settleSprites();
        }
        else if (!moveSprites())
        {
            activity.setAdVisible(true);
            SoundManager.getInstance().stopAmbient();
            settleGrains();
            grid.start();
        }
    }

    /**
     * Draws the same scene into a new screen-sized ARGB_8888 bitmap instead of onto the surface.
     */
    public Bitmap renderToBitmap()
    {
        Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawScene(canvas);
        return bitmap;
    }

    /**
     * A null canvas is skipped; the grid is drawn over a fixed blue, then unlocked sprites on top
     * in list order.
     */
    public void drawScene(Canvas canvas)
    {
        if (canvas != null)
        {
            canvas.drawColor(Color.rgb(65, 105, 225));
            grid.draw(canvas);

            for (int index = 0; index < sprites.size(); ++index)
            {
                if (!sprites.get(index).locked)
                {
                    BitmapBounds sprite = sprites.get(index);
                    canvas.drawBitmap(sprite.bitmap, sprite.getLeft(), sprite.getTop(), null);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The mask removes the pointer-index bits, so a press is only handled when it is a down
        // action. The tap changes the sprites and grains under the holder's lock, like a frame of
        // the render thread.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
        {
            synchronized (getHolder())
            {
                handleTap((int) event.getX(), (int) event.getY());
            }
        }

        // Consuming every event keeps the rest of each gesture coming to this view.
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // A fresh loop per surface, since a Java thread that has ended cannot be started again.
        renderThread = new GameLoop(this);
        renderThread.setRunning(true);
        renderThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Joins the loop before returning, so no frame is drawn after the surface is gone.
        stopRenderThread();
        SoundManager.getInstance().release();
        Log.d(logTag, "Surface is being destroyed");
    }
}

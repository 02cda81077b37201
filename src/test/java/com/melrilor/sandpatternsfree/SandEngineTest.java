/*
 * Unit tests of SandEngine on a small grid built by filledEngine. They check that the band at row
 * 11 is solid except where a spout lies across it, that sand above the band falls, and that colour
 * moves with sand. Tests call step directly and read the engine's sand, solid and red arrays,
 * indexing a cell as row * stride + col.
 */
package com.melrilor.sandpatternsfree;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the sand engine that the game rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SandEngineTest {

    private static final int SIZE = 20;
    private static final int BAND_ROW = 11;

    /**
     * A 20x20 grid with one cell per pixel, sand in rows 1 to 10 above a band at row 11.
     */
    private static SandEngine filledEngine(boolean withSand) {
        SandEngine engine = new SandEngine(SIZE, SIZE, 1f, 1f);
        engine.reset();
        int[] heights = new int[SIZE];
        Arrays.fill(heights, BAND_ROW - 1);
        engine.setHeights(heights);
        if (withSand) {
            // One colour for all 400 cells, so every sand cell starts with the same red.
            int[] colors = new int[SIZE * SIZE];
            Arrays.fill(colors, Color.rgb(200, 150, 50));
            engine.loadColors(colors, SIZE);
        }
        return engine;
    }

    private static float sandBelowBand(SandEngine engine, int fromColumn, int toColumn) {
        float sand = 0;
        // The row range and the caller's column limit can run past the 20 pixel cells. Cells are
        // indexed through stride, so any cell below the band counts, out to the grid's edge.
        for (int row = BAND_ROW + 1; row <= SIZE; row++) {
            for (int col = fromColumn; col <= toColumn; col++) {
                sand += engine.sand[row * engine.stride + col];
            }
        }
        return sand;
    }

    private static FallingGrain spout(int x, int width) {
        // Used as a spout: x and width give the band columns it opens.
        FallingGrain grain = new FallingGrain();
        grain.x = x;
        grain.width = width;
        grain.speedY = 5f;
        return grain;
    }

    @Test
    public void sandPassesAnOpenedSpoutButNotTheSolidBand() {
        SandEngine closed = filledEngine(true);
        closed.setSpouts(Collections.emptyList());
        SandEngine open = filledEngine(true);
        List<FallingGrain> spouts = new ArrayList<>();
        spouts.add(spout(8, 4));
        open.setSpouts(spouts);
        // Columns 8 to 11 lie under the spout and are open, while column 3 stays solid.
        assertFalse(open.solid[BAND_ROW * open.stride + 10]);
        assertTrue(open.solid[BAND_ROW * open.stride + 3]);

        // 60 steps give the open grid time to pass sand, while the closed grid must keep all of
        // its sand above the band.
        for (int i = 0; i < 60; i++) {
            closed.step();
            open.step();
        }

        assertEquals(0f, sandBelowBand(closed, 0, SIZE + 1), 0.001f);
        assertTrue(sandBelowBand(open, 0, SIZE + 1) > 1f);
    }

    @Test
    public void aSpoutReachingPastTheLeftEdgeDrainsTheEdgeColumns() {
        SandEngine engine = filledEngine(true);
        // x -2 and width 4 span columns -2 to 1. Only columns 0 and 1 lie on the grid, and they
        // still drain.
        engine.setSpouts(Collections.singletonList(spout(-2, 4)));

        for (int i = 0; i < 60; i++) {
            engine.step();
        }

        assertTrue(sandBelowBand(engine, 0, 3) > 1f);
    }

    @Test
    public void onlyADrainedGridReportsSettled() {
        SandEngine full = filledEngine(true);
        full.setSpouts(Collections.emptyList());
        // No colours are loaded, so this grid holds no sand.
        SandEngine drained = filledEngine(false);
        drained.setSpouts(Collections.emptyList());

        full.step();
        drained.step();

        assertFalse(full.isSettled());
        assertTrue(drained.isSettled());
        // reset clears the settled state, so a later step has to find the grid drained again.
        drained.reset();
        assertFalse(drained.isSettled());
    }

    @Test
    public void movedSandCarriesItsShareOfColour() {
        SandEngine engine = filledEngine(true);
        // Rows 2 and 3 of column 2 are both in the sand and hold the same colour.
        int src = 2 * engine.stride + 2;
        int dst = 3 * engine.stride + 2;
        float red = engine.red[src];

        // Moves a quarter of the source's unit of sand, so the source keeps 0.75. Red follows the
        // amount: with red r in both cells, the source keeps 0.75r and the destination holds r +
        // 0.25r = 1.25r.
        engine.transferSand(src, dst, 0.25f);

        assertEquals(0.75f, engine.sand[src], 0.0001f);
        assertEquals(red * 0.75f, engine.red[src], 0.0001f);
        assertEquals(red * 1.25f, engine.red[dst], 0.0001f);
    }
}

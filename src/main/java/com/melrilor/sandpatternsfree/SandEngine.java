/*
 * Simulates coloured sand on a padded grid, using a stable-fluids style velocity solver plus
 * per-column piling rules. A caller creates the engine and calls reset(). It then calls
 * setHeights() and setSpouts(): setSpouts reads heightMap to mark the solid bands, and calling
 * reset() afterwards would clear them. loadColors() is optional, then step() runs once per frame,
 * followed by renderPixels(). Each step diffuses, projects and advects the shared velocity arrays,
 * and moves the sand and its three colour channels through the same velocities. avalanche() and
 * settleColumns() then shift sand between cells and move surfaceRow. heightMap, surfaceRow and
 * solid are read by every stage, and settled freezes step() once applySources finds the grid
 * drained.
 */
package com.melrilor.sandpatternsfree;

import android.graphics.Color;

import java.util.List;
import java.util.Random;

/**
 * Grid simulation with one padding cell on every side. Cell (col, row) is at row * stride + col,
 * and the interior is cols 1..columns and rows 1..rows. heightMap and surfaceRow hold one row
 * index per padded column.
 */
public class SandEngine
{
	/**
	 * Sand density per cell. loadColors writes 1, and renderPixels maps it to alpha.
	 */
	float[] sand;
	float[] velocityX;
	float[] velocityY;
	/**
	 * Scratch buffer for stepQuantity on sand, zeroed by clearTemp at the start of each step; the
	 * colour flux arrays below play the same role.
	 */
	float[] sandFlux;
	/**
	 * Marks the band of cells starting at each column's heightMap row. zeroBoundary types 1 and 2
	 * zero these cells, and applySources skips them when adding velocity.
	 */
	boolean[] solid;
	int columns, rows;
	float cellSize, valueScale;
	FallingGrain[] spouts;
	/**
	 * Row index of each column's floor, set by setHeights.
	 */
	int[] heightMap;
	/**
	 * Total of the cell at the heightMap row from the previous applySources call, used to tell
	 * when it has stopped changing.
	 */
	float[] lastHeight;
	/**
	 * Number of rows each column has spread through, grown only by updateSlope.
	 */
	int[] spreadCount;
	int[] surfaceRow; // Top row starts as paddedRows - 2
	int cellCount; // Total cells across the entire padded extent
	int stride; // Number of columns, including the padding
	int paddedRows; // Number of rows, including the padding
	/**
	 * Relaxation passes per solveDiffusion call. More passes bring the result closer to the exact
	 * solve, at a cost in time.
	 */
	int iterations = 4;
	/**
	 * Counts steps from 0 to 9 and wraps. The spouts pick new speeds whenever it is 0.
	 */
	int frame;

	float[] red;
	float[] redFlux;
	float[] green;
	float[] greenFlux;
	float[] blue;
	float[] blueFlux;

	private boolean settled;
	/**
	 * Scales the avalanche rate. It is recomputed by updateSlope each step, and reset sets it to
	 * 1.
	 */
	float slope;
	Random random = new Random();
	float timeStep = 0.1f;
	/**
	 * With diffusion and viscosity at 0, diffuse takes the plain copy path in solveDiffusion.
	 */
	float diffusion = 0.0f;
	float viscosity = 0.0f;
	/**
	 * Previous-velocity buffers for stepVelocityField, which also uses them as projection scratch.
	 */
	float velocityXTemp[];
	float velocityYTemp[];
	int bandWidth = 1; // Rows above each heightmap entry that are marked solid

	/**
	 * All arrays start zeroed and spouts starts empty. surfaceRow stays 0 until reset() moves it
	 * to the last interior row.
	 */
	public SandEngine(int cols, int rows, float cellSize, float valueScale)
	{
		this.cellSize = cellSize;
		this.valueScale = valueScale;
		this.columns = cols;
		this.rows = rows;
		// For example, cols 100 and rows 50 give stride 102, paddedRows 52 and cellCount 5304.
		cellCount = (cols + 2) * (rows + 2);
		stride = cols + 2;
		paddedRows = rows + 2;
		sand = new float[cellCount];
		sandFlux = new float[cellCount];
		red = new float[cellCount];
		redFlux = new float[cellCount];
		green = new float[cellCount];
		greenFlux = new float[cellCount];
		blue = new float[cellCount];
		blueFlux = new float[cellCount];
		velocityX = new float[cellCount];
		velocityXTemp = new float[cellCount];
		velocityY = new float[cellCount];
		velocityYTemp = new float[cellCount];
		solid = new boolean[cellCount];
		// Per-column arrays have stride entries, so the padding columns 0 and stride - 1 have
		// entries too.
		heightMap = new int[stride];
		lastHeight = new float[stride];
		spreadCount = new int[stride];
		surfaceRow = new int[stride];
		spouts = new FallingGrain[0];
	}

	/**
	 * Moves amount of sand from src to dst, carrying a proportional share
	 * of the source cell's colour along with it.
	 **/
	void transferSand(int src, int dst, float amount)
	{
		// Source values are taken before any change, so the colour ratio uses the amount held
		// before the transfer. For example, srcSand 0.8 and amount 0.2 move a quarter of each
		// colour.
		float srcSand = sand[src];
		float srcR = red[src];
		float srcG = green[src];
		float srcB = blue[src];

		float tmpSand = sand[dst];

		sand[src] -= amount;
		float ratio;

		if (srcSand > 0.001)
		{
			ratio = amount / srcSand;
		}
		else
		{
			ratio = 1;
		}

		// Each channel loses the same fraction of its own value that the sand loses, so the
		// colour-to-sand proportion in the source is kept.
		red[src] -= ratio * srcR;
		green[src] -= ratio * srcG;
		blue[src] -= ratio * srcB;

		// A nearly empty source loses all its colour (ratio 1 above), but the destination gains
		// none.
		if (srcSand < 0.001)
		{
			ratio = 0; // No colour is carried over from a nearly empty cell.
		}

		sand[dst] = tmpSand + amount;
		red[dst] += ratio * srcR;
		green[dst] += ratio * srcG;
		blue[dst] += ratio * srcB;

	}

	// type 1 or 2: zero the solid cells between the heightmap and the
	// surface row, and everything from the surface row down.
	// Other types: zero the outer edges of the grid.
	void zeroBoundary(int type, float[] grid)
	{
		// Both row loops need heightMap and surfaceRow within 0..paddedRows - 1. The second loop
		// also zeroes the surfaceRow row itself.
		if (type == 1 || type == 2)
		{
			for (int col = 0; col < stride; col++)
			{
				int heightRow = heightMap[col];
				int surfaceTop = surfaceRow[col];
				for (int row = heightRow; row <= surfaceTop; row++)
				{
					int idx = row * stride + col;
					if (solid[idx])
					{
						grid[idx] = 0.0f;
					}
				}
				for (int row = surfaceTop; row < paddedRows; row++)
				{
					int idx = row * stride + col;
					grid[idx] = 0.0f;
				}
			}
		}
		else
		{
			// Only row 0, column 0 and column columns + 1 are zeroed here. Row paddedRows - 1
			// keeps its values.
			for (int col = 0; col < stride; col++)
			{
				grid[col] = 0.0f;
			}

			for (int row = 1; row < paddedRows; row++)
			{
				grid[row * stride] = 0.0f;
			}

			for (int row = 1; row < paddedRows; row++)
			{
				grid[row * stride + (1 + columns)] = 0.0f;
			}
		}
	}

	/** Resolve diffusion of quantity in grid for a given boundary */
	void solveDiffusion(int boundary, float[] grid,
		float[] initialGuess, float a, float c)
	{
		// With no diffusion the implicit solve reduces to a copy of the interior. step() takes
		// this path while diffusion and viscosity stay 0.
		if (a == 0.0f && c == 1.0f)
		{
			for (int y = 1; y <= rows; y++)
			{
				int iy = y * stride + 1;
				for (int x = 0; x < columns; x++, iy++)
				{
					grid[iy] = initialGuess[iy];
				}
			}
			zeroBoundary(boundary, grid);
			return;
		}
		// One over c
		float invC = 1.0f / c;
		// Relax the grid in place for a fixed number of passes.
		for (int iteration = 0; iteration < iterations; iteration++)
		{
			for (int cy = 1; cy <= rows; ++cy)
			{
				int cyStart = stride * cy;
				int idx = cyStart + 1;

				// Starts from the padding cell, so the left neighbour of column 1 is the boundary
				// value. It then carries each newly written cell forward.
				float lastGridCell = grid[cyStart];
				for (int cx = 1; cx <= columns; cx++, idx++)
				{

					// grid[idx - stride] is the neighbouring row already updated in this pass.
					// grid[idx + 1] and grid[idx + stride] still hold values from the previous
					// pass.
					lastGridCell = (lastGridCell + grid[idx + 1]
						+ grid[idx - stride]
							+ grid[idx + stride])
									* a
									+ initialGuess[idx];
					lastGridCell *= invC;
					grid[idx] = lastGridCell;
				}
			}
			// Re-zeroed after every pass so the next pass reads zeroed edges.
			zeroBoundary(boundary, grid);
		}
	}

	/**
	 * Move the grid using a simple Semi-Lagrangian advection.
	 * output represents the resulting grid,
	 * prev represents the original grid before moving
	 * velocity x,y are the grids for x and y velocities.
	 * dt is the time step.
	 **/
	void advectField(int type, float[] output, float[] prev,
		float[] velocityX,
		float[] velocityY, float dt)
	{
		float maxEdgeX, maxEdgeY;
		float dtx, dty;
		int bucketX0, bucketX1, bucketY0, bucketY1;
		float blendX0, blendX1, blendY0, blendY1;
		int base0, base1;
		// Velocities are in grid fractions. For example, with columns 100 and dt 0.1, a velocity
		// of 0.3 traces back 3 cells.
		dtx = dt * columns;
		dty = dt * rows;

		float deltaX, deltaY, x, y;
		maxEdgeX = columns + 0.5f;
		maxEdgeY = rows + 0.5f;
		// Traces each interior cell back along its own velocity and samples prev bilinearly at
		// that point. output must be a different array from prev, or cells written earlier would
		// be sampled.
		for (int y0 = 1; y0 <= rows; y0++)
		{
			int idx = y0 * stride;
			for (int x0 = 1; x0 <= columns; x0++)
			{
				// idx starts on the padding column and is advanced here, so it points at column
				// x0.
				deltaX = x0 - dtx * velocityX[++idx];
				deltaY = y0 - dty * velocityY[idx];

				// The clamp to [0.5, N + 0.5] keeps bucket + 1 at most N + 1, inside the padded
				// grid.
				if (deltaX < 0.5f)
				{
					deltaX = 0.5f;
				}
				else if (deltaX > maxEdgeX)
				{
					deltaX = maxEdgeX;
				}
				bucketX0 = (int) deltaX;

				if (deltaY < 0.5f)
				{
					deltaY = 0.5f;
				}
				else if (deltaY > maxEdgeY)
				{
					deltaY = maxEdgeY;
				}
				bucketY0 = (int) deltaY;

				// Calculate next index as bucketX1 and bucketY1;
				bucketX1 = bucketX0 + 1;
				bucketY1 = bucketY0 + 1;

				// For example, deltaX 3.25 samples columns 3 and 4 with weights 0.75 and 0.25.
				x = deltaX - bucketX0;
				y = deltaY - bucketY0;

				// Bilinear weights of the neighbouring cells
				blendX0 = 1.0f - x;
				blendX1 = x;
				blendY0 = 1.0f - y;
				blendY1 = y;

				base0 = bucketY0 * stride;
				base1 = bucketY1 * stride;

				int idx1 = base0 + bucketX0;
				int idx2 = base0 + bucketX1;
				int idx3 = base1 + bucketX0;
				int idx4 = base1 + bucketX1;

				output[idx] = blendX0 * (blendY0 * prev[idx1] + blendY1 * prev[idx3])
					+ blendX1 * (blendY0 * prev[idx2] + blendY1 * prev[idx4]);
			}
		}
		zeroBoundary(type, output);
	}

	public void setSpouts(List<FallingGrain> spouts)
	{
		// Copies the spouts into cell units rather than keeping the caller's list, so later
		// changes to that list do not reach the engine.
		this.spouts = new FallingGrain[spouts.size()];
		for (int i = 0; i < this.spouts.length; i++)
		{
			this.spouts[i] = new FallingGrain();
			// The + 1 skips the padding column. The width is rounded to the nearest cell.
			this.spouts[i].x = Math.max(0, 1 + (int) (spouts.get(i).x / cellSize));
			this.spouts[i].width = (int) (0.5 + spouts.get(i).width / cellSize);
			this.spouts[i].speedX = spouts.get(i).speedX;
			this.spouts[i].speedY = spouts.get(i).speedY;
		}

		// Mark a band of cells at the bottom of the heightmap as solid.
		for (int x = 0; x < stride; x++)
		{
			// Needs heightMap[x] + bandWidth <= paddedRows, so that the band rows stay inside the
			// grid.
			int row = heightMap[x];
			for (int y = row; y < row + bandWidth; y++)
			{
				solid[y * stride + x] = true;
			}
		}

		// Reopens the band under each spout, clamped to columns 0..stride - 1.
		for (int i = 0; i < this.spouts.length; i++)
		{
			int x = this.spouts[i].x;
			if (x < 0)
			{
				x = 0;
			}
			// width is used from here on as the exclusive end column, not as a width.
			int width = this.spouts[i].width + x;
			if (width > stride)
			{
				width = stride;
			}
			for (; x < width; x++)
			{
				// Clear below the surface where the grains come out of the
				// spout.
				int row = heightMap[x];
				for (int y = row; y < row + bandWidth; y++)
				{
					solid[y * stride + x] = false;
				}
			}
		}
	}

	/**
	 * Clears sand that has come to rest, drives the spouts and adds to the
	 * Y velocity in proportion to the amount of sand.
	 * @param normalVelocityField The Y velocity field
	 **/
	void applySources(float[] normalVelocityField)
	{

		// Smallest constant of sand recognized
		float epsilon = 0.01f;

		// Largest amount of sand found just below the heightmap row
		float maxBelow = 0;

		// Clear cells at each column's heightmap row whose contents have
		// stopped changing.
		for (int x = 0; x < stride; x++)
		{
			// Needs heightMap[x] >= 1 so idxBelow stays in the array. setHeights gives each column
			// at least 1 for non-negative heights; after reset() every entry is 0.
			int idx = x + heightMap[x] * stride;
			int idxBelow = idx - stride;

			// Amount of sand in this cell
			float cellAmount = (sand[idx] + red[idx] + green[idx] + blue[idx]);

			// Amount of sand in the one below that
			float cellBelowAmount = (sand[idxBelow] + red[idxBelow] + green[idxBelow] + blue[idxBelow]);

			// Has everything below settled?
			boolean flowFinished = (cellAmount > epsilon) & (cellBelowAmount < epsilon * 0.1);

			// If the cell has barely changed since the last step, clear it
			if ((flowFinished && Math.abs(lastHeight[x] - cellAmount) < epsilon * 0.1))
			{
				sand[idx] = red[idx] = green[idx] = blue[idx] = 0;
				cellAmount = 0;
			}

			// Remember the last amount
			lastHeight[x] = cellAmount;

			// Track the largest amount of sand below the heightmap row.
			if (maxBelow < sand[idxBelow])
			{
				maxBelow = sand[idxBelow];
			}
		}

		// If everything has gone down low enough...
		if (maxBelow < epsilon)
		{
			// Rows 1..topY - 6 are cleared only where nearly empty. The last five rows below topY
			// are wiped only if every checked cell was.
			boolean clearHacky = true; // Stays true only if every checked
										// cell was nearly empty
			for (int x = 0; x < stride; x++)
			{
				int topY = surfaceRow[x];

				// First, clear most of the cells
				for (int y = 1; y < topY - 5; y++)
				{
					int idx = y * stride + x;
					if (sand[idx] < epsilon)
					{
						sand[idx] = red[idx] = green[idx] = blue[idx] = 0;
					}
					else
					{
						clearHacky = false;
					}
				}
			}
			// Really clear them all
			if (clearHacky)
			{
				for (int x = 0; x < stride; x++)
				{
					int topY = surfaceRow[x];
					for (int y = topY - 5; y < topY; y++)
					{
						int idx = y * stride + x;
						sand[idx] = red[idx] = green[idx] = blue[idx] = 0;
					}
				}
			}
			// Once true, step() does nothing until reset().
			settled = clearHacky;
		}

		// Move the spouts back and forth
		for (int i = 0; i < spouts.length; i++)
		{
			int x = spouts[i].x;
			int width = spouts[i].width + x;
			// The end is clamped to stride - 1, so the last padding column is never driven.
			if (width >= stride)
			{
				width = stride - 1;
			}
			float speedX = spouts[i].speedX;
			float speedY = spouts[i].speedY;

			// Randomize based on frame counter
			if (frame == 0)
			{
				// speedY falls in 1.00..1.99 and speedX in -0.5..0.5, in steps of 0.005.
				speedY = (random.nextInt(100) + 100) / 100.0f;
				speedX = (random.nextInt(201) - 100) / 200.0f;
				// Within 20 columns of either edge, any motion toward that edge is dropped.
				if ((x < 20 && speedX < 0) || (x > columns - 20 && speedX > 0))
				{
					speedX = 0;
				}
				// Remember
				spouts[i].speedX = speedX;
				spouts[i].speedY = speedY;
			}

			for (; x < width; x++)
			{
				int idx = x + ((heightMap[x] - 1) * stride); // 1 Below the
																// surface.
				velocityX[idx] = speedX;
				// Overwrites rather than adds, into the field passed in; stepVelocityField passes
				// velocityY.
				normalVelocityField[idx] = speedY;
			}
		}

		// Add to the Y velocity in proportion to the amount of sand
		for (int x = 0; x < stride; x++)
		{
			int startY = heightMap[x] - 1;
			int endY = surfaceRow[x];
			// Covers rows heightMap[x] up to surfaceRow[x] - 1, leaving out the surface row
			// itself.
			for (int y = 1 + startY; y < endY; y++)
			{
				// Skip solid cells.
				int idx = y * stride + x;
				if (!solid[idx])
				{
					// For example, a cell holding sand 1 gains 0.01 in Y velocity per step.
					normalVelocityField[idx] += (epsilon) * sand[idx];
				}
			}
		}
	}

	/**
	 *	Projects the velocity field by solving a Poisson equation.
	 *  This function changes two velocity fields.
	 **/
	void projectVelocity(float[] velocityX, float[] velocityY, float[] a, float[] b)
	{
		// Store the scaled divergence of the velocity in a and clear b.

		float h = -0.5f / (float) Math.sqrt(columns * rows);

		for (int cy = 1; cy <= rows; cy++)
		{
			int idx = cy * stride;
			int cyMinus = (cy - 1) * stride;
			// After their pre-increment, idxMinus and idxPlus address columns cx - 1 and cx + 1.
			// cyMinus and cyPlus address the same column one row below and one row above.
			int idxMinus = idx - 1;
			int idxPlus = idx + 1;

			// cyPlus is going to increment by 1 each time
			int cyPlus = stride * (cy + 1);
			for (int cx = 1; cx <= columns; cx++)
			{
				a[++idx] = h
					* (velocityX[++idxPlus]
						- velocityX[++idxMinus]
							+ velocityY[++cyPlus]
								- velocityY[++cyMinus]);

				b[idx] = 0.0f;
			}
		}

		// a and b are scratch: whatever they held on entry is overwritten.
		zeroBoundary(0, a);
		zeroBoundary(0, b);

		// Solve for b with the diffusion solver, using a as the source
		solveDiffusion(0, b, a, 1.0f, 4.f);

		float hx, hy;
		// For example, with columns 100, a difference of 0.02 in b across two cells takes 1.0 off
		// velocityX.
		hx = 0.5f * columns;
		hy = 0.5f * rows;
		for (int cy = 1; cy <= rows; cy++)
		{
			// Previous line
			int iMinus1 = stride * cy - 1;
			int i = stride * cy;
			int iPlus1 = stride * cy + 1;
			int yMinus1 = stride * (cy - 1);
			int yPlus1 = stride * (cy + 1);

			for (int x = 1; x <= columns; x++)
			{
				// Subtract the gradient of b from the velocity.
				velocityX[++i] -= hx * (b[++iPlus1] - b[++iMinus1]);
				// i was already advanced on the X line; this line reuses it rather than advancing
				// again.
				velocityY[i] -= hy * (b[++yPlus1] - b[++yMinus1]);
			}
		}

		//Set the boundaries again for each velocity field
		zeroBoundary(1, velocityX);
		zeroBoundary(2, velocityY);
	}

	/**
	 * Diffuses quantity into quantPrev, then advects quantPrev back into quantity. quantPrev only
	 * serves as scratch.
	 */
	public void stepQuantity(float[] quantity, float[] quantPrev,
		float[] velocityX,
		float[] velocityY,
		float diffusionParam, float timeDelta)
	{
		diffuse(0, quantPrev, quantity, diffusionParam, timeDelta);
		advectField(0, quantity, quantPrev, velocityX, velocityY, timeDelta);
	}

	void diffuse(int flipMode, float[] curField, float[] src,
		float diffusionParam,
		float timeStep)
	{
		// For example, diffusionParam 0.1 and timeStep 0.1 give a = 0.01 and c = 1.04. Zero gives
		// a = 0 and c = 1, which takes the copy path.
		float a = 0;
		if (diffusionParam != 0)
		{
			a = timeStep * diffusionParam;
		}
		//Solve diffusion with Diffusion Coef
		solveDiffusion(flipMode, /*dst*/curField, src, a, 1.0f + 4.0f * a);
	}

	/**
	 * Diffuses into the Prev arrays, projects them, then advects them back into the Cur arrays. It
	 * then adds the sources and projects again. Cur ends holding the result, and Prev ends as
	 * scratch.
	 */
	public void stepVelocityField(float[] velocityXCur, float[] velocityYCur,
		float[] velocityXPrev,
		float[] velocityYPrev, float diffusionParam, float timeStep)
	{
		diffuse(0, velocityXPrev, velocityXCur, diffusionParam, timeStep);
		diffuse(0, velocityYPrev, velocityYCur, diffusionParam, timeStep);

		// The current fields are free at this point and serve as scratch for the projection.
		projectVelocity(velocityXPrev, velocityYPrev, velocityXCur, velocityYCur);

		// Both advections trace back through the projected previous velocities, so neither reads a
		// field that is already half updated.
		advectField(1, velocityXCur, velocityXPrev, velocityXPrev,
			velocityYPrev, timeStep);
		advectField(2, velocityYCur, velocityYPrev, velocityXPrev,
			velocityYPrev, timeStep);
		//Add the sources
		applySources(velocityYCur);

		// Projects again after sources, so the velocity added by applySources is included.
		projectVelocity(velocityXCur, velocityYCur, velocityXPrev, velocityYPrev);
	}

	// Render the pixels to an integer array
	public void renderPixels(int[] pixels)
	{
		int k = 0;
		int maxValue = 255;
		for (int y = 1; y < rows + 1; y++)
		{
			int l = (columns + 2) * y + 1;
			for (int x = 1; x < columns + 1; x++, k++, l++)
			{
				// Values above 1.0 are clamped to 255 before Color.argb packs them.
				int cellSand = (int) (sand[l] * 255.0f);
				if (cellSand > maxValue)
					cellSand = maxValue;

				int cellR = (int) (red[l] * 255.0f);
				if (cellR > maxValue)
					cellR = maxValue;

				int cellG = (int) (green[l] * 255.0f);
				if (cellG > maxValue)
					cellG = maxValue;

				int cellB = (int) (blue[l] * 255.0f);
				if (cellB > maxValue)
					cellB = maxValue;

				pixels[k] = Color.argb(cellSand,
					cellR,
					cellG,
					cellB);

			}
		}
	}

	// Load the heightmap colors into the simulation
	public void loadColors(int[] colors, int blockSize)
	{
		int hx, hy, colorIdx;
		// Tiles the block across the grid. For example, blockSize 16 with 256 colours repeats a 16
		// x 16 tile. Needs blockSize > 0 and at least blockSize colours.
		int blockHeight = colors.length / blockSize;

		// Very simply load the color block as 'sand' cells
		for (int x = 1; x < stride - 1; x++)
		{
			// Fills rows 1 through heightMap[x] - 1 of each interior column with full, coloured
			// sand.
			for (int y = 1; y < heightMap[x]; y++)
			{
				hx = (x - 1) % blockSize;
				hy = (y - 1) % blockHeight;
				colorIdx = (hy * blockSize + hx);
				int color = colors[colorIdx];
				colorIdx = y * stride + x;
				sand[colorIdx] = 1;
				// Color.red, green and blue extract the 0..255 channel, which is scaled here to
				// 0..1.
				red[colorIdx] = Color.red(color) / 255.0f;
				green[colorIdx] = Color.green(color) / 255.0f;
				blue[colorIdx] = Color.blue(color) / 255.0f;
			}
		}
	}

	// Is the sand idle?
	public boolean isSettled()
	{
		return settled;
	}

	// Clear the simulation as if nothing has happened
	public void reset()
	{
		settled = false;
		frame = 0;
		slope = 1.0f;
		for (int i = 0; i < cellCount; i++)
		{
			sand[i] = 0;
			sandFlux[i] = 0;
			red[i] = 0;
			redFlux[i] = 0;
			green[i] = 0;
			greenFlux[i] = 0;
			blue[i] = 0;
			blueFlux[i] = 0;
			velocityX[i] = 0;
			velocityXTemp[i] = 0;
			velocityY[i] = 0;
			velocityYTemp[i] = 0;
			solid[i] = false;
		}
		for (int x = 0; x < stride; x++)
		{
			heightMap[x] = 0;
			lastHeight[x] = 0;
			spreadCount[x] = 0;
			// paddedRows - 2 is the last interior row, which stands for an empty stack.
			surfaceRow[x] = (paddedRows - 2);
		}
	}

	// Set the heights of the simulation. The simulation
	// cell height (cellSize) is independent from
	// the height of the bitmap, so it is scaled down here.
	public void setHeights(int[] heights)
	{
		for (int x = 1; x < stride - 1; x++)
		{
			// heights is indexed in pixels, so it needs more than (columns - 1) * cellSize
			// entries. For example, cellSize 4 makes column 3 read heights[8].
			int scaledX = (int) ((x - 1) * cellSize);
			int value = heights[scaledX];
			// For example, value 37 with valueScale 10 gives row 4.
			heightMap[x] = (int) (value / (valueScale)) + 1;
		}
		heightMap[0] = heightMap[1]; // Copy the next cell over, for ease of
		// later calculation.
		heightMap[stride - 1] = heightMap[stride - 2];
	}

	// Zero the flux and temporary velocity fields.
	void clearTemp()
	{
		for (int i = 0; i < cellCount; i++)
		{
			sandFlux[i] = 0;
			redFlux[i] = 0;
			greenFlux[i] = 0;
			blueFlux[i] = 0;
			velocityXTemp[i] = 0;
			velocityYTemp[i] = 0;
		}
	}

	/**
	 * slope is twice the average spread divided by the average stack height, and avalanche uses it
	 * as a rate factor.
	 */
	void updateSlope()
	{
		float totalLength = 0;
		float totalStackHeight = 0;
		for (int i = 1; i < stride - 1; i++)
		{
			// A column's spread grows one row per step while the next row is below half the grid
			// and holds less than 0.1 sand.
			int next = spreadCount[i] + 1;
			int nextIdx = stride * next + i;
			if (next < paddedRows / 2 && sand[nextIdx] < 0.1)
			{
				spreadCount[i] = next;
			}
			totalLength += spreadCount[i];
		}
		// Averaged over the interior columns only. Padding columns never spread.
		float length = totalLength / (stride - 2);
		for (int i = 1; i < stride - 1; i++)
		{
			int ch = surfaceRow[i];
			// A column's stack counts the rows between surfaceRow and the last interior row, so an
			// untouched column adds 0.
			totalStackHeight += (paddedRows - 2 - ch);
		}
		float stackHeight = totalStackHeight / (stride - 2);
		// 1.5 is used while the average stack is under one row. Otherwise, length 3 and stack 4
		// give slope 1.5 too.
		slope = 1.5f;
		if (stackHeight >= 1)
		{
			if (length < 0.1)
			{
				length = 0.1f;
			}
			slope = 2.0f * length / stackHeight;
		}
	}

	/**
	 * Moves part of the sand at row surfaceRow - 1 into row surfaceRow. Once that cell reaches 1,
	 * surfaceRow drops by one, so the next step fills row cellH - 1 from row cellH - 2.
	 */
	void avalanche()
	{
		updateSlope();
		for (int x = 1; x < stride - 1; x++)
		{
			int columnH = heightMap[x];
			int cellH = surfaceRow[x];
			if (cellH > columnH + bandWidth)
			{
				// Ratio of the stack height to the column height; the
				// rate drops to 0 once it reaches 1.
				float h = (paddedRows - 2 - cellH);
				// For example, stack 6 over columnH 10 gives h 0.5 and factor 0.75. With slope 1.5
				// and timeStep 0.1 the rate is 0.1125.
				h /= (1.2f * columnH);
				if (h >= 1)
				{
					h = 0.0f;
				}
				else
				{
					h = 1.0f - h * h;
				}
				float avalancheRate = h;
				avalancheRate *= (slope * timeStep);

				// Move part of the sand in the cell above the surface row
				// into the surface row cell, without overfilling it.
				int lowCellIdx = x + (cellH * stride);
				int topCellIdx = (cellH - 1) * stride + x;
				float tmp = sand[topCellIdx];
				tmp *= (avalancheRate);
				// Caps the amount so the receiving cell ends at 1.0 or less.
				if (sand[lowCellIdx] + tmp > 1.0f)
				{
					tmp = 1.0f - sand[lowCellIdx];
				}
				// Transfer whatever was avalanched into the lower cell
				transferSand(topCellIdx, lowCellIdx, tmp);
				// If we filled a cell above, set the new 'highest' cell we're
				// dealing with accordingly.
				if (sand[lowCellIdx] >= 1.0f)
				{
					surfaceRow[x]--;
				}
			}
		}
		settleColumns();
	}

	void settleColumns()
	{
		// Make sure the tops of the columns are even.
		for (int i = 1; i < stride - 2; i++)
		{
			float flux;
			int l = 0, r = 0;
			// l becomes the column with the smaller surfaceRow when the two differ by at least 2,
			// and r the other. When they differ by less, l stays 0 and the pair is skipped.
			if (surfaceRow[i + 1] - surfaceRow[i] >= 2)
			{
				l = i;
				r = i + 1;
			}
			else if (surfaceRow[i] - surfaceRow[i + 1] >= 2)
			{
				l = i + 1;
				r = i;
			}
			int lCell = 0;
			int rCell = 0;
			boolean isMoving = false;
			if (l > 0)
			{
				lCell = surfaceRow[l] + 1;
				rCell = surfaceRow[r];
				// Only when the cell below the surface row is still inside
				// the grid.
				isMoving = lCell <= paddedRows - 2;
			}
			if (isMoving)
			{
				int lIndex = stride * lCell + l;
				int lower = stride * rCell + r;
				// Moves the difference. For example, 1.0 against 0.3 moves 0.7, so both surface
				// rows shift by one.
				flux = sand[lIndex];
				flux -= sand[lower];
				transferSand(lIndex, lower, flux);
				// When the source is no longer full, l's surfaceRow index rises by one; when the
				// target fills, r's falls by one.
				if (sand[lIndex] < 1.0f)
				{
					surfaceRow[l]++;
				}
				if (sand[lower] >= 1.0f)
				{
					surfaceRow[r]--;
				}
			}
		}
	}

	/**
	 * Velocities go first, then the four channels move through them, then avalanche and
	 * settleColumns act on the moved sand.
	 */
	public void step()
	{
		// A settled simulation is frozen until reset().
		if (!isSettled())
		{
			float timeDelta = timeStep;
			// Clear the flux and temporary velocity fields.
			clearTemp();
			stepVelocityField(velocityX, velocityY, velocityXTemp, velocityYTemp
				, viscosity, timeDelta);
			// Move the sand and its colours with the new velocities.
			stepQuantity(sand, sandFlux, velocityX, velocityY, diffusion, timeDelta);
			stepQuantity(red, redFlux, velocityX, velocityY, diffusion, timeDelta);
			stepQuantity(green, greenFlux, velocityX, velocityY, diffusion, timeDelta);
			stepQuantity(blue, blueFlux, velocityX, velocityY, diffusion, timeDelta);
			avalanche();
			frame++;
			if (frame >= 10) // The spouts are re-randomized whenever frame is 0
			{
				frame = 0;
			}
		}
	}
}

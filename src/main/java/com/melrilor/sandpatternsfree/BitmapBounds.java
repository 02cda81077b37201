package com.melrilor.sandpatternsfree;

import android.graphics.Bitmap;

public class BitmapBounds {

	public Bitmap bitmap;
	public int originX, originY;
	public boolean dirty;
	public boolean locked;

	public BitmapBounds(Bitmap bitmap) {

		// Setup
		this.bitmap = bitmap;
		originX = 0;
		originY = 0;
		dirty = false;
		locked = false;

	}

	/**
	 * Get the left boundary.
	 *
	 * @return The left boundary
	 */
	public int getLeft() {

		// Left and top lie one pixel outside the origin, while right and bottom lie two pixels
		// inside the bitmap edge. For example, a 200-wide bitmap at origin 0 gives left -1 and
		// right 198.
		return originX - 1;

	}

	/**
	 * Get the top boundary.
	 *
	 * @return The top boundary
	 */
	public int getTop() {

		return originY - 1;

	}

	/**
	 * Get the right boundary.
	 *
	 * @return The right boundary
	 */
	public int getRight() {

		return bitmap.getWidth() - 2;

	}

	/**
	 * Get the bottom boundary.
	 *
	 * @return The bottom boundary
	 */
	public int getBottom() {

		return bitmap.getHeight() - 2;

	}

}

/*
 * Rectangle given by its top-left corner and size; contains is half-open, so a box at left 0 with
 * width 10 holds x from 0 to 9 but not 10.
 */
package com.melrilor.sandpatternsfree;

public class HitBox
{
    public int left;
    public int top;
    public int width;
    public int height;

    public HitBox(int x, int y, int width, int height)
    {
        this.left = x;
        this.top = y;
        this.width = width;
        this.height = height;
    }

    public boolean contains(int x, int y)
    {
        boolean inside = false;

        if (left <= x && x < left + width && top <= y && y < top + height)
        {
            inside = true;
        }

        return inside;
    }
}

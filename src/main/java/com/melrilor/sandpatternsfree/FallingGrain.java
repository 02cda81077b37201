package com.melrilor.sandpatternsfree;

/**
 * Sand falling through a gap, from its left edge x across width.
 */
public class FallingGrain
{
    public int x;
    public int width;
    public float speedX;
    public float speedY;
}

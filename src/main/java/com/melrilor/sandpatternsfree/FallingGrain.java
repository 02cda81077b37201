package com.melrilor.sandpatternsfree;

/**
 * SandView.addFallingGrain stores the grain's width in y, not a height.
 */
public class FallingGrain
{
    public int x;
    public int y;
    public float speedX;
    public float speedY;
}

package com.sp.ispeecher.OpenGL;

/**
 * A point in 3-D scene space.
 */
public class PointTD {
    public float x;
    public float y;
    public float z;

    public PointTD(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}

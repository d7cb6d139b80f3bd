package com.selnedor.game.util;

/**
 * A rendered image handed to the engine: width x height pixels, one A8R8G8B8 int each, row by row.
 */
public final class ImageBuffer
{
    public final int width;
    public final int height;
    public final int[] pixels;

    public ImageBuffer(int width, int height, int[] pixels)
    {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public static ImageBuffer empty()
    {
        return new ImageBuffer(0, 0, new int[0]);
    }
}

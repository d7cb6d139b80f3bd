package com.selnedor.game;

/**
 * Paints one frame; GameRenderer calls it from the GL thread for every frame.
 */
public interface IFramePainter
{
    boolean drawFrame();
}

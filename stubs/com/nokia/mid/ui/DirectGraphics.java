/*
 * Stand-in for the phone's Nokia UI API on MicroEmulator: the drawing extras that the game
 * calls. Rotations are counter-clockwise; flips and a rotation may be combined.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Only these two of the methods in Nokia's DirectGraphics are declared here.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** The next fill on the same Graphics uses this colour, alpha included. */
    void setARGBColor(int argbColor);
}

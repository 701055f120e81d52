/*
 * Stand-in for the phone's Nokia UI API on MicroEmulator: a Canvas that takes the whole screen,
 * with no command bar, so the soft keys reach keyPressed as the device's own codes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand here does not throw IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

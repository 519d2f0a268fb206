/*
 * Stand-in for the vendor class com.hellomoto.fullscreen.FullCn, which no registry serves: a
 * Canvas that hands the device's key events to KEYPRESSED and KEYRELEASED.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    public abstract void KEYPRESSED(int keyCode);

    public abstract void KEYRELEASED(int keyCode);

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }
}

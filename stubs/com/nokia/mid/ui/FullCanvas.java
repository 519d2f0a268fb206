/*
 * Stand-in for the vendor class com.nokia.mid.ui.FullCanvas, which no registry serves: a Canvas
 * that covers the whole screen.
 */
package com.nokia.mid.ui;

import com.hellomoto.fullscreen.FullCn;

public abstract class FullCanvas extends FullCn {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

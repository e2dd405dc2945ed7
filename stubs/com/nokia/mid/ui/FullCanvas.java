/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no package registry serves.
 * It is only what the game uses of it: a MIDP 2.0 Canvas that covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
 protected FullCanvas()
 {
    setFullScreenMode(true);
 }
}

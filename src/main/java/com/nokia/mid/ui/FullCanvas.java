/*
 * Provides an abstract Canvas that turns on full-screen mode when constructed and always reports a
 * fixed 128 by 116 size.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    public int getWidth()
    {
       return 128;
    }

    public int getHeight()
    {
       return 116;
    }

    protected FullCanvas()
    {
        setFullScreenMode( true );
    }
}

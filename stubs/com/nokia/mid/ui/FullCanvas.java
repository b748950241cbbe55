// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that covers the whole screen, so every key, the soft keys (-6, -7) included, reaches
 * keyPressed and keyReleased.
 */
public abstract class FullCanvas
  extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
